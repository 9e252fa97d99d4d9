package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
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
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.UrlConfig;
import standin.CloudServer;
import standin.ControlHandlers;

/**
 * What the control-screen tests share: the stand-in cloud on 127.0.0.1 with this phone's
 * account, the app pointed at it through its test-file setting, appliances seeded with their
 * status codes and spec lines, and the appliance list's way of building and opening them.
 */
final class ControlTestBed {
    static final String BOX = "B700";
    static final String ZIP = "1000001";
    /** Air conditioner, year 18: byte 8 = A3 (AIoT, cloud link, gentle, room humidity). */
    static final String AIRCON_MODEL = "AY-L40X";
    static final String AIRCON_SPEC = "0130010018004100A30001010100000000000000000000000000000000180100";
    /** The same with byte 7 bit 5 set: an air conditioner with an air cleaner. */
    static final String COMBINED_MODEL = "AY-L40P";
    static final String COMBINED_SPEC = "0130010018004120A30001010100000000000000000000000000000000180100";
    /** Air cleaner: byte 8 60 (controllable, timer), 9 10, 10 01, 11 44, option code C = 04. */
    static final String CLEANER_MODEL = "KI-LX75";
    static final String CLEANER_SPEC = "0135010018000000601001440000000000000000000000000000000000040000";

    final CloudServer server = new CloudServer();
    final ControlHandlers control = ControlHandlers.of(server);
    final CloudServer.Account account;
    final AppModel app = AppModel.getInstance();
    private int nextObject = 1;

    ControlTestBed() throws Exception {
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

        server.addAppSecret(java.net.URLDecoder.decode(app.getAppInfo().getValue(), "UTF-8"));
        account = server.newAccount();
        account.userId = "user-7";
        account.terminal = new JSONObject().put("terminalInfo", new JSONObject().put("name", "Phone")
                .put("os", "Android").put("osVersion", "14").put("pushId", "push").put("appName", "app"));
        ApplianceInfo info = new ApplianceInfo();
        info.setAddress(account.terminalAppId);
        info.setSerial(account.userId);
        info.setNote("Phone");
        app.setAccountInfo(info);
        // as after the start screen
        app.markLoggedOut();
        synchronized (server) {
            server.smartLink.terminals.put(1, new JSONObject().put("terminal_id", 1).put("owner", account.terminalAppId));
            server.smartLink.weather.put(ZIP, new JSONObject().put("AREA", "Tokyo").put("PointList",
                    new JSONArray().put(new JSONObject().put("HOUR", "0").put("TEMP", "18").put("HUMIDITY", "60"))));
        }
        PrefStore.saveTerminalId(app, account.userId, 1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        spec(AIRCON_MODEL, AIRCON_SPEC);
        spec(COMBINED_MODEL, COMBINED_SPEC);
        spec(CLEANER_MODEL, CLEANER_SPEC);
    }

    /** The model's spec line, as the app keeps it after loading the property files. */
    void spec(String model, String property) {
        app.getSharedPreferences("spec_property", Context.MODE_PRIVATE).edit()
                .putString(model, "013001,2018," + model + "," + property + ",0").commit();
    }

    static JSONObject single(String code, String hex) throws Exception {
        return new JSONObject().put("statusCode", code).put("valueType", "valueSingle")
                .put("valueSingle", new JSONObject().put("code", hex));
    }

    static JSONObject range(String code, String number) throws Exception {
        return new JSONObject().put("statusCode", code).put("valueType", "valueRange")
                .put("valueRange", new JSONObject().put("type", "int").put("code", number));
    }

    static JSONObject binary(String code, String hex) throws Exception {
        return new JSONObject().put("statusCode", code).put("valueType", "valueBinary")
                .put("valueBinary", new JSONObject().put("code", hex));
    }

    static String zeros(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) s.append("00");
        return s.toString();
    }

    /** A hex frame of the given length with the given bytes set (index, hex value pairs). */
    static String frame(int bytes, Object... set) {
        StringBuilder s = new StringBuilder(zeros(bytes));
        for (int i = 0; i < set.length; i += 2) {
            int at = (Integer) set[i] * 2;
            s.replace(at, at + 2, (String) set[i + 1]);
        }
        return s.toString();
    }

    /** An appliance in the box with the status codes it reports; returns it as the server keeps it. */
    CloudServer.Device addAppliance(String model, String type, String name, JSONObject... status) throws Exception {
        synchronized (server) {
            server.addBox(BOX, account.terminalAppId).pairingFlag = true;
            String object = String.format("0130%02X", nextObject++);
            CloudServer.Device device = server.addDevice(BOX, "0EF001", object,
                    new JSONObject().put("maker", "VENDOR").put("series", "").put("model", model).put("serialNumber", ""),
                    new JSONObject().put("id", nextObject).put("name", name).put("place", "Living").put("deviceType", type)
                            .put("zipCd", ZIP).put("yomi", ""));
            for (JSONObject entry : status) device.status.put(entry.getString("statusCode"), entry);
            device.info.put("sytalinProperty", ControlHandlers.propertyFrame(device));
            // registered with the appliance service under the same number
            server.smartLink.appliances.put(device.deviceId, new JSONObject().put("appliance_id", device.deviceId)
                    .put("token", BOX).put("terminal_id", 1).put("owner", account.terminalAppId));
            PrefStore.saveApplianceId(app, device.deviceId, device.deviceId);
            return device;
        }
    }

    /** An air conditioner running in cooling at 26 degrees, room at 25 degrees and 50 %. */
    CloudServer.Device addAirCon(String model, String name) throws Exception {
        return addAppliance(model, "AIR_CON", name,
                single("80", "30"), single("88", "42"), single("B0", "42"), range("B3", "26"), range("BB", "25"),
                range("BA", "50"), single("CF", "41"), single("A0", "41"), binary("F1", "4142"), binary("F2", "3131"),
                binary("FA", frame(80, 16, "01", 66, "4B", 67, "32", 68, "32")));
    }

    /** An air cleaner on, in mode 10, room at 22 degrees and 55 %. */
    CloudServer.Device addAirCleaner(String name) throws Exception {
        return addAppliance(CLEANER_MODEL, "AIR_CLEANER", name,
                single("80", "30"), binary("86", zeros(6)),
                binary("F1", frame(38, 3, "16", 4, "37", 27, "00", 28, "32")),
                binary("F2", frame(31, 14, "40", 15, "40", 16, "40", 17, "32", 24, "80")),
                binary("F3", frame(27, 4, "10")),
                binary("FD", frame(25, 0, "01")));
    }

    /** The appliances of the account, read and built as the appliance list does. */
    List<Appliance> loadAppliances() {
        final AtomicReference<JSONObject> reply = new AtomicReference<>();
        app.getSpecRepository().getBoxInfo(app.getAppInfo(), "other", new HttpApiClient.ResponseCallback() {
            @Override
            public void onComplete(String path, JSONObject response) {
                reply.set(response);
            }

            @Override
            public void onError3(String path, int state, String code) {
                try {
                    reply.set(new JSONObject().put("error", path + " " + state + " " + code));
                } catch (org.json.JSONException e) {
                    reply.set(new JSONObject());
                }
            }
        });
        waitFor("box list", () -> reply.get() != null, 10000);
        try {
            ArrayList<BoxStatus> boxes = SettingApi.parseBoxList(reply.get());
            ArrayList<Appliance> list = ApplianceListActivity.buildApplianceList(app, boxes, null);
            app.setRegisteredDevices(list);
            return list;
        } catch (Exception e) {
            throw new AssertionError(reply.get() + " " + server.requestLog, e);
        }
    }

    Appliance appliance(String name) {
        for (Appliance a : loadAppliances()) {
            if (name.equals(a.unit)) return a;
        }
        throw new AssertionError("no appliance " + name);
    }

    /**
     * Opens the appliance's control screen as the appliance list does and waits until its first
     * status shows.
     */
    <T extends ApplianceControlBaseActivity> T open(Appliance appliance, Class<T> expected) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenNavigator.getInstance().openApplianceControl(list, appliance, true, false, false, null, null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertNotNull("the list opens a control screen", intent);
        assertTrue(intent.getComponent().getClassName(), expected.getName().equals(intent.getComponent().getClassName()));
        final T screen = Robolectric.buildActivity(expected, intent).setup().get();
        waitFor("the first status", () -> screen.controller.getStatusBuffer() != null && !screen.isProgressShowing(), 15000);
        return screen;
    }

    String status(CloudServer.Device device, String code) throws Exception {
        synchronized (server) {
            JSONObject entry = device.status.get(code);
            if (entry == null) return null;
            JSONObject value = entry.getJSONObject(entry.getString("valueType"));
            return value.isNull("code") ? null : value.getString("code");
        }
    }

    /** Byte n of a frame status the server holds. */
    String statusByte(CloudServer.Device device, String code, int n) throws Exception {
        return status(device, code).substring(n * 2, n * 2 + 2);
    }

    void close() {
        server.stop();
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

    /** Waits while also moving the main looper's clock, for the app's delayed result polls. */
    static void waitAdvancing(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message dialog showing the text, once it shows. */
    static android.app.AlertDialog waitForMessage(final String text, long millis) {
        waitFor("message \"" + text + "\"", () -> {
            android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
        }, millis);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest dialog as an AppCompat alert dialog, pressing its positive button. */
    static void confirmAppCompat() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a confirmation shows", dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the latest framework alert dialog. */
    static void confirmFramework() {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a confirmation shows", dialog != null && dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
