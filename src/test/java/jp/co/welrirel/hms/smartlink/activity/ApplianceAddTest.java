/*
 * Runs the add-appliance screen under Robolectric against the CloudServer held by the bed rule,
 * once with an AdaptorStandin running on loopback and once with none. startAdd opens
 * ApplianceAddActivity and blocks until the box list has been requested, no progress dialog
 * remains and detection has produced either a toast or a list row. Each test then reads the
 * outcome from the list rows or from the latest toast.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import appliance.ViewIds;
import smartlink.appliance.Appliance;

/** Looking for appliances on the home network. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ApplianceAddTest {
    @Rule
    public final ApplianceTestBed bed = new ApplianceTestBed();

    /**
     * The 40-second limit leaves ample room for detection. The progress checks alone could also
     * hold before detection reports anything, so detectionEnded has to hold as well.
     */
    private ApplianceAddActivity startAdd() {
        Intent intent = new Intent(bed.app, ApplianceAddActivity.class).putExtra("modeList", 9);
        final ApplianceAddActivity activity = Robolectric.buildActivity(ApplianceAddActivity.class, intent).setup().get();
        // the box list loads, detection runs (about ten seconds) and the progress goes away
        ApplianceTestBed.waitFor("detection", () -> bed.server.requestLog.contains("GET hems/pfApi/ta/setting/boxInfo")
                && !activity.isProgressShowing() && !activity.isDismissing() && detectionEnded(activity), 40000);
        return activity;
    }

    /**
     * Two ways a detection can end: a toast, as in noAdaptorSaysNoneWasFound, or at least one row
     * in the list, as in foundAdaptorShowsItsModelAndARegisterButton.
     */
    private static boolean detectionEnded(ApplianceAddActivity activity) {
        return ShadowToast.getTextOfLatestToast() != null
                || ((LinearLayout) activity.findViewById(ViewIds.applianceList)).getChildCount() > 0;
    }

    @Test
    public void foundAdaptorShowsItsModelAndARegisterButton() throws Exception {
        // Passing null leaves the adaptor outside any box, so its air conditioner is offered as a
        // new appliance with a register button.
        bed.startAdaptor(null);
        ApplianceAddActivity activity = startAdd();

        LinearLayout list = activity.findViewById(ViewIds.applianceList);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Air conditioner(" + ApplianceTestBed.MODEL + ")", ApplianceTestBed.text(row, ViewIds.applianceName));
        View button = row.findViewById(ViewIds.actionButton);
        assertEquals(View.VISIBLE, button.getVisibility());

        // The key "0EF001:013001" joins two parts with a colon; the second matches the bytes 0x01,
        // 0x30, 0x01 that ApplianceTestBed.startAdaptor gives addAppliance. Nothing has been
        // paired yet, so the appliance carries no token.
        button.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairingInputActivity.class.getName(), next.getComponent().getClassName());
        Appliance appliance = next.getParcelableExtra("appliance");
        assertEquals("0EF001:013001", appliance.getKey());
        assertFalse(appliance.hasTokenValue());
    }

    @Test
    public void noAdaptorSaysNoneWasFound() {
        // No adaptor is started, so detection ends with the toast and the list stays empty, but
        // the box list is still fetched.
        ApplianceAddActivity activity = startAdd();

        assertEquals(0, ((LinearLayout) activity.findViewById(ViewIds.applianceList)).getChildCount());
        assertEquals("No appliance was found on the home network.", ShadowToast.getTextOfLatestToast());
        assertTrue(bed.server.requestLog.contains("GET hems/pfApi/ta/setting/boxInfo"));
    }
}
