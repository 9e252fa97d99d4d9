/*
 * Gives the test server a weather answer with one past and six coming hourly points, today's
 * indices and three coming days. It then checks how the weather screen and the weather strip of a
 * control screen show that answer. Both ask for a postal code the server has no entry for, so each
 * falls back to the default area's entry. The second test stores nothing and counts the weather
 * requests. Times are built from the current clock, so which points count as coming is judged
 * against now.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import common.ViewIds;
import smartlink.appliance.StringIds2;

/**
 * The weather screen shows the hourly points, the next days and today's indices
 * of the area, and loadObservatoryArea fills the weather strip of a control screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * One hour in milliseconds; the long literal keeps products such as i * 24 * HOUR in long
     * arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();

    /** A screen with the weather strip of the control screens. */
    public static class StripActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout strip = new LinearLayout(this);
            // Holds just the three text views loadObservatoryArea writes to, by their ids, so the
            // strip can be tested without a control screen.
            for (int id : new int[] {ViewIds.area, ViewIds.observatoryTemperature, ViewIds.observatoryHumidity}) {
                TextView text = new TextView(this);
                text.setId(id);
                strip.addView(text);
            }
            setContentView(strip);
        }
    }

    private static String at(long time) {
        // Formats a time in the default time zone with a numeric zone offset, the form the DATE
        // fields are given in.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(time));
    }

    @Test
    public void showsTheAreasWeatherAndFillsTheStrip() throws Exception {
        long now = System.currentTimeMillis();
        // The only past point carries HOUR "0" with 18 and 50, and the strip later shows exactly
        // these two values.
        JSONArray points = new JSONArray().put(new JSONObject().put("HOUR", "0").put("DATE", at(now - 2 * HOUR))
                .put("WEATHER", "100").put("TEMP", "18").put("HUMIDITY", "50"));
        // Six coming points one hour apart with temperatures 21 to 26. Hourly slot 1 shows the
        // first of them (21) and slot 5 the fifth (25), so the past point fills no hourly slot.
        for (int i = 1; i <= 6; i++) {
            points.put(new JSONObject().put("HOUR", "24").put("DATE", at(now + i * HOUR)).put("WEATHER", "200")
                    .put("TEMP", String.valueOf(20 + i)).put("HUMIDITY", "55"));
        }
        // PM25 is the string "null", and with it the screen hides the PM2.5 text.
        JSONArray days = new JSONArray().put(new JSONObject().put("DATE", at(now)).put("WEATHER", "100")
                .put("WASH", "85").put("POLLEN", "5").put("YELLOWSAND", "1").put("PM25", "null"));
        // Day i has a maximum of 24 + i, so the first coming day reads "25° / 15°".
        for (int i = 1; i <= 3; i++) {
            days.put(new JSONObject().put("DATE", at(now + i * 24 * HOUR)).put("WEATHER", "300")
                    .put("TEMPMAX", String.valueOf(24 + i)).put("TEMPMIN", "15").put("POP", "30"));
        }
        JSONObject weather = new JSONObject().put("AREA", "Tokyo").put("CREDIT", "Weather data: stand-in")
                .put("PointList", points).put("WeeklyList", days);
        synchronized (notices.server) {
            // The same answer is stored under both keys the server looks up.
            notices.server.smartLink.weather.put("1000005/current", weather);
            notices.server.smartLink.weather.put("1000005", weather);
        }

        // an area the service does not know falls back to the default area
        Intent intent = new Intent(notices.app, PinpointWeatherInformationActivity.class)
                .putExtra("zip_code", "9999999").putExtra("observatory_area", "Home")
                .putExtra("point_temperature", "19").putExtra("point_humidity", "45");
        PinpointWeatherInformationActivity activity =
                Robolectric.buildActivity(PinpointWeatherInformationActivity.class, intent).setup().get();
        final TextView area = activity.findViewById(ViewIds.area);
        ApplianceTestBed.waitFor("the weather", () -> "Tokyo".equals(area.getText().toString()), 10000);
        View root = activity.getWindow().getDecorView();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.areaFallbackNotice).getVisibility());
        // The large temperature comes from the point_temperature extra, 19, and not from the
        // points.
        assertEquals("19", ApplianceTestBed.text(root, ViewIds.temperature));
        assertEquals("21 °C", ApplianceTestBed.text(root, ViewIds.hourly1Temp));
        assertEquals("25 °C", ApplianceTestBed.text(root, ViewIds.hourly5Temp));
        assertEquals("25° / 15°", ApplianceTestBed.text(root, ViewIds.weekly1Temp));
        assertEquals("30%", ApplianceTestBed.text(root, ViewIds.weekly3Pop));
        assertEquals("よく乾く", ApplianceTestBed.text(root, ViewIds.washText));
        assertEquals(View.GONE, activity.findViewById(ViewIds.pm25Text).getVisibility());
        assertEquals("Weather data: stand-in", ApplianceTestBed.text(root, ViewIds.credit));

        // the strip of a control screen
        StripActivity strip = Robolectric.buildActivity(StripActivity.class).setup().get();
        PinpointWeatherInformationActivity.loadObservatoryArea(strip, "9999999");
        final TextView stripArea = strip.findViewById(ViewIds.area);
        ApplianceTestBed.waitFor("the strip", () -> "Tokyo".equals(stripArea.getText().toString()), 10000);
        assertEquals("18", ApplianceTestBed.text(strip.getWindow().getDecorView(), ViewIds.observatoryTemperature));
        assertEquals("50", ApplianceTestBed.text(strip.getWindow().getDecorView(), ViewIds.observatoryHumidity));
    }

    /** With nothing stored, the strip asks once more for the fallback area and shows it with no value. */
    @Test
    public void stripAsksOnceForTheFallbackArea() throws Exception {
        StripActivity strip = Robolectric.buildActivity(StripActivity.class).setup().get();
        PinpointWeatherInformationActivity.loadObservatoryArea(strip, "9999999");
        final TextView area = strip.findViewById(ViewIds.area);
        // With no entry stored, the strip's area shows the code 1000005 where a name would be.
        ApplianceTestBed.waitFor("the fallback area", () -> "1000005".equals(area.getText().toString()), 10000);
        // Waiting and idling once more gives any further weather request time to be made before
        // the log is counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(strip.getString(StringIds2.noData), ApplianceTestBed.text(strip, ViewIds.observatoryTemperature));
        int asked = 0;
        for (String request : notices.server.requestLog) {
            if (request.startsWith("GET smartlink/v1/weather/")) asked++;
        }
        // Two weather requests are expected: one for the given code and one for the fallback area.
        assertEquals(2, asked);
    }
}
