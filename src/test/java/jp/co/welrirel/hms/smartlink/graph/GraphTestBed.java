package jp.co.welrirel.hms.smartlink.graph;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.sytalin.BoxId;
import app.sytalin.HttpApiClient;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import smartlink.appliance.AccountRepositoryFactory;
import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.UrlConfig;
import standin.CloudServer;
import standin.GraphHandlers;

/**
 * What the graph, electricity and consumable tests share: the stand-in cloud on 127.0.0.1 with
 * this phone's account, the app pointed at it through its test-file setting, and appliances added
 * to the account as the appliance list would hold them.
 */
public final class GraphTestBed {
    public static final String MODEL = "KC-G50";

    public final CloudServer server = new CloudServer();
    public final CloudServer.Account account;
    public final AppModel app = AppModel.getInstance();
    public final GraphHandlers graph;
    private final ArrayList<Appliance> appliances = new ArrayList<>();

    public GraphTestBed() throws Exception {
        server.start();
        graph = GraphHandlers.of(server);
        File file = new File(Environment.getExternalStorageDirectory(), "test.txt");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(server.baseUrl());
        }
        UrlConfig urls = new AccountRepositoryFactory().createRepository();
        HttpApiClient.configure(urls);
        SmartLinkClient.configure(urls);

        // the app keeps its secret URL-encoded and puts it in queries as it is
        server.addAppSecret(java.net.URLDecoder.decode(app.getAppInfo().getValue(), "UTF-8"));
        account = server.newAccount();
        account.userId = "user-1";
        ApplianceInfo info = new ApplianceInfo();
        info.setAddress(account.terminalAppId);
        info.setSerial(account.userId);
        info.setNote("Phone A");
        app.setAccountInfo(info);
        // as after the start screen
        app.markLoggedOut();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Adds a box holding one appliance of the type, registered with the appliance service under
     * applianceId, with the model's spec property, and returns it as the app's appliance list
     * holds it.
     */
    public Appliance addAppliance(String boxId, String type, String node, String object, int applianceId,
                                  String specProperty) throws Exception {
        synchronized (server) {
            server.addBox(boxId, account.terminalAppId).pairingFlag = true;
            server.addDevice(boxId, node, object,
                    new JSONObject().put("maker", "VENDOR").put("model", MODEL),
                    new JSONObject().put("id", 1).put("name", "Living " + type).put("place", "Living").put("deviceType", type));
            server.smartLink.appliances.put(applianceId, new JSONObject().put("appliance_id", applianceId)
                    .put("token", boxId).put("terminal_id", 1).put("owner", account.terminalAppId));
        }
        app.getSharedPreferences("spec_property", Context.MODE_PRIVATE).edit()
                .putString(MODEL, "013501,2019," + MODEL + "," + specProperty + ",0").commit();
        Appliance appliance = new Appliance();
        appliance.applianceType = type;
        appliance.groupId = node;
        appliance.deviceId = object;
        appliance.token = new BoxId(boxId);
        appliance.modelCode = MODEL;
        appliance.displayName = "Living " + type;
        appliance.index = appliances.size() + 1;
        appliances.add(appliance);
        app.setRegisteredDevices(appliances);
        PrefStore.saveApplianceId(app, appliance.index, applianceId);
        return appliance;
    }

    /** The device of a box (its only appliance). */
    public CloudServer.Device device(String boxId) {
        synchronized (server) {
            return server.boxes.get(boxId).devices.get(0);
        }
    }

    /** Sets a status code of the box's appliance as a frame (valueBinary) given in hex. */
    public void setFrame(String boxId, String statusCode, String hex) throws Exception {
        synchronized (server) {
            CloudServer.Device device = device(boxId);
            device.status.put(statusCode, new JSONObject().put("statusCode", statusCode).put("valueType", "valueBinary")
                    .put("valueBinary", new JSONObject().put("code", hex)));
            device.updatedAt = new java.util.Date();
        }
    }

    public void close() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time; the looper's
     * clock moves on as the time passes, so delayed steps (result polls) run too.
     */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message dialog showing the text, once it shows. */
    public static AlertDialog waitForMessage(final String text, long millis) {
        waitFor("message \"" + text + "\"", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
        }, millis);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
