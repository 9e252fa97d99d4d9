package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CloudServer;

/**
 * Pairing a new appliance, from the add screen's button through the labels and
 * the confirmation page to the appliance registered in the cloud with this phone paired.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PairingTest {
    @Rule
    public final ApplianceTestBed bed = new ApplianceTestBed();

    @Test
    public void newApplianceIsRegisteredAndPairedWithThisPhone() throws Exception {
        // The adaptor is started first so it can be found when the add screen looks for
        // appliances.
        bed.startAdaptor(null);
        final ApplianceAddActivity add = Robolectric.buildActivity(ApplianceAddActivity.class,
                new Intent(bed.app, ApplianceAddActivity.class)).setup().get();
        final LinearLayout rows = add.findViewById(appliance.ViewIds.applianceList);
        // The wait covers the progress closing as well as a row appearing, so the click does not
        // land while the search is still running. The 40 s limit allows for a slow search.
        ApplianceTestBed.waitFor("the adaptor's row", () -> rows.getChildCount() > 0 && !add.isProgressShowing(), 40000);
        // Only the first row is used, since a single adaptor is running.
        rows.getChildAt(0).findViewById(appliance.ViewIds.actionButton).performClick();

        // labels
        Intent inputIntent = shadowOf(add).getNextStartedActivity();
        PairingInputActivity input = Robolectric.buildActivity(PairingInputActivity.class, inputIntent).setup().get();
        // the name field starts with the appliance's detected name
        assertEquals(((smartlink.appliance.Appliance) inputIntent.getParcelableExtra("appliance")).unit,
                ((android.widget.EditText) input.findViewById(core.ViewIds.nameInput)).getText().toString());
        // The name given here is the one the cloud's label data must hold at the end.
        ApplianceTestBed.fillLabels(input, "Living AC");

        // confirmation page: its "next" flashes the lamp and starts the registration
        Intent confirmIntent = shadowOf(input).getNextStartedActivity();
        // The target class is checked before building, because getNextStartedActivity returns
        // whatever was started last and a wrong screen would otherwise fail later with a less
        // clear error.
        assertEquals(PairingConfirmActivity.class.getName(), confirmIntent.getComponent().getClassName());
        PairingConfirmActivity confirm = Robolectric.buildActivity(PairingConfirmActivity.class, confirmIntent).setup().get();
        WebView page = ApplianceTestBed.findWebView(confirm.findViewById(common.ViewIds.WEB_FRAME));
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL must carry the model, adaptor and eoj query values in this order. startsWith
        // lets further parameters follow.
        assertTrue(url, url.startsWith(bed.server.baseUrl() + "terms/air/indexPairing.html?model="
                + ApplianceTestBed.MODEL + "&adp=" + ApplianceTestBed.ADAPTOR + "&eoj=0130"));
        // Invokes the page's pairingFlashLed callback as the page's own script would.
        ApplianceTestBed.callPage(page, "pairingFlashLed");

        // The success message must appear within 30 s before the finish wait starts.
        ApplianceTestBed.acknowledge("The appliance was added.", 30000);
        // the app waits for the adaptor's status in the cloud, then moves on
        ApplianceTestBed.waitFor("the next screen", () -> confirm.isFinishing(), 20000);

        // containsAll checks only that commands 5, 3 and 2 were each received, not their order or
        // how often.
        assertTrue(bed.adaptor.commands.containsAll(java.util.Arrays.asList(5, 3, 2)));
        String boxId = bed.adaptor.boxId;
        assertNotNull(boxId);
        synchronized (bed.server) {
            CloudServer.Box box = bed.server.boxes.get(boxId);
            assertTrue(box.pairingFlag);
            assertTrue(box.terminalAppIds.contains(bed.account.terminalAppId));
            // The device is looked up by two codes under the box. Its label data holds what the
            // input screen and the app sent.
            CloudServer.Device device = box.device("0EF001", "013001");
            assertEquals("Living AC", device.labelData.getString("name"));
            assertEquals("1057001", device.labelData.getString("zipCd"));
            assertEquals("AIR_CON", device.labelData.getString("deviceType"));
            assertNotNull(bed.account.billSettings.get(boxId));
            // Exactly one appliance in the SmartLink service shows the registration was not
            // repeated.
            assertEquals(1, bed.server.smartLink.appliances.size());
        }
        // and the appliance list shows it
        assertEquals("Living AC", bed.loadAppliances().get(0).unit);
    }
}
