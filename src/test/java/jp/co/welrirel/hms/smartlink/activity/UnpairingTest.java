/*
 * Checks that unpairing removes only the chosen phone from an appliance. The server gets a box
 * paired with the test's own phone and with a second account's phone. The unpairing screen lists
 * both; the test ticks the second, confirms, and then reads the box's paired terminals. Server
 * objects are changed and read under the server's lock.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import common.ViewIds;
import smartlink.appliance.Appliance;
import standin.CloudServer;

/** Unpairing another phone from an appliance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class UnpairingTest {
    @Rule
    public final ApplianceTestBed bed = new ApplianceTestBed();

    @Test
    public void checkedPhoneIsUnpaired() throws Exception {
        CloudServer.Box box = bed.addBox("B300", true, "Hall AC");
        CloudServer.Account other;
        synchronized (bed.server) {
            other = bed.server.newAccount();
            other.userId = "user-1";
            other.terminal = ApplianceTestBed.terminal("Phone B");
            // Pairs the other account's terminal with the box, so the screen has a second phone to
            // list.
            box.terminalAppIds.add(other.terminalAppId);
        }
        Appliance appliance = bed.loadAppliances().get(0);
        // the appliance's own screen makes it the current one before opening this
        bed.app.setCurrentDevice(appliance);
        // createDeleteIntent adds the appliance to the intent the screen is built from.
        Intent intent = UnpairingActivity.createDeleteIntent(new Intent(bed.app, UnpairingActivity.class), appliance);
        UnpairingActivity unpairing = Robolectric.buildActivity(UnpairingActivity.class, intent).setup().get();

        final LinearLayout terminals = unpairing.findViewById(ViewIds.terminal_list);
        // The list fills asynchronously, so the test waits until row 1, the second phone, is
        // visible.
        ApplianceTestBed.waitFor("the phones", () -> terminals.getChildAt(1).getVisibility() == View.VISIBLE, 10000);
        // Each row wraps an inner layout whose child 0 is the check box and child 1 is the phone's
        // name.
        LinearLayout second = (LinearLayout) ((LinearLayout) terminals.getChildAt(1)).getChildAt(0);
        assertEquals("Phone B", ((TextView) second.getChildAt(1)).getText().toString());
        ((CheckBox) second.getChildAt(0)).setChecked(true);
        unpairing.findViewById(ViewIds.unpair_button).performClick();
        Dialog confirm = ApplianceTestBed.latestDialog();
        assertEquals("Unpair Phone B?", ApplianceTestBed.text(confirm.getWindow().getDecorView(), ViewIds.message_text));
        confirm.findViewById(ViewIds.ok_button).performClick();

        ApplianceTestBed.acknowledge("Hall AC was unpaired from Phone B.", 10000);
        synchronized (bed.server) {
            assertFalse(box.terminalAppIds.contains(other.terminalAppId));
            // The test's own terminal stays paired.
            assertTrue(box.terminalAppIds.contains(bed.account.terminalAppId));
        }
    }
}
