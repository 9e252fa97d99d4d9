/*
 * Covers two flows of the air conditioner menus against the local CloudServer. The first opens the
 * combined air conditioner and cleaner screen, checks its mode texts, then follows the web menu
 * into the web view activity and fetches the loaded page over real HTTP from the server. The
 * second opens the cloud link setting from the air conditioner's menu and switches the link off,
 * then checks the FA frame on the server.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import androidx.appcompat.widget.SwitchCompat;

import jp.co.welrirel.hms.smartlink.R;
import jp.co.welrirel.hms.smartlink.web.CocoroHomeWebViewActivity;
import standin.CloudServer;

/**
 * The air conditioner with an air cleaner (its mode icon and texts from
 * the FA levels, and its web menu showing the service's home page), and turning the cloud link
 * off from the air conditioner's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class AirConCleanerAndCloudLinkTest {
    @Rule
    public final ControlTestBed bed = new ControlTestBed();

    @Test
    public void combinedModelShowsCleanerModeAndHomePage() throws Exception {
        bed.addAirCon(ControlTestBed.COMBINED_MODEL, "Living combined");
        AirConCleanerControlActivity screen = bed.open(bed.appliance("Living combined"), AirConCleanerControlActivity.class);
        // FA levels: byte 66 75 % (level 2), byte 67 50 % (level 2), byte 68 50 % (level 2)
        assertEquals(screen.getString(R.string.mode2_title), ControlTestBed.text(screen, R.id.mode_text));
        assertEquals(screen.getString(R.string.format_mode_info, screen.getString(R.string.mid_label)),
                ControlTestBed.text(screen, R.id.mode_info_text));
        assertEquals(screen.getString(R.string.format_status_info, screen.getString(R.string.mid_label)),
                ControlTestBed.text(screen, R.id.status_info_text));
        // Only checks that the mode icon has some drawable, not which one.
        assertNotNull(((ImageView) screen.findViewById(R.id.mode_icon)).getDrawable());

        shadowOf(screen).clickMenuItem(R.id.menu_web);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CocoroHomeWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is fed to a newly built activity, because Robolectric records but
        // does not launch it.
        CocoroHomeWebViewActivity web = Robolectric.buildActivity(CocoroHomeWebViewActivity.class, intent).setup().get();
        // The WebView is looked up as the first child of the content view.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(view).getLastLoadedUrl();
        // The URL is given to assertTrue as its message, so a failure shows what was loaded.
        assertTrue(url, url.startsWith(bed.server.baseUrl() + "app/home/"));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The page is fetched for real from the running server, so the check covers what the
        // service returns, not only the URL.
        assertEquals(200, page.getResponseCode());
        // The home page lists the device by nickname with its power state.
        assertTrue(read(page.getInputStream()).contains("Living combined: on"));
    }

    @Test
    public void turnsTheCloudLinkOff() throws Exception {
        CloudServer.Device device = bed.addAirCon(ControlTestBed.AIRCON_MODEL, "Living AC");
        AirConControlActivity screen = bed.open(bed.appliance("Living AC"), AirConControlActivity.class);
        shadowOf(screen).clickMenuItem(R.id.menu_remote_control);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CocoroAirSettingActivity.class.getName(), intent.getComponent().getClassName());
        final CocoroAirSettingActivity setting = Robolectric.buildActivity(CocoroAirSettingActivity.class, intent).setup().get();
        final SwitchCompat link = setting.findViewById(R.id.cocoro_air_switch);
        // The switch must first show the link as on and the screen must stop loading; clicking
        // earlier would act on the initial unchecked state.
        ControlTestBed.waitFor("the link state", () -> link.isChecked() && !setting.isProgressShowing(), 10000);

        link.performClick();
        setting.findViewById(R.id.confirm_button).performClick();
        // Changing the link takes three steps: the switch, the screen's confirm button, then a
        // framework confirmation dialog.
        ControlTestBed.confirmFramework();
        ControlTestBed.waitAdvancing("the completion message",
                () -> ControlTestBed.messageShows(setting.getString(R.string.setting_completed)), 15000);
        // FA byte 16 goes to "00" once the link is off; the other air conditioner test sees "01"
        // while it is on.
        assertEquals("00", bed.statusByte(device, "FA", 16));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
