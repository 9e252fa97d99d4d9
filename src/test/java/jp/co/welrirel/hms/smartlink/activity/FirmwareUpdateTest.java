/*
 * Drives an adaptor firmware update from end to end against the fake server and adaptor that the
 * test bed starts. The server is given a newer adaptor image, and the appliance is loaded into the
 * account. The test then steps through three screens in order: the update list, the download
 * confirmation and the update guide page. Each next screen is built from the intent the previous
 * one started. It ends by checking that the adaptor received the update command and the exact
 * image bytes.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import standin.ApplianceHandlers;

/**
 * Updating an adaptor's firmware: the server lists a newer version, the app
 * downloads the image and sends it to the adaptor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class FirmwareUpdateTest {
    /**
     * The rule sets up the fake server, the app and the account before each test, and tears them
     * down after.
     */
    @Rule
    public final ApplianceTestBed bed = new ApplianceTestBed();

    @Test
    public void newerAdaptorFirmwareIsDownloadedAndSent() throws Exception {
        // Two non-zero bytes keep the image from being an all-zero buffer, so the array comparison
        // at the end shows that the real content arrived.
        byte[] image = new byte[1024];
        image[260] = 1;
        image[261] = 3;
        // The server's lists are shared with its request handling, so they are changed only while
        // holding its monitor.
        synchronized (bed.server) {
            bed.server.applianceHandlers.adaptorFirmware.add(new ApplianceHandlers.Firmware(
                    ApplianceTestBed.ADAPTOR, "1.3.0", "adaptor_130.bin", "0130JP", "", image));
        }
        bed.addBox("B500", true, "Den AC");
        bed.startAdaptor("B500");
        // Appliances are loaded before the list screen opens, so the screen has a row to show.
        bed.loadAppliances();

        final ApplianceFirmupdateListActivity list = Robolectric.buildActivity(ApplianceFirmupdateListActivity.class,
                new Intent(bed.app, ApplianceFirmupdateListActivity.class)).setup().get();
        final LinearLayout rows = list.findViewById(appliance.ViewIds.applianceListLayout);
        // A row alone is not enough, because the progress indicator must also be gone before the
        // row can be clicked; the wait allows up to 40 s.
        ApplianceTestBed.waitFor("the appliance found", () -> rows.getChildCount() > 0 && !list.isProgressShowing(), 40000);
        rows.getChildAt(0).performClick();

        // confirm: download the image
        Intent confirmIntent = shadowOf(list).getNextStartedActivity();
        FirmUpdateConfirmActivity confirm = Robolectric.buildActivity(FirmUpdateConfirmActivity.class, confirmIntent).setup().get();
        // The first press starts the download of the image from the server.
        confirm.findViewById(smartlink.appliance.ViewIds.confirm_button).performClick();
        // The download's completion message has to be dismissed before the same button moves on to
        // the guide.
        ApplianceTestBed.acknowledge(confirm.getString(smartlink.appliance.StringIds2.download_check_complete), 10000);
        confirm.findViewById(smartlink.appliance.ViewIds.confirm_button).performClick();

        // guide page: its "update" sends the command and the image to the adaptor
        Intent guideIntent = shadowOf(confirm).getNextStartedActivity();
        ExecuteUpdateGuideActivity guide = Robolectric.buildActivity(ExecuteUpdateGuideActivity.class, guideIntent).setup().get();
        WebView page = guide.findViewById(smartlink.appliance.ViewIds.firm_update_web_view);
        // The guide shows the server's firmware update page, which is loaded from the server's
        // base URL.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(bed.server.baseUrl() + "terms/air/indexFirmUpdate.html"));
        // Calls the page's "firmUpdate" hook as the page's own script would, which starts the
        // transfer to the adaptor.
        ApplianceTestBed.callPage(page, "firmUpdate");

        ApplianceTestBed.acknowledge(guide.getString(smartlink.appliance.StringIds2.firmware_update_complete), 20000);
        // The adaptor records each command it receives, and command 4 must be among them.
        assertTrue(bed.adaptor.commands.contains(4));
        assertArrayEquals(image, bed.adaptor.image);
        // After the update, the adaptor's version[1] must read 3.
        assertEquals(3, bed.adaptor.version[1]);
    }
}
