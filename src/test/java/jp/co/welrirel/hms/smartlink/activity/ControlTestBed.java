/*
 * Extends the cloud test bed with what the control-screen tests need. before() registers this
 * phone's terminal, seeds the weather for ZIP and stores the three models' spec lines.
 * addAppliance and its wrappers put appliances into BOX with status codes, register them with the
 * appliance service and record their ids on the phone. open() starts a control screen the way the
 * appliance list does and waits for its first status, and status and statusByte read what the
 * server holds after a control. The dialog helpers idle the main looper around the positive-button
 * press, so posted dialogs show and their listeners run.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.hms.smartlink.CloudTestBed;
import jp.co.welrirel.hms.smartlink.PrefStore;
import smartlink.appliance.Appliance;
import smartlink.appliance.ScreenNavigator;
import standin.CloudServer;
import standin.ControlHandlers;

/**
 * What the control-screen tests share: the cloud test bed with this phone's terminal, appliances
 * seeded with their status codes and spec lines, and the appliance list's way of opening them.
 */
final class ControlTestBed extends CloudTestBed {
    /**
     * Every appliance added by this bed lives in this box.
     */
    static final String BOX = "B700";
    /**
     * Given to each appliance's label and used as the key of the server's weather entry, so both
     * refer to the same area.
     */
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

    final ControlHandlers control = ControlHandlers.of(server);
    /**
     * Gives each added appliance the next object code; it only counts up within one bed.
     */
    private int nextObject = 1;

    ControlTestBed() {
        super("user-7", "Phone");
    }

    @Override
    protected JSONObject terminal() throws Exception {
        // The terminal description sent when this phone registers; its name matches the one passed
        // to the super constructor.
        return new JSONObject().put("terminalInfo", new JSONObject().put("name", "Phone")
                .put("os", "Android").put("osVersion", "14").put("pushId", "push").put("appName", "app"));
    }

    @Override
    protected void before() throws Throwable {
        // The parent bed is set up first, because the steps below use its server, app and
        // registration.
        super.before();
        registerTerminal();
        synchronized (server) {
            server.smartLink.weather.put(ZIP, new JSONObject().put("AREA", "Tokyo").put("PointList",
                    new JSONArray().put(new JSONObject().put("HOUR", "0").put("TEMP", "18").put("HUMIDITY", "60"))));
        }
        // Spec lines for all three models are stored up front, so any test may add any of them.
        spec(AIRCON_MODEL, AIRCON_SPEC);
        spec(COMBINED_MODEL, COMBINED_SPEC);
        spec(CLEANER_MODEL, CLEANER_SPEC);
    }

    /** The model's spec line, as the app keeps it after loading the property files. */
    void spec(String model, String property) {
        // Stored under the model name as "013001,2018,<model>,<property>,0"; commit() writes
        // synchronously, so the line is there before a screen starts and reads it.
        app.getSharedPreferences("spec_property", Context.MODE_PRIVATE).edit()
                .putString(model, "013001,2018," + model + "," + property + ",0").commit();
    }

    /** An appliance in the box with the status codes it reports; returns it as the server keeps it. */
    CloudServer.Device addAppliance(String model, String type, String name, JSONObject... status) throws Exception {
        // The object code carries the counter in two hex digits: the first appliance gets "013001"
        // and the tenth "01300A".
        String object = String.format("0130%02X", nextObject++);
        CloudServer.Device device = addDevice(BOX, "0EF001", object, info(model),
                label(name, "Living", type, ZIP).put("id", nextObject), status);
        synchronized (server) {
            // The property frame is built from the device just added and stored in its info under
            // the server's lock.
            device.info.put("sytalinProperty", ControlHandlers.propertyFrame(device));
        }
        // registered with the appliance service under the same number
        register(BOX, device.deviceId);
        // The phone records the appliance id as equal to the device id, matching the registration
        // above.
        PrefStore.saveApplianceId(app, device.deviceId, device.deviceId);
        return device;
    }

    /** An air conditioner running in cooling at 26 degrees, room at 25 degrees and 50 %. */
    CloudServer.Device addAirCon(String model, String name) throws Exception {
        return addAppliance(model, "AIR_CON", name, airConStatus());
    }

    /** The status codes of an air conditioner cooling at 26 degrees, room at 25 degrees and 50 %. */
    static JSONObject[] airConStatus() throws Exception {
        return new JSONObject[] {
                single("80", "30"), single("88", "42"), single("B0", "42"), range("B3", "26"), range("BB", "25"),
                range("BA", "50"), single("CF", "41"), single("A0", "41"), binary("F1", "4142"), binary("F2", "3131"),
                binary("FA", frame(80, 16, "01", 66, "4B", 67, "32", 68, "32"))};
    }

    /** An air cleaner on, in mode 10, room at 22 degrees and 55 %. */
    CloudServer.Device addAirCleaner(String name) throws Exception {
        // Uses CLEANER_MODEL, so the spec line stored in before() applies to it.
        return addAppliance(CLEANER_MODEL, "AIR_CLEANER", name,
                single("80", "30"), binary("86", zeros(6)),
                binary("F1", frame(38, 3, "16", 4, "37", 27, "00", 28, "32")),
                binary("F2", frame(31, 14, "40", 15, "40", 16, "40", 17, "32", 24, "80")),
                binary("F3", frame(27, 4, "10")),
                binary("FD", frame(25, 0, "01")));
    }

    Appliance appliance(String name) {
        for (Appliance a : loadAppliances()) {
            // Matched on the appliance's unit field, and the first match wins; the list is loaded
            // again on every call, so appliances added since are seen.
            if (name.equals(a.unit)) return a;
        }
        // A missing name fails the test at once instead of handing null to later calls.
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
        // The failure message is the class that was actually started, so a wrong route names the
        // screen it went to.
        assertTrue(intent.getComponent().getClassName(), expected.getName().equals(intent.getComponent().getClassName()));
        final T screen = Robolectric.buildActivity(expected, intent).setup().get();
        // The screen counts as ready once its controller holds a status buffer and the progress
        // indicator is hidden, up to 15 seconds.
        waitFor("the first status", () -> screen.controller.getStatusBuffer() != null && !screen.isProgressShowing(), 15000);
        return screen;
    }

    /** The screen the app starts next, started as Android would once the app asks for it. */
    static <T extends Activity> T next(Class<T> expected, long millis) {
        // Reads the application's started activities, so screens started from any context are
        // seen.
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the intent queued while waiting; getNextStartedActivity then takes it, so a
        // later call sees the following one.
        waitAdvancing(expected.getSimpleName(), () -> shadow.peekNextStartedActivity() != null, millis);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    String status(CloudServer.Device device, String code) throws Exception {
        synchronized (server) {
            JSONObject entry = device.status.get(code);
            // Returns null when the server holds no entry for the code, and also when the entry's
            // code is JSON null.
            if (entry == null) return null;
            // The value object sits under the key that the entry's valueType names, and its code
            // field holds the hex string.
            JSONObject value = entry.getJSONObject(entry.getString("valueType"));
            return value.isNull("code") ? null : value.getString("code");
        }
    }

    /** Byte n of a frame status the server holds. */
    String statusByte(CloudServer.Device device, String code, int n) throws Exception {
        // Byte n is hex characters 2n to 2n + 2, so byte 3 is substring(6, 8); the code must be
        // present, or there is nothing to cut.
        return status(device, code).substring(n * 2, n * 2 + 2);
    }

    /** The latest dialog as an AppCompat alert dialog, pressing its positive button. */
    static void confirmAppCompat() {
        // Idling first lets a dialog posted to the main looper appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog is not an AppCompat one or is no longer showing.
        assertTrue("a confirmation shows", dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the press runs whatever the button's listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the latest framework alert dialog. */
    static void confirmFramework() {
        shadowOf(Looper.getMainLooper()).idle();
        // Finds only framework AlertDialogs; AppCompat dialogs go through confirmAppCompat.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a confirmation shows", dialog != null && dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
