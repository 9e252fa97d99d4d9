package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import appliance.ViewIds;
import jp.co.welrirel.hms.smartlink.pet.activity.PetListActivity;
import jp.co.welrirel.hms.smartlink.pet.activity.PetSettingActivity;

/**
 * A dog is registered from the pet list, its profile updated and then deleted;
 * the list shows what the service holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PetSettingTest {
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();

    /**
     * Counts the pets the service holds. It takes the server's lock because the app's requests
     * change the map while waitFor polls it.
     */
    private int pets() {
        synchronized (notices.server) {
            return notices.server.smartLink.pets.size();
        }
    }

    /**
     * Returns the first pet value and throws if the map is empty, so it is called only after a pet
     * has been stored.
     */
    private JSONObject onlyPet() {
        synchronized (notices.server) {
            return notices.server.smartLink.pets.values().iterator().next();
        }
    }

    @Test
    public void registerUpdateAndDeleteADog() throws Exception {
        Intent open = PetListActivity.applyExtras(new Intent(notices.app, PetListActivity.class), notices.appliance, true);
        // The controller is kept so the list can be paused and resumed later to make it reload.
        ActivityController<PetListActivity> listController = Robolectric.buildActivity(PetListActivity.class, open).setup();
        PetListActivity list = listController.get();
        final ListView rows = list.findViewById(ViewIds.petList);
        // The list counts as loaded once its progress closes, and only then is a count of 0
        // meaningful.
        ApplianceTestBed.waitFor("the empty list", () -> !list.isProgressShowing(), 10000);
        assertEquals(0, rows.getAdapter().getCount());

        // register
        list.findViewById(ViewIds.petAddButton).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        PetSettingActivity register = Robolectric.buildActivity(PetSettingActivity.class, add).setup().get();
        ((EditText) register.findViewById(ViewIds.nameEdit)).setText("Pochi");
        ((EditText) register.findViewById(ViewIds.varietyEdit)).setText("Shiba");
        ((RadioGroup) register.findViewById(ViewIds.furLengthGroup)).check(ViewIds.furLengthShort);
        ((RadioGroup) register.findViewById(ViewIds.bodySizeGroup)).check(ViewIds.bodySizeSmall);
        ((RadioGroup) register.findViewById(ViewIds.tailGroup)).check(ViewIds.tailLong);
        ((RadioGroup) register.findViewById(ViewIds.bodyBuildGroup)).check(ViewIds.bodyBuildNormal);
        ((RadioGroup) register.findViewById(ViewIds.dogAgeGroup)).check(ViewIds.dogAgeYoung);
        // Asserted before the click, so a form the screen rejects fails here rather than as a
        // timeout below.
        assertTrue(register.findViewById(ViewIds.registerButton).isEnabled());
        register.findViewById(ViewIds.registerButton).performClick();
        // Both the stored pet and the screen finishing are awaited, so the check covers the screen
        // closing itself after a successful save.
        ApplianceTestBed.waitFor("the registered pet", () -> pets() == 1 && register.isFinishing(), 10000);
        JSONObject pet = onlyPet();
        assertEquals("Pochi", pet.getString("name"));
        // kind, size and hair_length are service fields not typed into the form. These checks pin
        // down how the screen maps its radio choices to them.
        assertEquals("dog", pet.getString("kind"));
        assertEquals("small", pet.getString("size"));
        assertEquals("long", pet.getString("hair_length"));

        // the list reads it back, a row opens it for an update
        listController.pause().resume();
        ApplianceTestBed.waitFor("the pet in the list", () -> rows.getAdapter().getCount() == 1, 10000);
        // performItemClick on row 0 with id 0 fires the list's item listener, which starts the
        // setting screen for that pet.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        PetSettingActivity update = Robolectric.buildActivity(PetSettingActivity.class, edit).setup().get();
        EditText name = update.findViewById(ViewIds.nameEdit);
        assertEquals("Pochi", name.getText().toString());
        name.setText("Hachi");
        update.findViewById(ViewIds.updateButton).performClick();
        // optString reads a missing name as empty, so the poll keeps waiting instead of throwing.
        ApplianceTestBed.waitFor("the updated pet", () -> "Hachi".equals(onlyPet().optString("name")), 10000);

        // delete
        PetSettingActivity delete = Robolectric.buildActivity(PetSettingActivity.class, edit).setup().get();
        delete.findViewById(ViewIds.deleteButton).performClick();
        ApplianceTestBed.waitFor("the deleted pet", () -> pets() == 0, 10000);
    }
}
