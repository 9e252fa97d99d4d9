/*
 * Edits one pet record attached to an appliance: it registers a new pet, or updates or deletes an
 * existing one through the service helper, and finishes once the server confirms. onCreate reads
 * the pet and appliance from saved state or the launch intent and fills the name, sex, kind and
 * variety controls. When the appliance type is "AIR_CON" it also shows radio groups for fur, size,
 * tail, build and age. Every radio change runs updateButtons, which calls saveSelections, so the
 * pet takes the checked tags and the register and update buttons stay disabled until each required
 * group is set. Server replies reach onComplete or onError3 and are posted through the shared
 * handler, and each request method returns early while isDismissing reports true.
 */
package jp.co.welrirel.hms.smartlink.pet.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import app.pet.Pet;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.InputValidator;
import appliance.LayoutIds;
import smartlink.appliance.Logger;
import appliance.MenuIds;
import appliance.StringIds;
import appliance.ViewIds;

/**
 * Implements SmartLinkClient.ApiCallback so that the service helper can call back into onComplete
 * and onError3 with a tag that names the request.
 */
public class PetSettingActivity extends BaseActivity implements SmartLinkClient.ApiCallback {

    /**
     * Fills the given intent with the action and with the pet and appliance extras that onCreate
     * reads back. A null pet makes onCreate treat the screen as a new registration.
     */
    public static Intent createIntent(Intent intent, Appliance appliance, Pet pet) {
        intent.setAction("jp.co.welrirel.hms.smartlink.PET_SETTING");
        intent.putExtra("activity_pet_setting", pet);
        intent.putExtra("appliance", appliance);
        return intent;
    }

    // Copies the checked radio tags into the pet; returns -1 while a required group is unchecked.
    private int saveSelections() {
        // The fur, tail and build groups are required for both kinds. The kind check then decides
        // the extra groups: a dog also needs age and size, a cat only age.
        if (furLengthGroup.getCheckedRadioButtonId() == -1 ||
                tailGroup.getCheckedRadioButtonId() == -1 ||
                bodyBuildGroup.getCheckedRadioButtonId() == -1) {
            return -1;
        }

        // Any kind value other than exactly "dog" takes the cat path.
        if ("dog".equals(petInfo.getKind())) {
            if (dogAgeGroup.getCheckedRadioButtonId() == -1 ||
                    bodySizeGroup.getCheckedRadioButtonId() == -1) {
                return -1;
            }
            // Each radio button's view tag holds the string stored on the pet. The fur group feeds
            // setHeadLength and the tail group feeds setHairLength, the same pairing
            // restoreSelections reads. For example, checking the button tagged "long" in the fur
            // group sets the head length to "long".
            petInfo.setHeadLength((String)findViewById(furLengthGroup.getCheckedRadioButtonId()).getTag());
            petInfo.setSize((String)findViewById(bodySizeGroup.getCheckedRadioButtonId()).getTag());
            petInfo.setHairLength((String)findViewById(tailGroup.getCheckedRadioButtonId()).getTag());
            petInfo.setShape((String)findViewById(bodyBuildGroup.getCheckedRadioButtonId()).getTag());
            petInfo.setAge((String)findViewById(dogAgeGroup.getCheckedRadioButtonId()).getTag());
        } else {
            if (catAgeGroup.getCheckedRadioButtonId() == -1) {
                return -1;
            }
            // The cat path never writes size, so a size left over from an earlier dog selection
            // stays on the pet.
            petInfo.setHeadLength((String)findViewById(furLengthGroup.getCheckedRadioButtonId()).getTag());
            petInfo.setHairLength((String)findViewById(tailGroup.getCheckedRadioButtonId()).getTag());
            petInfo.setShape((String)findViewById(bodyBuildGroup.getCheckedRadioButtonId()).getTag());
            petInfo.setAge((String)findViewById(catAgeGroup.getCheckedRadioButtonId()).getTag());
        }
        // A return of 0 means the pet now holds every checked value. updateButtons only tests for
        // -1.
        return 0;
    }

    /**
     * Sends a delete for the current pet id, under the appliance id that PrefStore holds for this
     * appliance's index. onComplete and onError3 match the reply by the tag "pet_info_delete".
     */
    private void deletePet() {
        // While a request is pending, a second tap, from either the button or the menu, sends
        // nothing.
        if (isDismissing()) {
            return;
        }

        setDismissing(true);

        final int applianceType = PrefStore.getApplianceId(this, appliance.index);
        final AppModel model = AppModel.getInstance();
        // The account address, appliance id and pet id go as strings. The activity field is this
        // instance and receives the callback.
        model.getServiceHelper().deletePetInfo(model.getAccountInfo().getAddress(),
                String.valueOf(applianceType), String.valueOf(petInfo.getPetId()), activity);
        // The progress indicator stays up until a result runnable calls dismissProgress.
        showProgress(getString(StringIds.loading));
    }

    /**
     * The back key and the home arrow both lead here. OK finishes without sending anything, and
     * Cancel only closes the dialog, so the edits stay on screen.
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setMessage(getString(StringIds.confirmExitMessage));
        builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // noop
            }
        });

        builder.create().show();
    }

    private void openSupportPage(View v) {
        // Opens a fixed support page through an ACTION_VIEW intent, in whichever app handles that
        // address.
        Uri uri = Uri.parse("https://maker.example/support/air_con/cloud/cloud01_03_5_1_1.html");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void onRegisterClick(View v){
        registerPet();
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onUpdateClick(View v) {
        updatePet();
    }

    /**
     * A change in any radio group, whatever button is checked, re-runs updateButtons so the pet
     * and the button state follow the latest checks. The five handlers below do the same.
     */
    private void onFurLengthChanged(RadioGroup group, int checkedId){
        updateButtons();
    }

    private void onBodySizeChanged(RadioGroup group, int checkedId) {
        updateButtons();
    }

    private void onTailGroupChanged(RadioGroup group, int checkedId){
        updateButtons();
    }

    private void onBodyBuildChanged(RadioGroup group, int checkedId){
        updateButtons();
    }

    private void onDogAgeChanged(RadioGroup group, int checkedId){
        updateButtons();
    }

    private void onCatAgeChanged(RadioGroup group, int checkedId){
        updateButtons();
    }

    /**
     * Set to this instance in onCreate so the lambdas and dialogs can reach it. It stays null if
     * onCreate returns early on a redirect.
     */
    PetSettingActivity activity;

    /**
     * Created in onCreate on the main thread. The request callbacks post all their UI work through
     * it, so it must exist before any request is sent.
     */
    private Handler handler = null;
    private Appliance appliance;
    private Pet petInfo;
    /**
     * True when no pet came from saved state or the intent. It chooses between the register button
     * and the update and delete buttons, and decides whether the options menu is inflated.
     */
    private boolean isNewPet;
    private RadioGroup furLengthGroup;
    private RadioGroup bodySizeGroup;
    private RadioGroup tailGroup;
    private RadioGroup bodyBuildGroup;
    private RadioGroup dogAgeGroup;
    private RadioGroup catAgeGroup;
    /**
     * Its visibility, set in onCreate from the appliance type, switches on three things: the radio
     * section, the selection check in updateButtons, and the isAirConModel argument passed to
     * toJson.
     */
    private LinearLayout airConLayout;
    Button registerButton;
    Button deleteButton;
    Button updateButton;


    /**
     * Checks the name and variety fields, copies them into the pet, then posts the whole pet as
     * JSON. onComplete and onError3 match the reply by the tag "pet_info".
     */
    private void registerPet() {

        if (isDismissing()) {
            return;
        }

        setDismissing(true);

        final EditText name = (EditText) findViewById(ViewIds.nameEdit);
        // The name is required. An empty name shows a message naming the pet-name field, and no
        // request is sent.
        if(name.getText().toString().isEmpty()) {
            showMessage(getSelf().getString(StringIds.requiredField, getString(StringIds.petNameLabel)));
            if (Logger.errorEnabled) {Logger.error(getClass(), getString(StringIds.requiredField, getString(StringIds.petNameLabel)));}
            return;
        }

        // A name containing characters that InputValidator.containsRestrictedChars flags is
        // rejected the same way.
        if(InputValidator.containsRestrictedChars(name.getText().toString())) {
            showMessage(getSelf().getString(StringIds.invalidCharacters));
            if (Logger.errorEnabled) {Logger.error(getClass(), getString(StringIds.invalidCharacters));}
            return;
        }

        petInfo.setName(name.getText().toString());

        final EditText variety = (EditText) findViewById(ViewIds.varietyEdit);

        if(InputValidator.containsRestrictedChars(variety.getText().toString())) {
            showMessage(getSelf().getString(StringIds.invalidCharacters));
            if (Logger.errorEnabled) {Logger.error(getClass(), getString(StringIds.invalidCharacters));}
            return;
        }

        // Variety is optional. An empty field keeps the pet's earlier variety rather than clearing
        // it.
        if(!variety.getText().toString().isEmpty()) {
            petInfo.setVariety(variety.getText().toString());
        }

        AppModel model = AppModel.getInstance();
        final int applianceType = PrefStore.getApplianceId(this, appliance.index);
        // isAirConModel comes from the radio section's visibility, which onCreate set from the
        // appliance type.
        boolean isAirConModel = airConLayout.getVisibility() == View.VISIBLE;
        model.getServiceHelper().postPetInfo(
            model.getAccountInfo().getAddress(), String.valueOf(applianceType), petInfo.toJson(isAirConModel), this);
        showProgress(getString(StringIds.loading));
    }

    /**
     * Maps the pet's stored strings back to checked buttons. Any value not listed, including null,
     * clears that group. For example, a cat whose age is "middle" has no matching cat button, so
     * catAgeGroup ends up cleared.
     */
    private void restoreSelections() {
        // Once onCreate has attached the radio listeners, each change made here runs
        // updateButtons, so a kind switch also re-evaluates the buttons group by group.
        if ("dog".equals(petInfo.getKind())) {
            if ("short".equals(petInfo.getHeadLength())) {
                furLengthGroup.check(ViewIds.furLengthShort);
            } else if ("long".equals(petInfo.getHeadLength())) {
                furLengthGroup.check(ViewIds.furLengthLong);
            } else {
                furLengthGroup.clearCheck();
            }

            if ("small".equals(petInfo.getSize())) {
                bodySizeGroup.check(ViewIds.bodySizeSmall);
            } else if ("large".equals(petInfo.getSize())) {
                bodySizeGroup.check(ViewIds.bodySizeLarge);
            } else {
                bodySizeGroup.clearCheck();
            }

            if ("short".equals(petInfo.getHairLength())) {
                tailGroup.check(ViewIds.tailShort);
            } else if ("long".equals(petInfo.getHairLength())) {
                tailGroup.check(ViewIds.tailLong);
            } else {
                tailGroup.clearCheck();
            }

            if ("thin".equals(petInfo.getShape())) {
                bodyBuildGroup.check(ViewIds.bodyBuildThin);
            } else if ("normal".equals(petInfo.getShape())) {
                bodyBuildGroup.check(ViewIds.bodyBuildNormal);
            } else if ("fat".equals(petInfo.getShape())) {
                bodyBuildGroup.check(ViewIds.bodyBuildFat);
            } else {
                bodyBuildGroup.clearCheck();
            }

            // Dog age has three steps and cat age has two; "middle" exists only for dogs.
            if ("young".equals(petInfo.getAge())) {
                dogAgeGroup.check(ViewIds.dogAgeYoung);
            } else if ("middle".equals(petInfo.getAge())) {
                dogAgeGroup.check(ViewIds.dogAgeMiddle);
            } else if ("old".equals(petInfo.getAge())) {
                dogAgeGroup.check(ViewIds.dogAgeOld);
            } else {
                dogAgeGroup.clearCheck();
            }
        } else {
            if ("short".equals(petInfo.getHeadLength())) {
                furLengthGroup.check(ViewIds.furLengthShort);
            } else if ("long".equals(petInfo.getHeadLength())) {
                furLengthGroup.check(ViewIds.furLengthLong);
            } else {
                furLengthGroup.clearCheck();
            }

            if ("short".equals(petInfo.getHairLength())) {
                tailGroup.check(ViewIds.tailShort);
            } else if ("long".equals(petInfo.getHairLength())) {
                tailGroup.check(ViewIds.tailLong);
            } else {
                tailGroup.clearCheck();
            }

            if ("thin".equals(petInfo.getShape())) {
                bodyBuildGroup.check(ViewIds.bodyBuildThin);
            } else if ("normal".equals(petInfo.getShape())) {
                bodyBuildGroup.check(ViewIds.bodyBuildNormal);
            } else if ("fat".equals(petInfo.getShape())) {
                bodyBuildGroup.check(ViewIds.bodyBuildFat);
            } else {
                bodyBuildGroup.clearCheck();
            }

            if ("young".equals(petInfo.getAge())) {
                catAgeGroup.check(ViewIds.catAgeYoung);
            } else if ("old".equals(petInfo.getAge())) {
                catAgeGroup.check(ViewIds.catAgeOld);
            } else {
                catAgeGroup.clearCheck();
            }
        }
    }

    /**
     * Runs the same checks and field copy as registerPet, but sends a put for the existing pet.
     * onComplete and onError3 match the reply by the tag "pet_info_update".
     */
    private void updatePet() {
        if (isDismissing()) {
            return;
        }

        setDismissing(true);

        final EditText name = (EditText) findViewById(ViewIds.nameEdit);
        if(name.getText().toString().isEmpty()) {
            showMessage(getSelf().getString(StringIds.requiredField, getString(StringIds.petNameLabel)));
            if (Logger.errorEnabled) {Logger.error(getClass(), getString(StringIds.requiredField, getString(StringIds.petNameLabel)));}
            return;
        }

        if(InputValidator.containsRestrictedChars(name.getText().toString())) {
            showMessage(getSelf().getString(StringIds.invalidCharacters));
            if (Logger.errorEnabled) {Logger.error(getClass(), getString(StringIds.invalidCharacters));}
            return;
        }

        petInfo.setName(name.getText().toString());

        final EditText variety = (EditText) findViewById(ViewIds.varietyEdit);

        if(InputValidator.containsRestrictedChars(variety.getText().toString())) {
            showMessage(getSelf().getString(StringIds.invalidCharacters));
            if (Logger.errorEnabled) {Logger.error(getClass(), getString(StringIds.invalidCharacters));}
            return;
        }

        if(!variety.getText().toString().isEmpty()) {
            petInfo.setVariety(variety.getText().toString());
        }

        AppModel model = AppModel.getInstance();
        final int applianceType = PrefStore.getApplianceId(this, appliance.index);
        boolean isAirConModel = airConLayout.getVisibility() == View.VISIBLE;
        // Unlike the post in registerPet, this call also passes the pet id, which names the record
        // being replaced.
        model.getServiceHelper().putPetInfo(
                model.getAccountInfo().getAddress(), String.valueOf(applianceType)
                , String.valueOf(petInfo.getPetId()), petInfo.toJson(isAirConModel), this);
        showProgress(getString(StringIds.loading));
    }

    /**
     * Switches the radio section between dog and cat. A dog shows the size and dog-age rows, a cat
     * shows only the cat-age row, and the title, description and fur button texts follow the kind.
     * It is called only while the radio section is visible.
     */
    private void updateLabels() {
        if ("dog".equals(petInfo.getKind())) {
            findViewById(ViewIds.dogSizeRow).setVisibility(View.VISIBLE);
            findViewById(ViewIds.dogAgeRow).setVisibility(View.VISIBLE);
            findViewById(ViewIds.catAgeRow).setVisibility(View.GONE);

            ((TextView) findViewById(ViewIds.speciesTitle)).setText(StringIds.dogSpeciesTitle);
            ((TextView) findViewById(ViewIds.speciesDescription)).setText(StringIds.dogSpeciesDescription);
            ((TextView) findViewById(ViewIds.furLengthShort)).setText(StringIds.catFurShort);
            ((AppCompatRadioButton) findViewById(ViewIds.furLengthShort)).setText(StringIds.dogFurShort);
            ((AppCompatRadioButton) findViewById(ViewIds.furLengthLong)).setText(StringIds.dogFurLong);
        } else {
            findViewById(ViewIds.dogSizeRow).setVisibility(View.GONE);
            findViewById(ViewIds.dogAgeRow).setVisibility(View.GONE);
            findViewById(ViewIds.catAgeRow).setVisibility(View.VISIBLE);

            ((TextView) findViewById(ViewIds.speciesTitle)).setText(StringIds.catSpeciesTitle);
            ((TextView) findViewById(ViewIds.speciesDescription)).setText(StringIds.catSpeciesDescription);
            ((AppCompatRadioButton) findViewById(ViewIds.furLengthShort)).setText(StringIds.catFurShort);
            ((AppCompatRadioButton) findViewById(ViewIds.furLengthLong)).setText(StringIds.catFurLong);
        }
    }

    /**
     * registerButton and updateButton must already be assigned, which onCreate does before its
     * first call. Outside the radio section both buttons stay enabled. Inside it, each complete
     * selection is also written into the pet. For example, a dog with every group checked except
     * age gets -1, so both buttons are disabled.
     */
    private void updateButtons() {
        boolean isEnabled = true;
        if (airConLayout.getVisibility() == View.VISIBLE) {
            if (saveSelections() == -1) {
                isEnabled = false;
            }
        }

        registerButton.setEnabled(isEnabled);
        updateButton.setEnabled(isEnabled);
    }

    /**
     * Logs the HTTP code and message, then posts showResult through the handler so the UI work
     * runs on the main thread.
     */
    @Override
    public void onError3(final String tag, final int httpcode, final String message) {
        if (Logger.errorEnabled) {Logger.error(getClass(), String.format("%d:%s", httpcode, message));}

        if (tag.compareTo("pet_info") == 0) {
        } else if (tag.compareTo("pet_info_update") == 0) {
        } else if (tag.compareTo("pet_info_delete") == 0) {}

        // The tag passes through unchanged so that showResult can pick the failure text.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showResult(tag, httpcode, message);
            }
        });
    }

    /**
     * Each of the three known tags dismisses the progress, shows a short toast and finishes with
     * RESULT_CANCELED. Any other id does nothing here.
     */
    @Override
    public void onComplete(final String id, final JSONObject data) {
        if (Logger.debugEnabled) { Logger.debug(getClass(), String.format("OnComplete")); }

        if(id.compareTo("pet_info") == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Toast.makeText(activity, getString(StringIds.petRegistered)
                            , Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else if (id.compareTo("pet_info_update") == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Toast.makeText(activity, getString(StringIds.petUpdated)
                            , Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else if (id.compareTo("pet_info_delete") == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Toast.makeText(activity, getString(StringIds.petDeleted)
                            , Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    /**
     * Runs when the failure message is closed. It does nothing, so the screen stays open and the
     * user can try again.
     */
    protected void onResultDismissed() 
    {
        // NOOP
    }
    
    /**
     * Picks the failure text by tag; an unknown tag leaves the message empty. The HTTP code and
     * server message are only logged, in onError3, and are not shown to the user.
     */
    protected void showResult(String tag, int httpcode, String message) {
        String _message = "";
        if (tag.compareTo("pet_info") == 0) {
            _message = getString(StringIds.petRegisterFailed);
            if (Logger.errorEnabled) {Logger.error(getClass(), getString(StringIds.petRegisterFailed));}
        } else if (tag.compareTo("pet_info_update") == 0) {
            _message = getString(StringIds.petUpdateFailed);
            if (Logger.errorEnabled) {Logger.error(getClass(), getString(StringIds.petUpdateFailed));}
        } else if (tag.compareTo("pet_info_delete") == 0) {
            _message = getString(StringIds.petDeleteFailed);
            if (Logger.errorEnabled) {Logger.error(getClass(), getString(StringIds.petDeleteFailed));}
        }

        showMessage(_message, new BaseActivity.MessageCallback() {
            @Override
            public void onDismissed(int what) {
                onResultDismissed();
            }
        });

        // The progress is dismissed after the message is requested, so the message appears
        // whatever state the progress was in.
        dismissProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }

        // When BaseActivity reports a redirect, setup stops here. No layout, views or listeners
        // are set.
        if (isRedirected()) {
            return;
        }
        
        activity = this;
        handler = new Handler();

        setContentView(LayoutIds.activityPetSetting);

        Intent intent = getIntent();
        // Saved state takes priority over the intent, so edits survive recreation. The bundle keys
        // "PETSETTING" and "APPLIANCE" match onSaveInstanceState.
        if(savedInstanceState != null) {
            petInfo = savedInstanceState.getParcelable("PETSETTING");
            appliance = savedInstanceState.getParcelable("APPLIANCE");
        } else {
            petInfo = intent.getParcelableExtra("activity_pet_setting");
            appliance = intent.getParcelableExtra("appliance");
        }

        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        isNewPet = false;
        // No pet from either source means a new registration with an empty Pet.
        if(petInfo == null) {
            isNewPet = true;
            petInfo = new Pet();
        }

        furLengthGroup = (RadioGroup)findViewById(ViewIds.furLengthGroup);
        bodySizeGroup = (RadioGroup)findViewById(ViewIds.bodySizeGroup);
        tailGroup = (RadioGroup)findViewById(ViewIds.tailGroup);
        bodyBuildGroup = (RadioGroup)findViewById(ViewIds.bodyBuildGroup);
        dogAgeGroup = (RadioGroup)findViewById(ViewIds.dogAgeGroup);
        catAgeGroup = (RadioGroup)findViewById(ViewIds.catAgeGroup);

        TextView nickname = (TextView) findViewById(ViewIds.nicknameText);
        // appliance must not be null here. Its unit is shown as the nickname, and its
        // applianceType below chooses whether the radio section shows.
        nickname.setText(appliance.unit);

        final EditText name = (EditText) findViewById(ViewIds.nameEdit);
        final Spinner sex = (Spinner) findViewById(ViewIds.sexSpinner);
        final Spinner kind = (Spinner) findViewById(ViewIds.kindSpinner);
        final EditText variety = (EditText) findViewById(ViewIds.varietyEdit);

        // Spinner position 0 means male or dog and position 1 means female or cat. Any other
        // stored value, including null on a new pet, selects position 1. The listeners below apply
        // the same mapping in reverse.
        sex.setSelection("male".equals(petInfo.getSex()) ? 0 : 1);
        kind.setSelection("dog".equals(petInfo.getKind()) ? 0 : 1);

        if(!isNewPet) {
            name.setText(petInfo.getName());
            variety.setText(petInfo.getVariety());
        }

        sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                petInfo.setSex(position == 0 ? "male" : "female");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // In the radio layout, a kind change first switches the labels and rows, then
                // re-checks the groups from the values the pet holds for the new kind.
                petInfo.setKind(position == 0 ? "dog" : "cat");

                if (airConLayout.getVisibility() == View.VISIBLE) {
                    updateLabels();
                    restoreSelections();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        airConLayout = (LinearLayout)findViewById(ViewIds.airConLayout);
        // Only the exact type "AIR_CON" shows the radio section. Every other appliance hides it
        // and skips the selection requirement in updateButtons.
        if ("AIR_CON".equals(appliance.applianceType)) {
            airConLayout.setVisibility(View.VISIBLE);
        } else {
            airConLayout.setVisibility(View.GONE);
        }

        if (airConLayout.getVisibility() == View.VISIBLE) {
            updateLabels();
        }

        // This runs before the radio listeners are attached, so the checks set here do not trigger
        // updateButtons. It runs even when the section is hidden.
        restoreSelections();

        ((TextView)findViewById(ViewIds.supportLink)).setText(Html.fromHtml(getString(StringIds.supportLinkText)));
        findViewById(ViewIds.supportLink).setOnClickListener(v -> activity.openSupportPage(v));

        registerButton = (Button)findViewById(ViewIds.registerButton);
        deleteButton = (Button)findViewById(ViewIds.deleteButton);
        updateButton = (Button)findViewById(ViewIds.updateButton);

        // A new pet gets only the register button, while an existing pet gets delete and update.
        // isNewPet also decides whether the delete menu is inflated.
        if(isNewPet) {
            registerButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
        } else {
            registerButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.VISIBLE);
        }

        registerButton.setOnClickListener(v -> activity.onRegisterClick(v));
        // The button calls deletePet directly, without the confirmation dialog that the menu item
        // shows.
        deleteButton.setOnClickListener(v -> activity.deletePet());
        updateButton.setOnClickListener(v -> activity.onUpdateClick(v));

        // Sets the first button state from the restored groups. The listeners attached below
        // re-run it on every later change.
        updateButtons();

        furLengthGroup.setOnCheckedChangeListener(
            (group, checkedId) -> activity.onFurLengthChanged(group, checkedId));
        bodySizeGroup.setOnCheckedChangeListener(
                (group, checkedId) -> activity.onBodySizeChanged(group, checkedId));
        tailGroup.setOnCheckedChangeListener(
                (group, checkedId) -> activity.onTailGroupChanged(group, checkedId));
        bodyBuildGroup.setOnCheckedChangeListener(
                (group, checkedId) -> activity.onBodyBuildChanged(group, checkedId));
        dogAgeGroup.setOnCheckedChangeListener(
                (group, checkedId) -> activity.onDogAgeChanged(group, checkedId));
        catAgeGroup.setOnCheckedChangeListener(
                (group, checkedId) -> activity.onCatAgeChanged(group, checkedId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holding the delete entry is inflated only for an existing pet. Returning true
        // shows whatever menu exists.
        if(!isNewPet) {
            getMenuInflater().inflate(MenuIds.petSetting, menu);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key goes through confirmExit instead of closing the screen at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home arrow also asks before leaving.
        if (id == android.R.id.home) {
            confirmExit();
            return true;
        } else if (id == ViewIds.menuDelete){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setMessage(getString(StringIds.confirmDeletePet));
            builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deletePet();
                }
            });

            builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // noop
                }
            });

            builder.create().show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // When redirected it stops after the base call; otherwise nothing more happens here.
        if (isRedirected()) {
            return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        }

        super.onRestoreInstanceState(savedInstanceState);

        // Reassigns the pet and appliance from the same keys onCreate already read. The views set
        // up in onCreate are not reloaded here.
        petInfo = savedInstanceState.getParcelable("PETSETTING");
        appliance = savedInstanceState.getParcelable("APPLIANCE");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onSaveInstanceState <<");
        }

        super.onSaveInstanceState(outState);

        // Stores the pet as it currently stands, with any selections saveSelections wrote,
        // together with the appliance, for onCreate and onRestoreInstanceState to read back.
        outState.putParcelable("PETSETTING", petInfo);
        outState.putParcelable("APPLIANCE", appliance);
    }
}
