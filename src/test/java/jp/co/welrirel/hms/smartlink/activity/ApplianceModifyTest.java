/*
 * Opens ApplianceModifyActivity for an appliance loaded from a box seeded by
 * ApplianceTestBed.addBox, renames it and saves through a confirmation dialog. Once the result
 * message is acknowledged, the device's label data on the server holds the new name while the zip
 * code from addBox remains. The edit screen finishes and starts the list screen.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import common.ViewIds;
import jp.co.welrirel.hms.smartlink.R;
import smartlink.appliance.Appliance;
import standin.CloudServer;

/** Editing an appliance's labels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ApplianceModifyTest {
    @Rule
    public final ApplianceTestBed bed = new ApplianceTestBed();

    @Test
    public void newNameIsSavedInTheCloud() throws Exception {
        CloudServer.Box box = bed.addBox("B100", true, "Bedroom AC");
        // addBox seeds one device, so the first loaded appliance is the one being edited.
        Appliance appliance = bed.loadAppliances().get(0);
        Intent intent = ApplianceModifyActivity.buildModifyIntent(new Intent(bed.app, ApplianceModifyActivity.class), appliance);
        ApplianceModifyActivity modify = Robolectric.buildActivity(ApplianceModifyActivity.class, intent).setup().get();

        assertEquals(modify.getString(R.string.appliance_modify_title), modify.getSupportActionBar().getTitle());
        EditText name = modify.findViewById(ViewIds.editName);
        // The field is pre-filled from the label name that addBox stored.
        assertEquals("Bedroom AC", name.getText().toString());
        name.setText("Study AC");
        modify.findViewById(ViewIds.buttonSave).performClick();
        Dialog confirm = ApplianceTestBed.latestDialog();
        // Saving does nothing until the OK button of the confirmation dialog is pressed.
        confirm.findViewById(ViewIds.buttonOk).performClick();

        ApplianceTestBed.acknowledge("The labels were saved.", 10000);
        // Server state is read under the lock addBox uses for server.boxes.
        synchronized (bed.server) {
            assertEquals("Study AC", box.device("0EF001", "013001").labelData.getString("name"));
            // The zip code "1234567" comes from addBox's label and was not edited. Its presence
            // shows the save sends the whole label, not just the name.
            assertEquals("1234567", box.device("0EF001", "013001").labelData.getString("zipCd"));
        }
        assertTrue(modify.isFinishing());
        assertEquals(ApplianceListActivity.class.getName(),
                shadowOf(modify).getNextStartedActivity().getComponent().getClassName());
    }
}
