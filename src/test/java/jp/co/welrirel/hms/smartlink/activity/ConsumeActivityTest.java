/*
 * Checks the consumables screen of an air cleaner against a seeded appliance. setUp registers the
 * cleaner with its spec line, its 86, F1 and F3 status frames, and five attachments on the server.
 * start() opens the screen through ScreenNavigator, as another screen would, and waits for the
 * totals to load. The first test reads each row's progress bar and the selected item's pie and
 * summary. The second presses a row's reset, confirms it and waits for the screen to read the
 * device property back, then checks both the server's F1 counter and the refreshed rows.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import appliance.ViewIds;
import jp.co.welrirel.hms.smartlink.consume.activity.ConsumeAirConActivity;
import jp.co.welrirel.hms.smartlink.graph.GraphTestBed;
import smartlink.appliance.Appliance;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;

/** The consumables of an air cleaner, and resetting one's counter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ConsumeActivityTest {
    /**
     * The box the cleaner sits in; bed.device and setFrame find the appliance through it.
     */
    private static final String BOX = "BOX-CLEANER";
    /**
     * The attachments list is keyed under this id, so it must match the id passed to addAppliance,
     * or the screen has nothing to list.
     */
    private static final int APPLIANCE_ID = 801;
    /**
     * The model's lives: dust 2000, smell 1000, humidifying 3000, ion 100, PCI 20000.
     */
    private static final String SPEC = "000000000000000000000000" + "07D0" + "03E8" + "0BB8" + "64" + "4E20"
            + "0000000000000000" + "04" + "00" + "00";
    /**
     * What the appliance has used: dust 500, smell 400, humidifying 1500, PCI 15000, ion 25, and
     * the total 2790000.
     */
    private static final String MEASUREMENT = "000000" + "14" + "32" + "00000000000000000000" + "01F4" + "0190"
            + "0000" + "002A9270" + "0000" + "0000" + "05DC" + "3A98" + "0000" + "0000" + "19";

    @Rule
    public final GraphTestBed bed = new GraphTestBed();
    private Appliance appliance;

    @Before
    public void setUp() throws Exception {
        appliance = bed.addAppliance(BOX, "AIR_CLEANER", "0EF002", "013501", APPLIANCE_ID, SPEC);
        bed.setFrame(BOX, "86", "000000000000");
        // F1 carries the used counters the shares come from: for the dust filter, 500 used of a
        // 2000 life leaves (2000 - 500) / 2000 = 75 %.
        bed.setFrame(BOX, "F1", MEASUREMENT);
        bed.setFrame(BOX, "F3", "000000000000000000000000000000000000000000000000000000");
        // Five attachments in the order the list shows them; each name becomes its row's label, as
        // the first row's FZ-D shows.
        JSONArray attachments = new JSONArray();
        String[][] items = {{"FZ-D", "dustfilter"}, {"FZ-S", "smellfilter"}, {"FZ-H", "humiditfilter"},
                {"IZ-C", "ionunit"}, {"PC-U", "pciunit"}};
        for (String[] item : items) {
            attachments.put(new JSONObject().put("name", item[0]).put("life_coefficient", 1.0).put("type", item[1]));
        }
        // The attachments map is changed under the server's lock, like every server access in
        // these tests, because the server answers requests while the test runs.
        synchronized (bed.server) {
            bed.server.smartLink.attachments.put(APPLIANCE_ID, attachments);
        }
    }

    private ConsumeActivity start() {
        // A plain host activity gives openConsume a context to start from, and its shadow captures
        // the started intent instead of launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenNavigator.getInstance().openConsume(host, appliance, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Fails early if the navigator routes the air cleaner to some other screen.
        assertEquals(ConsumeActivity.class.getName(), intent.getComponent().getClassName());
        ConsumeActivity activity = Robolectric.buildActivity(ConsumeActivity.class, intent).setup().get();
        // Waits up to 15 seconds until totalValue is set and the progress indicator is gone, so
        // the asserts see loaded data.
        GraphTestBed.waitAdvancing("consumables", () -> activity.totalValue != null && !activity.isProgressShowing(), 15000);
        return activity;
    }

    /**
     * Builds each row from the adapter directly, so no layout pass is needed, and returns each
     * row's progress value in list order.
     */
    private static int[] shownPercents(ConsumeActivity activity) {
        ListView list = activity.findViewById(ViewIds.consumeList);
        int[] percents = new int[list.getAdapter().getCount()];
        for (int i = 0; i < percents.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            percents[i] = ((ProgressBar) row.findViewById(ViewIds.itemProgress)).getProgress();
        }
        return percents;
    }

    @Test
    public void remainingLifeOfEachConsumableFollowsTheAppliance() throws Exception {
        ConsumeActivity activity = start();

        int[] percents = shownPercents(activity);
        assertEquals(5, percents.length);
        // Each share is (life - used) / life: smell (1000 - 400) / 1000 = 60, humidifying (3000 -
        // 1500) / 3000 = 50, ion (100 - 25) / 100 = 75, PCI (20000 - 15000) / 20000 = 25.
        assertEquals(75, percents[0]);
        assertEquals(60, percents[1]);
        assertEquals(50, percents[2]);
        assertEquals(75, percents[3]);
        assertEquals(25, percents[4]);
        ListView list = activity.findViewById(ViewIds.consumeList);
        assertEquals("FZ-D", ((TextView) list.getAdapter().getView(0, null, list).findViewById(ViewIds.itemValue))
                .getText().toString());
        // the selected dust filter: its pie and the summary of the total
        assertEquals("75", ((TextView) activity.findViewById(ViewIds.consumeValue)).getText().toString());
        PieChart pie = activity.findViewById(ViewIds.consumeChart);
        // The pie's two entries are the selected dust filter's remaining and used shares, 75 and
        // 25.
        assertEquals(75f, pie.getData().getDataSet().getEntryForIndex(0).getY(), 0f);
        assertEquals(25f, pie.getData().getDataSet().getEntryForIndex(1).getY(), 0f);
        // The expected text is formatted from the same resource with 2 and 4, so the check holds
        // in any locale.
        assertEquals(activity.getString(StringIds2.summaryUsedAndRemain, 2, 4),
                ((TextView) activity.findViewById(ViewIds.consumeSummary)).getText().toString());

        // an air conditioner's consumables open on their own screen
        Appliance airCon = bed.addAppliance("BOX-AIRCON", "AIR_CON", "0EF001", "013001", 802,
                "0000000019000000000000000000000000000000000000000000000000000000");
        // openConsume picks the screen by appliance type, so the same call with an AIR_CON
        // appliance starts ConsumeAirConActivity.
        ScreenNavigator.getInstance().openConsume(activity, airCon, 0);
        assertEquals(ConsumeAirConActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetSetsTheCounterBackOnTheAppliance() throws Exception {
        ConsumeActivity activity = start();
        ListView list = activity.findViewById(ViewIds.consumeList);
        // Row 0 is the dust filter.
        View row = list.getAdapter().getView(0, null, list);

        row.findViewById(ViewIds.itemReset).performClick();
        // Reset asks for confirmation first, and the reset goes ahead only after the positive
        // button is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only requests logged from here on count, so a deviceProperty read logged earlier cannot
        // end the wait.
        int before = bed.server.requestLog.size();
        GraphTestBed.waitAdvancing("reset result", () -> bed.server.requestLog.subList(before, bed.server.requestLog.size())
                .contains("GET hems/pfApi/ta/control/deviceProperty") && !activity.isProgressShowing(), 15000);

        // the appliance's dust counter is back at 0, and the screen shows the filter as new
        String f1;
        synchronized (bed.server) {
            JSONObject entry = bed.device(BOX).status.get("F1");
            f1 = entry.getJSONObject(entry.getString("valueType")).getString("code");
        }
        // In F1 the dust counter is the four hex digits at 30 to 34, after 6 + 2 + 2 + 20
        // characters of MEASUREMENT, and the smell counter follows at 34 to 38; the reset turns
        // 01F4 (500) into 0000 and leaves 0190 (400).
        assertEquals("0000", f1.substring(30, 34));
        assertEquals("0190", f1.substring(34, 38));
        // With the counter at 0 the dust filter shows (2000 - 0) / 2000 = 100 %, while smell stays
        // at 60.
        assertEquals(100, shownPercents(activity)[0]);
        assertEquals(60, shownPercents(activity)[1]);
        assertEquals("100", ((TextView) activity.findViewById(ViewIds.consumeValue)).getText().toString());
    }
}
