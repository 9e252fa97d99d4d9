/*
 * Checks the information screen for a box whose AdaptorStandin is also running, so the screen can
 * show both the cloud data and what LAN detection reports. The box and the adaptor share the id
 * "B400". The appliance loaded from the server is turned into the screen's Intent by
 * ApplianceInfoActivity.createIntent.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import appliance.ViewIds;
import smartlink.appliance.Appliance;

/** An appliance's information, with its adaptor found on the home network. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ApplianceInfoTest {
    @Rule
    public final ApplianceTestBed bed = new ApplianceTestBed();

    @Test
    public void showsModelAddressAndTheAdaptorVersion() throws Exception {
        bed.addBox("B400", true, "Office AC");
        // The adaptor reports the same box id as the seeded box, tying the detected adaptor to the
        // loaded appliance.
        bed.startAdaptor("B400");
        Appliance appliance = bed.loadAppliances().get(0);
        Intent intent = ApplianceInfoActivity.createIntent(new Intent(bed.app, ApplianceInfoActivity.class), appliance);
        ApplianceInfoActivity info = Robolectric.buildActivity(ApplianceInfoActivity.class, intent).setup().get();

        // Both texts are searched across the whole decor view. The name is the model given to
        // info(MODEL) in addBox, and the address is the "0EF001" that addBox passes to addDevice.
        assertEquals(ApplianceTestBed.MODEL, ApplianceTestBed.text(info.getWindow().getDecorView(), ViewIds.appliance_name));
        assertEquals("0EF001", ApplianceTestBed.text(info.getWindow().getDecorView(), ViewIds.appliance_address));
        final TextView status = info.findViewById(ViewIds.connection_status);
        // detection finds the adaptor and shows its version
        ApplianceTestBed.waitFor("the adaptor", () -> "1.2.3".equals(status.getText().toString()), 40000);
    }
}
