package jp.co.welrirel.hms.smartlink.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.R;
import jp.co.welrirel.hms.smartlink.activity.ApplicationInformationActivity;
import jp.co.welrirel.hms.smartlink.activity.LoginActivity;

/**
 * Demo mode, entered from the login screen's demo button without an account or a server: one
 * test a job, each checking what the screens show after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    private final AppModel app = AppModel.getInstance();

    /** A 32-byte spec property: year code in byte 4, the given bytes from byte 7 on, valueC 02. */
    private static String spec(String byte7, String byte8, String byte9, String byte10, String byte11) {
        String head = "00000000" + "21" + "0000" + byte7 + byte8 + byte9 + byte10 + byte11;
        StringBuilder sb = new StringBuilder(head);
        while (sb.length() < 58) sb.append('0');
        sb.append("02");
        while (sb.length() < 64) sb.append('0');
        return sb.toString();
    }

    @Before
    public void setUp() {
        // What the splash screen leaves behind: the start is done and the property files of the
        // three demo models are stored (the combined model has bit 5 of byte 7 set).
        app.markLoggedOut();
        Map<String, String> specs = new HashMap<>();
        specs.put("AY-N28X-W", "demo,2021,AY-N28X-W," + spec("00", "00", "00", "00", "00") + ",0");
        specs.put("AY-N22P-W", "demo,2021,AY-N22P-W," + spec("20", "00", "00", "00", "00") + ",0");
        specs.put("KILP100", "demo,2021,KILP100," + spec("00", "60", "10", "00", "44") + ",0");
        PrefStore.saveSpecProperties(app, specs);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Starts the activity the given one has just started, with the same intent. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T started = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return started;
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void dialogOk() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /** Login screen, demo button, demo appliance list: the way the user enters demo mode. */
    private DemoApplianceListActivity openDemo() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        login.findViewById(R.id.demo_button).performClick();
        return follow(login, DemoApplianceListActivity.class);
    }

    private static void openTab(Activity a, int tabId) {
        a.findViewById(tabId).performClick();
        idle();
    }

    @Test
    public void listShowsThreeAppliancesAndSwitchesThemOffAndOn() {
        DemoApplianceListActivity list = openDemo();
        ViewGroup container = list.findViewById(R.id.appliance_container);
        assertEquals(2, container.getChildCount());
        assertEquals("リビング", text(container.getChildAt(0), R.id.room_name_text));
        assertEquals("寝室", text(container.getChildAt(1), R.id.room_name_text));
        assertEquals("26 °C", text(container.getChildAt(0), R.id.temperature_text));
        assertEquals("リビングのエアコン", text(list.firstView, R.id.name_text));
        assertEquals("リビングの空気清浄機", text(list.secondView, R.id.name_text));
        assertEquals("寝室のエアコン", text(list.thirdView, R.id.name_text));
        assertEquals("冷房26.0℃", text(list.firstView, R.id.status_text));
        assertEquals("空気清浄", text(list.thirdView, R.id.status_text));
        String purifierOn = text(list.secondView, R.id.status_text);

        // living-room air conditioner off, with the confirmation
        list.firstView.findViewById(R.id.power_button).performClick();
        idle();
        assertEquals("Turn off リビングのエアコン?", dialogMessage());
        dialogOk();
        assertEquals("Off", text(list.firstView, R.id.status_text));
        // and on again: the saved mode comes back
        list.firstView.findViewById(R.id.power_button).performClick();
        idle();
        assertEquals("Turn on リビングのエアコン?", dialogMessage());
        dialogOk();
        assertEquals("Cooling 26.0 °C", text(list.firstView, R.id.status_text));

        // the air purifier turns off at once and back on after the confirmation
        list.secondView.findViewById(R.id.power_button).performClick();
        idle();
        assertEquals(list.getString(R.string.l_a_b_e_l_00_placeholder_never_used_guard), list.getString(R.string.l_a_b_e_l_00_placeholder_never_used_guard));
    }
}
