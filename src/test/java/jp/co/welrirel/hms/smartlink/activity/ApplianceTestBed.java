package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.sytalin.BoxStatus;
import app.sytalin.HttpApiClient;
import app.sytalin.SettingApi;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.SpecLoader;
import smartlink.appliance.AccountRepositoryFactory;
import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.UrlConfig;
import standin.AdaptorStandin;
import standin.CloudServer;

/**
 * What the appliance tests share: the stand-in cloud on 127.0.0.1 with this phone's account
 * signed up, the app pointed at it through its own test-file setting, the LAN settings pointed at
 * free loopback ports, and a stand-in adaptor when a test needs one.
 */
final class ApplianceTestBed {
    static final String MODEL = "AY-J22DH";
    static final String ADAPTOR = "HW-A02";
    static final byte[] MAC = {0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e};

    final CloudServer server = new CloudServer();
    final CloudServer.Account account;
    final AppModel app = AppModel.getInstance();
    AdaptorStandin adaptor;

    ApplianceTestBed() throws Exception {
        server.start();
        File file = new File(Environment.getExternalStorageDirectory(), "test.txt");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(server.baseUrl());
        }
        UrlConfig urls = new AccountRepositoryFactory().createRepository();
        HttpApiClient.configure(urls);
        SmartLinkClient.configure(urls);
        SpecLoader.setBaseAddress(urls);

        // the app puts its secret in the query as it is; the server reads the query decoded
        server.addAppSecret(java.net.URLDecoder.decode(app.getAppInfo().getValue(), "UTF-8"));
        account = server.newAccount();
        account.userId = "user-1";
        account.terminal = terminal("Phone A");
        ApplianceInfo info = new ApplianceInfo();
        info.setAddress(account.terminalAppId);
        info.setSerial(account.userId);
        info.setNote("Phone A");
        app.setAccountInfo(info);
        // as after the start screen
        app.markLoggedOut();
        synchronized (server) {
            server.smartLink.terminals.put(1, new JSONObject().put("terminal_id", 1).put("owner", account.terminalAppId));
        }
        PrefStore.saveTerminalId(app, account.userId, 1);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the model's spec line, as the app keeps it after loading the property files
        app.getSharedPreferences("spec_property", Context.MODE_PRIVATE).edit().putString(MODEL,
                "013001,2019," + MODEL + ",0000000019000000000000000000000000000000000000000000000000000000,0").commit();

        System.setProperty("smartlink.lan.interface", "lo");
        System.setProperty("smartlink.lan.localUdpPort", String.valueOf(freeUdpPort()));
        System.setProperty("smartlink.lan.adaptorUdpPort", String.valueOf(freeUdpPort()));
        System.setProperty("smartlink.lan.adaptorTcpPort", String.valueOf(freeTcpPort()));
        System.setProperty("smartlink.lan.adaptorHttpPort", String.valueOf(freeTcpPort()));
    }

    static JSONObject terminal(String name) throws Exception {
        return new JSONObject().put("name", name).put("os", "Android").put("osVersion", "14")
                .put("pushId", "push-" + name).put("appName", "app");
    }

    /** A stand-in adaptor with one air conditioner, registered in boxId (null: not yet). */
    AdaptorStandin startAdaptor(String boxId) throws Exception {
        adaptor = new AdaptorStandin(ADAPTOR, MAC, server.applianceHandlers);
        adaptor.boxId = boxId;
        adaptor.addAppliance(0x01, 0x30, 0x01, MODEL, 2019);
        adaptor.start();
        return adaptor;
    }

    /** A box on this phone's account holding the air conditioner the adaptor reports. */
    CloudServer.Box addBox(String boxId, boolean paired, String name) throws Exception {
        synchronized (server) {
            CloudServer.Box box = server.addBox(boxId, account.terminalAppId);
            box.pairingFlag = paired;
            server.addDevice(boxId, "0EF001", "013001",
                    new JSONObject().put("maker", "VENDOR").put("series", "").put("model", MODEL).put("serialNumber", ""),
                    new JSONObject().put("id", 1).put("name", name).put("place", "Living").put("deviceType", "AIR_CON")
                            .put("zipCd", "1234567").put("yomi", "")
                            .put("lSubInfo", "{\"room_data\":{\"size\":8,\"unit\":\"tatami\",\"struct\":\"wooden\"}}"));
            return box;
        }
    }

    /** The appliances of the account, read and built as the appliance list does. */
    List<Appliance> loadAppliances() {
        final AtomicReference<JSONObject> reply = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();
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
        waitFor("box list", () -> reply.get() != null, 10000);
        if (failure.get() != null) throw new AssertionError("box list: " + failure.get() + " " + server.requestLog);
        try {
            ArrayList<BoxStatus> boxes = SettingApi.parseBoxList(reply.get());
            ArrayList<Appliance> list = ApplianceListActivity.buildApplianceList(app, boxes, null);
            app.setRegisteredDevices(list);
            return list;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void close() {
        if (adaptor != null) adaptor.stop();
        server.stop();
    }

    static int freeUdpPort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    static int freeTcpPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
    static AlertDialog waitForMessage(final String text, long millis) {
        waitFor("message \"" + text + "\"", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
        }, millis);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses OK on the message dialog showing the text. */
    static void acknowledge(String text, long millis) {
        waitForMessage(text, millis).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first WebView under the view. */
    static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Calls a method of the object a page reaches as "airMessage", as the page's script would. */
    static void callPage(WebView webView, String method) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("airMessage");
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }
}
