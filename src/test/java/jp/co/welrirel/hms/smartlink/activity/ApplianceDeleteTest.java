/*
 * Walks deletion end to end. A paired box is seeded with ApplianceTestBed.addBox,
 * ApplianceDeleteListActivity shows it as a row, and tapping the row starts
 * ApplianceDeleteActivity with an Intent that the test rebuilds into that activity. The delete
 * dialog only acts once its check box is ticked. The result is checked three ways: the server box
 * no longer lists this phone's terminal app id, the delete screen finishes, and reloading
 * appliances returns none.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smartlink.appliance.ViewIds;
import standin.CloudServer;

/** Deleting an appliance from the delete list, after confirming. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ApplianceDeleteTest {
    @Rule
    public final ApplianceTestBed bed = new ApplianceTestBed();

    @Test
    public void confirmedDeleteRemovesTheBoxFromTheAccount() throws Exception {
        // true marks the box as paired; the name becomes the row text checked below.
        CloudServer.Box box = bed.addBox("B200", true, "Kitchen AC");
        final ApplianceDeleteListActivity list = Robolectric.buildActivity(ApplianceDeleteListActivity.class,
                new Intent(bed.app, ApplianceDeleteListActivity.class)).setup().get();
        final LinearLayout rows = list.findViewById(ViewIds.appliance_list);
        // Rows are only added after the server answers, so the test polls for up to ten seconds
        // instead of reading them at once.
        ApplianceTestBed.waitFor("the delete list", () -> rows.getChildCount() > 0, 10000);
        assertEquals("Kitchen AC", ApplianceTestBed.text(rows.getChildAt(0), ViewIds.appliance_name));
        rows.getChildAt(0).performClick();

        // The list only records the Intent it starts, so the delete screen is built from that
        // captured Intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ApplianceDeleteActivity delete = Robolectric.buildActivity(ApplianceDeleteActivity.class, intent).setup().get();
        delete.findViewById(ViewIds.positiveButton).performClick();
        Dialog dialog = ApplianceTestBed.latestDialog();
        Button deleteButton = dialog.findViewById(ViewIds.deleteButton);
        // nothing happens until the user confirms
        assertFalse(deleteButton.isClickable());
        ((CheckBox) dialog.findViewById(ViewIds.deleteConfirmCheck)).setChecked(true);
        deleteButton.performClick();

        ApplianceTestBed.acknowledge("The appliance was deleted.", 10000);
        // Server state is read under the same lock that ApplianceTestBed.addBox takes when it
        // touches server.boxes.
        synchronized (bed.server) {
            assertFalse(box.terminalAppIds.contains(bed.account.terminalAppId));
        }
        assertTrue(delete.isFinishing());
        assertTrue(bed.loadAppliances().isEmpty());
    }
}
