/*
 * Shows the bedroom air-conditioner state from the ApplianceRepository singleton and lets the user
 * switch it, extending DemoAirConControlActivity with its own layout, views and message choices.
 * The confirm button opens a dialog. Pressing OK swaps values between that shared state and the
 * appliance at index 2 of the repository list, recomputes powerSaving and calls refreshView.
 * refreshView reads the same state object through getSettings and turns its string codes and flags
 * into text, icons and visibility. Helper methods pick string resources from character flag codes,
 * and the options menu adds a home item that opens a web view.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import aircon.frame.AirconState;
import aircon.frame.DeviceStatusHelper;

import app.aircon.BaseFragment;
import app.aircon.TabPagerAdapter;
import app.device.adapter.VendorDeviceState;
import app.sytalin.ModeLabels;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.welrirel.hms.smartlink.web.CocoroHomeWebViewActivity;

import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

public class DemoAirConCleanerControlActivity extends DemoAirConControlActivity {
    /**
     * Both fields are filled in onCreate and used by setStatusIcon. They stay null if the layout
     * lacks those view ids, because findViewById returns null for a missing id.
     */
    private ImageView statusIcon2;
    private TextView statusText2;
    private boolean refreshEnabled = false;
    private int tabIndex = 0;
    /**
     * refreshView gives the state to the fragment at tabIndex in this adapter only when
     * refreshEnabled is true.
     */
    TabPagerAdapter controller;

    @Override
    protected void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                final AirconState state = getSettings();
                // The prompt depends on the mode at click time: confirmOnMessage while editing,
                // confirmOffMessage otherwise, each formatted with state.label.
                final String msg = isEditing() ? getString(StringIds2.confirmOnMessage, state.label)
                        : getString(StringIds2.confirmOffMessage, state.label);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                        DemoAirConCleanerControlActivity.this);
                // The dialog is not cancelable, so back presses and outside touches do not dismiss
                // it. It closes only through OK or Cancel.
                builder.setCancelable(false);
                builder.setMessage(msg);

                builder.setPositiveButton(StringIds2.okText, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // The appliance at index 2 of the repository list is cast to
                        // VendorDeviceState, the same entry getDeviceInfo returns. The cast fails
                        // if another type sits there.
                        VendorDeviceState device =
                                (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(2);
                        // Swap the current settings with the ones kept on the device
                        if (isEditing()) {
                            device.deviceMode = state.targetTemperature;
                            device.firmwareVersion = state.location;
                            // targetTemperature holds a string resource id, which is later passed
                            // to getString. Resetting it, and setting sessionId to the default
                            // text, makes refreshView hide the reverse-operation icon, since it
                            // compares sessionId with that same text.
                            state.targetTemperature = StringIds2.defaultValueText;
                            state.sessionId = getString(StringIds2.defaultValueText);
                            state.initialized = false;
                        } else {
                            state.targetTemperature = device.deviceMode;
                            state.location = device.firmwareVersion;
                            // sessionId is the string resource held in targetTemperature,
                            // formatted with protocolVersion as its argument, so it no longer
                            // equals the default text and the reverse-operation icon is shown.
                            state.sessionId = getString(state.targetTemperature, state.protocolVersion);
                            state.initialized = true;
                        }
                        // powerSaving controls the power icon, the fan-speed icon and the settings
                        // tab in refreshView, so it is recomputed from the updated state before
                        // the redraw.
                        state.powerSaving =
                                DeviceStatusHelper.isAvailable(device,
                                        DemoAirConControlActivity.toRequest(state));
                        refreshView();
                    }
                });
                // A null listener means Cancel only dismisses the dialog and leaves the state and
                // the device unchanged.
                builder.setNegativeButton(StringIds2.cancelText, null);
                builder.create().show();
            }
        });
    }

    @Override
    protected void openEcoGraph() {
        Intent intent = new Intent(this, DemoEcoGraphActivity.class);
        // The explicit intent to DemoEcoGraphActivity is passed to createIntent along with the
        // appliance from getDeviceInfo, and the returned intent is the one started.
        Intent graphIntent =
                DemoEcoGraphActivity.createIntent(
                        intent, getDeviceInfo());
        startActivity(graphIntent);
    }

    @Override
    public AirconState getSettings() {
        // Every reader in this class sees the same repository object, so changes made in the OK
        // handler show up in the next refreshView.
        return ApplianceRepository.getInstance().getBedroomState();
    }

    @Override
    protected void refreshView() {
        AirconState state = getSettings();
        // The room name in extraText is the key into roomBackgrounds. An unknown name falls back
        // to the default background.
        if (roomBackgrounds.containsKey(state.extraText)) {
            findViewById(appliance.ViewIds.background).setBackgroundResource(
                    (Integer) roomBackgrounds.get(state.extraText));
        } else {
            findViewById(appliance.ViewIds.background).setBackgroundResource(ImageIds.defaultBackground);
        }
        getSupportActionBar().setTitle(StringIds2.screenTitle);
        titleText.setText(state.extraText);
        Calendar calendar = Calendar.getInstance();
        DateFormat dateformat = new SimpleDateFormat("HH:mm");
        timeText.setText(dateformat.format(calendar.getTime())
                + getString(StringIds2.timeSuffix));
        // A switch on a String throws NullPointerException when the value is null, so model and
        // serialNumber must be non-null here. Codes "125" and "129" get fixed labels, and any
        // other code is formatted into modelNameFormat.
        switch (state.model) {
            case "125":
                modelText.setText(getString(StringIds2.model125Label));
                break;
            case "129":
                modelText.setText(getString(StringIds2.model129Label));
                break;
            default:
                modelText.setText(getString(StringIds2.modelNameFormat, state.model));
                break;
        }
        final ImageView levelIconView = (ImageView) findViewById(appliance.ViewIds.humidityIcon);
        // Both views are made visible before the switch, so a view hidden earlier for an empty
        // serial reappears once a later refresh has a non-empty one.
        levelIconView.setVisibility(View.VISIBLE);
        serialText.setVisibility(View.VISIBLE);
        switch (state.serialNumber) {
            case "253":
                serialText.setText(getString(StringIds2.serial253Text));
                break;
            case "100":
                serialText.setText(getString(StringIds2.serial100Text));
                break;
            case "0":
                serialText.setText(getString(StringIds2.serialZeroText));
                break;
            case "":
                levelIconView.setVisibility(View.GONE);
                serialText.setVisibility(View.GONE);
                break;
            default:
                serialText.setText(getString(StringIds2.serialFormat, state.serialNumber));
                break;
        }
        updateFanIcon(state.model, state.serialNumber);
        if ("1".equals(state.displayLabel)) {
            labelIcon.setVisibility(View.VISIBLE);
        } else {
            labelIcon.setVisibility(View.GONE);
        }
        // The timer icon is shown only when alerted is set and lastValue is "01". It is enabled
        // only when lastResponse is also "00"; for example, "01" with "02" shows a disabled icon.
        if (state.alerted && "01".equals(state.lastValue)) {
            timerIcon.setVisibility(View.VISIBLE);
            if ("00".equals(state.lastResponse)) {
                timerIcon.setEnabled(true);
            } else {
                timerIcon.setEnabled(false);
            }
        } else {
            timerIcon.setVisibility(View.GONE);
        }
        if (state.ready) {
            readyIcon.setEnabled(true);
        } else {
            readyIcon.setEnabled(false);
        }
        if (state.enabled) {
            modeIcon.setVisibility(View.VISIBLE);
            // statusCode is parsed as hexadecimal, so "0A" gives 10 and enables the icon, while
            // "00" gives 0 and disables it. A string that is not hex throws NumberFormatException.
            int code = Integer.parseInt(state.statusCode, 16);
            modeIcon.setEnabled(code > 0);
        } else {
            modeIcon.setVisibility(View.GONE);
        }
        setIconsVisible(isEditing());
        sessionText.setText(state.sessionId);
        // A result of 0 means no icon. The icon is shown only when an id exists, operationCode is
        // not "00" and powerSaving is set. INVISIBLE keeps the layout space, unlike GONE.
        int modeIconId = getPowerIcon(state.userToken);
        if (modeIconId != 0 && !state.operationCode.equals("00") && state.powerSaving) {
            powerIconView.setVisibility(View.VISIBLE);
            powerIconView.setImageResource(modeIconId);
        } else {
            powerIconView.setVisibility(View.INVISIBLE);
        }
        // Location "44" hides the power icon even when the checks above showed it, so this test
        // must come after them.
        if (state.location.equals("44")) {
            powerIconView.setVisibility(View.INVISIBLE);
        }
        updateErrorIcon(state, state.powerSaving, false);
        int fanIconId = getFanSpeedIcon(state.country);
        // Same rule as the power icon, using the icon id from country and the code in flagCodeB.
        if (fanIconId != 0 && !state.flagCodeB.equals("00") && state.powerSaving) {
            fanSpeedIconView.setVisibility(View.VISIBLE);
            fanSpeedIconView.setImageResource(fanIconId);
        } else {
            fanSpeedIconView.setVisibility(View.INVISIBLE);
        }
        if (state.powerSaving) {
            findViewById(appliance.ViewIds.settingsTabIcon).setEnabled(true);
            findViewById(appliance.ViewIds.settingsTab).setClickable(true);
        } else {
            findViewById(appliance.ViewIds.settingsTabIcon).setEnabled(false);
            findViewById(appliance.ViewIds.settingsTab).setClickable(false);
        }
        if (refreshEnabled) {
            BaseFragment c = (BaseFragment) controller.getEntry(tabIndex).getFragment();
            c.onSettingsLoaded(state);
        }
        setStatusIcon(state.offset);
        setTopInfoText(state.counter);
        setBottomInfoText(state.index);
        final ImageView sessionIconView = (ImageView) findViewById(ViewIds.reverseOperationIcon);
        if (state.sessionId.equals(getString(StringIds2.defaultValueText))) {
            sessionIconView.setVisibility(View.GONE);
        } else {
            sessionIconView.setVisibility(View.VISIBLE);
        }
        // These two icons are only ever made visible here. This method does not hide them again
        // when the flags are false.
        if (state.visible) {
            visibleIcon.setVisibility(View.VISIBLE);
        }
        if (state.debugEnabled) {
            debugIcon.setVisibility(View.VISIBLE);
        }
    }

    private void setStatusIcon(int statusCode) {
        statusText2.setText(ModeLabels.getModeTitle(this, statusCode));
        // The title text comes from ModeLabels for any code. Icons are grouped as 1–2, 3–4, and
        // everything else, including 0 and negatives.
        switch (statusCode) {
            case 1:
            case 2:
                statusIcon2.setImageResource(ImageIds.statusIconModeOneTwo);
                break;
            case 3:
            case 4:
                statusIcon2.setImageResource(ImageIds.statusIconModeThreeFour);
                break;
            default:
                statusIcon2.setImageResource(ImageIds.statusIconOther);
                break;
        }
    }

    private void setTopInfoText(int countValue) {
        TextView infoView = (TextView) findViewById(ViewIds.modeInfoText);
        String infoValue = ModeLabels.getModeSummary(this, countValue);
        // The ModeLabels summary for the counter is inserted into topInfoFormat. setBottomInfoText
        // does the same with the short title and bottomInfoFormat.
        infoView.setText(getString(StringIds2.topInfoFormat, infoValue));
    }

    private void setBottomInfoText(int indexValue) {
        TextView infoView = (TextView) findViewById(ViewIds.statusInfoText);
        String infoValue = ModeLabels.getModeShortTitle(this, indexValue);
        infoView.setText(getString(StringIds2.bottomInfoFormat, infoValue));
    }

    @Override
    protected int getMessageResId(int flagCodeA, float countB, int flagCodeB) {
        int messageResId = StringIds2.messageDefault;
        // flagCodeA is compared with character codes, so 'A' means 65. Example: 'B' with flagCodeB
        // 3 gives messageB2, 'C' with 1 gives messageC1, and a code such as '1' keeps
        // messageDefault.
        switch (flagCodeA) {
            case 'A':
                messageResId = StringIds2.messageA;
                break;
            case 'B':
                if (flagCodeB == 1) {
                    messageResId = StringIds2.messageB1;
                } else if (2 == flagCodeB || 3 == flagCodeB) {
                    messageResId = StringIds2.messageB2;
                } else {
                    messageResId = StringIds2.messageB;
                }
                break;
            case 'C':
                if (flagCodeB == 1) {
                    messageResId = StringIds2.messageC1;
                } else {
                    messageResId = StringIds2.messageC;
                }
                break;
            case 'D':
                messageResId = StringIds2.messageD;
                break;
            case 'E':
                messageResId = StringIds2.messageE;
                break;
        }
        return messageResId;
    }

    @Override
    protected String buildDialogMessage(int flagCodeA, String mode, int flagCodeB) {
        AirconState state = ApplianceRepository.getInstance().getBedroomState();
        // For code '1', a sessionId equal to any of the five state texts gives plainMessage. Any
        // other sessionId gives the same confirmOnMessage the confirm dialog uses while editing.
        if (flagCodeA == '1') {
            boolean specialCase =
                    state.sessionId.equals(getString(StringIds2.stateTextA))
                            || state.sessionId.equals(getString(StringIds2.stateTextB))
                            || state.sessionId.equals(getString(StringIds2.stateTextC))
                            || state.sessionId.equals(getString(StringIds2.stateTextD))
                            || state.sessionId.equals(getString(StringIds2.stateTextE));
            if (specialCase) {
                return getString(StringIds2.plainMessage, state.label);
            }
            return getString(StringIds2.confirmOnMessage, state.label);
        }
        if (flagCodeA == 'E') {
            // For 'E', only flagCodeB exactly 10000 selects messageEFull. Every other value
            // selects messageEPartial.
            if (flagCodeB == 10000) {
                return getString(StringIds2.messageEFull, state.label);
            }
            return getString(StringIds2.messageEPartial, state.label);
        }
        if (flagCodeA == 'B') {
            // For 'B', flagCodeB 2 or 3 selects the alternate text. Other values, and every code
            // not handled above, use messageWithValue with the label and mode.
            if (flagCodeB == 2 || flagCodeB == 3) {
                return getString(StringIds2.messageWithValueAlt, state.label, mode);
            }
            return getString(StringIds2.messageWithValue, state.label, mode);
        }
        return getString(StringIds2.messageWithValue, state.label, mode);
    }

    @Override
    protected String formatValueText(int messageResId, float value, int flagBit) {
        // messageResId is treated as a flag character code, as getMessageResId's switch shows.
        // Example: ('B', 2.5f, 2) resolves to messageB2 and formats it with 2.5.
        int resolvedId = getMessageResId(messageResId, value, flagBit);
        return getString(messageResId == 'E' ? StringIds2.messageE : resolvedId, value);
    }

    @Override
    public VendorDeviceState getDeviceInfo() {
        return (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(2);
    }

    @Override
    protected void setLayout() {
        setContentView(LayoutIds2.activityAirConCleanerControl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These lookups run after super.onCreate and need the views to exist in the content view
        // by then.
        statusIcon2 = (ImageView) findViewById(ViewIds.modeIcon);
        statusText2 = (TextView) findViewById(appliance.ViewIds.extraText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The home item must already be in the menu built by super.onCreateOptionsMenu, because
        // findItem returns null otherwise and setVisible would then throw. Returning true lets the
        // menu show.
        MenuItem homeItem = menu.findItem(ViewIds.homeMenuItem);
        homeItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Returning true marks the home item as handled. Every other item goes to the parent
        // class.
        if (itemId == ViewIds.homeMenuItem) {
            openHomeWebView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openHomeWebView() {
        Intent homeIntent = new Intent(this, CocoroHomeWebViewActivity.class);
        // The web view intent is built from the explicit homeIntent and the fixed arguments null,
        // 2 and "".
        Intent intent =
                CocoroHomeWebViewActivity.createIntent(
                        homeIntent, null,
                        2, "");
        startActivity(intent);
    }

    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * activity instance.
     */
    Handler handler = new Handler();
}
