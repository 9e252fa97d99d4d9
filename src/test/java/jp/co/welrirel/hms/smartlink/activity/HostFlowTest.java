/*
 * Runs two full user journeys under the launcher host, which drives the app through taps by
 * visible text and waits for each screen to appear. The first test seeds a returning user with one
 * air conditioner and one timer on the fake cloud. It then edits and deletes the timer, and checks
 * that the control screen's header follows each change once the editor returns its result. The
 * second starts a fresh user and goes from terms, login and nickname through adding and pairing an
 * appliance. It ends with saving the notice settings and finding the appliance on the list.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.CloudTestBed;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.R;
import launcher.Host;
import launcher.HostAccountManager;
import launcher.LauncherRunner;
import standin.AdaptorStandin;
import standin.CloudServer;
import standin.ControlHandlers;

/**
 * From the start, under the host as the README's start runs the app: a screen opened
 * for a result hands it back to the screen that asked, and the notice settings that follow
 * pairing run with spinners reporting their selection after layout, as on a device.
 */
@RunWith(LauncherRunner.class)
@Config(shadows = {HostAccountManager.class, ShadowManagedDialogs.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HostFlowTest {
    // Each test assigns its own host, which owns the app and the fake cloud.
    private Host host;

    /** The timer editor's result makes the control screen reload its next-timer header. */
    @Test
    public void editedAndDeletedTimerUpdatesTheNextTimerOnReturn() throws Exception {
        host = StartTestBed.returning("M2701", "Phone M2701", "1.0");
        String owner = ((AppModel) host.app).getAccountInfo().getAddress();
        // The same map object is given to the cloud, so the final emptiness check sees the cloud's
        // own deletions.
        Map<Integer, JSONObject> timers = new LinkedHashMap<>();
        // The cloud serves requests on another thread, so it is seeded under its lock.
        synchronized (host.cloud) {
            CloudServer.Device device = CloudTestBed.addDevice(host.cloud, owner, "B" + owner, "0EF001", "013001",
                    CloudTestBed.info("AY-N28X-W"), CloudTestBed.label("Hall AC", "Hall", "AIR_CON", ""),
                    ControlTestBed.airConStatus());
            // The device's property frame is put into its info, built from the device's own
            // status.
            device.info.put("sytalinProperty", ControlHandlers.propertyFrame(device));
            CloudTestBed.register(host.cloud, owner, "B" + owner, device.deviceId);
            // The app's saved appliance id is the device id itself, for both the key and the
            // value.
            PrefStore.saveApplianceId(host.app, device.deviceId, device.deviceId);
            // Timer id 5 starts at 07:30, which the header must show before any edit.
            timers.put(5, AirConControlTest.timer(5, "07:30", true));
            host.cloud.smartLink.timers.put(device.deviceId, timers);
        }
        host.launchApp();
        host.waitFor(ApplianceListActivity.class, 20000);
        host.tap("Hall AC");
        AirConControlActivity screen = host.waitFor(AirConControlActivity.class, 10000);
        // The header only reads 07:30 once the control screen has fetched the timers from the
        // cloud.
        assertTrue(host.runUntil(() -> "07:30".equals(ControlTestBed.text(screen, R.id.timer_text)), 10000));

        // the timer moved to 09:30
        TimerSettingActivity editor = openTimer(screen);
        editor.findViewById(R.id.time_layout).performClick();
        // One host step lets the time picker dialog appear before it is read.
        host.step();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving asks for confirmation in an AppCompat dialog, which the next line accepts.
        editor.findViewById(R.id.save_button).performClick();
        ControlTestBed.confirmAppCompat();
        // The header can only change to 09:30 if the editor's result reached the control screen
        // and made it reload.
        assertTrue(host.runUntil(() -> "09:30".equals(ControlTestBed.text(screen, R.id.timer_text)), 10000));

        // and deleted
        shadowOf(openTimer(screen)).clickMenuItem(R.id.menu_delete);
        ControlTestBed.confirmAppCompat();
        // With no timer left, the header is hidden rather than emptied.
        assertTrue(host.runUntil(() -> screen.findViewById(R.id.timer_text).getVisibility() == View.GONE, 10000));
        synchronized (host.cloud) {
            // Deleting through the app must remove the entry from the cloud's map, which is also
            // read under the lock.
            assertTrue(timers.isEmpty());
        }
    }

    /** Opens the only timer of the control screen's timer tab in the editor. */
    private TimerSettingActivity openTimer(AirConControlActivity screen) throws Exception {
        // Opening the timer tab loads its list from the cloud.
        host.tap("Timer");
        ListView list = screen.findViewById(R.id.timer_list_view);
        // The click below is only valid once the adapter exists and holds exactly the one timer.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
        // The row view is built from the adapter at position 0, because clicking an item needs a
        // view for it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return host.waitFor(TimerSettingActivity.class, 5000);
    }

    /** Pairing ends in the notice settings; saving them ends on the list with the new appliance. */
    @Test
    public void pairedApplianceReachesTheNoticeSettingsAndTheList() throws Exception {
        host = StartTestBed.fresh("M2702");
        ApplianceTestBed.prepare(host.app);
        CloudTestBed.onWifi(host.app);
        // The adaptor runs outside the host and is stopped in the finally block, so a failed step
        // does not leave it running.
        AdaptorStandin adaptor = ApplianceTestBed.startAdaptor(host.cloud, null);
        try {
            // a new user: terms, member login, nickname, then the empty list
            host.launchApp();
            host.waitFor(UserPolicyActivity.class, 15000);
            host.tap("I agree to the terms of use");
            host.tap("Agree and log in");
            host.waitFor(CocoroIDLoginActivity.class, 10000);
            host.tap("Log in with member ID");
            host.waitFor(NicknameActivity.class, 20000);
            host.tap("Register");
            host.waitFor(ApplianceListActivity.class, 15000);
            // The empty list's add button appears only after the list finishes loading.
            host.runUntil(() -> host.viewWithText("Add appliance") != null, 15000);
            host.tap("Add appliance");
            ApplianceAddActivity add = host.waitFor(ApplianceAddActivity.class, 5000);
            LinearLayout rows = add.findViewById(appliance.ViewIds.applianceList);
            // Rows appear while detection is still running, so the wait also requires the progress
            // indicator to be gone.
            assertTrue(host.runUntil(() -> rows.getChildCount() > 0 && !add.isProgressShowing(), 40000));
            rows.getChildAt(0).findViewById(appliance.ViewIds.actionButton).performClick();

            PairingInputActivity input = host.waitFor(PairingInputActivity.class, 5000);
            ApplianceTestBed.fillLabels(input, "Study AC");

            PairingConfirmActivity confirm = host.waitFor(PairingConfirmActivity.class, 5000);
            // The confirmation page is a web view inside the frame; its "pairingFlashLed" hook is
            // called as the page would call it.
            ApplianceTestBed.callPage(ApplianceTestBed.findWebView(confirm.findViewById(common.ViewIds.WEB_FRAME)),
                    "pairingFlashLed");
            assertTrue(host.runUntil(() -> CloudTestBed.messageShows("The appliance was added."), 30000));
            host.tap("OK");

            NotificationSettingActivity settings = host.waitFor(NotificationSettingActivity.class, 20000);
            // The spinners report their selection only after layout, so saving waits until loading
            // ends.
            host.runUntil(() -> !settings.isProgressShowing(), 10000);
            settings.findViewById(common.ViewIds.save_button).performClick();
            assertTrue(host.runUntil(() -> host.viewWithText("Finish") != null, 10000));
            // Saving must have sent a PUT for one appliance of one terminal, with numeric ids in
            // the path.
            assertTrue(host.cloudRequests().stream().anyMatch(r -> r.matches("PUT smartlink/v1/terminals/\\d+/appliances/\\d+")));
            host.tap("Finish");
            host.waitFor(ApplianceListActivity.class, 10000);
            assertTrue(host.runUntil(() -> host.viewWithText("Study AC") != null, 10000));
        } finally {
            adaptor.stop();
        }
    }
}
