/*
 * Checks that the energy-saving screen, opened the way the control screen opens it, counts only
 * this month's runs and derives total hours and a saving rate from them. The test puts three runs
 * for the appliance id into the server's energy-saving map while holding the server lock, and
 * builds the screen from the intent the navigator starts. It waits until the root layout holds
 * four texts with the second filled in, then compares them with the app's format strings.
 */
package jp.co.welrirel.hms.smartlink.energysaving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.welrirel.hms.smartlink.graph.GraphTestBed;
import jp.co.welrirel.hms.smartlink.activity.ShadowManagedDialogs;
import smartlink.appliance.Appliance;
import smartlink.appliance.ScreenNavigator;

/** This month's energy-saving count, hours and saving rate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class EnergySavingActivityTest {
    private static final String BOX = "BOX-SAVING";
    private static final int APPLIANCE_ID = 701;
    @Rule
    public final GraphTestBed bed = new GraphTestBed();

    /**
     * Builds one run record whose end is begin plus minutes, with both times formatted with a
     * numeric zone offset; for example, begin 10:00 with 150 minutes gives end 12:30. Begin is
     * cloned, so the caller's calendar is not moved.
     */
    private static JSONObject run(Calendar begin, int minutes, float saving, float estimated) throws Exception {
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Calendar end = (Calendar) begin.clone();
        end.add(Calendar.MINUTE, minutes);
        return new JSONObject().put("begin", stamp.format(begin.getTime())).put("end", stamp.format(end.getTime()))
                .put("energy_saving_mode_power_consumption", saving).put("estimated_power_consumption", estimated);
    }

    @Test
    public void showsTheRunsOfThisMonth() throws Exception {
        Appliance appliance = bed.addAppliance(BOX, "AIR_CON", "0EF001", "013001", APPLIANCE_ID,
                "0000000019000000000000000000000000000000000000000000000000000000");
        // Day 1 of the current month at 10:00:00, so both of this month's runs fall inside the
        // month whatever the date of the run.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 10);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        Calendar afternoon = (Calendar) first.clone();
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        // The same time one month back; its 300-minute run must not count.
        Calendar lastMonth = (Calendar) first.clone();
        lastMonth.add(Calendar.MONTH, -1);
        // The map is written under the server's monitor, the same lock the bed's own helpers take.
        synchronized (bed.server) {
            bed.server.smartLink.energySaving.put(APPLIANCE_ID, new JSONArray()
                    .put(run(lastMonth, 300, 10f, 90f))
                    .put(run(first, 150, 30f, 40f))
                    .put(run(afternoon, 60, 10f, 20f)));
        }

        // the screen as the control screen opens it
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenNavigator.getInstance().openEnergySaving(host, appliance);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(EnergySavingActivity.class.getName(), intent.getComponent().getClassName());
        EnergySavingActivity activity = Robolectric.buildActivity(EnergySavingActivity.class, intent).setup().get();

        // Waits up to 10000 ms, because the screen fills its texts only after its data arrives.
        GraphTestBed.waitAdvancing("energy saving", () -> texts(activity).size() == 4 && !texts(activity).get(1).isEmpty(), 10000);
        List<String> texts = texts(activity);
        // Count 2 leaves out last month's run. The expected hours are 3 for 2.5 h + 1 h = 3.5 h,
        // and the expected rate is 33 for 1 - 40/60 = 0.333. Both expected values are the whole
        // number below the exact one.
        assertEquals(activity.getString(smartlink.appliance.StringIds2.savingCountFormat, 2), texts.get(1));
        // 2.5 h and 1 h
        assertEquals(activity.getString(smartlink.appliance.StringIds2.savingHoursFormat, 3), texts.get(2));
        // 1 - (30 + 10) / (40 + 20)
        assertEquals(activity.getString(smartlink.appliance.StringIds2.savingRateFormat, 33), texts.get(3));
    }

    /** The texts of the screen below its toolbar, in order. */
    private static List<String> texts(Activity activity) {
        // The content frame's first child is the screen's root layout. Only its direct TextView
        // children are taken, in child order, so texts nested deeper are not seen.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }
}
