/*
 * Links an appliance that is already on the account but not paired, running against the fake
 * server and adaptor. The add screen detects the adaptor and shows its row. The row's action
 * button pairs it, and the test then checks the server's pairing flag, the stored appliance token
 * and the terminal setting request.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import appliance.ViewIds;
import standin.CloudServer;

/** Linking an appliance already on the account to this phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class LinkApplianceTest {
    @Rule
    public final ApplianceTestBed bed = new ApplianceTestBed();

    @Test
    public void applianceOnTheAccountIsPairedWithThisPhone() throws Exception {
        // The returned box is the server's record, whose pairing flag the test reads before and
        // after.
        CloudServer.Box box = bed.addBox("B777", false, "Bedroom AC");
        bed.startAdaptor("B777");
        final ApplianceAddActivity add = Robolectric.buildActivity(ApplianceAddActivity.class,
                new Intent(bed.app, ApplianceAddActivity.class)).setup().get();
        final LinearLayout rows = add.findViewById(ViewIds.applianceList);
        // Detection is complete only when rows exist, progress is gone and no dialog is being
        // dismissed, with up to 40 s allowed.
        ApplianceTestBed.waitFor("detection", () -> rows.getChildCount() > 0 && !add.isProgressShowing()
                && !add.isDismissing(), 40000);

        View row = rows.getChildAt(0);
        assertEquals("Bedroom AC", ApplianceTestBed.text(row, ViewIds.applianceName));
        // The flag must start false, so its change below is caused by the button.
        assertFalse(box.pairingFlag);
        row.findViewById(ViewIds.actionButton).performClick();

        ApplianceTestBed.acknowledge("The appliance was linked to this phone.", 20000);
        synchronized (bed.server) {
            assertTrue(box.pairingFlag);
            // The appliance stored on the server carries the box id as its token.
            assertEquals("B777", bed.server.smartLink.appliances.values().iterator().next().getString("token"));
        }
        // Linking also posts the terminal setting request to the server.
        assertTrue(bed.server.requestLog.contains("POST hems/pfApi/ta/setting/terminal"));
    }
}
