package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import aircon.frame.CommandBuilder;
import jp.co.welrirel.hms.smartlink.R;
import jp.co.welrirel.hms.smartlink.consume.activity.ConsumeAirConActivity;
import standin.CloudServer;

/**
 * The air conditioner's control screen as the appliance list opens it, against the
 * stand-in cloud: what it shows, refreshing, off and on, mode/temperature/level, air flow, and a
 * control the appliance refuses or does not answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class AirConControlTest {
    @Rule
    public final ControlTestBed bed = new ControlTestBed();
    /**
     * The one registered air conditioner; tests change its status map to stage new readings and
     * read it back to check writes.
     */
    private CloudServer.Device device;

    @Before
    public void setUp() throws Exception {
        // The nickname given here is the label open() later looks up, so the two strings must stay
        // equal.
        device = bed.addAirCon(ControlTestBed.AIRCON_MODEL, "Living AC");
    }

    /**
     * Goes through the bed's appliance lookup by nickname, so the screen gets the same extras the
     * appliance list would give it.
     */
    private AirConControlActivity open() {
        return bed.open(bed.appliance("Living AC"), AirConControlActivity.class);
    }

    /**
     * Builds one timer as the cloud stores it: daily on every weekday, with a control block the
     * screen passes through unread in these tests. Only id, time and enabled vary between callers.
     */
    static JSONObject timer(int id, String time, boolean enabled) throws Exception {
        return new JSONObject().put("timer_id", id).put("enabled", enabled).put("title", "timer")
                .put("timezone", "Asia/Tokyo").put("time", time).put("advance", false)
                .put("repetition", new JSONObject().put("repeatable", true).put("sun", true).put("mon", true)
                        .put("tue", true).put("wed", true).put("thu", true).put("fri", true).put("sat", true))
                .put("control", new JSONObject().put("type", 48).put("mode", 66).put("temperature", 52)
                        .put("air_flow", 65).put("wind_vertical", 0).put("wind_horizontal", 1));
    }

    /** Room temperature and humidity, status sentence, update time, icons, next timer, weather. */
    @Test
    public void showsTheRoom() throws Exception {
        // A LinkedHashMap keeps insertion order, so with several timers the cloud would list them
        // as put.
        Map<Integer, JSONObject> timers = new LinkedHashMap<>();
        timers.put(5, timer(5, "07:30", true));
        // The server's maps are changed only while holding its monitor, the same lock every read
        // in this file takes while the screen's requests are answered.
        synchronized (bed.server) {
            bed.server.smartLink.timers.put(device.deviceId, timers);
        }
        final AirConControlActivity screen = open();

        // The room temperature "25" and humidity "50" come from the status the bed seeds for
        // AIRCON_MODEL, not from anything this test sets.
        assertEquals(screen.getString(R.string.temp_format, "25"), ControlTestBed.text(screen, R.id.temp_text));
        assertEquals(screen.getString(R.string.humidity_format, "50"), ControlTestBed.text(screen, R.id.sub_text));
        assertEquals(screen.getString(R.string.value_fan, "26.0"), ControlTestBed.text(screen, R.id.mode_text));
        // The time label is checked only by shape, two digits, colon, two digits and the suffix,
        // because it holds the clock at refresh time.
        assertTrue(ControlTestBed.text(screen, R.id.time_text), ControlTestBed.text(screen, R.id.time_text)
                .matches("\\d\\d:\\d\\d" + java.util.regex.Pattern.quote(screen.getString(R.string.time_suffix))));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.status_icon).getVisibility());
        // the cloud link is on (FA byte 16) and the level is 00: the side icon shows enabled
        assertEquals(View.VISIBLE, screen.findViewById(R.id.side_icon).getVisibility());
        // The timer and weather arrive on later requests, so they are polled for up to ten seconds
        // instead of asserted at once.
        ControlTestBed.waitFor("the next timer", () -> "07:30".equals(ControlTestBed.text(screen, R.id.timer_text)), 10000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_icon).getVisibility());
        ControlTestBed.waitFor("the weather", () -> "Tokyo".equals(ControlTestBed.text(screen, R.id.area)), 10000);
        assertEquals("18", ControlTestBed.text(screen, R.id.observatory_temperature));
    }

    /** The update menu and the two-minute refresh read the appliance again. */
    @Test
    public void refreshesFromMenuAndAfterTwoMinutes() throws Exception {
        final AirConControlActivity screen = open();
        synchronized (bed.server) {
            // Changes the room temperature after the first load, so only a fresh read can make the
            // screen show 27.
            device.status.put("BB", ControlTestBed.range("BB", "27"));
        }
        shadowOf(screen).clickMenuItem(R.id.menu_update);
        // waitAdvancing is used where the refresh runs through the main looper, so the wait keeps
        // it moving.
        ControlTestBed.waitAdvancing("the new room temperature", () -> screen.getString(R.string.temp_format, "27").equals(ControlTestBed.text(screen, R.id.temp_text)), 15000);

        synchronized (bed.server) {
            device.status.put("BB", ControlTestBed.range("BB", "21"));
        }
        // two minutes without user action: the periodic check asks for the status
        screen.lastRefreshTime = Calendar.getInstance().getTimeInMillis() - 121000;
        screen.refreshIfStale();
        ControlTestBed.waitFor("the periodic refresh", () -> screen.getString(R.string.temp_format, "21").equals(ControlTestBed.text(screen, R.id.temp_text)), 15000);
    }

    /** Off and on again, each after the confirmation. */
    @Test
    public void turnsOffAndOn() throws Exception {
        final AirConControlActivity screen = open();
        screen.findViewById(R.id.action_button).performClick();
        // Each press of the action button asks first; without the confirmation no control is sent
        // and the wait would time out.
        ControlTestBed.confirmAppCompat();
        ControlTestBed.waitAdvancing("stopped", () -> screen.getString(R.string.status_stopped)
                .equals(ControlTestBed.text(screen, R.id.mode_text)), 15000);
        // After the stop the device's status code 80 reads "31", and after the restart it reads
        // "30".
        assertEquals("31", bed.status(device, "80"));

        screen.findViewById(R.id.action_button).performClick();
        ControlTestBed.confirmAppCompat();
        // Waiting also for the progress to close ensures the whole restart, including its
        // follow-up read, has finished before the asserts.
        ControlTestBed.waitAdvancing("running", () -> !screen.getString(R.string.status_stopped)
                .equals(ControlTestBed.text(screen, R.id.mode_text)) && !screen.isProgressShowing(), 15000);
        assertEquals("30", bed.status(device, "80"));
        // the last drive mode (automatic, 41) is sent again
        assertEquals("41", bed.status(device, "B0"));
    }

    /** The control tab: heating, one degree up, confirmed; the new state shows. */
    @Test
    public void changesModeTemperatureAndLevel() throws Exception {
        final AirConControlActivity screen = open();
        screen.findViewById(R.id.control_tab).performClick();
        // Switching tabs posts work to the main looper; idling it lets the control tab's views
        // exist before they are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.l2).performClick();
        // the warm default is 20.0; one step up
        screen.findViewById(R.id.k8).performClick();
        // Checks the screen's own stepping before sending: 20.0 plus one step shows "21.0".
        assertEquals("21.0", ControlTestBed.text(screen, R.id.j8));
        screen.findViewById(R.id.n1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is a plain AlertDialog, unlike the AppCompat one confirmAppCompat
        // handles, so its OK button is found and clicked directly.
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.confirm_ok_button).performClick();
        // statusOrNull lets the poll run before B3 is readable; the screen text and the device
        // value must both agree on 21.
        ControlTestBed.waitAdvancing("heating at 21", () -> "21".equals(statusOrNull("B3"))
                && screen.getString(R.string.value_cooling_normal, "21.0").equals(ControlTestBed.text(screen, R.id.mode_text)), 15000);
        assertEquals("43", bed.status(device, "B0"));
        assertEquals("30", bed.status(device, "80"));
    }

    /** A stop and a mode change queued before either goes out each send their own writes. */
    @Test
    public void twoQueuedControlsSendTheirOwnWrites() throws Exception {
        final AirConControlActivity screen = open();
        List<Runnable> held = new ArrayList<>();
        // Holding the executor queues both tasks unrun, so the second control is built while the
        // first has not yet gone out.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        screen.controller.sendEnergySave();
        screen.controller.sendControl(new CommandBuilder.CommandParams(0x41, 0f, 0));
        // The real pool is restored before the held tasks run, so any tasks they start themselves
        // are not caught in the list.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable task : held) AsyncTask.THREAD_POOL_EXECUTOR.execute(task);

        List<String> power = new ArrayList<>();
        // Each poll rebuilds the list from scratch under the server lock, so a partly received set
        // is never counted twice.
        ControlTestBed.waitFor("both power writes", () -> {
            power.clear();
            synchronized (bed.server) {
                for (JSONObject entry : bed.control.received) {
                    if ("80".equals(entry.optString("statusCode"))) {
                        // The value sits under a key named by the entry's own valueType, so the
                        // code is read in two steps.
                        power.add(entry.optJSONObject(entry.optString("valueType")).optString("code"));
                    }
                }
            }
            return power.size() == 2;
        }, 15000);
        // One write must carry "31" from the stop and the other "30" from the mode change; two
        // equal codes would mean one control reused the other's write.
        assertTrue(power.toString(), power.contains("31") && power.contains("30"));
    }

    /** A locale with a decimal comma: the confirmed temperature is stored so it reads back. */
    @Test
    public void changesTemperatureUnderADecimalCommaLocale() throws Exception {
        java.util.Locale before = java.util.Locale.getDefault();
        // Under GERMANY a float formats as "21,0", so this checks that the stored temperature
        // still reads back as "21".
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            final AirConControlActivity screen = open();
            screen.findViewById(R.id.control_tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(R.id.l2).performClick();
            screen.findViewById(R.id.k8).performClick();
            screen.findViewById(R.id.n1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_ok_button).performClick();
            ControlTestBed.waitAdvancing("heating at 21", () -> "21".equals(statusOrNull("B3")) && !screen.isProgressShowing(), 15000);
        } finally {
            // Restored in finally so a failed wait does not leave the comma locale for later tests
            // in the same JVM.
            java.util.Locale.setDefault(before);
        }
    }

    /** The settings tab: air flow, fan strength and swing. */
    @Test
    public void changesAirFlowFanAndSwing() throws Exception {
        final AirConControlActivity screen = open();
        screen.findViewById(R.id.settings_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One button from each group on the settings tab, then a single send that carries all
        // three.
        screen.findViewById(R.id.mode_button35).performClick();
        screen.findViewById(R.id.fan_button02).performClick();
        screen.findViewById(R.id.swing_button03).performClick();
        screen.findViewById(R.id.send_button).performClick();
        ControlTestBed.waitAdvancing("air flow 35", () -> "35".equals(statusOrNull("A0")) && !screen.isProgressShowing(), 15000);
        // Fan strength and swing are stored as bytes 48 and 49 of status FA, the same frame that
        // holds the cloud link byte at 16.
        assertEquals("02", bed.statusByte(device, "FA", 48));
        assertEquals("03", bed.statusByte(device, "FA", 49));
        // the cloud link byte is untouched by the merge
        assertEquals("01", bed.statusByte(device, "FA", 16));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.operation_icon).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fan_speed_icon).getVisibility());
    }

    /** A control the appliance does not answer, then one it refuses, shows the app's messages. */
    @Test
    public void showsTimeoutAndRefusal() throws Exception {
        final AirConControlActivity screen = open();
        // The next control call fails with this code; the status must stay "30" because nothing
        // reached the device.
        bed.control.nextControlErrorCode = "device_timeout";
        screen.findViewById(R.id.action_button).performClick();
        ControlTestBed.confirmAppCompat();
        ControlTestBed.waitForMessage(screen.getString(R.string.error_device_timeout), 15000)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30", bed.status(device, "80"));

        // The second control must not start while the first one's progress is still open.
        ControlTestBed.waitAdvancing("the screen after the message", () -> !screen.isProgressShowing(), 15000);
        // Unlike the timeout, the control call succeeds here and its result reports the failure;
        // the screen shows the general communication message for it.
        bed.control.nextResultErrorCode = "rejected_by_device";
        // Clears the earlier timeout message so messageShows can only match a dialog raised by the
        // refusal.
        ShadowDialog.reset();
        screen.findViewById(R.id.action_button).performClick();
        ControlTestBed.confirmAppCompat();
        ControlTestBed.waitAdvancing("the refusal",
                () -> ControlTestBed.messageShows(screen.getString(R.string.error_communication)), 15000);
        assertEquals("30", bed.status(device, "80"));
    }

    /** An air conditioner's consumables notice opens its filters with the cloud's figures. */
    @Test
    public void consumablesNoticeOpensTheFilterFigures() throws Exception {
        synchronized (bed.server) {
            // dust filter: life 2000, used 500 (F9 bytes 43-46); PCI unit: 7000 of 17500 used (F6 bytes 13-14)
            device.status.put("86", ControlTestBed.binary("86", ControlTestBed.zeros(6)));
            device.status.put("F9", ControlTestBed.binary("F9", ControlTestBed.frame(47, 43, "07", 44, "D0", 45, "01", 46, "F4")));
            device.status.put("F6", ControlTestBed.binary("F6", ControlTestBed.frame(15, 13, "1B", 14, "58")));
            bed.server.smartLink.attachments.put(device.deviceId, new JSONArray()
                    .put(new JSONObject().put("name", "AZ-F").put("life_coefficient", 1.0).put("type", "dustfilter"))
                    .put(new JSONObject().put("name", "AZ-P").put("life_coefficient", 1.0).put("type", "pciunit")));
            // The notice carries the trans_consume action, which leads through the appliance list
            // and the control screen to the consumables screen.
            bed.server.smartLink.messages.add(NoticeTestBed.message(1, "Filter", device.deviceId, 0,
                    new JSONArray().put(NoticeTestBed.action("Open", "trans_consume", null))));
        }
        NotificationListActivity notices = Robolectric.buildActivity(NotificationListActivity.class,
                NotificationListActivity.newIntent(new Intent(bed.app, NotificationListActivity.class), 0)).setup().get();
        ListView list = notices.findViewById(R.id.notification_list_view);
        ControlTestBed.waitFor("the notice", () -> list.getAdapter().getCount() == 1, 10000);
        list.getAdapter().getView(0, null, list).findViewById(R.id.notification_button1).performClick();

        ControlTestBed.next(ApplianceListActivity.class, 15000);
        ControlTestBed.next(AirConControlActivity.class, 15000);
        ConsumeAirConActivity consume = ControlTestBed.next(ConsumeAirConActivity.class, 15000);
        // totalValue stays null until the filter figures have loaded.
        ControlTestBed.waitAdvancing("the filter figures", () -> consume.totalValue != null && !consume.isProgressShowing(), 15000);
        ListView items = consume.findViewById(R.id.consume_list);
        assertEquals(2, items.getAdapter().getCount());
        // The bars show the share left: dust filter (2000 - 500) / 2000 = 75, PCI unit (17500 -
        // 7000) / 17500 = 60.
        assertEquals(75, ((ProgressBar) items.getAdapter().getView(0, null, items).findViewById(R.id.item_progress)).getProgress());
        assertEquals(60, ((ProgressBar) items.getAdapter().getView(1, null, items).findViewById(R.id.item_progress)).getProgress());
        assertEquals("75", ControlTestBed.text(consume, R.id.consume_value));
    }

    /** The menu key shows the menu dialog; its nickname change reaches the cloud. */
    @Test
    public void menuKeyOpensTheNicknameChange() throws Exception {
        final AirConControlActivity screen = open();
        View decor = screen.getWindow().getDecorView();
        // Both the down and the up event are sent, as from a real key press.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("the menu dialog shows", menu != null && menu.isShowing());
        // In this menu the notifications button leads to the nickname screen.
        menu.findViewById(R.id.notifications_button).performClick();

        NicknameActivity nickname = ControlTestBed.next(NicknameActivity.class, 5000);
        ((EditText) nickname.findViewById(R.id.field_nickname_input)).setText("Den phone");
        nickname.findViewById(R.id.register_button).performClick();
        ControlTestBed.waitFor("the new nickname in the cloud", () -> {
            synchronized (bed.server) {
                return "Den phone".equals(bed.account.nickname);
            }
        }, 10000);
    }

    /**
     * Turns any failure of bed.status, such as a code not yet written, into null, so polling
     * predicates can call it before the write arrives.
     */
    private String statusOrNull(String code) {
        try {
            return bed.status(device, code);
        } catch (Exception e) {
            return null;
        }
    }
}
