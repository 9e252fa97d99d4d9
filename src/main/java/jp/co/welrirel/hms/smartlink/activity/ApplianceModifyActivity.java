/*
 * Lets the user edit an appliance's name, reading, zip code, place, room size and room structure,
 * and sends the change to the server. onCreate fills the form from the intent's Appliance or from
 * saved state, and the picker buttons open managed dialogs 1 to 3, whose lists are filled in
 * onPrepareDialog. Save validates the form, writes the values into the appliance and opens confirm
 * dialog 0. On OK, a changed zip code or place first fetches cooperations and deletes any that
 * include this appliance, then updateAppliance runs. onComplete and onError3 route each response
 * by request key onto the UI handler.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.sytalin.DeviceInfo;
import app.sytalin.HttpApiClient;

import smartlink.appliance.Appliance;
import common.ArrayIds;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.InputValidator;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.StyleIds2;
import common.ViewIds;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both callback interfaces report back to this activity: cooperation requests and the device info
 * update all arrive in onComplete, keyed by request name, and failures arrive in onError3.
 */
public class ApplianceModifyActivity extends ApplianceBaseActivity implements HttpApiClient.ResponseCallback, SmartLinkClient.ApiCallback
{

    /**
     * Holds this activity, set in onCreate, so that anonymous listeners and runnables can pass it
     * as the callback or context where a bare this would mean the inner class.
     */
    private ApplianceModifyActivity hostActivity;
    /**
     * Created in onCreateDialog case 0 and kept so that the OK handler and the onComplete
     * runnables can dismiss it once the update has been started.
     */
    private Dialog confirmDialog;
    /**
     * Last response of the cooperations_get request; findCooperationId reads its "cooperations"
     * array.
     */
    private JSONObject cooperationsJson;
    /**
     * The zip code and place as they were when the screen opened from the intent. They are not
     * restored from saved state, so after a restore they stay null, equals fails in the OK
     * handler, and the cooperation path runs.
     */
    private String originalZipCode;
    private String originalPlace;
    /**
     * Numeric room size picked from roomSizes; -1 means none picked yet. It is saved as a double
     * and turned back into a label with getRoomSizeName.
     */
    private double roomSize = -1;
    /**
     * The appliance being edited, taken from the intent or saved state. saveAppliance writes into
     * it, and updateAppliance sends it.
     */
    protected Appliance appliance = null;
    /**
     * Handler for thread transition
     */
    private Handler handler = null;

    /* =====================================================================================
     * Public methods
     * =====================================================================================*/

    public static Intent buildModifyIntent(Intent intent, Appliance appliance) {
        // onCreate reads the appliance back with the same "appliance" extra key; the caller
        // chooses the intent's target.
        intent.setAction("jp.co.example.hms.smartlink.APL_MODIFY");
        intent.putExtra("appliance", appliance);

        return intent;
    }

    /* =====================================================================================
     * Private methods
     * =====================================================================================*/

    private void saveAppliance() {
        // Room size and structure are read from their button labels, so a label still equal to its
        // hint text means nothing was chosen.
        EditText editName = (EditText) findViewById(ViewIds.editName);
        String name = editName.getText().toString();
        String yomi = ((EditText) findViewById(ViewIds.editYomi)).getText().toString();
        String zipCode = ((EditText) findViewById(ViewIds.editZipCode)).getText().toString();
        String roomSizeText = ((Button) findViewById(ViewIds.buttonRoomSize)).getText().toString();

        String structure = ((Button) findViewById(ViewIds.buttonRoomStructure)).getText().toString();

        // Checks run in a fixed order, and the first failure shows a message, logs it and returns,
        // leaving the appliance unchanged.
        if (name.length() == 0) {
            showMessage(getSelf().getString(StringIds2.errorRequired, getString(StringIds2.labelName)));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorRequired, getString(StringIds2.labelName)));
            return;
        }
        else if (InputValidator.containsRestrictedChars(name)) {
            showMessage(getSelf().getString(StringIds2.errorInvalidCharacters));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorInvalidCharacters));
            return;
        }

        // The reading is optional: restricted characters are checked even when it is empty, but
        // the hiragana rule applies only to a non-empty value, so "" passes.
        if (InputValidator.containsRestrictedChars(yomi)) {
            showMessage(getSelf().getString(StringIds2.errorInvalidCharacters));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorInvalidCharacters));
            return;
        }
        else if (!TextUtils.isEmpty(yomi)) {
            if (!InputValidator.isHiragana(yomi)) {
                showMessage(getSelf().getString(StringIds2.errorYomi));
                if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorYomi));
                return;
            }
        }

        // Only the length is checked here: "1000001" passes, while "100-0001" (8 characters) or an
        // empty field fails.
        if (zipCode.length() != 7) {
            showMessage(getSelf().getString(StringIds2.errorZipCode));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorZipCode));
            return;
        }

        // A blank label or the hint text both mean no room size was picked from the dialog.
        if (roomSizeText.length() == 0 || roomSizeText.equals(getString(StringIds2.hintRoomSize))) {
            showMessage(getSelf().getString(StringIds2.errorRoomSize));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorRoomSize));
            return;
        }

        if (structure.length() == 0 || structure.equals(getString(StringIds2.hintRoomStructure))) {
            showMessage(getSelf().getString(StringIds2.errorRoomStructure));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorRoomStructure));
            return;
        }

        // To deactive keyboard
        hideKeyboard(editName);

        // Location
        TextView locationView = (Button) findViewById(ViewIds.buttonPlace);
        // The place is taken unchecked from its button label, which onCreate never leaves empty
        // because it falls back to the first roomNames entry.
        String location = locationView.getText().toString();

        // Form values go into appliance fields whose names differ from their meaning;
        // updateAppliance maps the same fields onto DeviceInfo, and onCreate reads them back the
        // same way, so any change to this mapping must be made in all three places.
        appliance.unit = name;                  // Name
        appliance.firmware = yomi;              // Yomi
        appliance.version = location;           // Location
        appliance.extraInfo = zipCode;          // ZipCode
        // The numeric roomSize field is stored, not the button label.
        appliance.sortKey = roomSize;           // RoomSize
        appliance.displayName ="tatami";        // RoomSizeUnit
        // The structure label is turned back into the key form that onCreate passes to
        // getRoomStructureName.
        appliance.location = getRoomStructureKey(structure);    // RoomStructure

        // Nothing is sent yet; the request starts only from the OK button of confirm dialog 0.
        showDialog(0);
    }

    // Room size selection dialog
    private AlertDialog createRoomSizeDialog() {
        // No adapter is set here; onPrepareDialog builds the list for id 2 each time the dialog is
        // shown.
        final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setCanceledOnTouchOutside(false);

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(LayoutIds2.dialogRoomSize, null);
        dialog.setView(layout);

        Button button = (Button) layout.findViewById(ViewIds.buttonClose);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView listView = (ListView) layout.findViewById(ViewIds.listItems);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Position indexes straight into roomSizes because onPrepareDialog adds exactly
                // one row per element in array order; the row's text becomes the button label.
                roomSize = roomSizes[position];
                Button button = (Button) findViewById(ViewIds.buttonRoomSize);
                button.setText(((TextView) view).getText());

                dialog.dismiss();
            }
        });

        return dialog;
    }

    // Room structure selection dialog
    private AlertDialog createStructureDialog() {
        // Only the label is kept for the structure; it is turned into a key in saveAppliance and
        // onSaveInstanceState.
        final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setCanceledOnTouchOutside(false);

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(LayoutIds2.dialogRoomStructure, null);
        dialog.setView(layout);

        Button button = (Button) layout.findViewById(ViewIds.buttonClose);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView listView = (ListView) layout.findViewById(ViewIds.listItems);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Button button = (Button) findViewById(ViewIds.buttonRoomStructure);
                button.setText(((TextView) view).getText());

                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Update appliance
     */
    private void updateAppliance() {
        // Copies the appliance into a DeviceInfo, shows progress and sends it with the appliance
        // token. The reply reaches onComplete under a key that is not a cooperation key, so it
        // ends in showReloadPrompt, while failures reach onError3.
        DeviceInfo info = new DeviceInfo();
        info.setSytalinNode(appliance.groupId);
        info.setSytalinObject(appliance.deviceId);
        info.setLabelNote(appliance.applianceType);
        info.setMaker(appliance.maker);
        info.setModel(appliance.modelCode);
        info.setLabelTitle(appliance.unit);
        info.setLabelColor(appliance.firmware);
        info.setLabelIcon(appliance.extraInfo);
        info.setLabelDescription(appliance.version);
        // Sends the numeric room size together with the unit string that saveAppliance put in
        // displayName.
        info.setLabelValue(appliance.sortKey, appliance.displayName);
        info.setLabelUnit(appliance.location);

        showProgress(getString(StringIds2.progressUpdating));

        AppModel appModel = AppModel.getInstance();
        appModel.getSpecRepository().updateDeviceInfo(appliance.token, appModel.getAppInfo(), 0, info, this);
    }

    /**
     * Returns the id of a cooperation that links the given appliance with others, or 0 if there is none.
     */
    private int findCooperationId(int instanceId) {
        try {
            // Takes the first cooperation that lists at least two appliance ids, one of them
            // instanceId. For example, with [{id 5, appliances [3]}, {id 7, appliances [3, 9]}],
            // instanceId 3 gives 7 because the single-member entry is skipped. A missing key
            // raises JSONException, which yields 0, so the caller goes straight to the update.
            JSONArray cooperations = (JSONArray)cooperationsJson.get("cooperations");
            if (cooperations.length() == 0) {
                return 0;
            }

            for (int i = 0; i < cooperations.length(); i++) {
                JSONObject cooperation  = (JSONObject) cooperations.get(i);
                JSONArray appliances = (JSONArray) cooperation.get("appliances");
                if (appliances.length() >= 2) {
                    for (int j = 0; j < appliances.length(); j++) {
                        int applianceId = (Integer)appliances.get(j);
                        if (applianceId == instanceId) {
                            return cooperation.getInt("cooperation_id");
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
        }
        return 0;
    }

    /**
     * Shows the completion message, then applies the changes and finishes
     */
    private void showReloadPrompt() {
        // Closes the progress shown by updateAppliance; applyAndFinish runs only after the user
        // dismisses the completion message.
        dismissProgress();
        showMessage(getString(StringIds2.messageUpdated),
                    new MessageCallback() {
                        @Override
                        public void onDismissed(int resultCode) {
                            applyAndFinish();
                        }
                    });
    }

    /**
     * Apply and Finish
     */
    protected void applyAndFinish() {
        // Copies the new reading (firmware) and zip code (extraInfo) onto the device held by
        // AppModel, if there is one, then opens the appliance list and finishes, so that Back does
        // not return to this form.
        AppModel appModel = AppModel.getInstance();
        Appliance a = appModel.getCurrentDevice();
        if (a != null) {
            a.firmware = appliance.firmware;
            a.extraInfo = appliance.extraInfo;
        }

        ScreenNavigator.getInstance().openApplianceListMode2(this);
        finish();
    }

    /**
     * A statusCode of -1 means statusMessage carries one of the ErrorCodes values; any other code
     * gets the general message and is logged with the code.
     */
    protected void handleErrorResponse(final String requestKey, final int statusCode, final String statusMessage) {
        String message = null;

        if (statusCode == -1) {
            if (statusMessage.equals(ErrorCodes.CONNECTION_ERROR)) {
                message = getString(StringIds2.errorConnection);
                if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorConnection));
            }
            else if (statusMessage.equals(ErrorCodes.SERVER_ERROR)) {
                message = getString(StringIds2.errorServer);
                if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorServer));
            }
            else if (statusMessage.equals(ErrorCodes.SESSION_ERROR)) {
                // Marks a session failure so that, once the message is dismissed, the user is sent
                // to the appliance list instead of staying here.
                pendingStateFlag = true;
                message = getString(StringIds2.errorSession);
                if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorSession));
            }
            else {
                message = getString(StringIds2.errorGeneral);
                if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorGeneral));
            }
        }
        else {
            message = getString(StringIds2.errorGeneral);
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.errorGeneral) + "  getErrorCode:" + statusCode);
        }

        showMessage(message,
                    new MessageCallback() {
                        @Override
                        public void onDismissed(int resultCode) {
                            // After a session error the flag is cleared and the list screen opens;
                            // otherwise only a failed "setting/deviceInfo_GET" closes this screen,
                            // and any other failure leaves the form open to retry.
                            if (pendingStateFlag) {
                                pendingStateFlag = false;
                                ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
                            }
                            else if (requestKey.compareTo("setting/deviceInfo_GET") == 0) {
                                finish();
                            }
                        }
                    });
    }

    /* =====================================================================================
     * Override methods
     * =====================================================================================*/

    @Override
    public void onError3(final String apiName, final int errorCode, final String errorMessage) {
        // This may be called off the main thread, so only logging happens here and the UI work is
        // posted to the handler.
        if (Logger.errorEnabled) Logger.error(getClass(), String.format("\u3010ERROR\u3011 %d:%s", errorCode, errorMessage));

        handler.post(new Runnable() {
            public void run() {
                dismissProgress();
                handleErrorResponse(apiName, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onComplete(final String requestKey, final JSONObject json) {
        // For cooperations_get, the id stored in PrefStore for appliance.index is looked up; a
        // linked appliance gets its cooperation deleted first, and that reply returns here as
        // cooperations_delete. Otherwise the update starts at once.
        if (requestKey.compareTo("cooperations_get") == 0) {
            cooperationsJson = json;

            handler.post(new Runnable() {
                public void run() {
                    int instanceId = PrefStore.getApplianceId(hostActivity, appliance.index);
                    int cooperationId = findCooperationId(instanceId);
                    if (cooperationId != 0) {
                        AppModel appModel = AppModel.getInstance();
                        appModel.getServiceHelper().deleteCooperation(appModel.getAccountInfo().getAddress(), String.valueOf(cooperationId), hostActivity);
                    }
                    else {
                        updateAppliance();

                        // Dismissing the confirm dialog also clears the dismissing flag through
                        // its dismiss listener, which re-enables Save.
                        confirmDialog.dismiss();
                    }
                }
            });
        }
        else if (requestKey.compareTo("cooperations_delete") == 0) {
            // The delete reply's body is not examined; its arrival alone moves on to the device
            // info update.
            if (Logger.debugEnabled) Logger.debug(getClass(), "家電連携削除結果");

            handler.post(new Runnable() {
                public void run() {
                    updateAppliance();

                    confirmDialog.dismiss();
                }
            });
        }
        else {
            // Any other key, such as the device info update reply, is treated as a completed
            // update.
            handler.post(new Runnable() {
                public void run() {
                    showReloadPrompt();
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onCreate <<");
        super.onCreate(savedInstanceState);

        // When redirected, setup is skipped entirely; onCreateDialog and onPrepareDialog make the
        // same check, so they never touch views that were not inflated.
        if (isRedirected()) {
            return;
        }

        hostActivity = this;
        setContentView(LayoutIds2.activityApplianceModify);

        handler = new Handler();

        String name = null;
        String yomi = null;
        String zipCode = null;
        String location = null;
        String structure = null;
        String roomSizeStr = null;

        // Reads the keys that onSaveInstanceState writes, replacing missing strings with "". The
        // original zip code and place are not restored here.
        if (savedInstanceState != null) {
            appliance = (Appliance) savedInstanceState.getParcelable("APPLIANCE");

            name = savedInstanceState.getString("NAME");
            if (name == null) {
                name = "";
            }

            yomi = savedInstanceState.getString("YOMI");
            if (yomi == null) {
                yomi = "";
            }

            zipCode = savedInstanceState.getString("ZIP_CODE");
            if (zipCode == null) {
                zipCode = "";
            }

            location = savedInstanceState.getString("PLACE");
            if (location == null) {
                location = "";
            }

            // The -1 default matches the field's "none picked" value.
            roomSize = savedInstanceState.getDouble("ROOM_SIZE", -1);
            roomSizeStr = getRoomSizeName(roomSize);
            structure = getRoomStructureName(savedInstanceState.getString("ROOM_STRUCTURE"));
        }
        else {
            // On a fresh start the appliance comes from buildModifyIntent's extra, and the
            // originals are recorded for the change check in the OK handler.
            Appliance a = (Appliance) getIntent().getParcelableExtra("appliance");
            appliance = a;
            if (a != null) {
                name = appliance.unit;
                yomi = appliance.firmware;
                zipCode = appliance.extraInfo;
                location = appliance.version;
                roomSize = appliance.sortKey;
                roomSizeStr = getRoomSizeName(roomSize);
                structure = getRoomStructureName(appliance.location);
                originalZipCode = appliance.extraInfo;
                originalPlace = appliance.version;
            }
        }

        String unitName = null;
        String format = null;
        // The appliance must be non-null here, so the intent or the saved state has to supply one.
        // Only "AIR_CON" selects the air-conditioner strings; every other type uses the default
        // ones.
        if (appliance.applianceType.equals("AIR_CON")) {
            unitName = getString(StringIds2.applianceAirCon);
            format = getString(StringIds2.applianceAirConYomi);
        }
        else {
            unitName = getString(StringIds2.applianceDefault);
            format = getString(StringIds2.applianceDefaultYomi);
        }

        TextView titleView = (TextView) findViewById(ViewIds.textTitle);
        titleView.setText(getString(StringIds2.titleModify, unitName));

        // Set up toolbar
        Toolbar titleToolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(titleToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(StringIds2.applianceModifyTitle));
        }

        EditText nameView= (EditText) findViewById(ViewIds.editName);
        EditText yomiView = (EditText) findViewById(ViewIds.editYomi);
        EditText zipCodeView = (EditText) findViewById(ViewIds.editZipCode);
        Button locationButton = (Button) findViewById(ViewIds.buttonPlace);
        locationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDialog(1);
            }
        });

        String locationText;
        // An empty or missing place falls back to the first roomNames entry, so the place label is
        // never blank.
        if ((location != null) && (location.length() != 0)) {
            locationText = location;
        }
        else {
            locationText = PairingInputActivity.roomNames[0];
        }

        Button roomSizeButton = (Button) findViewById(ViewIds.buttonRoomSize);
        roomSizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDialog(2);
            }
        });

        Button structureButton = (Button) findViewById(ViewIds.buttonRoomStructure);
        structureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDialog(3);
            }
        });

        roomSizeButton.setText(roomSizeStr);
        structureButton.setText(structure);
        nameView.setHint(getString(StringIds2.hintName, unitName));
        yomiView.setHint(getString(StringIds2.hintYomi, format) );
        nameView.setText(name);
        yomiView.setText(yomi);
        zipCodeView.setText(zipCode);
        locationButton.setText(locationText);

        Button saveButton = (Button) findViewById(ViewIds.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Guards against a double tap opening the confirm dialog twice; the flag is
                // cleared by the confirm dialog's dismiss listener.
                if (!isDismissing()) {
                    setDismissing(true);
                    saveAppliance();
                }
            }
        });

        // close softkeyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Managed dialogs are created once per id and then reused, while onPrepareDialog runs
        // before every show; that is why the list contents are built there and not here.
        if (isRedirected()) {
            return null;
        }

        switch(id) {
            case 0:     // Saving
            {
                // A full-screen dialog with a transparent background, not an AlertDialog, carries
                // the confirm layout.
                confirmDialog = new Dialog(this, StyleIds2.fullScreenDialog);
                confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmDialog.setContentView(LayoutIds2.dialogConfirm);
                confirmDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                confirmDialog.setCanceledOnTouchOutside(false);

                // Covers every way the dialog closes, including Close, Cancel and dismissal after
                // the update starts, so Save works again afterwards.
                confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        getSelf().setDismissing(false);
                    }
                });

                Button button = (Button)confirmDialog.findViewById(ViewIds.buttonDialogClose);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        confirmDialog.dismiss();
                    }
                });

                // build message
                int resId;
                TextView msgView = (TextView)confirmDialog.findViewById(ViewIds.textMessage);

                resId = StringIds2.confirmUpdate;

                TextView tv = (TextView)confirmDialog.findViewById(ViewIds.textDialogTitle);
                tv.setText(resId);

                button = (Button)confirmDialog.findViewById(ViewIds.buttonOk);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // If both the zip code and the place equal the originals, the update is
                        // sent at once. Otherwise, for example when the zip code changes from
                        // "1000001" to "1500001", the cooperations are fetched first and the
                        // dialog stays open until onComplete dismisses it.
                        if (appliance.extraInfo.equals(originalZipCode)) {
                            if (appliance.version.equals(originalPlace)) {
                                updateAppliance();
                                confirmDialog.dismiss();
                                return;
                            }
                        }

                        AppModel appModel = AppModel.getInstance();
                        appModel.getServiceHelper().getCooperations(appModel.getAccountInfo().getAddress(), hostActivity);
                    }
                });

                button = (Button)confirmDialog.findViewById(ViewIds.buttonCancel);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        confirmDialog.dismiss();
                    }
                });

                return confirmDialog;
            }

            //get user location info
            case 1:
            {
                // Built like the room size and structure dialogs; its list of room names is filled
                // in onPrepareDialog for id 1.
                final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
                dialog.setCanceledOnTouchOutside(false);

                LayoutInflater inflater = getLayoutInflater();
                LinearLayout layout = (LinearLayout) inflater.inflate(LayoutIds2.dialogPlace, null);
                dialog.setView(layout);

                Button button = (Button) layout.findViewById(ViewIds.buttonClose);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                ListView listView = (ListView) layout.findViewById(ViewIds.listItems);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        Button button = (Button) findViewById(ViewIds.buttonPlace);
                        button.setText(((TextView) view).getText());

                        dialog.dismiss();
                    }
                });

                return dialog;
            }

            case 2:
                return createRoomSizeDialog();

            case 3:
                return createStructureDialog();
        }

        // Ids other than 0 to 3 are left to the base class.
        return super.onCreateDialog(id, args);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the Back key.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (isRedirected()) {
            return;
        }

        // A fresh adapter is built on each show, so the lists always match the current arrays.
        switch(id) {
            // The confirm dialog needs no refresh before it is shown.
            case 0:
                break;

            case 1:
            case 2:
            case 3:
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, LayoutIds2.listItem);
                if (id == 1) {
                    for (String roomname : PairingInputActivity.roomNames) {
                        adapter.add(roomname);
                    }
                }
                else if (id == 2) {
                    String unit = getResources().getString(StringIds2.roomSizeUnit);
                    String over = getResources().getString(StringIds2.roomSizeUnitOver);
                    // Every size except the last gets the plain unit and the last gets the "over"
                    // suffix. Sizes are cast to int, so if roomSizes were {4.5, 6.0, 8.0}, the
                    // rows would read 4 and 6 with the unit, and 8 with the over suffix.
                    for (int i = 0; i < roomSizes.length - 1; i++) {
                        adapter.add(((int) roomSizes[i]) + unit);
                    }
                    adapter.add(((int)roomSizes[roomSizes.length - 1]) + over);
                }
                else {
                    String[] types = getResources().getStringArray(ArrayIds.roomStructures);
                    for (int i = 0; i < types.length; i++) {
                        adapter.add(types[i]);
                    }
                }

                ListView listView = (ListView) dialog.findViewById(ViewIds.listItems);
                listView.setAdapter(adapter);
                break;

            default:
                super.onPrepareDialog(id, dialog, args);
                break;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        // Runs after onCreate and reapplies the same saved keys, so the restored values are the
        // ones the views end up showing.
        super.onRestoreInstanceState(savedInstanceState);

        appliance = (Appliance) savedInstanceState.getParcelable("APPLIANCE");

        EditText editView = (EditText) findViewById(ViewIds.editName);
        if (editView != null) {
            String name = savedInstanceState.getString("NAME");
            if (name == null) {
                name = "";
            }

            editView.setText(name);
        }

        editView = (EditText) findViewById(ViewIds.editYomi);
        if (editView != null) {
            String yomi = savedInstanceState.getString("YOMI");
            if (yomi == null) {
                yomi = "";
            }

            editView.setText(yomi);
        }

        EditText zipCodeView = (EditText) findViewById(ViewIds.editZipCode);
        if (zipCodeView != null) {
            String zipCode = savedInstanceState.getString("ZIP_CODE");
            if (zipCode == null) {
                zipCode = "";
            }

            zipCodeView.setText(zipCode);
        }

        TextView textView = (Button) findViewById(ViewIds.buttonPlace);
        if (textView != null) {
            String location = savedInstanceState.getString("PLACE");
            if (location == null) {
                location = "";
            }

            textView.setText(location);
        }

        // The numeric size is restored, and its label is rebuilt from it.
        roomSize = savedInstanceState.getDouble("ROOM_SIZE", -1);
        Button roomSizeButton = (Button) findViewById(ViewIds.buttonRoomSize);
        roomSizeButton.setText(getRoomSizeName(roomSize));

        String structure = savedInstanceState.getString("ROOM_STRUCTURE");
        structure = getRoomStructureName(structure);
        Button structureButton = (Button) findViewById(ViewIds.buttonRoomStructure);
        structureButton.setText(structure);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves what the form shows rather than the appliance fields, so edits that were not yet
        // saved survive recreation.
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onSaveInstanceState <<");
        super.onSaveInstanceState(outState);

        EditText editView = (EditText) findViewById(ViewIds.editName);
        if (editView != null) {
            String name = editView.getText().toString();
            if (name == null) {
                name = "";
            }

            outState.putString("NAME", name);
        }

        editView = (EditText) findViewById(ViewIds.editYomi);
        if (editView != null) {
            String yomi = editView.getText().toString();
            if (yomi == null) {
                yomi = "";
            }

            outState.putString("YOMI", yomi);
        }

        editView = (EditText) findViewById(ViewIds.editZipCode);
        if (editView != null) {
            String zipCode = editView.getText().toString();
            if (zipCode == null) {
                zipCode = "";
            }

            outState.putString("ZIP_CODE", zipCode);
        }

        TextView textView = (Button) findViewById(ViewIds.buttonPlace);
        if (textView != null) {
            String location = textView.getText().toString();
            if (location == null) {
                location = "";
            }

            outState.putString("PLACE", location);
        }

        // Saved as a number rather than as the label, so that it can be rebuilt with
        // getRoomSizeName.
        outState.putDouble("ROOM_SIZE", roomSize);

        Button structureButton = (Button) findViewById(ViewIds.buttonRoomStructure);
        // The structure is stored as a key, which onCreate and onRestoreInstanceState turn back
        // into a label with getRoomStructureName.
        outState.putString("ROOM_STRUCTURE", getRoomStructureKey(structureButton.getText().toString()));

        // The appliance is stored as well; if Save has already run, it carries the values that
        // saveAppliance wrote into it.
        outState.putParcelable("APPLIANCE", appliance);
    }
}
