/*
 * Checks the unit-price screen against a tariff saved on the server. The test seeds 24 hourly
 * prices with one out of range, opens the screen and dismisses the error it shows. It then edits
 * the first slot's price and saves. Reading the server's bill settings back shows which hours took
 * the new price and which kept, or fell back to, 27. The phone's account record is checked for the
 * slot start hours.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import common.ViewIds;
import jp.co.welrirel.hms.smartlink.graph.GraphTestBed;
import smartlink.appliance.AccountRecord;
import smartlink.appliance.Appliance;

/** The electricity unit price of four time slots, saved to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ElectricityUnitPriceActivityTest {
    /**
     * The key of the box's entry in the account's bill settings.
     */
    private static final String BOX = "BOX-PRICE";
    @Rule
    public final GraphTestBed bed = new GraphTestBed();

    @Test
    public void outOfRangePriceIsReportedAndTheEditedSlotsAreSaved() throws Exception {
        Appliance appliance = bed.addAppliance(BOX, "AIR_CON", "0EF001", "013001", 501, "0000000019000000000000000000000000000000000000000000000000000000");
        // the box's tariff as saved before: one hour holds a price the screen cannot show
        JSONArray hours = new JSONArray();
        // Every hour holds 27.0 except hour 12, which holds 120.0.
        for (int h = 0; h < 24; h++) hours.put(h == 12 ? 120.0 : 27.0);
        synchronized (bed.server) {
            // kind and base are expected back unchanged after the save.
            bed.account.billSettings.put(BOX, new JSONObject().put("kind", 1).put("base", 10).put("hour", hours));
        }

        Intent intent = ElectricityUnitPriceActivity.createIntent(
                new Intent(bed.app, ElectricityUnitPriceActivity.class), appliance);
        ElectricityUnitPriceActivity activity =
                Robolectric.buildActivity(ElectricityUnitPriceActivity.class, intent).setup().get();

        // Waits up to 10 seconds for the invalid-response error the out-of-range hour brings, then
        // closes it with its positive button.
        AlertDialog error = GraphTestBed.waitForMessage(activity.getString(common.StringIds.errInvalidResponse), 10000);
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the screen stays for editing, with the saved slot hours and the corrected prices
        assertEquals("7:00", ((Button) activity.findViewById(ViewIds.timeButton1)).getText().toString());
        assertEquals("23:00", ((Button) activity.findViewById(ViewIds.timeButton4)).getText().toString());
        EditText first = activity.findViewById(ViewIds.priceEdit1);
        // The first slot shows 27, the price the seeded hours carry.
        assertEquals("27", first.getText().toString());

        first.setText("31");
        // OK sends the edited tariff, and the save ends with the msgBillSettingSaved message.
        activity.findViewById(ViewIds.okButton).performClick();
        GraphTestBed.waitForMessage(activity.getString(common.StringIds.msgBillSettingSaved), 10000);

        JSONObject saved;
        synchronized (bed.server) {
            saved = bed.account.billSettings.get(BOX);
        }
        assertEquals(1, saved.getInt("kind"));
        assertEquals(10, saved.getInt("base"));
        JSONArray hour = saved.getJSONArray("hour");
        // Hours 7 to 9 now hold the first slot's 31, hours 6 and 10 keep 27, and hour 12's 120
        // comes back as 27.
        assertEquals(27.0, hour.getDouble(6), 0.0);
        assertEquals(31.0, hour.getDouble(7), 0.0);
        assertEquals(31.0, hour.getDouble(9), 0.0);
        assertEquals(27.0, hour.getDouble(10), 0.0);
        assertEquals(27.0, hour.getDouble(12), 0.0);
        // the slot hours are kept on the phone
        AccountRecord record = bed.app.loadAccountRecord(appliance.groupId, appliance.deviceId);
        // The record's prices list holds the slot start hours, 7 for the first slot and 23 for the
        // fourth, not the prices.
        assertEquals(7, record.prices.get(0));
        assertEquals(23, record.prices.get(3));
    }
}
