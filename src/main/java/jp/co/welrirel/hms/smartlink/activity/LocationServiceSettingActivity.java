/*
 * Lets the user set home-location notifications for one appliance, which is taken from saved state
 * or looked up by the id in the launching intent. A switch enables or greys out the radius and
 * summary labels. A dialog with in and out checkboxes writes both flags straight into
 * GeofenceManager, then refreshes the summary text and the apply button. The apply button is
 * enabled only when a home location exists and at least one flag is on; it asks for confirmation
 * and then stores the switch state. Location permissions are requested in onStart through
 * PermissionHelper, and the rationale and denial dialogs report back through onDialogResult with
 * request codes 2 and 3.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import app.sytalin.HttpApiClient;

import dialogs.DialogUtils;

import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONObject;

import permission.PermissionHelper;

import smartlink.appliance.Appliance;
import smartlink.appliance.GeofenceManager;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

public class LocationServiceSettingActivity extends BaseActivity implements HttpApiClient.ResponseCallback, PermissionHelper.PermissionCallback, DialogUtils.ResultListener {
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog. It is final and set from a
     * constant, so it can serve as a switch case label.
     */
    private final int defaultMode = 1;
    protected Appliance appliance = null;
    /**
     * Static, so it refers to the button of the most recently created instance. The dialog's OK
     * handler and onResume re-evaluate its enabled state after the flags change.
     */
    private static Button applyButton = null;
    private String applianceName = null;
    private Handler mainHandler;
    private GeofenceManager geofenceManager;
    private SwitchCompat locationSwitch;
    final PermissionHelper permissionManager = new PermissionHelper();

   @Override
    protected void onCreate(Bundle bundle) {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onCreate <<");
        super.onCreate(bundle);
       geofenceManager = GeofenceManager.getInstance(this);
       Intent intent = getIntent();
       // Saved state wins over the intent, so after recreation the parcelled appliance is used and
       // no new lookup is made.
       if (bundle != null) {
            appliance = bundle.getParcelable("APPLIANCE");
            applianceName = bundle.getString("APPLIANCE_NAME");
        } else {
            // 端末 IDを取得
            String aplianceId = intent.getStringExtra("appliance_id");
            // The looked-up appliance is also recorded as AppModel's current device.
            appliance = AppModel.getInstance().findDevice(aplianceId);
            AppModel.getInstance().setCurrentDevice(appliance);

            applianceName = intent.getStringExtra("appliance_name");
        }
        setContentView(LayoutIds2.activityLocationServiceSetting);

       // Air conditioners hide the appliance note and the whole extra-setting block. Every other
       // type gets a different toolbar title and hides the air-con note instead.
       if (appliance.applianceType.equals("AIR_CON")) {
           ((TextView) findViewById(ViewIds.applianceNoteText)).setVisibility(View.GONE);
           ((TextView) findViewById(ViewIds.extraSettingText)).setVisibility(View.GONE);
           findViewById(ViewIds.extraSettingView).setVisibility(View.GONE);
       } else {
           ((Toolbar) findViewById(ViewIds.toolbar)).setTitle(getString(StringIds2.toolbarTitle));
           ((TextView) findViewById(ViewIds.airConNoteText)).setVisibility(View.GONE);
           ((TextView)findViewById(ViewIds.airConNoteText)).setText(getString(StringIds2.noteMessage));
           ((TextView)findViewById(ViewIds.targetLabelText)).setText(getString(StringIds2.targetLabel));
       }
       // The toolbar must be installed as the action bar before getSupportActionBar can return it;
       // the Up arrow then arrives in onOptionsItemSelected as android.R.id.home.
       setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
       if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       }
       locationSwitch = findViewById(ViewIds.locationSwitch);
       // The switch starts from the stored per-device flag. refreshEnabledState runs before the
       // change listener is attached, so the labels match that initial state.
       boolean checked = geofenceManager.isNotifyOnForDevice(appliance.index);
       locationSwitch.setChecked(checked);
       refreshEnabledState();
       ((LinearLayout) findViewById(ViewIds.locationMapRow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openApplianceDetail();
            }
        });
       ((LinearLayout) findViewById(ViewIds.notifyTimingRow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the managed-dialog API, onCreateDialog builds the dialog only the first
                // time and later calls re-show the same instance; that is why its onShow listener
                // re-reads the flags.
                showDialog(defaultMode);
            }
        });
        // キャンセルボタンの設定
       Button backButton = (Button) findViewById(ViewIds.cancelButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // 反映ボタンの設定
        applyButton = (Button) findViewById(ViewIds.applyButton);
        // Evaluated here and again in onResume and after the dialog's OK, because home location
        // and flags can change between those points.
        applyButton.setEnabled(isLocationUsable());
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLocationChange();
            }
        });

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshEnabledState();
            }
        });

        // Created at the end of onCreate but before onStart, so the permission callbacks that post
        // to it find it set.
        mainHandler = new Handler(getMainLooper());

    }

    /**
     * Joins the enabled labels with a comma and appends the suffix. For example, in and out both
     * on give gpsInLabel + "," + gpsOutLabel + summarySuffix, out only gives gpsOutLabel +
     * summarySuffix, and neither gives just the suffix.
     */
    private void updateLocationSummary() {
        boolean gpsIn = geofenceManager.isGpsInNotifyDevice(appliance.index);
        boolean gpsOut = geofenceManager.isGpsOutNotifyDevice(appliance.index);
        String summary = "";
        if (gpsIn) summary += getString(StringIds2.gpsInLabel);
        if (gpsOut) {
            if (gpsIn) {
                summary += ",";
            }
            summary += getString(StringIds2.gpsOutLabel);
        }
        summary += getString(StringIds2.summarySuffix);
        TextView textView = (TextView)findViewById(ViewIds.locationSummaryText);
        textView.setText(summary);
    }
    /**
     * True only when a home location is stored and at least one of the in and out flags is on for
     * this appliance.
     */
    private boolean isLocationUsable() {
        return geofenceManager.hasHomeLocation()
                && (geofenceManager.isGpsInNotifyDevice(appliance.index)
                        || geofenceManager.isGpsOutNotifyDevice(appliance.index));
    }

    /**
     * Dialog holding the in and out checkboxes from dialogNotifyTiming. OK commits both checkbox
     * states to GeofenceManager; Cancel, back or dismiss leave the stored flags unchanged.
     */
    private class LocationPermissionDialog extends AlertDialog {
        Context context;
        LinearLayout contentView;

        /**
         * Enables OK only while at least one box is checked, so both flags cannot be saved off
         * from here. getButton only returns the button after the dialog is shown; this is reached
         * from the checkbox listeners, which fire when onShow's setChecked changes a box.
         */
        private void updateOkButton(boolean location1, boolean location2) {
            View okButton = getButton(DialogInterface.BUTTON_POSITIVE);
            if (location1 || location2) {
                    okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }

        }

        public LocationPermissionDialog(Context context) {
            super(context);
            this.context = context;
            // Tapping outside does not close the dialog; only the buttons or back do.
            setCanceledOnTouchOutside(false);
            contentView = (LinearLayout) getLayoutInflater().inflate(LayoutIds2.dialogNotifyTiming, null);
            setView(contentView);
            setOnCancelListener(
                    new OnCancelListener() {
                        public void onCancel(final DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });

            // Title, message and both buttons are set in the constructor, before the dialog is
            // first shown.
            setupButtons( StringIds2.notifyTimingTitle, StringIds2.notifyTimingMessage,StringIds2.okLabel, StringIds2.cancelLabel);
            CheckBox checkIn = (CheckBox)contentView.findViewById(ViewIds.notifyInCheckBox);
            CheckBox checkOut = (CheckBox)contentView.findViewById(ViewIds.notifyOutCheckBox);
            checkIn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Each listener reads the other box's current state; the argument order does
                    // not matter because updateOkButton only ORs the two values.
                    CheckBox check2 = (CheckBox)contentView.findViewById(ViewIds.notifyOutCheckBox);
                    updateOkButton(isChecked,check2.isChecked());
                }
            });
            checkOut.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    CheckBox check2 = (CheckBox)contentView.findViewById(ViewIds.notifyInCheckBox);
                    updateOkButton(isChecked,check2.isChecked());
                }
            });
            // Each showing re-reads the stored flags, so unsaved ticks from an earlier cancelled
            // showing of this reused dialog are discarded.
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    CheckBox checkInOut = (CheckBox)contentView.findViewById(ViewIds.notifyInCheckBox);
                    CheckBox checkOutOut = (CheckBox)contentView.findViewById(ViewIds.notifyOutCheckBox);
                    syncCheckboxes(checkInOut, checkOutOut);
                }
            });
        }

        private void syncCheckboxes(CheckBox inBox, CheckBox outBox) {
            boolean inOn = geofenceManager.isGpsInNotifyDevice(appliance.index);
            boolean outOn = geofenceManager.isGpsOutNotifyDevice(appliance.index);
            inBox.setChecked(inOn);
            outBox.setChecked(outOn);
        }

        private void setupButtons(int titleId, int messageId, int okId, int cancelId) {
            String title = context.getString(titleId);
            String message = context.getString(messageId);

            setTitle(title);
            setMessage(message);

            setButton(BUTTON_POSITIVE, context.getString(okId),
                    new OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The dialog's findViewById searches the content view set with
                            // setView, where both checkboxes live.
                            CheckBox checkInOut = (CheckBox)LocationPermissionDialog.this.findViewById(ViewIds.notifyInCheckBox);
                            CheckBox checkOutOut = (CheckBox)LocationPermissionDialog.this.findViewById(ViewIds.notifyOutCheckBox);
                            Appliance device = appliance;
                            int devId = device.index;
                            String applianceType = device.applianceType;

                            boolean checkIn = checkInOut.isChecked();
                            // Both flags are written on every OK, true or false, along with the
                            // appliance's index and type.
                            if (checkIn) geofenceManager.updateInNotify(true, devId, applianceType);
                            else  geofenceManager.updateInNotify(false, devId, applianceType);

                            boolean checkOut = checkOutOut.isChecked();
                            if  (checkOut) geofenceManager.updateOutNotify(true, devId, applianceType);
                            else  geofenceManager.updateOutNotify(false, devId, applianceType);
                            // The summary and the apply button both depend on the flags just
                            // written, so they are refreshed before dismissing.
                            updateLocationSummary();
                            applyButton.setEnabled(isLocationUsable());
                            dialog.dismiss();
                        }
                    });

            setButton(BUTTON_NEGATIVE, context.getString(cancelId),
                    new OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
        }

    }



    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Returns no dialog when isRedirected reports true.
        if (isRedirected()) {
            return null;
        }

        switch (id) {
            case defaultMode:
                Dialog dialog = new LocationPermissionDialog(this);
                return dialog;
            default:
                return  super.onCreateDialog(id, args);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any DialogUtils dialog when the screen leaves the foreground.
        DialogUtils.dismissDialog(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in onPermissionsReady. If any permission is not granted,
        // the dialog that leads to app settings is posted. An empty result array leaves
        // all_granted true, so no dialog follows.
        if (requestCode == 1) {
            DialogUtils.dismissDialog(this);

            for (int i=0; i < grantResults.length; i++) {
                Log.d(this.getClass().getName(), "permission = " + permissions[i] + ", grants = " + grantResults[i]);
            }
            boolean all_granted = true;
            for (int i=0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    all_granted = false;
                    break;
                }
            }
            if (all_granted == false) {
                postBackgroundPermissionDialog();
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        // Runtime permissions exist only from API 23. Because this runs in onStart, the helper is
        // consulted again each time the screen becomes visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionManager.setActivity(this);
            permissionManager.setCallback(this);
            permissionManager.requestPermissions();
        }
    }
    @Override
    public void onError3(String operation, int arg1, String arg2) {

    }

    @Override
    public void onComplete(String s, JSONObject jsonObject) {

    }

    /**
     * Code 2 comes from the rationale dialog: OK goes on to the system request and cancel closes
     * the screen. Code 3 comes from the background dialog: OK opens this app's settings page and
     * cancel closes the screen. Other codes are ignored.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    onPermissionsReady();
                } else {
                    finish();
                }
                return;
            case 3:
                if (resultCode == RESULT_OK) {
                    startSettingsIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                } else {
                    finish();
                }
                return;
        }
    }



    @Override
    public void onPermissionsReady() {
        // Request code 1 is what onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, permissionManager.getPermissions(), 1);
    }

    @Override
    public void onShowRationale() {
        // Posted through mainHandler so the dialog is built on the main looper.
        mainHandler.post(() -> showLocationPermissionDialog());
    }

    private void showLocationPermissionDialog() {
        String bodyText = getString(StringIds2.locationPermissionMessage);
        // The body text is picked by OS level: one text for exactly API 29, another for API 30 and
        // above, and the default below 29.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
        {
            bodyText = getString(StringIds2.locationPermissionMessageQ);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bodyText = getString(StringIds2.locationPermissionMessageR);
        }

        DialogUtils.showConfirmDialog(this, 2, getString(StringIds2.permissionDialogTitle),
                bodyText, getString(StringIds2.grantPermissionLabel), getString(StringIds2.permissionCancelLabel));
    }
    private void showBackgroundPermissionDialog() {
        String bodyText = getString(StringIds2.backgroundPermissionMessage);
        // From API 30, PackageManager supplies the system's own label for the background location
        // option, and that label is inserted into the message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PackageManager pm = getPackageManager();
            CharSequence label = pm.getBackgroundPermissionOptionLabel();

            bodyText = getString(StringIds2.backgroundPermissionMessageWithLabel, label);
        }
        DialogUtils.showConfirmDialog(this, 3, getString(StringIds2.permissionDialogTitle),
                bodyText, getString(StringIds2.openSettingsLabel), getString(StringIds2.permissionCancelLabel));
    }
    private void postBackgroundPermissionDialog() {
        mainHandler.post(() -> showBackgroundPermissionDialog());
    }

    /**
     * The package: URI targets this app's details page. If no activity can handle the intent, the
     * exception is only printed and the screen stays open.
     */
    public void startSettingsIntent(String action) {
        Intent i = new Intent(action);
        try {
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + this.getPackageName()));
            startActivityForResult(i, 4);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    private void openApplianceDetail() {
        ScreenNavigator  navigator = ScreenNavigator.getInstance();
        navigator.openLocationMap(this, appliance, applianceName);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onSaveInstanceState <<");
        super.onSaveInstanceState(outState);
        // Stored so that onCreate and onRestoreInstanceState can rebuild the screen without the
        // intent lookup.
        outState.putParcelable("APPLIANCE", appliance);
        outState.putString("APPLIANCE_NAME", applianceName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        // 保存されたダイアログは復元しない
        savedInstanceState.remove("android:savedDialogs");
        super.onRestoreInstanceState(savedInstanceState);
        // Re-read here even though onCreate already restored them from the same bundle.
        appliance = savedInstanceState.getParcelable("APPLIANCE");
        applianceName = savedInstanceState.getString("APPLIANCE_NAME");

    }


    @Override
    protected void onResume() {
        super.onResume();

        if (geofenceManager.hasHomeLocation()) {
            TextView locationLabel = (TextView)findViewById(ViewIds.radiusText);
            int radius = geofenceManager.getRadius();
            String distance;
            // Example: a radius of 850 shows as "850m"; 1500 becomes 1500/1000 = 1 by integer
            // division and shows as "1km".
            if (radius < 1000) {
                distance = radius + "m";
                distance =  getString(StringIds2.radiusFormat, distance);
            } else {
                radius = radius/1000;
                distance = radius + "km";
                distance =  getString(StringIds2.radiusFormat, distance);
            }
            locationLabel.setText(distance);
        }

        // Refreshed on every resume so the summary and the apply button reflect the current flags
        // when the screen returns to the front.
        updateLocationSummary();
        applyButton.setEnabled(isLocationUsable());
    }

    /**
     * Picks one of four confirmation texts, by air-con or other type and by whether the switch is
     * on.
     */
    private void confirmLocationChange() {

        String message;
        if (appliance.applianceType.equals("AIR_CON")) {
            if (locationSwitch.isChecked()) {
                message = getString(StringIds2.airConNotifyOnConfirm);
            } else {
                message = getString(StringIds2.airConNotifyOffConfirm);
            }

        } else {
            if (locationSwitch.isChecked()) {
                message = getString(StringIds2.notifyOnConfirm);
            } else {
                message = getString(StringIds2.notifyOffConfirm);
            }
        }
        String title = getString(StringIds2.okLabel);
        String label = getString(StringIds2.cancelLabel);
        showConfirmMessage(message, title, label, false, new ConfirmCallback() {

            @Override
            public void onPositive() {
                boolean checked = locationSwitch.isChecked();
                int index = appliance.index;
                // isNotifyOn decides whether this index's switch state is written with
                // setNotifySetting or added with appendNotifySetting; the screen closes
                // afterwards.
                if (geofenceManager.isNotifyOn(index)) geofenceManager.setNotifySetting(index, checked);
                else geofenceManager.appendNotifySetting(index, checked);
                finish();

            }

            @Override
            public void onNegative() {

            }

        });

    }
    /**
     * Enables or greys out the radius and summary text and their captions to follow the switch.
     * The null check covers calls made before locationSwitch is assigned.
     */
    private void refreshEnabledState() {
        if (locationSwitch!=null) {
            boolean checked = locationSwitch.isChecked();
            TextView locationLabel = (TextView)findViewById(ViewIds.radiusText);
            locationLabel.setEnabled(checked);
            locationLabel = (TextView)findViewById(ViewIds.radiusCaption );
            locationLabel.setEnabled(checked);
            locationLabel = (TextView)findViewById(ViewIds.locationSummaryText );
            locationLabel.setEnabled(checked);
            locationLabel = (TextView)findViewById(ViewIds.summaryCaption);
            locationLabel.setEnabled(checked) ;
        }
    }
}
