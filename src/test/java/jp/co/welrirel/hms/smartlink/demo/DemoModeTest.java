/*
 * Runs demo mode end to end with no account or server. Each test enters it from the login screen's
 * demo button, follows each started intent into the next screen, and checks the texts, dialogs,
 * toasts and images shown after every action. The demo state lives in ApplianceRepository's
 * singleton, shared by the list and the control screens, so a change made on one screen shows on
 * another, and some tests read the repository directly. Dialogs and toasts are read from
 * Robolectric's shadows. The main looper is idled after each action so that posted work has run
 * before the check.
 */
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.R;
import jp.co.welrirel.hms.smartlink.SpecLoader;
import jp.co.welrirel.hms.smartlink.activity.ApplicationInformationActivity;
import jp.co.welrirel.hms.smartlink.activity.LoginActivity;
import standin.DemoSpecFiles;

/**
 * Demo mode, entered from the login screen's demo button without an account or a server: one
 * test a job, each checking what the screens show after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    /**
     * The toast text shown for the actions demo mode does not offer.
     */
    private static final String NOT_IN_DEMO = "This feature is not available in demo mode";
    /**
     * The app singleton; setUp stores spec properties in it before any screen starts.
     */
    private final AppModel app = AppModel.getInstance();

    @Before
    public void setUp() {
        // What the splash screen leaves behind: the start is done and the property lines of the
        // three demo models, as the stand-in cloud serves them, are stored.
        app.markSplashShown();
        PrefStore.saveSpecProperties(app, SpecLoader.parseSpecs(DemoSpecFiles.SPEC_CSV));
    }

    private static void idle() {
        // Runs everything posted to the main looper so far, such as dialogs being shown and views
        // being updated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void click(Activity a, int id) {
        // Clicks and then idles, so the click's result is on screen when the next line checks it.
        a.findViewById(id).performClick();
        idle();
    }

    /** Starts the activity the given one has just asked for, with the same intent. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes the next started intent, so each call uses up one start; a second follow from the
        // same screen needs a second start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T started = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return started;
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is not showing, for example when it has already been
        // dismissed.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void dialogOk() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The screens use both the AppCompat and the platform AlertDialog, which share no type, so
        // the positive button is taken from whichever class the latest dialog is.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    private static String toast() {
        // Idles first, so a toast posted by the last action has been shown.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static int imageRes(ImageView v) {
        // The drawable's shadow keeps the resource id it was made from, which lets tests compare
        // images by resource.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Login screen, demo button, demo appliance list: the way the user enters demo mode. */
    private DemoApplianceListActivity openDemo() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        click(login, R.id.demo_button);
        return follow(login, DemoApplianceListActivity.class);
    }

    @Test
    public void listShowsThreeAppliancesAndSwitchesThemOffAndOn() {
        DemoApplianceListActivity list = openDemo();
        // rooms has one child per room, and the two rooms hold the three appliances.
        ViewGroup rooms = list.findViewById(R.id.appliance_container);
        assertEquals(2, rooms.getChildCount());
        assertEquals("リビング", text(rooms.getChildAt(0), R.id.room_name_text));
        assertEquals("寝室", text(rooms.getChildAt(1), R.id.room_name_text));
        // firstView, secondView and thirdView are the list's rows for the three appliances.
        assertEquals("リビングのエアコン", text(list.firstView, R.id.name_text));
        assertEquals("リビングの空気清浄機", text(list.secondView, R.id.name_text));
        assertEquals("寝室のエアコン", text(list.thirdView, R.id.name_text));
        // The first status appears in the demo's starting form; after a change the row writes it
        // as "Cooling 26.0 °C".
        assertEquals("冷房26.0℃", text(list.firstView, R.id.status_text));
        assertEquals(list.getString(R.string.label_20_active), text(list.secondView, R.id.status_text));
        assertEquals("空気清浄", text(list.thirdView, R.id.status_text));

        // the living-room air conditioner goes off and on again, each after a confirmation
        list.firstView.findViewById(R.id.power_button).performClick();
        assertEquals("Turn off リビングのエアコン?", dialogMessage());
        dialogOk();
        assertEquals("Off", text(list.firstView, R.id.status_text));
        list.firstView.findViewById(R.id.power_button).performClick();
        assertEquals("Turn on リビングのエアコン?", dialogMessage());
        dialogOk();
        assertEquals("Cooling 26.0 °C", text(list.firstView, R.id.status_text));

        // the air purifier goes off at once and on after the confirmation
        list.secondView.findViewById(R.id.power_button).performClick();
        // The purifier goes off at once, with no dialog; only switching it on is confirmed.
        assertEquals(list.getString(R.string.label_00), text(list.secondView, R.id.status_text));
        list.secondView.findViewById(R.id.power_button).performClick();
        assertEquals("Turn on リビングの空気清浄機?", dialogMessage());
        dialogOk();
        assertEquals(list.getString(R.string.label_20_active), text(list.secondView, R.id.status_text));

        // "all off" turns off both air conditioners and leaves the purifier as it is
        click(list, R.id.reset_button);
        assertEquals("Turn off all appliances that are on?", dialogMessage());
        dialogOk();
        assertEquals("Off", text(list.firstView, R.id.status_text));
        assertEquals("Off", text(list.thirdView, R.id.status_text));
        assertEquals(list.getString(R.string.label_20_active), text(list.secondView, R.id.status_text));
    }

    @Test
    public void controlScreensChangeTheDemoState() {
        DemoApplianceListActivity list = openDemo();

        // living-room air conditioner: power, temperature, mode and air flow
        list.firstView.performClick();
        // Clicking a row opens that appliance's control screen, titled with its room.
        DemoAirConControlActivity aircon = follow(list, DemoAirConControlActivity.class);
        assertEquals("リビング", text(aircon, R.id.title_text));
        assertEquals("冷房26.0℃", text(aircon, R.id.mode_text));
        click(aircon, R.id.action_button);
        assertEquals("Stop リビングのエアコン?", dialogMessage());
        dialogOk();
        assertEquals("Off", text(aircon, R.id.mode_text));
        click(aircon, R.id.action_button);
        dialogOk();
        assertEquals("Cooling 26.0 °C", text(aircon, R.id.mode_text));

        click(aircon, R.id.control_tab);
        // The test expects the j8 text to go from 26.0 to 26.5 after a click on k8, and the n1
        // click to bring up a confirmation.
        assertEquals("26.0", text(aircon, R.id.j8));
        click(aircon, R.id.k8);
        assertEquals("26.5", text(aircon, R.id.j8));
        click(aircon, R.id.n1);
        assertEquals("Change リビングのエアコン to Cooling (26.5 °C)?", dialogMessage());
        // This confirmation closes with its own confirm_ok_button, so dialogOk does not apply
        // here.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok_button).performClick();
        idle();
        assertEquals("Cooling 26.5 °C", text(aircon, R.id.mode_text));
        // The repository's air-con state holds "26.5" in protocolVersion after the change, which
        // shows the screen writes to the shared demo state.
        assertEquals("26.5", ApplianceRepository.getInstance().getAirConState().protocolVersion);

        click(aircon, R.id.control_tab);
        click(aircon, R.id.l2);
        click(aircon, R.id.n1);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok_button).performClick();
        idle();
        assertEquals("Heating 26.0 °C", text(aircon, R.id.mode_text));

        click(aircon, R.id.settings_tab);
        click(aircon, R.id.fan_button02);
        click(aircon, R.id.send_button);
        assertEquals("Setting sent", toast());
        // The repository's region field holds "02", the fan button just sent.
        assertEquals("02", ApplianceRepository.getInstance().getAirConState().region);
        click(aircon, R.id.settings_tab);
        // Opening the settings tab again keeps the sent fan choice selected.
        assertTrue(aircon.findViewById(R.id.fan_button02).isSelected());

        // air purifier: operation mode, power and humidifying
        list.secondView.performClick();
        DemoAirCleanerControlActivity purifier = follow(list, DemoAirCleanerControlActivity.class);
        assertEquals("リビング", text(purifier, R.id.device_name_text));
        assertEquals("26 °C", text(purifier, R.id.sensor_temp_text));
        assertEquals(purifier.getString(R.string.label_20_active), text(purifier, R.id.status_text));
        click(purifier, R.id.eco_tab_button);
        click(purifier, R.id.mode_button10);
        click(purifier, R.id.send_button);
        // The mode is kept, so it is again the status when power comes back on below.
        assertEquals(purifier.getString(R.string.label_10), text(purifier, R.id.status_text));

        click(purifier, R.id.main_tab_button);
        SwitchCompat power = purifier.findViewById(R.id.power_switch);
        assertTrue(power.isChecked());
        // Switching power off needs no confirmation; switching it on again below does, and the
        // status then returns to label_10, the mode chosen before.
        power.performClick();
        idle();
        assertEquals(purifier.getString(R.string.label_00), text(purifier, R.id.status_text));
        click(purifier, R.id.main_tab_button);
        purifier.<SwitchCompat>findViewById(R.id.power_switch).performClick();
        idle();
        dialogOk();
        assertEquals(purifier.getString(R.string.label_10), text(purifier, R.id.status_text));

        click(purifier, R.id.graph_tab_button);
        SwitchCompat humidify = purifier.findViewById(R.id.j4);
        // With humidifying on, the air flow icon shows its animation drawable.
        assertEquals(R.drawable.air_flow_icon_animation, imageRes(purifier.findViewById(R.id.air_flow_icon)));
        humidify.performClick();
        idle();
        // humidifying off: the lamp goes from its animation to the disabled icon
        assertFalse(purifier.findViewById(R.id.air_flow_icon).isEnabled());
        assertEquals(R.drawable.air_flow_icon_idle, imageRes(purifier.findViewById(R.id.air_flow_icon)));
        assertEquals("00", ApplianceRepository.getInstance().getAirCleanerState().operationCode);

        // the bedroom unit is the combined model and opens its own screen
        list.thirdView.performClick();
        DemoAirConCleanerControlActivity combined = follow(list, DemoAirConCleanerControlActivity.class);
        assertEquals("寝室", text(combined, R.id.title_text));
        assertEquals("空気清浄", text(combined, R.id.mode_text));
        click(combined, R.id.action_button);
        assertEquals("Stop 寝室のエアコン?", dialogMessage());
        dialogOk();
        assertEquals("Off", text(combined, R.id.mode_text));
        // The bedroom state's sessionId field is where the test finds the combined unit's off
        // state.
        assertEquals("Off", ApplianceRepository.getInstance().getBedroomState().sessionId);
    }

    /** The list and the control screen agree on an air conditioner that is off. */
    @Test
    public void listAndControlScreenAgreeOnTheOffState() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.demo_button);
        // Kept as a controller so the list can be paused and resumed later, as it would be when
        // returning from the control screen.
        ActivityController<DemoApplianceListActivity> shown = Robolectric.buildActivity(
                DemoApplianceListActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        DemoApplianceListActivity list = shown.get();
        click(list, R.id.reset_button);
        // All off first, so the living-room air conditioner starts this test off.
        dialogOk();
        list.firstView.performClick();
        DemoAirConControlActivity aircon = follow(list, DemoAirConControlActivity.class);
        click(aircon, R.id.action_button);
        // While the unit is off, the control screen's action button offers Start instead of Stop.
        assertEquals("Start リビングのエアコン?", dialogMessage());
        dialogOk();
        assertEquals("Cooling 26.0 °C", text(aircon, R.id.mode_text));

        click(aircon, R.id.action_button);
        dialogOk();
        // Pausing and resuming the list makes it read the shared state again. Its row must agree
        // with the control screen that the unit is off, and its power button must offer to turn it
        // on.
        shown.pause().resume();
        assertEquals("Off", text(list.firstView, R.id.status_text));
        list.firstView.findViewById(R.id.power_button).performClick();
        assertEquals("Turn on リビングのエアコン?", dialogMessage());
    }

    @Test
    public void demoTimersOpenTheDemoTimerScreen() {
        DemoApplianceListActivity list = openDemo();
        list.firstView.performClick();
        DemoAirConControlActivity aircon = follow(list, DemoAirConControlActivity.class);
        click(aircon, R.id.timer_tab);
        ListView timers = aircon.findViewById(R.id.timer_list_view);
        assertEquals(3, timers.getAdapter().getCount());
        View first = timers.getAdapter().getView(0, null, timers);
        assertEquals("23:00", text(first, R.id.timer_time));

        // Opening an existing timer (row 1) makes the editor ask to update it; the new timer below
        // asks to register instead.
        timers.performItemClick(timers.getAdapter().getView(1, null, timers), 1, 1);
        idle();
        DemoTimerSettingActivity timer = follow(aircon, DemoTimerSettingActivity.class);
        click(timer, R.id.save_button);
        assertEquals("Update this timer?", dialogMessage());
        dialogOk();
        // Confirming still changes nothing: update and delete both end in the not-available toast.
        assertEquals(NOT_IN_DEMO, toast());
        shadowOf(timer).clickMenuItem(R.id.menu_delete);
        idle();
        assertEquals("Delete this timer?", dialogMessage());
        dialogOk();
        assertEquals(NOT_IN_DEMO, toast());

        click(aircon, R.id.timer_tab);
        click(aircon, R.id.add_timer_button);
        DemoTimerSettingActivity newTimer = follow(aircon, DemoTimerSettingActivity.class);
        click(newTimer, R.id.save_button);
        assertEquals("Register this timer?", dialogMessage());
    }

    @Test
    public void demoGraphsConsumablesAndSlides() throws Exception {
        DemoApplianceListActivity list = openDemo();
        list.firstView.performClick();
        DemoAirConControlActivity aircon = follow(list, DemoAirConControlActivity.class);

        shadowOf(aircon).clickMenuItem(R.id.menu_eco_graph);
        DemoEcoGraphActivity graph = follow(aircon, DemoEcoGraphActivity.class);
        assertEquals("Air conditioner electricity use", text(graph, R.id.graph_title));
        assertEquals("46" + graph.getString(R.string.energy_unit), text(graph, R.id.today_usage));
        assertEquals("1587" + graph.getString(R.string.energy_unit), text(graph, R.id.month_usage));
        // Opening the asset checks that ecoGraph.html is among the app's assets, since open throws
        // if it is missing.
        app.getAssets().open("ecoGraph.html").close();
        WebView web = graph.findViewById(R.id.graph_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:monthGraph("));
        // The monthly button reacts to a touch-down event and not to a click, so one is dispatched
        // directly.
        long now = SystemClock.uptimeMillis();
        graph.findViewById(R.id.monthly_button).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:yearGraph("));
        // The touch switches the WebView to yearGraph, and the call carries the month's 1587 as a
        // decimal, 1587.0.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("1587.0"));

        // the air conditioner's filter icon opens its consumables
        click(aircon, R.id.filter_icon);
        DemoConsumeAirConActivity airconParts = follow(aircon, DemoConsumeAirConActivity.class);
        assertEquals(2, airconParts.<ListView>findViewById(R.id.list_items).getAdapter().getCount());
        assertEquals("AZ-LPSF2", text(airconParts, R.id.title_text));
        assertEquals("50", text(airconParts, R.id.percent_value));

        // the purifier's filter icon opens its five parts; choosing a row shows its level
        list.secondView.performClick();
        DemoAirCleanerControlActivity purifier = follow(list, DemoAirCleanerControlActivity.class);
        assertEquals(View.VISIBLE, purifier.findViewById(R.id.filter_status_icon).getVisibility());
        click(purifier, R.id.filter_status_icon);
        DemoConsumeActivity parts = follow(purifier, DemoConsumeActivity.class);
        ListView rows = parts.findViewById(R.id.list_items);
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("FZ-E100HF", text(parts, R.id.title_text));
        // Choosing row 2 puts that part's title and its level, 75, into the header views.
        shadowOf(rows).performItemClick(2);
        idle();
        assertEquals("FZ-E100MF", text(parts, R.id.title_text));
        assertEquals("75", text(parts, R.id.percent_value));

        // the slide show steps through its five images and closes after the last
        DemoImageViewActivity slides = Robolectric.buildActivity(DemoImageViewActivity.class).setup().get();
        ImageView image = slides.findViewById(R.id.demo_image);
        // Five slides: one click shows slide 2, three more show slides 3 to 5, and the fourth of
        // those clicks, past the last slide, finishes the activity.
        assertEquals(R.drawable.demo_slide1, imageRes(image));
        image.performClick();
        assertEquals(R.drawable.demo_slide2, imageRes(image));
        for (int i = 0; i < 4; i++) image.performClick();
        assertTrue(slides.isFinishing());
    }

    @Test
    public void drawerItemsOutsideTheDemoSayNotAvailable() {
        DemoApplianceListActivity list = openDemo();
        ViewGroup drawer = list.findViewById(R.id.drawer_list);
        // a tall drawer, so that every row is laid out
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 1000, 20000);
        View addAppliance = rowWithText(drawer, list.getString(R.string.drawer_first_item));
        addAppliance.performClick();
        assertEquals(NOT_IN_DEMO, toast());
        shadowOf(list).clickMenuItem(R.id.reload_menu);
        assertEquals(NOT_IN_DEMO, toast());
        assertFalse(list.isFinishing());

        rowWithText(drawer, list.getString(R.string.app_information)).performClick();
        idle();
        // The application information row is the exception, and it really opens its screen.
        follow(list, ApplicationInformationActivity.class);
    }

    private static View rowWithText(ViewGroup parent, String title) {
        // Searches only the direct children of parent, each with its whole subtree, and returns
        // the first row holding the text; if none matches, the test fails.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            if (hasText(row, title)) {
                return row;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    private static boolean hasText(View v, String title) {
        // contentEquals compares the text character by character, so a styled CharSequence still
        // matches.
        if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }
}
