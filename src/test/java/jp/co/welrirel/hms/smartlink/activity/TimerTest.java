/*
 * Drives the air conditioner's timer screens against the test server's timer table for one device.
 * Tests seed timers into that table, open the control screen's timer tab, act through the list or
 * the timer editor it starts, and then read the table to see what the app saved. The table is a
 * map the test owns and hands to the server, so both sides read and write the same object, always
 * under the server's lock. Every wait gives up after ten seconds.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.appcompat.widget.SwitchCompat;

import jp.co.welrirel.hms.smartlink.R;
import standin.CloudServer;

/**
 * The air conditioner's timers: the list tab with the next timer in the header,
 * switching one, adding one (with mode, temperature and days), a clashing time refused, editing
 * and deleting, through the timer editor the list opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class TimerTest {
    @Rule
    public final ControlTestBed bed = new ControlTestBed();
    private CloudServer.Device device;
    /**
     * Maps timer id to timer JSON; a LinkedHashMap iterates in insertion order.
     */
    private Map<Integer, JSONObject> timers;

    @Before
    public void setUp() throws Exception {
        device = bed.addAirCon(ControlTestBed.AIRCON_MODEL, "Living AC");
        timers = new LinkedHashMap<>();
        synchronized (bed.server) {
            // Installing an empty map for this device makes each test start with no timers, and
            // the server's changes land in the same map the test asserts on.
            bed.server.smartLink.timers.put(device.deviceId, timers);
        }
    }

    private void seed(int id, String time, boolean enabled) throws Exception {
        synchronized (bed.server) {
            // Keyed by id, so seeding the same id again replaces the earlier timer.
            timers.put(id, AirConControlTest.timer(id, time, enabled));
        }
    }

    /** Opens the screen and its timer tab; returns the list once it holds the expected rows. */
    private ListView openTimerTab(AirConControlActivity screen, final int rows) {
        screen.findViewById(R.id.timer_tab).performClick();
        final ListView list = screen.findViewById(R.id.timer_list_view);
        // The adapter may still be filling, so its count is polled until it equals rows or ten
        // seconds pass; with rows of 0 an empty adapter passes at once.
        ControlTestBed.waitFor(rows + " timers", () -> list.getAdapter().getCount() == rows, 10000);
        return list;
    }

    private TimerSettingActivity openEditor(AirConControlActivity screen) {
        // Takes the intent the screen just started and builds the editor from it, so whatever
        // extras the screen put in reach the editor.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TimerSettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TimerSettingActivity.class, intent).setup().get();
    }

    /** The editor of a new timer, opened from the timer tab of a screen without timers. */
    private TimerSettingActivity openNewTimer() {
        AirConControlActivity screen = bed.open(bed.appliance("Living AC"), AirConControlActivity.class);
        openTimerTab(screen, 0);
        screen.findViewById(R.id.add_timer_button).performClick();
        return openEditor(screen);
    }

    private JSONObject only() {
        synchronized (bed.server) {
            // Fails unless exactly one timer is stored, then returns it.
            assertEquals(1, timers.size());
            return timers.values().iterator().next();
        }
    }

    @Test
    public void listsTimersAndSwitchesOne() throws Exception {
        seed(5, "07:30", true);
        seed(6, "22:00", false);
        final AirConControlActivity screen = bed.open(bed.appliance("Living AC"), AirConControlActivity.class);
        // The header is expected to show 07:30, the enabled timer, and not 22:00, which is seeded
        // off.
        ControlTestBed.waitFor("the next timer", () -> "07:30".equals(ControlTestBed.text(screen, R.id.timer_text)), 10000);
        ListView list = openTimerTab(screen, 2);
        // Row 1 holds the timer seeded second, as its 22:00 time text confirms.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("22:00", ControlTestBed.text(row, R.id.timer_time));
        SwitchCompat enabled = row.findViewById(R.id.timer_switch);
        assertFalse(enabled.isChecked());
        enabled.setChecked(true);
        // The switch change is confirmed in a dialog before the test waits for the server's copy
        // of timer 6 to change.
        ControlTestBed.confirmAppCompat();
        ControlTestBed.waitFor("the timer enabled", () -> {
            synchronized (bed.server) {
                return timers.get(6).optBoolean("enabled");
            }
        }, 10000);
        // The other timer stays enabled.
        assertTrue(timers.get(5).optBoolean("enabled"));
    }

    @Test
    public void addsATimerWithModeTemperatureAndDays() throws Exception {
        final TimerSettingActivity editor = openNewTimer();
        // The time the editor offers by default is read before any change, and it is the time that
        // must be saved.
        String time = ControlTestBed.text(editor, R.id.time_text);
        editor.findViewById(R.id.power_on_radio).performClick();
        editor.findViewById(R.id.mode_layout).performClick();
        // Idling the main looper lets the mode dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog modeDialog = ShadowAlertDialog.getLatestAlertDialog();
        modeDialog.findViewById(R.id.heat_mode_button).performClick();
        modeDialog.findViewById(R.id.temperature_up_button).performClick();
        modeDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the dialog's choice reach the editor before the days are set.
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.monday_button).performClick();
        editor.findViewById(R.id.repeat_check).performClick();
        editor.findViewById(R.id.save_button).performClick();
        ControlTestBed.confirmAppCompat();
        ControlTestBed.waitFor("the editor closing", editor::isFinishing, 10000);

        JSONObject saved = only();
        assertEquals(time, saved.getString("time"));
        // The control values are compared in the form the server stores them after the choices
        // above: power on, heat mode and one step up.
        assertEquals(48, saved.getJSONObject("control").getInt("type"));
        assertEquals(67, saved.getJSONObject("control").getInt("mode"));
        assertEquals(41, saved.getJSONObject("control").getInt("temperature"));
        assertTrue(saved.getJSONObject("repetition").getBoolean("mon"));
        assertTrue(saved.getJSONObject("repetition").getBoolean("repeatable"));
        // Only the chosen day is set; Tuesday stays false.
        assertFalse(saved.getJSONObject("repetition").getBoolean("tue"));
    }

    @Test
    public void addsATimerAfterTheEditorIsRecreated() throws Exception {
        AirConControlActivity screen = bed.open(bed.appliance("Living AC"), AirConControlActivity.class);
        openTimerTab(screen, 0);
        screen.findViewById(R.id.add_timer_button).performClick();
        // a rotation before saving
        final TimerSettingActivity editor = Robolectric.buildActivity(TimerSettingActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().recreate().get();
        // The editor was destroyed and rebuilt by recreate(); saving afterwards must still store
        // exactly one timer, which only() checks.
        editor.findViewById(R.id.save_button).performClick();
        ControlTestBed.confirmAppCompat();
        ControlTestBed.waitFor("the editor closing", editor::isFinishing, 10000);
        only();
    }

    @Test
    public void refusesAClashingTime() throws Exception {
        final TimerSettingActivity editor = openNewTimer();
        // another timer already runs at the time the editor offers
        seed(9, ControlTestBed.text(editor, R.id.time_text), true);
        editor.findViewById(R.id.save_button).performClick();
        ControlTestBed.confirmAppCompat();
        // The save is confirmed like any other, the refusal comes back as a message, and the map
        // still holds only the seeded timer.
        ControlTestBed.waitForMessage(editor.getString(R.string.timer_update_rejected_error), 10000);
        assertEquals(1, timers.size());
    }

    @Test
    public void editsAndDeletesATimer() throws Exception {
        seed(5, "07:30", true);
        final AirConControlActivity screen = bed.open(bed.appliance("Living AC"), AirConControlActivity.class);
        ListView list = openTimerTab(screen, 1);
        // Clicking row 0 opens the editor for the seeded timer, as its 07:30 time text shows.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TimerSettingActivity editor = openEditor(screen);
        assertEquals("07:30", ControlTestBed.text(editor, R.id.time_text));
        editor.findViewById(R.id.power_off_radio).performClick();
        editor.findViewById(R.id.save_button).performClick();
        ControlTestBed.confirmAppCompat();
        final TimerSettingActivity edited = editor;
        ControlTestBed.waitFor("the editor closing", edited::isFinishing, 10000);
        // Choosing power off changes the stored control type, while the time stays 07:30.
        assertEquals(49, only().getJSONObject("control").getInt("type"));
        assertEquals("07:30", only().getString("time"));

        // The tab is opened again after the editor closes, and it still lists one row.
        list = openTimerTab(screen, 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final TimerSettingActivity deleting = openEditor(screen);
        // Deleting goes through the editor's menu and a confirmation; afterwards the device has no
        // timers left.
        shadowOf(deleting).clickMenuItem(R.id.menu_delete);
        ControlTestBed.confirmAppCompat();
        ControlTestBed.waitFor("the editor closing", deleting::isFinishing, 10000);
        synchronized (bed.server) {
            assertTrue(timers.isEmpty());
        }
    }
}
