/*
 * Drives the app through first use from launch. After the splash screen leaves, it agrees to the
 * terms and logs in only if the terms check box is shown, and it registers a nickname only if that
 * screen is up. It then adds an air conditioner to the account on the server, reloads the
 * appliance list and opens the appliance's control screen. Each stage waits with runUntil and then
 * calls show, which prints the top screen and saves a numbered picture. Branches are chosen by the
 * top activity's simple class name, so a run that skips a screen still goes on.
 */
package launcher;

import android.app.Activity;
import android.widget.CheckBox;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import jp.co.welrirel.hms.smartlink.activity.ShadowManagedDialogs;
import standin.CloudServer;
import standin.SignInService;

import static jp.co.welrirel.hms.smartlink.CloudTestBed.addDevice;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.binary;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.frame;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.info;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.label;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.range;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.register;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.single;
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
    // Set at the start of start(); every helper reads it, so none can run before Host.start.
    private Host host;
    // Picture counter, raised before use, so the first file is numbered 01.
    private int shown;

    @Test
    public void start() throws Exception {
        host = Host.start(new SignInService.Member("M0001", "Hanako", "hanako@example.com", "1000001"));
        host.launchApp();
        show();
        host.runUntil(() -> !host.top().getClass().getSimpleName().equals("SplashActivity"), 20000);
        show();
        // The terms path runs only when that text belongs to a check box. Otherwise the launcher
        // goes straight to the screen checks below.
        if (host.viewWithText("I agree to the terms of use") instanceof CheckBox) {
            host.tap("I agree to the terms of use");
            host.tap("Agree and log in");
            host.runUntil(() -> host.viewWithText("Log in with member ID") != null, 10000);
            show();
            host.tap("Log in with member ID");
            // Logging in can lead either to the nickname screen or straight to the list, so both
            // names end the wait.
            host.runUntil(() -> name().equals("NicknameActivity") || name().equals("ApplianceListActivity"), 30000);
            show();
        }
        if (name().equals("NicknameActivity")) {
            host.tap("Register");
            host.runUntil(() -> name().equals("ApplianceListActivity"), 20000);
            // The condition never holds, so this waits out the full 1000 ms and lets the list
            // settle before the picture.
            host.runUntil(() -> false, 1000);
            show();
        }
        if (name().equals("ApplianceListActivity")) {
            // an air conditioner registered on the cloud meanwhile: the menu's update shows it
            addAirConditioner();
            // The reload menu item makes the list fetch again, which is how the newly added device
            // shows up.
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
        // The loop keeps the last account the map yields. With no accounts it stays null, and
        // reading its terminalAppId below throws.
        for (CloudServer.Account a : host.cloud.accounts.values()) account = a;
        // cooling at 26 degrees, the room at 25 degrees and 50 %, as the appliance reports
        CloudServer.Device device = addDevice(host.cloud, account.terminalAppId, "BOX0001", "0EF001", "013001",
                info("AY-N28X-W"), label("Living room air conditioner", "Living room", "AIR_CON", ""),
                single("80", "30"), single("88", "42"), single("B0", "42"), range("B3", "26"), range("BB", "25"),
                range("BA", "50"), single("CF", "41"), single("A0", "41"), binary("F1", "4142"), binary("F2", "3131"),
                binary("FA", frame(80, 16, "01", 66, "4B", 67, "32", 68, "32")));
        // The property frame is built from the device after all its statuses are set.
        device.info.put("sytalinProperty", standin.ControlHandlers.propertyFrame(device));
        register(host.cloud, account.terminalAppId, "BOX0001", device.deviceId);
    }

    private String name() {
        Activity top = host.top();
        // An empty name when no activity is on top, so every name check simply fails.
        return top == null ? "" : top.getClass().getSimpleName();
    }

    private void show() throws Exception {
        host.print(System.out);
        // Files are named like 03-NicknameActivity. When savePicture returns null, no path line is
        // printed.
        File png = host.savePicture(new File("target/screens"), String.format("%02d-%s", ++shown, name()));
        if (png != null) System.out.println("   (picture: " + png.getPath() + ")");
    }
}
