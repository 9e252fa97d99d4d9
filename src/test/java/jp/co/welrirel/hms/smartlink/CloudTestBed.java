/*
 * Sets up, for one JUnit test at a time, a local CloudServer with this phone's account, and points
 * the app's HTTP clients at it through the external-storage test file. before() starts the server,
 * writes the file, registers the app secret and account, stores the account in AppModel and fakes
 * a Wi-Fi connection; after() stops the server. Tests then put boxes, devices and status entries
 * on the server with the static builders. They do this under the server's lock, because the app's
 * background requests read the same maps. poll() then drives the main looper until a screen or the
 * server reaches the wanted state.
 */
package jp.co.welrirel.hms.smartlink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.sytalin.HttpApiClient;
import app.sytalin.SettingApi;
import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;
import smartlink.appliance.AccountRepositoryFactory;
import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.UrlConfig;
import standin.CloudServer;

/**
 * What the tests against the stand-in cloud share (a JUnit rule: {@code @Rule public final
 * CloudTestBed bed = ...}): the cloud on 127.0.0.1 with this phone's account signed up, the app
 * pointed at it through its own test-file setting and on Wi-Fi, appliances put on the account,
 * waiting for background work, and the status JSON the cloud keeps.
 */
public class CloudTestBed extends ExternalResource {
    /**
     * One server per rule instance, so every test gets fresh accounts, devices and request log.
     */
    public final CloudServer server = new CloudServer();
    /**
     * Set in before(); the instance helpers use its terminalAppId as the owner of boxes and
     * appliances.
     */
    public CloudServer.Account account;
    public AppModel app;
    private final String userId;
    private final String nickname;

    public CloudTestBed(String userId, String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }

    /** The terminal the account holds for this phone (none by default). */
    protected JSONObject terminal() throws Exception {
        // Overridable hook: before() copies its result into account.terminal, so a subclass that
        // returns a JSON terminal starts the account with it.
        return null;
    }

    @Override
    protected void before() throws Throwable {
        app = AppModel.getInstance();
        // The server is started before the app is pointed at its base URL.
        server.start();
        pointAppAt(server.baseUrl());
        // the app puts its secret in the query as it is; the server reads the query decoded
        server.addAppSecret(URLDecoder.decode(app.getAppInfo().getValue(), "UTF-8"));
        // The account's userId is overwritten with the rule's userId, and the same value becomes
        // the serial in the ApplianceInfo below, so the app and the cloud refer to one user.
        account = server.newAccount();
        account.userId = userId;
        account.terminal = terminal();
        ApplianceInfo info = new ApplianceInfo();
        // The address the app stores is the server-generated terminalAppId, which is also the
        // owner key that addDevice and register use.
        info.setAddress(account.terminalAppId);
        info.setSerial(userId);
        info.setNote(nickname);
        app.setAccountInfo(info);
        // as after the start screen
        app.markSplashShown();
        // Last step, so the app sees a connected network before any screen checks it.
        onWifi(app);
    }

    /** The phone on the home Wi-Fi. */
    public static void onWifi(Context app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi slot of the shadow ConnectivityManager is set, to a connected and
        // available state; other network types keep their defaults.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The app's test file (&lt;external storage&gt;/test.txt): cloud address, then optional lines. */
    public static void writeTestFile(String... lines) throws Exception {
        // Robolectric's external storage directory is per test, so parent directories may not
        // exist yet, hence the mkdirs.
        File file = new File(Environment.getExternalStorageDirectory(), "test.txt");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            // Lines are joined with newlines, and a trailing newline is added only when there are
            // two or more lines: ("a") writes "a", ("a", "b") writes "a\nb\n".
            out.write(String.join("\n", lines) + (lines.length > 1 ? "\n" : ""));
        }
    }

    /** Writes the test file and points the clients at its addresses, as AppModel does at start. */
    public static void pointAppAt(String... lines) throws Exception {
        writeTestFile(lines);
        // The repository reads the file just written, so the write must come first; the resulting
        // UrlConfig is then given to all three clients so they use the same addresses.
        UrlConfig urls = new AccountRepositoryFactory().createRepository();
        HttpApiClient.configure(urls);
        SmartLinkClient.configure(urls);
        SpecLoader.setBaseAddress(urls);
    }

    // ---- appliances on the account ------------------------------------------------------------

    /** What the cloud knows of an appliance's make. */
    public static JSONObject info(String model) throws Exception {
        // Builds a fixed maker and empty series and serial; only the model varies.
        return new JSONObject().put("maker", "VENDOR").put("series", "").put("model", model).put("serialNumber", "");
    }

    /** The labels the user gave an appliance. */
    public static JSONObject label(String name, String place, String type, String zip) throws Exception {
        // The label id is always 1.
        return new JSONObject().put("id", 1).put("name", name).put("place", place).put("deviceType", type)
                .put("zipCd", zip).put("yomi", "");
    }

    /** A paired box on the owner's account holding an appliance with the status codes it reports. */
    public static CloudServer.Device addDevice(CloudServer server, String owner, String boxId, String node,
            String object, JSONObject info, JSONObject label, JSONObject... status) throws Exception {
        // All changes happen under the server's lock, so the box and its device appear together to
        // requests the app is making in the background.
        synchronized (server) {
            server.addBox(boxId, owner).pairingFlag = true;
            CloudServer.Device device = server.addDevice(boxId, node, object, info, label);
            // Entries are keyed by their statusCode, so a later entry with the same code replaces
            // an earlier one.
            for (JSONObject entry : status) device.status.put(entry.getString("statusCode"), entry);
            return device;
        }
    }

    public CloudServer.Device addDevice(String boxId, String node, String object, JSONObject info, JSONObject label,
                                        JSONObject... status) throws Exception {
        // The owner is this account's terminalAppId, which ties the box to the phone signed up in
        // before().
        return addDevice(server, account.terminalAppId, boxId, node, object, info, label, status);
    }

    /** This phone as terminal 1 of the appliance service. */
    public void registerTerminal() throws Exception {
        synchronized (server) {
            // Terminal id 1 is fixed, and register() below links appliances to the same id.
            server.smartLink.terminals.put(1, new JSONObject().put("terminal_id", 1).put("owner", account.terminalAppId));
        }
        // The id is also saved in the app's preferences under the account's userId, so the app and
        // the server agree on terminal 1 without a sign-up round trip.
        PrefStore.saveTerminalId(app, account.userId, 1);
    }

    /** Registers the box's appliance with the appliance service under the number. */
    public static void register(CloudServer server, String owner, String boxId, int applianceId) throws Exception {
        synchronized (server) {
            // The box id is stored as the appliance's token, and terminal_id 1 matches
            // registerTerminal().
            server.smartLink.appliances.put(applianceId, new JSONObject().put("appliance_id", applianceId)
                    .put("token", boxId).put("terminal_id", 1).put("owner", owner));
        }
    }

    public void register(String boxId, int applianceId) throws Exception {
        register(server, account.terminalAppId, boxId, applianceId);
    }

    /** The appliances of the account, read and built as the appliance list does. */
    public List<Appliance> loadAppliances() {
        // The callback may run on another thread, so the result is passed through atomic
        // references; an empty JSON object on error ensures the wait below always ends.
        final AtomicReference<JSONObject> reply = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();
        // The "other" argument is passed as it stands.
        app.getSpecRepository().getBoxInfo(app.getAppInfo(), "other", new HttpApiClient.ResponseCallback() {
            @Override
            public void onComplete(String path, JSONObject response) {
                reply.set(response);
            }

            @Override
            public void onError3(String path, int state, String code) {
                failure.set(path + " " + state + " " + code);
                reply.set(new JSONObject());
            }
        });
        // A failure shows up as a non-null reply too, so the error is checked right after the
        // wait, with the server's request log in the message.
        waitFor("box list", () -> reply.get() != null, 10000);
        if (failure.get() != null) throw new AssertionError("box list: " + failure.get() + " " + server.requestLog);
        try {
            // Builds the list with the activity's own static method, passing null as its third
            // argument.
            ArrayList<Appliance> list = ApplianceListActivity.buildApplianceList(app,
                    SettingApi.parseBoxList(reply.get()), null);
            // The list is stored in the app model, so screens opened later find the appliances
            // there.
            app.setRegisteredDevices(list);
            return list;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- status values as the cloud keeps them ------------------------------------------------

    public static JSONObject single(String code, String hex) throws Exception {
        // Entry in the server's status JSON shape: valueType names the nested object, which holds
        // the raw code string.
        return new JSONObject().put("statusCode", code).put("valueType", "valueSingle")
                .put("valueSingle", new JSONObject().put("code", hex));
    }

    public static JSONObject range(String code, String number) throws Exception {
        // The range value is typed "int", and its code is a decimal number as a string, e.g.
        // range("BB", "27").
        return new JSONObject().put("statusCode", code).put("valueType", "valueRange")
                .put("valueRange", new JSONObject().put("type", "int").put("code", number));
    }

    public static JSONObject binary(String code, String hex) throws Exception {
        return new JSONObject().put("statusCode", code).put("valueType", "valueBinary")
                .put("valueBinary", new JSONObject().put("code", hex));
    }

    public static String zeros(int bytes) {
        // A frame of the given length with no bytes set, e.g. zeros(2) gives "0000".
        return frame(bytes);
    }

    /** A hex frame of the given length with the given bytes set (index, hex value pairs). */
    public static String frame(int bytes, Object... set) {
        // Each byte is two hex characters, so the string is 2 × bytes long.
        StringBuilder s = new StringBuilder("00".repeat(bytes));
        for (int i = 0; i < set.length; i += 2) {
            // Arguments come in pairs of byte index and two-character hex string; the index is
            // doubled to a character offset. frame(3, 1, "AB") replaces characters 2 and 3, giving
            // "00AB00".
            int at = (Integer) set[i] * 2;
            s.replace(at, at + 2, (String) set[i + 1]);
        }
        return s.toString();
    }

    // ---- waiting and reading screens ----------------------------------------------------------

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        // With a zero step, idling runs only tasks that are already due and never moves the
        // looper's clock.
        poll(what, condition, millis, Duration.ZERO);
    }

    /** Waits while also moving the main looper's clock, for the app's delayed steps (result polls). */
    public static void waitAdvancing(String what, BooleanSupplier condition, long millis) {
        // Each round moves the main looper's clock by 500 ms, so delayed posts such as result
        // polls fire without waiting in real time.
        poll(what, condition, millis, Duration.ofMillis(500));
    }

    private static void poll(String what, BooleanSupplier condition, long millis, Duration step) {
        // The deadline uses wall-clock time, not the looper's clock, so advancing the looper does
        // not shorten the wait.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // The condition is checked after idling and before the deadline test, so it is always
            // checked at least once, even with zero millis.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // Sleeping gives background threads, such as the app's HTTP calls and the server's
                // handlers, time to progress between rounds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the latest message dialog shows the text. */
    public static boolean messageShows(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Compares the exact message text; false when no dialog was shown yet or the latest one is
        // dismissed.
        return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
    }

    /** The message dialog showing the text, once it shows. */
    public static AlertDialog waitForMessage(String text, long millis) {
        waitFor("message \"" + text + "\"", () -> messageShows(text), millis);
        // Returns the latest dialog, which messageShows has just matched.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String text(View root, int id) {
        // Casts to TextView, so the id must name a TextView or a subclass.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
