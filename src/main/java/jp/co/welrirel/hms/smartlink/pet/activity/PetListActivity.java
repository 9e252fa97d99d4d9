/*
 * Lists the pets stored for one appliance, fetching them from the service on every resume. The
 * appliance and the edit-mode flag come from the intent built by applyExtras, or from the saved
 * state after recreation; here edit mode changes only the title. The fetch reports back through
 * the ApiCallback methods, which hand the UI work to a Handler. The loaded pets are kept in the
 * same order as the adapter's rows, so a tapped row's position indexes the matching Pet.
 */
package jp.co.welrirel.hms.smartlink.pet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import app.pet.Pet;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import appliance.LayoutIds;
import appliance.StringIds;
import appliance.ViewIds;
import smartlink.appliance.Appliance;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;

/**
 * The pets registered for an appliance. A row opens the pet's setting screen, the add button opens
 * it empty to register a new pet; the list is read again each time the screen comes back.
 */
public class PetListActivity extends BaseActivity implements SmartLinkClient.ApiCallback {

    /**
     * The extra keys must match the ones onCreate reads. Edit mode is the call from the appliance
     * setup and settings screens, selection mode the call from a control screen.
     */
    public static Intent applyExtras(Intent intent, Appliance appliance, boolean isEditMode) {
        intent.setAction("jp.co.welrirel.hms.smartlink.PET_LIST");
        intent.putExtra("appliance", appliance);
        intent.putExtra("edit_mode", isEditMode);
        return intent;
    }

    /**
     * Created on the thread running onCreate, so the runnables posted from the API callbacks touch
     * the views on that thread, whatever thread a callback arrives on.
     */
    private Handler handler;
    private Appliance appliance;
    private boolean editMode;
    /**
     * Row i of the adapter always shows pets.get(i), because showPets refills both together.
     */
    private final List<Pet> pets = new ArrayList<Pet>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRedirected() reports true nothing below is set up, and onResume makes the same
        // check before using any of it.
        if (isRedirected()) {
            return;
        }

        handler = new Handler();
        setContentView(LayoutIds.activityPetList);

        // Saved state wins over the intent, so a recreated screen keeps its appliance and mode.
        // Its keys differ from the intent's and must match the ones in onSaveInstanceState.
        if (savedInstanceState != null) {
            appliance = savedInstanceState.getParcelable("APPLIANCE");
            editMode = savedInstanceState.getBoolean("EDIT_MODE");
        } else {
            appliance = getIntent().getParcelableExtra("appliance");
            editMode = getIntent().getBooleanExtra("edit_mode", false);
        }

        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(editMode ? StringIds.petListEditTitle : StringIds.petListTitle));
        }

        emptyView = (TextView) findViewById(ViewIds.petListEmpty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(ViewIds.petList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScreenNavigator.getInstance().openPetSetting(PetListActivity.this, appliance, pets.get(position));
            }
        });

        Button addButton = (Button) findViewById(ViewIds.petAddButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenNavigator.getInstance().openPetSetting(PetListActivity.this, appliance, null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRedirected()) {
            return;
        }
        // Also runs right after onCreate, so the first load happens here too.
        requestPets();
    }

    private void requestPets() {
        AppModel model = AppModel.getInstance();
        // The service is given the stored numeric id of the appliance, looked up by its index and
        // sent as a string.
        int applianceId = PrefStore.getApplianceId(this, appliance.index);
        // The progress shown here is dismissed by whichever callback runs, success or error.
        showProgress(getString(StringIds.loading));
        model.getServiceHelper().getPetInfo(model.getAccountInfo().getAddress(), String.valueOf(applianceId), this);
    }

    private void showPets(List<Pet> loaded) {
        pets.clear();
        pets.addAll(loaded);
        adapter.clear();
        for (Pet pet : pets) {
            // Only "dog" gets the dog label; any other kind, null included, is shown as a cat. A
            // dog named Momo becomes the row "Momo (" plus the dog label plus ")".
            String kind = getString("dog".equals(pet.getKind()) ? StringIds.petKindDog : StringIds.petKindCat);
            adapter.add(pet.getName() + " (" + kind + ")");
        }
        adapter.notifyDataSetChanged();
        // The empty notice is visible only when the service returned no pets.
        emptyView.setVisibility(pets.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onComplete(String tag, JSONObject json) {
        // Answers to other requests that reach this callback are ignored.
        if (!"pet_info_get".equals(tag)) {
            return;
        }
        List<Pet> loaded;
        try {
            loaded = Pet.parseList(json);
        } catch (JSONException e) {
            // A response that cannot be parsed is reported like a failed request, with code -1, so
            // the user sees the same load error.
            onError3(tag, -1, e.getMessage());
            return;
        }
        // Copied into a final local so the Runnable can read it.
        final List<Pet> result = loaded;
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showPets(result);
            }
        });
    }

    @Override
    public void onError3(String tag, int code, String message) {
        if (Logger.errorEnabled) {
            // Logged as "code:message", for a parse failure "-1:" followed by the exception's
            // message.
            Logger.error(getClass(), String.format("%d:%s", code, message));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showMessage(getString(StringIds.petListLoadFailed));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("APPLIANCE", appliance);
        // Saved under the keys onCreate reads back from the bundle.
        outState.putBoolean("EDIT_MODE", editMode);
    }
}
