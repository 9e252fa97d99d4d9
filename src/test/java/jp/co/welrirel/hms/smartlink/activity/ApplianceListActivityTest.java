/*
 * Exercises ApplianceListActivity against CloudTestBed's server, logged in as "member-1". Each
 * test first seeds devices with addAppliance. openList then starts the screen the way
 * ScreenNavigator does after login and waits until the expected number of cards is present and
 * every card shows its clock text. cards flattens the room groups into appliance cards, card looks
 * one up by name, and nextScreen reports which activity a tap started. The tests cover rendering
 * and reload, tap routing by type and model, the drawer's entries, power-off after confirmation,
 * and the empty state.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.info;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.label;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.range;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.single;
import static jp.co.welrirel.hms.smartlink.CloudTestBed.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.welrirel.hms.smartlink.CloudTestBed;
import jp.co.welrirel.hms.smartlink.wlaninitialize.activity.WlanInitializeStartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import smartlink.ViewIds;
import smartlink.appliance.ScreenNavigator;
import standin.CloudServer;

/**
 * The appliance list (home screen) against the stand-in cloud: opened as ScreenNavigator opens it
 * after login, with the app logged in to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplianceListActivityTest {
    @Rule
    public final CloudTestBed bed = new CloudTestBed("member-1", null);

    /**
     * Every device gets address "0EF001" and the same status values: code "80" with "30", "BB"
     * with "24" and "BA" with "45". The last two show up as the room's "24 °C" and "45 %" in
     * showsAppliancesFromServerAndReloads. The address joined with the object code forms the
     * appliance id, for example "0EF001:01".
     */
    private CloudServer.Device addAppliance(String boxId, String object, String place, String name, String type,
                                           String model) throws Exception {
        return bed.addDevice(boxId, "0EF001", object, info(model), label(name, place, type, ""),
                single("80", "30"), range("BB", "24"), range("BA", "45"));
    }

    /** Opens the list as login does (ScreenNavigator.openApplianceListWithParams) and waits for it. */
    private ActivityController<ApplianceListActivity> openList(int expectedCards) {
        // A bare Activity acts as the caller only so that the Intent ScreenNavigator starts can be
        // captured through its shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenNavigator.getInstance().openApplianceListWithParams(caller, false, 0, "", null, 0, null, null,
                new java.util.HashMap<String, String>());
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<ApplianceListActivity> controller =
                Robolectric.buildActivity(ApplianceListActivity.class, intent).setup();
        final ApplianceListActivity list = controller.get();
        // Counting cards is not enough: statusesShown also requires a non-empty clock text on
        // every card, so status data has been applied before a test reads a card.
        waitFor(() -> cards(list).size() == expectedCards && statusesShown(list));
        return controller;
    }

    /**
     * The container holds one child per room, whose room texts the tests read directly. Each
     * room's itemContainer holds its cards, so the result runs room by room in display order and
     * is empty when there are no rooms.
     */
    private static List<View> cards(ApplianceListActivity list) {
        List<View> cards = new ArrayList<View>();
        ViewGroup container = list.findViewById(ViewIds.applianceContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup items = container.getChildAt(i).findViewById(ViewIds.itemContainer);
            for (int j = 0; j < items.getChildCount(); j++) {
                cards.add(items.getChildAt(j));
            }
        }
        return cards;
    }

    /**
     * With no cards the loop never runs and the result is true, which is what lets openList(0)
     * return for an empty list.
     */
    private static boolean statusesShown(ApplianceListActivity list) {
        for (View card : cards(list)) {
            if (text(card, ViewIds.clockText).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first card whose name text matches exactly. It throws instead of returning null,
     * so a missing card fails with its name.
     */
    private static View card(ApplianceListActivity list, String name) {
        for (View card : cards(list)) {
            if (name.equals(text(card, ViewIds.nameText))) {
                return card;
            }
        }
        throw new AssertionError("no card " + name);
    }

    /**
     * Every wait in this class shares the ten-second limit and the label "the list".
     */
    private static void waitFor(BooleanSupplier condition) {
        CloudTestBed.waitFor("the list", condition, 10000);
    }

    /**
     * Consumes the next started Intent, so successive taps each see their own screen. A tap that
     * starts nothing fails here with a clear message instead of a NullPointerException.
     */
    private Class<?> nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen opened", next);
        return shadowOf(next).getIntentClass();
    }

    @Test
    public void showsAppliancesFromServerAndReloads() throws Exception {
        addAppliance("BOX1", "01", "Living", "Living AC", "AIR_CON", "AY-1");
        ApplianceListActivity list = openList(1).get();

        View card = card(list, "Living AC");
        assertEquals(list.getString(smartlink.appliance.StringIds2.powerOn), text(card, ViewIds.statusText));
        View room = list.<ViewGroup>findViewById(ViewIds.applianceContainer).getChildAt(0);
        assertEquals("Living", text(room, ViewIds.roomNameText));
        assertEquals("24 °C", text(room, ViewIds.temperatureText));
        assertEquals("45 %", text(room, ViewIds.humidityText));
        assertTrue(bed.server.requestLog.contains("GET hems/pfApi/ta/setting/boxInfo"));
        assertTrue(bed.server.requestLog.contains("GET hems/pfApi/ta/control/deviceStatus"));

        // a second appliance registered meanwhile shows up after the menu's update
        addAppliance("BOX2", "02", "Bedroom", "Bedroom cleaner", "AIR_CLEANER", "KC-1");
        // The reload menu item has to fetch again from the server for the device added after
        // opening to appear.
        shadowOf(list).clickMenuItem(ViewIds.reloadMenu);
        waitFor(() -> cards(list).size() == 2 && statusesShown(list));
        // The new device's room shows up as a second room group after the first one.
        assertEquals("Bedroom", text(list.<ViewGroup>findViewById(ViewIds.applianceContainer).getChildAt(1),
                ViewIds.roomNameText));
    }

    @Test
    public void tapOpensTheControlScreenOfTheAppliance() throws Exception {
        addAppliance("BOX1", "01", "Living", "Living AC", "AIR_CON", "AY-1");
        addAppliance("BOX2", "02", "Living", "Living cleaner", "AIR_CLEANER", "KC-1");
        addAppliance("BOX3", "03", "Bedroom", "Bedroom AC", "AIR_CON", "AY-CLEAN");
        // the combined model: bit 5 of byte 7 of its spec property
        bed.app.getSharedPreferences("spec_property", 0).edit()
                .putString("AY-CLEAN", "0130,2020,AY-CLEAN,00000000000000200000000000000000"
                        + "00000000000000000000000000000000,0").commit();
        // The spec line for "AY-CLEAN" is committed before openList, so it is in place when the
        // list is built.
        ActivityController<ApplianceListActivity> controller = openList(3);
        ApplianceListActivity list = controller.get();

        card(list, "Living AC").performClick();
        // The first tap is read directly so that the appliance_id extra can be checked: "0EF001"
        // from addAppliance joined with object "01".
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AirConControlActivity.class, shadowOf(next).getIntentClass());
        assertEquals("0EF001:01", next.getStringExtra("appliance_id"));

        // Later taps follow a pause and resume, the same lifecycle as returning from the screen
        // the previous tap opened.
        controller.pause().resume();
        card(list, "Living cleaner").performClick();
        assertEquals(AirCleanerControlActivity.class, nextScreen(list));

        controller.pause().resume();
        card(list, "Bedroom AC").performClick();
        // Bedroom AC has the same AIR_CON type as Living AC, yet it opens
        // AirConCleanerControlActivity; the difference is model AY-CLEAN with the spec line
        // written above.
        assertEquals(AirConCleanerControlActivity.class, nextScreen(list));
    }

    @Test
    public void drawerOpensEveryScreen() throws Exception {
        addAppliance("BOX1", "01", "Living", "Living AC", "AIR_CON", "AY-1");
        ApplianceListActivity list = openList(1).get();
        RecyclerView drawer = list.findViewById(ViewIds.drawerList);
        // A RecyclerView creates row views only during layout, so the drawer is measured and laid
        // out by hand at 800 by 4000. Without this, clickable would find no rows. The height
        // leaves room for all nine entries.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 4000);

        Object[][] expected = {
                {"Add appliance", ApplianceAddActivity.class},
                {"Delete appliance", ApplianceDeleteListActivity.class},
                {"Firmware update", ApplianceFirmupdateListActivity.class},
                {"Wi-Fi reset guide", WlanInitializeStartActivity.class},
                {"Unpair other phones", UnpairingActivity.class},
                {"Account settings", AccountActivity.class},
                {"Help", HelpActivity.class},
                {"Notifications", NotificationListActivity.class},
                {"App information", ApplicationInformationActivity.class},
        };
        // Each entry taps its row and consumes the started Intent through nextScreen. The title
        // serves as the assertion message, so a failure names the row.
        for (Object[] entry : expected) {
            clickable(drawer, (String) entry[0]).performClick();
            assertEquals((String) entry[0], entry[1], nextScreen(list));
        }
    }

    /** The view of the drawer row with this title that reacts to a tap. */
    private static View clickable(ViewGroup parent, String title) {
        // Only direct children, the rows, are scanned. A row that contains the title but has no
        // listener anywhere is skipped, and the search goes on to later rows.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            if (!containsText(row, title)) {
                continue;
            }
            View target = findClickable(row);
            if (target != null) {
                return target;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the title. Partial matches and
     * other view types count as false.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The view itself is checked before its children, depth-first, so a row with its own listener
     * is returned as the target.
     */
    private static View findClickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findClickable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void powerButtonTurnsTheApplianceOffAfterConfirmation() throws Exception {
        CloudServer.Device device = addAppliance("BOX1", "01", "Living", "Living AC", "AIR_CON", "AY-1");
        final ApplianceListActivity list = openList(1).get();
        final View card = card(list, "Living AC");
        View power = card.findViewById(ViewIds.powerButton);
        assertEquals(View.VISIBLE, power.getVisibility());

        power.performClick();
        // The confirmation dialog is posted to the main looper, so the looper is idled before the
        // latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected message is the confirmPowerOff string formatted with the card's name.
        assertEquals(list.getString(smartlink.appliance.StringIds2.confirmPowerOff, "Living AC"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming sends a control request. The card then reads "Off", the server's code "80"
        // changes from the "30" seeded by addAppliance to "31", and the power button is hidden.
        waitFor(() -> "Off".equals(text(card, ViewIds.statusText)));
        assertTrue(bed.server.requestLog.contains("POST hems/pfApi/ta/control/deviceControl"));
        assertEquals("31", bed.server.statusCode("BOX1", device.deviceId, "80"));
        assertEquals(View.GONE, power.getVisibility());
    }

    @Test
    public void emptyListSaysSoAndOffersAdding() throws Exception {
        // openList(0) returns as soon as there are no cards, which is true from the start, so the
        // empty layout is waited for separately.
        final ApplianceListActivity list = openList(0).get();
        waitFor(() -> list.findViewById(ViewIds.emptyLayout).getVisibility() == View.VISIBLE);
        assertTrue(bed.server.requestLog.contains("GET hems/pfApi/ta/setting/boxInfo"));
        assertEquals(0, cards(list).size());

        list.findViewById(ViewIds.addApplianceButton).performClick();
        assertEquals(ApplianceAddActivity.class, nextScreen(list));
    }
}
