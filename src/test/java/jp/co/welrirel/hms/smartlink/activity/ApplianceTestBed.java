/*
 * A JUnit rule built on CloudTestBed for the appliance screen tests. before runs the parent setup
 * first, then registers this phone's terminal and calls prepare, which also works alone for any
 * Context. Tests seed boxes with addBox and start an AdaptorStandin with startAdaptor when LAN
 * detection must find something; after stops that adaptor before the parent teardown. The static
 * helpers press dialog buttons, pick rows in list dialogs, fill the pairing label form and call a
 * WebView's "airMessage" interface.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.hms.smartlink.CloudTestBed;
import standin.AdaptorStandin;
import standin.CloudServer;

/**
 * What the appliance tests share: the cloud test bed with this phone's terminal registered, the
 * model's spec line, the LAN settings pointed at free loopback ports, and a stand-in adaptor when
 * a test needs one.
 */
class ApplianceTestBed extends CloudTestBed {
    /**
     * MODEL ties three things together: the spec line in prepare, the appliance the adaptor
     * reports and the device info in addBox.
     */
    static final String MODEL = "AY-J22DH";
    static final String ADAPTOR = "HW-A02";
    static final byte[] MAC = {0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e};

    /**
     * Set only by the instance startAdaptor and null when a test never starts one, which after
     * checks for.
     */
    AdaptorStandin adaptor;

    ApplianceTestBed() {
        super("user-1", "Phone A");
    }

    @Override
    protected JSONObject terminal() throws Exception {
        return terminal("Phone A");
    }

    @Override
    protected void before() throws Throwable {
        // The parent setup must run first, because it provides app, which prepare writes to.
        super.before();
        registerTerminal();
        prepare(app);
    }

    /** The model's spec line, as the app keeps it after loading the property files, and the LAN on loopback. */
    static void prepare(Context app) throws Exception {
        // commit writes synchronously, so the spec line is present before any activity starts. The
        // line's leading "013001,2019" matches the object bytes and year the adaptor's appliance
        // is given in startAdaptor.
        app.getSharedPreferences("spec_property", Context.MODE_PRIVATE).edit().putString(MODEL,
                "013001,2019," + MODEL + ",0000000019000000000000000000000000000000000000000000000000000000,0").commit();

        // System properties are process-wide, so these values stay for later tests in the same JVM
        // until the next prepare overwrites them.
        System.setProperty("smartlink.lan.interface", "lo");
        System.setProperty("smartlink.lan.localUdpPort", String.valueOf(freeUdpPort()));
        System.setProperty("smartlink.lan.adaptorUdpPort", String.valueOf(freeUdpPort()));
        System.setProperty("smartlink.lan.adaptorTcpPort", String.valueOf(freeTcpPort()));
        System.setProperty("smartlink.lan.adaptorHttpPort", String.valueOf(freeTcpPort()));
    }

    @Override
    protected void after() {
        // The adaptor is stopped first, before the parent rule's own teardown runs.
        if (adaptor != null) adaptor.stop();
        super.after();
    }

    /**
     * Static so that code without a bed can build the same description; the push id is derived
     * from the name, giving "push-Phone A".
     */
    static JSONObject terminal(String name) throws Exception {
        return new JSONObject().put("name", name).put("os", "Android").put("osVersion", "14")
                .put("pushId", "push-" + name).put("appName", "app");
    }

    /** A stand-in adaptor with one air conditioner, registered in boxId (null: not yet). */
    AdaptorStandin startAdaptor(String boxId) throws Exception {
        // The adaptor is also kept in the field so after can stop it.
        return adaptor = startAdaptor(server, boxId);
    }

    static AdaptorStandin startAdaptor(CloudServer server, String boxId) throws Exception {
        // The three bytes 0x01, 0x30, 0x01 and year 2019 match the spec line written in prepare,
        // and MODEL is the name the add screen shows.
        AdaptorStandin adaptor = new AdaptorStandin(ADAPTOR, MAC, server.applianceHandlers);
        adaptor.boxId = boxId;
        adaptor.addAppliance(0x01, 0x30, 0x01, MODEL, 2019);
        adaptor.start();
        return adaptor;
    }

    /** A box on this phone's account holding the air conditioner the adaptor reports. */
    CloudServer.Box addBox(String boxId, boolean paired, String name) throws Exception {
        // lSubInfo holds a JSON document encoded as a string, not a nested object.
        JSONObject label = label(name, "Living", "AIR_CON", "1234567")
                .put("lSubInfo", "{\"room_data\":{\"size\":8,\"unit\":\"tatami\",\"struct\":\"wooden\"}}");
        addDevice(boxId, "0EF001", "013001", info(MODEL), label);
        // pairingFlag is set on the box addDevice created, under the server lock, before the box
        // is handed back to the test.
        synchronized (server) {
            CloudServer.Box box = server.boxes.get(boxId);
            box.pairingFlag = paired;
            return box;
        }
    }

    static int freeUdpPort() throws Exception {
        // Binding to port 0 lets the system choose a free port. The socket is closed on return so
        // the app can bind it, which means the port is only known to be free at that moment.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    static int freeTcpPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Presses OK on the message dialog showing the text. */
    static void acknowledge(String text, long millis) {
        // waitForMessage comes from CloudTestBed. The looper is idled after the click so work the
        // click posts runs before the test continues.
        waitForMessage(text, millis).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        // Dialogs shown through ShadowManagedDialogs are found here the same way as any other
        // dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the row of the list in the latest dialog. */
    static void pick(int listId, int position) {
        // populateItems creates the item views first; without it performItemClick would have no
        // row to click.
        ListView list = latestDialog().findViewById(listId);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    /** The pairing's label screen: name, zip code, place, room size and structure, then confirm. */
    static void fillLabels(Activity input, String name) {
        ((EditText) input.findViewById(core.ViewIds.nameInput)).setText(name);
        ((EditText) input.findViewById(core.ViewIds.zipCodeInput)).setText("1057001");
        // Each picker button opens a list dialog, and pick chooses positions 0, 1 and 2 in turn,
        // since only one dialog is the latest at a time.
        input.findViewById(core.ViewIds.placeButton).performClick();
        pick(core.ViewIds.listView, 0);
        input.findViewById(core.ViewIds.roomSizeButton).performClick();
        pick(core.ViewIds.listView, 1);
        input.findViewById(core.ViewIds.roomStructureButton).performClick();
        pick(core.ViewIds.listView, 2);
        input.findViewById(core.ViewIds.confirmButton).performClick();
    }

    /** The first WebView under the view. */
    static WebView findWebView(View view) {
        // Depth-first, returning the first match in child order, or null when the tree has none.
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
        // getMethod only finds public methods without parameters, and the bridge's class may not
        // be public, hence setAccessible before invoke.
        Object bridge = shadowOf(webView).getJavascriptInterface("airMessage");
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }
}
