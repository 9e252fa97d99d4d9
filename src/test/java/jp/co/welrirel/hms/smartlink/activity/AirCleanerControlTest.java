/*
 * Tests the air purifier control screen against the local CloudServer. setUp adds the purifier to
 * the account and opens its screen through the rule. Each test clicks controls and then waits,
 * moving the looper's clock, until the server's stored status shows the change and the progress
 * indicator is gone. Most checks read single bytes of the F3 binary status frame through f3Byte.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.hms.smartlink.R;
import standin.CloudServer;

/**
 * The air purifier's control screen as the appliance list opens it: what it
 * shows, power with its confirmation, the operating mode, humidifying, the extra operation dialog
 * and the pet humidity registration, each applied to the stand-in's F3 frame by its bit map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class AirCleanerControlTest {
    @Rule
    public final ControlTestBed bed = new ControlTestBed();
    private CloudServer.Device device;
    private AirCleanerControlActivity screen;

    @Before
    public void setUp() throws Exception {
        // The device is added before the screen is opened, so the first status read already sees
        // it.
        device = bed.addAirCleaner("Bedroom cleaner");
        screen = bed.open(bed.appliance("Bedroom cleaner"), AirCleanerControlActivity.class);
    }

    private String f3Byte(int n) {
        try {
            // Any failure to read, such as a missing frame, becomes null, so the polling condition
            // just stays false and does not throw.
            return bed.statusByte(device, "F3", n);
        } catch (Exception e) {
            return null;
        }
    }

    private void settle(String what, java.util.function.BooleanSupplier done) {
        // A change counts as settled only when the server holds it and the screen has dropped its
        // progress indicator, so the next click does not land while a request is still pending.
        ControlTestBed.waitAdvancing(what, () -> done.getAsBoolean() && !screen.isProgressShowing(), 15000);
    }

    @Test
    public void showsAirQualityReadingsAndMode() {
        // These values are the status the device was added with in setUp.
        assertEquals(screen.getString(R.string.temp_suffix, "22"), ControlTestBed.text(screen, R.id.txt_sub_title_1));
        assertEquals(screen.getString(R.string.humidity_suffix, "55"), ControlTestBed.text(screen, R.id.txt_sub_title_2));
        assertEquals(screen.getString(R.string.label_10), ControlTestBed.text(screen, R.id.txt_status_message));
        assertEquals(screen.getString(R.string.mid_label), ControlTestBed.text(screen, R.id.txt_subdisplay_mode));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icon_tempr).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_power).getVisibility());
        // Matches any two-digit HH:MM before the suffix, so the test does not depend on the clock.
        assertTrue(ControlTestBed.text(screen, R.id.txt_time)
                .matches("\\d\\d:\\d\\d" + java.util.regex.Pattern.quote(screen.getString(R.string.time_suffix))));
    }

    @Test
    public void switchesPowerOffAndOnWithConfirmation() throws Exception {
        // The power switch is on the first tab, and idling lets the tab switch finish before the
        // lookup.
        screen.findViewById(R.id.tab_button_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View power = screen.findViewById(R.id.power_switch);
        assertTrue(((androidx.appcompat.widget.SwitchCompat) power).isChecked());
        // Turning off needs no confirmation here, while turning back on below goes through
        // confirmAppCompat.
        power.performClick();
        // Status 80 and byte 13 of F3 are checked together: "31" with byte 13 at "00" after
        // turning off, "30" with "FF" after turning on.
        settle("power off", () -> "31".equals(status("80")));
        assertEquals("00", f3Byte(13));

        ((androidx.appcompat.widget.SwitchCompat) screen.findViewById(R.id.power_switch)).performClick();
        // The switch is looked up again because the screen may have redrawn after the first
        // change.
        ControlTestBed.confirmAppCompat();
        settle("power on", () -> "30".equals(status("80")));
        assertEquals("FF", f3Byte(13));
    }

    @Test
    public void changesOperatingMode() {
        screen.findViewById(R.id.tab_button_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.mode_button16).performClick();
        screen.findViewById(R.id.send_button).performClick();
        // Byte 4 of F3 holds the mode, and the status message must show the same label as the
        // chosen button.
        settle("mode 16", () -> "16".equals(f3Byte(4))
                && ControlTestBed.text(screen, R.id.mode_button16).equals(ControlTestBed.text(screen, R.id.txt_status_message)));
    }

    @Test
    public void switchesHumidifying() throws Exception {
        synchronized (bed.server) {
            // Replaces F3 with a 27-byte frame that has byte 4 at "10" and byte 15 at "FF", so the
            // click has a known starting value to clear.
            device.status.put("F3", ControlTestBed.binary("F3", ControlTestBed.frame(27, 4, "10", 15, "FF")));
        }
        screen.findViewById(R.id.tab_button_3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.j4).performClick();
        settle("humidifying off", () -> "00".equals(f3Byte(15)));
        // only the humidifying byte changed
        assertEquals("10", f3Byte(4));
    }

    @Test
    public void setsTheExtraOperation() {
        screen.findViewById(R.id.btn_fan_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses the second item before confirming; the wait then expects byte 10 to be "FF".
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle("extra operation on", () -> "FF".equals(f3Byte(10)));
    }

    @Test
    public void registersPetHumidity() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.option_menu_setting);
        // The menu item's confirmation is a framework dialog, so confirmFramework is used, not the
        // AppCompat helper.
        ControlTestBed.confirmFramework();
        ControlTestBed.waitAdvancing("the registration", () -> {
            synchronized (bed.server) {
                // Success means the server received a sensor job whose control is "humid_measure";
                // the sensorJobs list is read under the server lock while the app may still be
                // posting.
                for (JSONObject job : bed.server.smartLink.sensorJobs) {
                    if ("humid_measure".equals(job.optString("control"))) return !screen.isProgressShowing();
                }
            }
            return false;
        }, 15000);
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // An error dialog showing after the registration fails the test.
        assertFalse("no error shows", shown != null && shown.isShowing());
    }

    private String status(String code) {
        try {
            return bed.status(device, code);
        } catch (Exception e) {
            return null;
        }
    }
}
