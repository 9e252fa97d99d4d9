/*
 * Drives the AP-mode Wi-Fi setup screens under Robolectric against a local appliance in AP mode
 * and a local CloudServer. The phone's Wi-Fi, scan results and connectivity are faked through
 * shadows. setUp resets the static Wi-Fi state the app keeps, so each test starts on the home
 * network with nothing tracked. Each test covers one step: choosing the router kind and guide,
 * joining the appliance's access point and reading its host info, showing that info, and sending
 * the home Wi-Fi settings. The helpers run the main looper and find views by the text they show.
 */
package jp.co.welrirel.android.cocoro.wlanap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.resources.ViewIds;
import app.sytalin.HttpApiClient;
import app.transport.HostInfoClient;
import app.transport.HostInfoParser;
import app.transport.HostInfoResultListener;
import app.ui.WifiConfigHolder;
import jp.co.welrirel.android.cocoro.wlanap.appliance.ApplianceMainActivity;
import jp.co.welrirel.android.cocoro.wlanap.view.GetHostInfoResultActivity;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListFragment;
import standin.ApModeAppliance;
import standin.CloudServer;
import util.WifiUtils;

/**
 * The AP-mode Wi-Fi setup against a stand-in appliance (in AP mode) and the stand-in cloud (guide
 * pages): router kind and guide, the appliance's access point, its host info, the home Wi-Fi
 * settings sent to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApModeSetupTest {
    private Application app;
    private CloudServer cloud;
    private ApModeAppliance appliance;
    private WifiManager wifi;
    private ConnectivityManager connectivity;
    private int homeNetworkId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = new CloudServer();
        cloud.start();
        // Points the static HttpApiClient address at the local server; routerKindAndGuide expects
        // the guide URL to start with this address.
        HttpApiClient.baseUrl = cloud.baseUrl();
        // The eoj, product name, MAC and SSID given here are the values the later tests expect
        // back in intents and on screen.
        appliance = new ApModeAppliance("013001", "AY-X40", "00:11:22:33:44:55", "AP-SHARP-1A2B", false);
        appliance.start();
        appliance.useForApp();
        // what the host of the setup stores before starting it: the kind of appliance
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("APLIB_PACKAGE_NAME", "air").commit();
        // Recent Android versions return Wi-Fi scan results only with location permission granted
        // and location turned on, so both are set up here for the access point screens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the app keeps Wi-Fi state in statics, which outlive one Robolectric test
        WifiUtils.trackNetworkCallback(null);
        WifiConfigHolder.getInstance().setConfig(null);

        // the phone is on its home Wi-Fi and sees the appliance's access point and others
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        // addNetwork returns the id the shadow gives the saved network. The connection info below
        // reuses that id, so getCurrentConfig finds this configuration.
        homeNetworkId = wifi.addNetwork(home);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setNetworkId(homeNetworkId);
        shadowOf(wifi).setConnectionInfo(info);
        // The appliance's access point is the only open entry, with no security tag, and
        // HomeNet-5G is on a 5 GHz channel; sendsHomeWifiSettings expects neither of them in the
        // home network list.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scanResult("Neighbour", "[WPA2-PSK-CCMP][ESS]", 2462, -70),
                scanResult("AP-SHARP-1A2B", "[ESS]", 2437, -40),
                scanResult("HomeNet", "[WPA2-PSK-CCMP][ESS]", 2412, -50),
                scanResult("HomeNet-5G", "[WPA2-PSK-CCMP][ESS]", 5180, -45)));
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as connected, which WifiUtils.isWifiConnected reads through getNetworkInfo.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Stops both servers started in setUp; the static state is reset by the next setUp rather
        // than here.
        appliance.stop();
        cloud.stop();
    }

    /** Pick the router kind and the appliance, read the guide, go on to the access points. */
    @Test
    public void routerKindAndGuide() throws Exception {
        // setup() runs create, start and resume, so the first screen is showing before the clicks.
        Activity activity = Robolectric.buildActivity(ApplianceMainActivity.class,
                new Intent(app, ApplianceMainActivity.class)).setup().get();
        click(activity, "Set up the appliance's Wi-Fi");
        click(activity, "Router without WPS");
        click(activity, "Air conditioner");

        WebView guide = activity.findViewById(ViewIds.webView);
        // The path carries the language, the chosen router kind (noWPS) and the appliance kind
        // stored in preferences as "air".
        String url = cloud.baseUrl() + "terms/apmode/en/noWPS/air/AirConditionerProcedure.html";
        assertEquals(url, shadowOf(guide).getLastLoadedUrl());
        // Fetches the page directly to check that the server serves the guide the WebView was told
        // to load.
        assertTrue(get(url).contains("Air conditioner setup"));

        // the page has loaded: Next becomes usable and leads to the access point list
        shadowOf(guide).getWebViewClient().onPageFinished(guide, url);
        // Lets any work posted by onPageFinished run before Next is checked.
        idle();
        Button next = (Button) findText(activity.getWindow().getDecorView(), "Next");
        assertTrue(next.isEnabled());
        next.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WlanAPListActivity.class.getName(), started.getComponent().getClassName());
        // The guide screen finishes itself, so Back from the list does not return to it.
        assertTrue(activity.isFinishing());
    }

    /** The scan finds the appliance's access point, the app joins it and reads its host info. */
    @Test
    public void connectsToAppliancesAccessPoint() throws Exception {
        Activity activity = Robolectric.buildActivity(WlanAPListActivity.class,
                new Intent(app, WlanAPListActivity.class)).setup().get();
        // Runs the looper so the activity's start-up work, including its network request, is done
        // before the callbacks are read.
        idle();
        // the app asked for the appliance's open network; the system joins it
        List<ConnectivityManager.NetworkCallback> requests = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        // Exactly one request is expected: the one for the appliance's access point.
        assertEquals(1, requests.size());
        // Calling onAvailable by hand plays the part of the system joining that network.
        requests.get(0).onAvailable(ShadowNetwork.newInstance(100));

        // The next screen may start only after further looper rounds, so its start is polled for.
        Intent result = waitForStarted(activity);
        assertEquals(GetHostInfoResultActivity.class.getName(), result.getComponent().getClassName());
        // The extras carry the eoj, product name, MAC and SSID the appliance was built with in
        // setUp.
        assertEquals("013001", result.getStringExtra("extra_key_eoj"));
        assertEquals("AY-X40", result.getStringExtra("extra_key_produce_name"));
        assertEquals("00:11:22:33:44:55", result.getStringExtra("extra_key_mac"));
        assertEquals("AP-SHARP-1A2B", result.getStringExtra("extra_key_ssid"));
        // the home network was noted before leaving it
        assertEquals(homeNetworkId, WifiConfigHolder.getInstance().getConfig().networkId);
    }

    /** The host info screen shows the appliance and leads to the home network list. */
    @Test
    public void showsHostInfo() throws Exception {
        // The AtomicReference lets the listener hand back the host info while the loop below polls
        // for it.
        final AtomicReference<JSONObject> hostInfo = new AtomicReference<>();
        new HostInfoClient().requestHostInfo(new HostInfoResultListener() {
            public void onSuccess(String uniqueId, JSONObject data) {
                hostInfo.set(data);
            }

            public void onError(String uniqueId, int resultCode, String errorMessage) {
            }

            public void onCancel(String uniqueId) {
            }
        });
        // Polls up to 100 rounds of a looper run plus a 50 ms sleep, about 5 seconds; onError and
        // onCancel do nothing, so on failure the loop simply runs out.
        for (int i = 0; i < 100 && hostInfo.get() == null; i++) {
            idle();
            Thread.sleep(50);
        }
        // Starts the result screen directly with the parsed reply, skipping the access point
        // screen.
        Intent intent = GetHostInfoResultActivity.createIntent(app, HostInfoParser.parse(hostInfo.get()));
        Activity activity = Robolectric.buildActivity(GetHostInfoResultActivity.class, intent).setup().get();
        idle();

        // The screen shows the appliance kind by name, along with the product name, SSID and MAC
        // from the reply.
        assertEquals("Air conditioner", text(activity, ViewIds.applianceText));
        assertEquals("AY-X40", text(activity, ViewIds.productNameText));
        assertEquals("AP-SHARP-1A2B", text(activity, ViewIds.ssidText));
        assertEquals("00:11:22:33:44:55", text(activity, ViewIds.macText));

        activity.findViewById(ViewIds.searchApButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WlanAPListActivity.class.getName(), started.getComponent().getClassName());
        // The mode travels as the enum's ordinal; the default of -1 makes a missing extra fail the
        // check.
        assertEquals(WlanAPListFragment.ApListMode.ALL_AP.ordinal(), started.getIntExtra("extra_key_transit_from", -1));
        // The eoj is passed on under the applianceName key.
        assertEquals("013001", started.getStringExtra("extra_key_applianceName"));
    }

    /** Type the home SSID and password, send them; the appliance has them, Wi-Fi is restored. */
    @Test
    public void sendsHomeWifiSettings() throws Exception {
        // the access point screen noted the home network before the phone joined the appliance
        WifiConfigHolder.getInstance().setConfig(WifiUtils.getCurrentConfig(app));
        // The home configuration saved just above is the network the last assertion expects to be
        // enabled again. The list opens in ALL_AP mode with the eoj and product name of setUp's
        // appliance.
        Intent intent = WlanAPListActivity.createIntent(app, WlanAPListFragment.ApListMode.ALL_AP.ordinal(),
                "013001", false, "AY-X40");
        Activity activity = Robolectric.buildActivity(WlanAPListActivity.class, intent).setup().get();
        idle();
        View root = activity.getWindow().getDecorView();
        // Of the scan results, HomeNet is listed, while the 5 GHz network and the appliance's own
        // open access point are left out.
        assertNotNull(findText(root, "HomeNet"));
        assertNull(findText(root, "HomeNet-5G"));
        assertNull(findText(root, "AP-SHARP-1A2B"));

        // The SSID is typed in rather than picked from the list.
        click(activity, "Other network…");
        ((EditText) activity.findViewById(ViewIds.ssidEdit)).setText("HomeNet");
        ((EditText) activity.findViewById(ViewIds.passwordEdit)).setText("home-secret-123");
        ((Spinner) activity.findViewById(ViewIds.securitySpinner)).setSelection(2);
        // Lets the spinner's selection reach its listener before connecting; the test expects
        // position 2 to send WPA2-PSK.
        idle();
        activity.findViewById(ViewIds.connectButton).performClick();

        // Polls until the completion message view exists, for up to about 5 seconds; if it never
        // appears, the assertions below report what the appliance missed.
        for (int i = 0; i < 100 && activity.findViewById(ViewIds.setupCompleteMessage) == null; i++) {
            idle();
            Thread.sleep(50);
        }
        // The appliance records what it received, so these checks show the settings reached it
        // unchanged.
        assertEquals("HomeNet", appliance.receivedSsid);
        assertEquals("home-secret-123", appliance.receivedPassword);
        assertEquals("WPA2-PSK", appliance.receivedAuth);
        assertTrue(text(activity, ViewIds.setupCompleteMessage).contains("Air conditioner"));
        // back on the home network
        assertEquals(homeNetworkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static ScanResult scanResult(String ssid, String capabilities, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // Derives the last BSSID byte from the SSID, so each result gets a fixed address; adding
        // 16 keeps it at two hex digits, e.g. a remainder of 0 gives "10" and 199 gives "d7".
        result.BSSID = "02:00:00:00:00:" + Integer.toHexString(Math.abs(ssid.hashCode()) % 200 + 16);
        result.capabilities = capabilities;
        result.frequency = frequency;
        result.level = level;
        return result;
    }

    private static void idle() {
        // Robolectric's main looper runs queued work only when told to, so each step the app posts
        // needs an idle before its effect can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for the activity to start another one, running the main looper meanwhile. */
    private static Intent waitForStarted(Activity activity) throws InterruptedException {
        // Makes up to 100 tries with 50 ms sleeps between them, about 5 seconds, before failing.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity was started");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches by its
        // characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth first in child order and returns the first match, so a text shown twice
        // finds only the earlier view.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row or card that shows this text, as a tap would. */
    private static void click(Activity activity, String text) {
        // Idles first so that views added by the previous step are in the tree.
        idle();
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        // The matched text view usually has no listener of its own; climbing to the nearest
        // ancestor that has one gives the tap to the row or card.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asserts that the page answers 200 before reading its body as UTF-8.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
