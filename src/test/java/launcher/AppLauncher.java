package launcher;

import android.app.Activity;
import android.widget.CheckBox;

import java.io.File;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import jp.co.welrirel.hms.smartlink.activity.ShadowManagedDialogs;
import standin.CloudServer;
import standin.SignInService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric, its host here, the way Android does (the manifest's
 * Application, then its LAUNCHER activity) against the stand-in cloud and sign-in service, and
 * follows the app's own first-use path as a user would (agree to the terms, log in with a member
 * ID, give the phone a nickname), printing what each screen shows and saving a picture of it to
 * target/screens. Started by the README's start command; not part of the test run.
 */
@RunWith(LauncherRunner.class)
@Config(shadows = {HostAccountManager.class, ShadowManagedDialogs.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLauncher {
    private Host host;
    private int shown;

    @Test
    public void start() throws Exception {
        host = Host.start(new SignInService.Member("M0001", "Hanako", "hanako@example.com", "1000001"));
        host.launchApp();
        show();
        host.runUntil(() -> !host.top().getClass().getSimpleName().equals("SplashActivity"), 20000);
        show();
        if (host.viewWithText("I agree to the terms of use") instanceof CheckBox) {
            host.tap("I agree to the terms of use");
            host.tap("Agree and log in");
            host.runUntil(() -> host.viewWithText("Log in with member ID") != null, 10000);
            show();
            host.tap("Log in with member ID");
            host.runUntil(() -> name().equals("NicknameActivity") || name().equals("ApplianceListActivity"), 30000);
            show();
        }
        if (name().equals("NicknameActivity")) {
            host.tap("Register");
            host.runUntil(() -> name().equals("ApplianceListActivity"), 20000);
            host.runUntil(() -> false, 1000);
            show();
        }
        if (name().equals("ApplianceListActivity")) {
            // an air conditioner registered on the cloud meanwhile: the menu's update shows it
            addAirConditioner();
            shadowOf(host.top()).clickMenuItem(smartlink.ViewIds.reloadMenu);
            host.runUntil(() -> host.viewWithText("Living room air conditioner") != null, 10000);
            host.runUntil(() -> false, 1000);
            show();
            host.tap("Living room air conditioner");
            host.runUntil(() -> name().equals("AirConControlActivity"), 10000);
            host.runUntil(() -> false, 2000);
            show();
        }
    }

    private void addAirConditioner() throws Exception {
        CloudServer.Account account = null;
        for (CloudServer.Account a : host.cloud.accounts.values()) account = a;
        host.cloud.addBox("BOX0001", account.terminalAppId).pairingFlag = true;
        JSONObject info = new JSONObject().put("maker", "VENDOR").put("series", "S").put("model", "AY-N28X-W")
                .put("serialNumber", "SN-0001");
        JSONObject label = new JSONObject().put("id", 1).put("place", "Living room")
                .put("name", "Living room air conditioner").put("deviceType", "AIR_CON").put("zipCd", "")
                .put("yomi", "");
        CloudServer.Device device = host.cloud.addDevice("BOX0001", "0EF001", "013001", info, label);
        // cooling at 26 degrees, the room at 25 degrees and 50 %, as the appliance reports
        String[][] codes = {{"80", "single", "30"}, {"88", "single", "42"}, {"B0", "single", "42"},
                {"B3", "range", "26"}, {"BB", "range", "25"}, {"BA", "range", "50"}, {"CF", "single", "41"},
                {"A0", "single", "41"}, {"F1", "binary", "4142"}, {"F2", "binary", "3131"},
                {"FA", "binary", faFrame()}};
        for (String[] c : codes) {
            String type = "value" + Character.toUpperCase(c[1].charAt(0)) + c[1].substring(1);
            JSONObject value = new JSONObject().put("code", c[2]);
            if (c[1].equals("range")) value.put("type", "int");
            device.status.put(c[0], new JSONObject().put("statusCode", c[0]).put("valueType", type).put(type, value));
        }
        device.info.put("sytalinProperty", standin.ControlHandlers.propertyFrame(device));
        host.cloud.smartLink.appliances.put(device.deviceId, new JSONObject().put("appliance_id", device.deviceId)
                .put("token", "BOX0001").put("terminal_id", 1).put("owner", account.terminalAppId));
    }

    /** An 80-byte FA frame: byte 16 = 01, bytes 66 to 68 = 4B 32 32. */
    private static String faFrame() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 80; i++) s.append(i == 16 ? "01" : i == 66 ? "4B" : i == 67 || i == 68 ? "32" : "00");
        return s.toString();
    }

    private String name() {
        Activity top = host.top();
        return top == null ? "" : top.getClass().getSimpleName();
    }

    private void show() throws Exception {
        host.print(System.out);
        File png = host.savePicture(new File("target/screens"), String.format("%02d-%s", ++shown, name()));
        if (png != null) System.out.println("   (picture: " + png.getPath() + ")");
    }
}
