/*
 * Checks the energy graph screen end to end. The test seeds two cumulative energy readings around
 * today's midnight, opens EcoGraphActivity on them and waits for its yearly data. The screen loads
 * a local HTML page into its WebView and, once the page reports finished, passes the data by
 * loading javascript: URLs that call monthGraph or yearGraph. The test reads those URLs back from
 * the WebView shadow to check the totals, today's bar and the scale. It also checks that the
 * bundled page defines both functions with the arguments the calls pass.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import common.ViewIds;
import jp.co.welrirel.hms.smartlink.graph.GraphTestBed;
import jp.co.welrirel.hms.smartlink.graph.LaidOutWebViewShadow;
import smartlink.appliance.Appliance;

/** This month's daily use and the monthly use of last and this year. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowManagedDialogs.class, LaidOutWebViewShadow.class})
public class EcoGraphActivityTest {
    private static final String BOX = "BOX-ECO";
    @Rule
    public final GraphTestBed bed = new GraphTestBed();

    @Test
    public void graphsAndTotalsComeFromTheCumulativeReadings() throws Exception {
        Appliance appliance = bed.addAppliance(BOX, "AIR_CON", "0EF001", "013001", 601,
                "0000000019000000000000000000000000000000000000000000000000000000");
        // The device id the server assigned, needed to set its status and record readings.
        int deviceId = bed.device(BOX).deviceId;
        Calendar today = Calendar.getInstance();
        // Midnight of today in the default time zone; the two readings are placed around it.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // the cumulative energy (Wh) read an hour before today began and just after
        bed.server.setStatus(BOX, deviceId, "85", Integer.toHexString(1000));
        // Recorded an hour before midnight, this reading is the starting point of today's use.
        bed.graph.record(BOX, deviceId, new java.util.Date(today.getTimeInMillis() - 3600_000L));
        bed.server.setStatus(BOX, deviceId, "85", Integer.toHexString(2450));
        // A minute after midnight the counter reads 2450, so today's use is 2450 - 1000 = 1450 Wh.
        bed.graph.record(BOX, deviceId, new java.util.Date(today.getTimeInMillis() + 60_000L));

        Intent intent = EcoGraphActivity.putEcoExtras(new Intent(bed.app, EcoGraphActivity.class), appliance, "Living");
        EcoGraphActivity activity = Robolectric.buildActivity(EcoGraphActivity.class, intent).setup().get();
        // A short idle lets the screen start loading its page before the WebView is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WebView web = activity.findViewById(ViewIds.eco_graph_web_view);
        assertEquals("file:///android_asset/ecoGraph.html", shadowOf(web).getLastLoadedUrl());
        // Waits up to 10 seconds for thisYearData, then idles so the updates posted with it are
        // applied.
        GraphTestBed.waitAdvancing("daily and monthly use", () -> activity.thisYearData != null, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        // the page has loaded
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/ecoGraph.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // Both totals show the single difference, 1450, with a thousands separator and Wh.
        assertEquals("1,450Wh", ((TextView) activity.findViewById(ViewIds.text_daily_total)).getText().toString());
        assertEquals("1,450Wh", ((TextView) activity.findViewById(ViewIds.text_monthly_total)).getText().toString());
        String daily = shadowOf(web).getLastLoadedUrl();
        int day = today.get(Calendar.DAY_OF_MONTH);
        assertTrue(daily, daily.startsWith("javascript:monthGraph("));
        // The call's data is the quoted, comma-separated list: entry 0 is the month label and
        // entry d is day d, so today's bar is at index day.
        String[] values = daily.substring(daily.indexOf('\'') + 1, daily.lastIndexOf('\'')).split(",");
        assertEquals((today.get(Calendar.MONTH) + 1) + "月", values[0]);
        // bars above the 1000 Wh scale are drawn at 1020
        assertEquals("1020.0", values[day]);
        // The last argument is the scale maximum, 1000.0 for the month view.
        assertTrue(daily, daily.endsWith(",1000.0);"));

        long now = SystemClock.uptimeMillis();
        // A touch-down event is dispatched to the monthly button, and that switches the page to a
        // yearGraph call.
        activity.findViewById(ViewIds.button_monthly).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        String yearly = shadowOf(web).getLastLoadedUrl();
        assertTrue(yearly, yearly.startsWith("javascript:yearGraph("));
        // Split on quotes, parts[1] is last year's list and parts[3] this year's, each led by a
        // label, so Calendar's 0-based month m sits at index m + 1.
        String[] parts = yearly.split("'");
        // compareTo returning 0 means last year's entry for this month is exactly "0.0".
        assertEquals(0, parts[1].split(",")[today.get(Calendar.MONTH) + 1].compareTo("0.0"));
        assertEquals("1450.0", parts[3].split(",")[today.get(Calendar.MONTH) + 1]);
        // The yearly view's scale maximum here is 2000.0.
        assertTrue(yearly, yearly.endsWith(",2000.0);"));

        // the page the app draws with defines both functions
        try (InputStream in = bed.app.getAssets().open("ecoGraph.html");
             Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            String page = s.next();
            // The signatures must fit the calls above: monthGraph takes the data list and then the
            // maximum, and yearGraph takes last year's list, then this year's, then the maximum.
            assertTrue(page.contains("function monthGraph(width, height, data, max)"));
            assertTrue(page.contains("function yearGraph(width, height, lastYear, thisYear, max)"));
        }
    }
}
