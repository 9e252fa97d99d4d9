/*
 * Lets the user switch an on/off setting of an appliance and sends the change to the device
 * through the DeviceControlApi session held by AppModel. onCreate reads the appliance, the
 * availability flag and the setting mode, fills the feature description, then either presets the
 * switch on (mode 1) or asks the device for its status. The confirm button leads, through a dialog
 * where needed, to sendPowerCommand, which builds a per-type command array and posts it. An
 * accepted control yields an id that is polled until success, failure or a poll limit. Every
 * network reply arrives in onComplete or onError3 and is moved onto the UI handler; every ending
 * goes through exitSetting or handleCommandError, which pick the next screen.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.sytalin.DeviceControlApi;
import app.sytalin.FrameBuilder;
import app.sytalin.HttpApiClient;

import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.apdu.ApduCommands;
import app.apdu.DeviceStatusResponse;
import app.apdu.StatusUtils;

import aircon.frame.CommandBuilder;
import aircon.frame.DeviceStatusHelper;
import aircon.frame.FrameParser;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import common.MenuIds;
import smartlink.appliance.ModelCatalog;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import common.ViewIds;

public class CocoroAirSettingActivity extends BaseActivity implements HttpApiClient.ResponseCallback {
    /**
     * Set to this in onCreate and used as the navigation context when leaving for the appliance
     * control screen.
     */
    private CocoroAirSettingActivity hostActivity;
    protected DeviceControlApi commandSession;
    protected Appliance appliance = null;
    /**
     * Defaults to true when the intent lacks the extra. It chooses which feature description is
     * built for AIR_CON appliances and is saved and restored with the instance state.
     */
    private boolean cocoroAirAvailable;
    private SwitchCompat powerToggle;
    private ModelCatalog activityHelper;
    /**
     * Static, so the value is shared by every instance and outlives a single activity. Value 1 is
     * the setup flow: the switch is preset on, back is blocked, there is no options menu, the
     * four-way confirm dialog is used, and the exit goes to openApplianceSetting. Any other value
     * is the normal control flow, which reads the live status first.
     */
    private static int settingMode;

    /**
     * Counts result polls for the current control. It is reset to 0 when a control is accepted and
     * on every terminal poll status.
     */
    private int pollCount = 0;
    /**
     * The deviceId returned by an accepted control. It is sent as the only id in each result poll.
     */
    private String pendingCommandId = "";
    private Handler handler = null;
    /**
     * The on/off state the device reported, or true in mode 1. It restores the switch after a
     * failed control and picks the confirmation wording in confirmStateChange.
     */
    private boolean currentState = false;

    /**
     * Puts the appliance in twice, as its key string and as a Parcelable. onCreate reads the
     * Parcelable together with the availability flag and the mode.
     */
    public static Intent createSettingIntent(Intent intent, Appliance appliance,
            boolean isCocoroAir, int settingMode) {
        intent.setAction("jp.co.welrirel.hms.smartlink.COCOROAIR_SETTING");
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("APPLIANCE", appliance);
        intent.putExtra("cocoroair_available", isCocoroAir);
        intent.putExtra("cocoroair_setting_mode", settingMode);
        return intent;
    }

    /**
     * Non-air-con command: passes "1" for on or "0" for off to ApduCommands.buildCommandI, using
     * the activity's commandSession.
     */
    private JSONArray buildSimpleCommand(DeviceControlApi controlApi, boolean powerOn) throws JSONException {
        return ApduCommands.buildCommandI(commandSession, powerOn ? "1" : "0");
    }

    /**
     * Air-con power-only command. The frame size comes from the model number in
     * resolveManufactureYear, parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException. Entry 0x11 is "01" or "00", and the frame is wrapped as a single
     * property status whose code is String.format("%2x", 0xFA), which gives "fa".
     */
    private JSONArray buildAirConPowerCommand(DeviceControlApi controlApi, boolean powerOn) throws JSONException {
        JSONArray commands = new JSONArray();
        int modelType = Integer.parseInt(appliance.resolveManufactureYear());
        FrameBuilder builder = new FrameBuilder(FrameBuilder.fullEpcBitTable, 0x11, CommandBuilder.modelFrameSize(modelType));
        builder.addEntry(0x11, powerOn ? "01" : "00");
        commands.put(controlApi.createPropertyStatus(String.format("%2x", 0xFA), builder.buildFrame(), 2).toJson());
        return commands;
    }

    /**
     * Used instead of the power-only command when FrameParser.isBit5Set holds. Only entries 0x11
     * and 0x40 follow powerOn; entries 0x41, 0x42 and 0x48 are always "00".
     */
    private JSONArray buildAirConFullCommand(DeviceControlApi controlApi, boolean powerOn) throws JSONException {
        JSONArray commands = new JSONArray();
        int modelType = Integer.parseInt(appliance.resolveManufactureYear());
        FrameBuilder builder = new FrameBuilder(FrameBuilder.fullEpcBitTable, 0x11, CommandBuilder.modelFrameSize(modelType));
        if (powerOn) {
            builder.addEntry(0x11, "01");
            builder.addEntry(0x40, "80");
        } else {
            builder.addEntry(0x11, "00");
            builder.addEntry(0x40, "00");
        }
        builder.addEntry(0x41, "00");
        builder.addEntry(0x42, "00");
        builder.addEntry(0x48, "00");
        commands.put(controlApi.createPropertyStatus(String.format("%2x", 0xFA), builder.buildFrame(), 2).toJson());
        return commands;
    }

    /**
     * Asks for the outcome of the control named by pendingCommandId. The reply comes back to
     * onComplete as "control/controlResult".
     */
    private void requestCommandResult() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> checkCommandResultReq <<");
        }
        String[] deviceIds = { pendingCommandId };
        commandSession.fetchControlResult(appliance.token,
                AppModel.getInstance().getAppInfo(), deviceIds, this);
    }

    /**
     * Handles the reply to sendControl, reading only the first parsed result. An errorCode equal
     * to the string "null" means accepted: its deviceId becomes the poll id, pollCount restarts,
     * and the first poll runs after 2000 ms. Any other code shows a rejected or a failed message,
     * and dismissing it leaves through exitSetting.
     */
    private void onCommandDeviceCompleted(JSONObject response) throws JSONException {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> commandCompleted <<");
        }
        DeviceControlApi.ControlList controlList = commandSession.createControlList();
        DeviceControlApi.ControlList.ControlResult result =
                (DeviceControlApi.ControlList.ControlResult) controlList.parseControlResults(response).get(0);
        if (result.errorCode.compareTo("null") == 0) {
            pendingCommandId = result.deviceId;
            pollCount = 0;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestCommandResult();
                }
            }, 2000);
        } else {
            String errorMessage;
            if (result.errorCode.compareTo(ErrorCodes.CONTROL_REJECTED) == 0) {
                errorMessage = getString(StringIds2.errorControlRejected);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorControlRejected) + "  getErrorCode:" + result.errorCode);
                }
            } else {
                errorMessage = getString(StringIds2.errorControlFailed);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorControlFailed) + "  getErrorCode:" + result.errorCode);
                }
            }
            final String message = errorMessage;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    showMessage(message, new MessageCallback() {
                        @Override
                        public void onDismissed(int result) {
                            exitSetting();
                        }
                    });
                }
            });
        }
    }

    /**
     * Handles one poll reply. "success" or "unmatch" shows the completion message. "wait" or
     * "exec" re-polls after 1000 ms while pollCount is below 20, so starting from 0 there are at
     * most 20 re-polls, and the 21st pending reply counts as a failure. "error" fails at once. Any
     * other status ends polling with no message and leaves the progress dialog up.
     */
    private void onCommandResultCompleted(JSONObject response) throws JSONException {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> commandResultCompleted <<");
        }
        DeviceControlApi.ControlStatus status = commandSession.createControlStatus();
        status.fromJson(response.getJSONArray("resultList").getJSONObject(0));
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), status.getStatus());
        }
        boolean done = false;
        String errorCode = null;
        if (status.getStatus().compareTo("success") == 0 || status.getStatus().compareTo("unmatch") == 0) {
            pollCount = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    showCommandSuccess();
                }
            });
        } else if (status.getStatus().compareTo("wait") == 0 || status.getStatus().compareTo("exec") == 0) {
            if (pollCount < 20) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestCommandResult();
                    }
                }, 1000);
                pollCount++;
            } else {
                pollCount = 0;
                errorCode = status.getErrorCode();
                done = true;
            }
        } else if (status.getStatus().compareTo("error") == 0) {
            pollCount = 0;
            errorCode = status.getErrorCode();
            done = true;
        }
        // On failure the switch reverts to currentState before the message appears.
        // RESULT_NOT_APPLIED and RESULT_REJECTED get their own texts; any other code, including
        // null, gets the general error.
        if (done) {
            String errorMessage;
            if (errorCode != null && errorCode.compareTo(ErrorCodes.RESULT_NOT_APPLIED) == 0) {
                errorMessage = getString(StringIds2.errorControlNotApplied);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorControlNotApplied) + "  getErrorCode:" + errorCode);
                }
            } else if (errorCode != null && errorCode.compareTo(ErrorCodes.RESULT_REJECTED) == 0) {
                errorMessage = getString(StringIds2.errorControlRejected);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorControlRejected) + "  getErrorCode:" + errorCode);
                }
            } else {
                errorMessage = getString(StringIds2.errorGeneral);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorGeneral) + "  getErrorCode:" + errorCode);
                }
            }
            final String message = errorMessage;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    setToggleChecked(currentState);
                    showMessage(message, new MessageCallback() {
                        @Override
                        public void onDismissed(int result) {
                            exitSetting();
                        }
                    });
                }
            });
        }
    }

    /**
     * Transport-level failure reported by the client. The work is posted to the handler so that
     * the progress dialog and the message are handled on the UI thread.
     */
    @Override
    public void onError3(String method, final int errorCode, final String errorMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                handleCommandError(method, errorCode, errorMessage);
            }
        });
    }

    /**
     * Dispatches on the API method name. For a status reply, AIR_CON reads the code from
     * DeviceStatusHelper.parseTimeInfo and treats exactly "01" as on; other types use
     * StatusUtils.isFlagOneSet. currentState is written here and read later by the posted
     * runnable, which copies it into the switch.
     */
    @Override
    public void onComplete(String method, JSONObject result) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onComplete <<");
        }
        try {
            if (method.compareTo("control/deviceStatus") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });
                if (appliance.applianceType.equals("AIR_CON")) {
                    String combined = DeviceStatusHelper.parseTimeInfo(result).getCode();
                    currentState = "01".equals(combined);
                } else {
                    currentState = StatusUtils.isFlagOneSet(result);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setToggleChecked(currentState);
                    }
                });
            } else if (method.compareTo("control/deviceControl") == 0) {
                onCommandDeviceCompleted(result);
            } else if (method.compareTo("control/controlResult") == 0) {
                onCommandResultCompleted(result);
            } else {
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), "Not support command:" + method);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleCommandError(method, -1, ErrorCodes.PARSE_ERROR);
                }
            });
        } catch (DeviceStatusHelper.DeviceStatusException e) {
            e.printStackTrace();
        }
    }


    /**
     * error -1 means the client put a code in errorMessage: connection, server busy (shown with
     * the rejected text), session expired, or anything else as general. Session expiry sets
     * pendingStateFlag, so dismissing the message opens the appliance list. Otherwise the screen
     * leaves and finishes only for status or control requests; a failed result poll leaves the
     * user on this screen.
     */
    protected void handleCommandError(final String method, final int error, final String errorMessage) {
        String message;
        if (error == -1) {
            if (errorMessage.equals(ErrorCodes.CONNECTION_ERROR)) {
                message = getString(StringIds2.errorConnection);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorConnection));
                }
            } else if (errorMessage.equals(ErrorCodes.SERVER_BUSY)) {
                message = getString(StringIds2.errorControlRejected);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorControlRejected));
                }
            } else if (errorMessage.equals(ErrorCodes.SESSION_EXPIRED)) {
                message = getString(StringIds2.errorSessionExpired);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorSessionExpired));
                }
                pendingStateFlag = true;
            } else {
                message = getString(StringIds2.errorGeneral);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorGeneral));
                }
            }
        } else {
            message = getString(StringIds2.errorGeneral);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.errorGeneral) + "  getErrorCode:" + error);
            }
        }
        showMessage(message, new MessageCallback() {
            @Override
            public void onDismissed(int result) {
                if (pendingStateFlag) {
                    pendingStateFlag = false;
                    ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
                } else {
                    if (method.equals("control/deviceStatus") || method.equals("control/deviceControl")) {
                        if (settingMode == 1) {
                            openApplianceSetting();
                        } else {
                            ScreenNavigator.getInstance().openApplianceControl(
                                    hostActivity, appliance, false, false, false, null, null);
                        }
                        finish();
                    }
                }
            }
        });
    }

    /**
     * In mode 1 the back key is swallowed and a centered long toast is shown, so setup can only be
     * left through the dialogs.
     */
    @Override
    public void onBackPressed() {
        if (settingMode == 1) {
            Toast toast = Toast.makeText(this, getText(StringIds2.backDisabledDuringSetup), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }
        // When isRedirected reports true, the rest of setup is skipped, so fields such as handler
        // and appliance stay unset.
        if (isRedirected()) {
            return;
        }
        hostActivity = this;
        setContentView(LayoutIds2.activityCocoroAirSetting);
        activityHelper = new ModelCatalog();
        // Created on the thread running onCreate, the UI thread, before any request is sent,
        // because every network callback posts its UI work here.
        handler = new Handler();
        commandSession = AppModel.getInstance().getMasterData();
        Intent intent = getIntent();
        // Saved state wins over the intent after recreation. Only the fresh-start path registers
        // the appliance as AppModel's current device.
        if (savedInstanceState != null) {
            appliance = savedInstanceState.getParcelable("APPLIANCE");
            cocoroAirAvailable = savedInstanceState.getBoolean("COCOROAIR_AREA");
            settingMode = savedInstanceState.getInt("COCOROAIR_MODE");
        } else {
            intent.getStringExtra("appliance_id");
            appliance = intent.getParcelableExtra("APPLIANCE");
            AppModel.getInstance().setCurrentDevice(appliance);
            cocoroAirAvailable = intent.getBooleanExtra("cocoroair_available", true);
            settingMode = intent.getIntExtra("cocoroair_setting_mode", 0);
        }
        setSupportActionBar((Toolbar)findViewById(ViewIds.toolbar));
        LinearLayout cocoroAirDesc = (LinearLayout)findViewById(ViewIds.cocoroAirDescriptionLayout);
        cocoroAirDesc.setVisibility(View.VISIBLE);
        TextView featureText = (TextView)findViewById(ViewIds.cocoroAirFeatureText);
        featureText.setText(buildFeatureText());
        powerToggle = (SwitchCompat)findViewById(ViewIds.cocoroAirSwitch);
        // The switch starts off until mode 1 presets it or the status reply sets it from the
        // device.
        powerToggle.setChecked(false);
        LinearLayout bottomBar = (LinearLayout)findViewById(ViewIds.bottomButtonLayout);
        bottomBar.setVisibility(View.VISIBLE);
        Button confirmButton = (Button)findViewById(ViewIds.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 always asks with one of four messages. Other modes ask only for AIR_CON
                // appliances.
                if (settingMode == 1) {
                    confirmStateChange();
                } else {
                    confirmPowerToggle();
                }
            }
        });
        // Mode 1 assumes the current state is on without asking the device. Other modes show
        // progress and wait for the status reply.
        if (settingMode == 1) {
            currentState = true;
            setToggleChecked(currentState);
        } else {
            requestDeviceStatus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The close item is offered only outside mode 1, matching the blocked back key there.
        if (settingMode != 1) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(MenuIds.menuCocoroAirSetting, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menuClose) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        isRedirected();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same keys onSaveInstanceState writes. These keys differ from the intent extra
        // names, so the two sources cannot be swapped.
        appliance = savedInstanceState.getParcelable("APPLIANCE");
        cocoroAirAvailable = savedInstanceState.getBoolean("COCOROAIR_AREA");
        settingMode = savedInstanceState.getInt("COCOROAIR_MODE");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        outState.putParcelable("APPLIANCE", appliance);
        outState.putBoolean("COCOROAIR_AREA", cocoroAirAvailable);
        outState.putInt("COCOROAIR_MODE", settingMode);
    }

    /**
     * Parses readProperty into DeviceStatusResponse. If getValueC is below 3, a single sentence is
     * returned, picked by cocoroAirAvailable. Otherwise the text is built as header, optional
     * parts, then footer. For example, with value 4, flagI set, flagD unset, flagDFlag set and
     * flagM unset, the result is header + version4 + flagI + footer.
     */
    private String buildDeviceFeatureText() {
        String value = appliance.readProperty();
        DeviceStatusResponse statusData = DeviceStatusResponse.fromString(value);
        if (statusData.getValueC() < 3) {
            if (cocoroAirAvailable) {
                return getString(StringIds2.cocoroAirBasicFeatureAvailable);
            }
            return getString(StringIds2.cocoroAirBasicFeatureUnavailable);
        }
        StringBuffer builder = new StringBuffer("");
        builder.append(getString(StringIds2.cocoroAirFeatureHeader));
        if (statusData.getValueC() >= 4) {
            builder.append(getString(StringIds2.cocoroAirFeatureVersion4));
        }
        if (statusData.isFlagI()) {
            builder.append(getString(StringIds2.cocoroAirFeatureFlagI));
        } else {
            builder.append(getString(StringIds2.cocoroAirFeatureNoFlagI));
        }
        if (statusData.isFlagD()) {
            builder.append(getString(StringIds2.cocoroAirFeatureFlagD));
        }
        if (!statusData.isFlagDFlag()) {
            builder.append(getString(StringIds2.cocoroAirFeatureNoFlagDFlag));
        }
        if (statusData.isFlagM()) {
            builder.append(getString(StringIds2.cocoroAirFeatureFlagM));
        }
        builder.append(getString(StringIds2.cocoroAirFeatureFooter));
        return builder.toString();
    }

    /**
     * Appends the header, then one sentence for each FrameParser check that holds: status byte of
     * at least 24, bit 5, bit 2, bit 1, and the option flag. readProperty is read again for each
     * check, and no footer is added.
     */
    private String buildAirConFeatureText() {
        StringBuffer builder = new StringBuffer("");
        builder.append(getString(StringIds2.airConFeatureHeader));
        if (FrameParser.getStatusByte(appliance.readProperty()) >= 24) {
            builder.append(getString(StringIds2.airConFeatureStatusByte24));
        }
        if (FrameParser.isBit5Set(appliance.readProperty())) {
            builder.append(getString(StringIds2.airConFeatureBit5));
        }
        if (FrameParser.hasBit2(appliance.readProperty())) {
            builder.append(getString(StringIds2.airConFeatureBit2));
        }
        if (FrameParser.isBit1Set(appliance.readProperty())) {
            builder.append(getString(StringIds2.airConFeatureBit1));
        }
        if (FrameParser.hasOptionFlag(appliance.readProperty())) {
            builder.append(getString(StringIds2.airConFeatureOption));
        }
        return builder.toString();
    }

    /**
     * Only an available AIR_CON appliance gets the air-con text. Every other case, including an
     * unavailable air-con, uses the device text.
     */
    private String buildFeatureText() {
        if (cocoroAirAvailable) {
            if (appliance.applianceType.equals("AIR_CON")) {
                return buildAirConFeatureText();
            }
            return buildDeviceFeatureText();
        }
        return buildDeviceFeatureText();
    }

    private void requestDeviceStatus() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), " 機器ステータス情報を取得要求実行");
        }
        // This progress is dismissed in onComplete under "control/deviceStatus", or on error.
        showProgress(getString(StringIds2.progressGettingStatus));
        commandSession.getStatus(appliance.token,
                AppModel.getInstance().getAppInfo(), appliance.groupId, appliance.deviceId, this);
    }

    /**
     * Common exit after messages. Mode 1 continues the setup chain through openApplianceSetting;
     * otherwise it returns to the appliance control screen. Both paths finish this activity.
     */
    private void exitSetting() {
        if (settingMode == 1) {
            openApplianceSetting();
        } else {
            ScreenNavigator.getInstance().openApplianceControl(hostActivity, appliance,
                    false, false, false, null, null);
        }
        finish();
    }

    /**
     * Wraps the status list into a one-device payload and sends it. The reply reaches onComplete
     * as "control/deviceControl". A JSON failure shows the general error, and dismissing it leaves
     * through exitSetting.
     */
    private void sendCommandStatus(JSONArray statusList) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> requestCommandDevice <<");
        }
        try {
            JSONObject deviceEntry = new JSONObject();
            // The payload deviceId is appliance.index. sytalinNode and sytalinObject are groupId
            // and deviceId.
            deviceEntry.put("deviceId", appliance.index);
            deviceEntry.put("sytalinNode", appliance.groupId);
            deviceEntry.put("sytalinObject", appliance.deviceId);
            deviceEntry.put("status", statusList);

            JSONArray devices = new JSONArray();
            devices.put(deviceEntry);

            commandSession.sendControl(appliance.token,
                    AppModel.getInstance().getAppInfo(),
                    AppModel.getInstance().getAccountInfo().getAddress(),
                    devices, this);
        } catch (JSONException e) {
            e.printStackTrace();
            dismissProgress();
            showMessage(getString(StringIds2.errorGeneral), new MessageCallback() {
                @Override
                public void onDismissed(int result) {
                    exitSetting();
                }
            });
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.errorGeneral));
            }
        }
    }

    /**
     * Chooses the command builder: AIR_CON with bit 5 set uses the full frame, any other AIR_CON
     * uses the power-only frame, and all other types use the simple command. The progress text is
     * shown after the send call and depends only on powerOn.
     */
    private void sendPowerCommand(boolean powerOn) {
        try {
            JSONArray statusList;
            if (appliance.applianceType.equals("AIR_CON")) {
                if (FrameParser.isBit5Set(appliance.readProperty())) {
                    statusList = buildAirConFullCommand(commandSession, powerOn);
                } else {
                    statusList = buildAirConPowerCommand(commandSession, powerOn);
                }
            } else {
                statusList = buildSimpleCommand(commandSession, powerOn);
            }
            sendCommandStatus(statusList);
        } catch (JSONException e) {
        }
        if (cocoroAirAvailable) {
            if (powerOn) {
                showProgress(getString(StringIds2.progressTurningOn));
            } else {
                showProgress(getString(StringIds2.progressTurningOff));
            }
        } else {
            if (powerOn) {
                showProgress(getString(StringIds2.progressTurningOn));
            } else {
                showProgress(getString(StringIds2.progressTurningOff));
            }
        }
    }

    /**
     * The null guard lets posted status or failure callbacks run even if the switch was never
     * looked up.
     */
    private void setToggleChecked(boolean checked) {
        if (powerToggle != null) {
            powerToggle.setChecked(checked);
        }
    }

    /**
     * After the user dismisses the completion message, the screen leaves through exitSetting.
     */
    private void showCommandSuccess() {
        showMessage(getString(StringIds2.settingCompleted), new MessageCallback() {
            @Override
            public void onDismissed(int result) {
                exitSetting();
            }
        });
    }

    /**
     * Normal-mode confirm. AIR_CON asks first, with the turn-on or turn-off wording chosen by the
     * switch; other types send at once. The switch is read again when OK is pressed, so a change
     * made while the dialog is open is what gets sent.
     */
    private void confirmPowerToggle() {
        if (powerToggle == null) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "CocoroAir ToggleBtn is null.");
            }
            return;
        }
        if (appliance.applianceType.equals("AIR_CON")) {
            int messageId = StringIds2.confirmAirConTurnOff;
            if (powerToggle.isChecked()) {
                messageId = StringIds2.confirmAirConTurnOn;
            }
            showConfirmMessage(getString(messageId), getString(StringIds2.dialogOk),
                    getString(StringIds2.dialogCancel), false, new ConfirmCallback() {
                @Override
                public void onPositive() {
                    sendPowerCommand(powerToggle.isChecked());
                }

                @Override
                public void onNegative() {
                }
            });
        } else {
            sendPowerCommand(powerToggle.isChecked());
        }
    }

    /**
     * Setup-mode confirm that compares the switch with currentState. For example, switch on with
     * currentState true gives confirmKeepOn, and switch off with currentState true gives
     * confirmTurnOff. The command is sent on OK even when nothing changes.
     */
    private void confirmStateChange() {
        int messageId;
        if (powerToggle.isChecked()) {
            if (currentState) {
                messageId = StringIds2.confirmKeepOn;
            } else {
                messageId = StringIds2.confirmTurnOn;
            }
        } else {
            if (currentState) {
                messageId = StringIds2.confirmTurnOff;
            } else {
                messageId = StringIds2.confirmKeepOff;
            }
        }
        String message = getString(messageId);
        if (message == null) {
            return;
        }
        showConfirmMessage(message, getString(StringIds2.dialogOk), getString(StringIds2.dialogCancel),
                false, new ConfirmCallback() {
            @Override
            public void onPositive() {
                sendPowerCommand(powerToggle.isChecked());
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * AIR_CON opens openPetList only when the parsed model number is at least 21 and getState() is
     * 0. Other types need only state 0. Everything else opens the notification setting.
     */
    private void openApplianceSetting() {
        boolean showPetSetting = false;
        if (appliance.applianceType.equals("AIR_CON")) {
            int modelYear = Integer.parseInt(appliance.resolveManufactureYear());
            if (modelYear >= 21 && appliance.getState() == 0) {
                showPetSetting = true;
            }
        } else if (appliance.getState() == 0) {
            showPetSetting = true;
        }
        if (showPetSetting) {
            ScreenNavigator.getInstance().openPetList(this, appliance, true);
        } else {
            ScreenNavigator.getInstance().openNotificationSetting(this, appliance, true);
        }
    }
}
