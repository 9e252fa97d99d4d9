/*
 * Walks the Wi-Fi reset guide from its start screen through the appliance choice to the guide
 * screen, following each started intent. It checks that the guide's WebView loads the air
 * conditioner's procedure page from the test server. It then fetches the same URL over HTTP to
 * check that the page exists and holds the expected heading text.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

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

import jp.co.welrirel.hms.smartlink.wlaninitialize.activity.WlanInitializeDescriptActivity;
import jp.co.welrirel.hms.smartlink.wlaninitialize.activity.WlanInitializeSelectActivity;
import jp.co.welrirel.hms.smartlink.wlaninitialize.activity.WlanInitializeStartActivity;
import smartlink.ViewIds;

/** The Wi-Fi reset guide, a server page in a WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class WlanInitializeTest {
    @Rule
    public final ApplianceTestBed bed = new ApplianceTestBed();

    @Test
    public void airConditionerGuideIsTheServersPage() throws Exception {
        WlanInitializeStartActivity start = Robolectric.buildActivity(WlanInitializeStartActivity.class,
                WlanInitializeStartActivity.createIntent(new Intent(bed.app, WlanInitializeStartActivity.class))).setup().get();
        start.findViewById(ViewIds.button_start).performClick();
        // Each screen is built from the intent the previous one started, so the extras passed
        // along are kept.
        WlanInitializeSelectActivity select = Robolectric.buildActivity(WlanInitializeSelectActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        select.findViewById(ViewIds.card_aircon).performClick();
        Intent guideIntent = shadowOf(select).getNextStartedActivity();
        assertEquals(WlanInitializeDescriptActivity.class.getName(), guideIntent.getComponent().getClassName());
        WlanInitializeDescriptActivity guide = Robolectric.buildActivity(WlanInitializeDescriptActivity.class, guideIntent).setup().get();

        WebView page = guide.findViewById(ViewIds.web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is the server's base URL plus a fixed path, so the page comes from the server
        // and not from the app's assets.
        assertEquals(bed.server.baseUrl() + "terms/air/ja/wlanInitialize/AirConditionerProcedure.html", url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream; the bytes are decoded as UTF-8
            // below.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        assertTrue(body.toString("UTF-8").contains("Air conditioner Wi-Fi reset"));
    }
}
