/*
 * Runs control requests and status polling for one appliance over an HTTP API, and turns the
 * asynchronous replies into ControlListener callbacks. A caller sets the Appliance, calls
 * initialize to build a status object from the cached properties, and then sends commands through
 * the send methods. Every command goes through sendStatusArray, and onComplete routes each reply
 * by path: a deviceControl reply schedules controlResult polls, those polls end in a status or
 * property fetch, and the fetch handlers rebuild airConStatus or deviceStatus and notify the
 * listener through the Handler. Flags such as propertyMode, controlSent and cPushPending, plus the
 * retry counters, carry state from one step to the next, so calls must come from the thread that
 * owns the Handler. Validation returns 0 on success or the numeric property code that was missing
 * or bad, for example 241 for "F1".
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Handler;

import app.apdu.AirCleanerState;
import app.apdu.ConfigResponse;
import app.apdu.DeviceStatus;
import app.apdu.DeviceStatusResponse;
import app.apdu.FlagsResponse;
import app.apdu.MeasurementResponse;
import app.apdu.StatusFlagResponse;
import app.apdu.VersionInfo;

import aircon.frame.AirconState;
import aircon.frame.CommandBuilder;
import aircon.frame.DeviceStatusHelper;
import aircon.frame.FrameParser;
import aircon.frame.SettingsFrameDecoder;
import aircon.frame.VersionFrameDecoder;

import app.sytalin.DeviceControlApi;
import app.sytalin.HttpApiClient;
import app.sytalin.ModeLabels;
import app.sytalin.PropertyRequest;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceHelper;
import smartlink.appliance.CodeLevel;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ExpiringBase;
import smartlink.appliance.Logger;
import appliance.StringIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家電制御共通クラス。
 * 家電のコントール系の共通処理を行う。
 * HttpApiClient からの非同期コールバック（onComplete/onError）をハンドルし、
 * コンプリート受信後、共通でハンドリングする処理をここに記述する
 * Handlerを使って非同期処理をハンドルするため、実際のコントールAPIの実行などは必ずメインスレッドから実施すること。
 */
public class DeviceController implements HttpApiClient.ResponseCallback {

    /**
     * onStatusUpdated gets true after a property fetch and false after a status fetch. onFailed
     * always receives -1 with an ErrorCodes or server message. onError receives the HTTP client's
     * own code. onRetryRequested fires whenever isSpecialModeOn holds at initialization or at a
     * notification.
     */
    public interface ControlListener extends EventListener {
        public abstract void onStatusUpdated(boolean isInit);
        public abstract void onFailed(int code, String messageId);
        public abstract void onError(int code, String messageId);
        public abstract void onRetryRequested();
    }

    /**
     * Extended controller listener interface
     */
    public interface ExtendedControlListener extends ControlListener {
        /**
         * Callback when continuation check
         */
        abstract public boolean shouldContinue();
    }

    /**
     * Every controlResult poll and every status or property reply is delivered here. It is never
     * null-checked, so it must be set before any request completes.
     */
    protected ControlListener listener;
    protected DeviceControlApi apiClient;
    /**
     * Set when controlResult polling gives up after 20 wait/exec rounds. The next status or
     * property reply then reports onFailed instead of a status update, and clears this flag.
     */
    protected boolean cPushPending = false;
    /**
     * Counts the empty resends made after a CONTROL_TIMEOUT completion. It allows at most two and
     * is reset to 0 on every other outcome of handleControlCompleted.
     */
    protected int retryCount = 0;
    /**
     * Error code saved when polling is abandoned. If it is non-empty and not the text "null", the
     * more specific abandon message is chosen. It is cleared after use.
     */
    protected String cPushMessage = "";
    /**
     * Command id taken from the deviceControl reply. requestDeviceProperty sends it as the single
     * id for fetchControlResult.
     */
    protected String pendingCommandId = "";
    /**
     * Null when the controller is built detached. In that case every delayed poll, timeout resend
     * and posted listener notification is skipped.
     */
    protected Handler handler = null;
    protected Appliance deviceInfo = null;
    protected boolean retryOnTimeout = false;
    /**
     * Replaced wholesale by initialize and by property replies. Its deviceId is put into every
     * control request body, and its label and model fields are copied into each rebuilt status.
     */
    protected DeviceControlApi.DeviceInfo statusData = new DeviceControlApi.DeviceInfo();
    /**
     * Counts wait/exec polls of the control result, with a limit of 20. It is reset once polling
     * ends in any recognised status.
     */
    protected int controlRetryCount = 0;
    /**
     * Copied into the deadline of each status object built by the two builders.
     */
    private Calendar statusTime;
    /**
     * Decides whether a finished control result is followed by getProperty (true) or getStatus
     * (false). Only requestUpdate can set it to true; every send method and requestStatus clear
     * it.
     */
    protected boolean propertyMode = false;
    /**
     * Set by refreshStatus so that the next successful status or property reply clears the display
     * values once more and then resets the flag.
     */
    protected boolean cPushFailed = false;
    /**
     * True after a command has been sent. refreshStatus uses it to pick a status or a property
     * fetch, and handleControlResult uses it to set statusSynced.
     */
    protected boolean controlSent = false;
    protected boolean statusSynced = false;
    /**
     * Stays -1 until initialize or a property reply stores getModeCode().
     */
    protected int modeCode = -1;
    protected boolean initialized = false;
    /**
     * Maps property codes such as "80" or "F1" to PropertyStatus objects and is shared with
     * statusData.statuses after a property load. When it is null, both builders return 0 and build
     * nothing.
     */
    public HashMap propertyMap;

    /**
     * Only one of these two buffers is used per appliance, chosen by applianceType "AIR_CON". Each
     * is replaced only when a full build succeeds.
     */
    private AirconState airConStatus;
    private AirCleanerState deviceStatus;
    /**
     * Capability flags and texts filled by loadDeviceFeatures from the appliance's property frame,
     * only for air conditioners. They keep their defaults for other types.
     */
    private boolean extendedStatusSupported = false;
    private boolean timerSupported = false;
    private boolean energySaveSupported = false;
    private boolean tempAbove21 = false;
    private boolean fanSpeedSupported = false;
    private boolean humiditySupported = false;
    private boolean dehumidifySupported = false;
    private String timerText;
    private String modeText;
    private String fanText;

    /**
     * Carries an int code out of resolveOperationState and fillExtendedStatus. buildAirConStatus
     * returns that code as its validation result.
     */
    protected class ControlException extends Exception {
        int errorCode;
        public ControlException(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Filled by resolveOperationState. Both values are written into the air conditioner status as
     * decimal strings.
     */
    private class OperationState {
        public int operationType = 0;
        public int directionFlag = 0;
    }

    /**
     * 年式15〜17のエアコンで、88プロパティが41かどうかを判定する。
     */
    private boolean isSpecialModeOn() {
        if (!"AIR_CON".equals(deviceInfo.applianceType) || propertyMap == null) {
            return false;
        }
        // The year is compared as text, so only the exact strings "15", "16" and "17" pass. Any
        // other form, such as "2016", returns false.
        String year = deviceInfo.resolveManufactureYear();
        if (year == null || !(year.equals("15") || year.equals("16") || year.equals("17"))) {
            return false;
        }
        // Both entries must be present, but only the value of "88" is compared.
        DeviceControlApi.PropertyStatus statusF2 = (DeviceControlApi.PropertyStatus) propertyMap.get("88");
        DeviceControlApi.PropertyStatus statusF3 = (DeviceControlApi.PropertyStatus) propertyMap.get("86");
        if (statusF2 == null || statusF3 == null) {
            return false;
        }
        try {
            // requireValue can throw. Any exception here is logged and treated as false.
            String hex = statusF2.requireValue();
            if (hex.compareTo("41") == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * プロパティ値の制御要求を送信する。
     */
    private void sendPropertyValue(int mode, float value, int flag) {
        // The key comes from modeToPropertyCode. flagSet is -1 unless energy saving is supported
        // and flag is 0 or 1.
        String key = modeToPropertyCode(mode);
        int flagSet = toLevelCode(energySaveSupported, flag);
        try {
            // Uses the same 176 previous code that sendControl passes to buildSetCommands.
            JSONArray statusArray = CommandBuilder.buildTemperatureCommands(apiClient, 176, key, value, fanSpeedSupported, flagSet);
            sendStatusArray(statusArray);
            // Clearing propertyMode and setting controlSent makes a later successful control
            // result fetch the status instead of the properties.
            propertyMode = false;
            controlSent = true;
            // The mode is stored as two lowercase hex digits, so 0x42 becomes "42".
            airConStatus.firmwareVersion = String.format("%02x", mode);
            // The value is formatted to one decimal, so 22.5f becomes "22.5". It goes to
            // macAddress for mode 0x42 and to ipAddress for 0x43; other modes leave both
            // untouched.
            if (mode == 0x42) {
                airConStatus.macAddress = String.format("%.1f", value);
            } else if (mode == 0x43) {
                airConStatus.ipAddress = String.format("%.1f", value);
            }
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            listener.onFailed(-1, ErrorCodes.UNKNOWN_ERROR);
        }
    }

    /**
     * Returns the two-digit hex text of 0x42 to 0x45. Every other mode, including 0x41, falls back
     * to "41". For example, 0x44 gives "44" and 0x10 gives "41".
     */
    public static String modeToPropertyCode(int mode) {
        switch (mode) {
            case 0x42: return "42";
            case 0x43: return "43";
            case 0x44: return "44";
            case 0x45: return "45";
            default:   return "41";
        }
    }

    /**
     * Passes value through only when supported is true and value is 0 or 1, and otherwise returns
     * -1. For example, (true, 1) gives 1, (true, 2) gives -1 and (false, 0) gives -1.
     */
    public static int toLevelCode(boolean supported, int value) {
        if (!supported) {
            return -1;
        }
        if (value == 0 || value == 1) {
            return value;
        }
        return -1;
    }

    /**
     * 表示値を未取得状態("--")に戻す。
     */
    private void clearDisplayValues() {
        // The matching status buffer must already exist. refreshStatus creates it first when
        // getStatusBuffer returns null.
        if (deviceInfo.applianceType.equals("AIR_CON")) {
            // For air conditioners, serialNumber holds the humidity text and model holds the raw
            // "BB" value, as written by buildAirConStatus.
            airConStatus.serialNumber = "--";
            airConStatus.model = "--";
        } else {
            deviceStatus.roomHumidity = "--";
            deviceStatus.roomTemperature = "--";
        }
    }

    /**
     * 保持しているコマンドIDで制御結果の取得要求を発行する。
     */
    private void requestDeviceProperty() {
        // The request carries a single id. Because this is passed as the callback, the reply comes
        // back through onComplete.
        String[] deviceIds = { pendingCommandId };
        apiClient.fetchControlResult(deviceInfo.token, AppModel.getInstance().getAppInfo(), deviceIds, this);
    }

    /**
     * エアコンの場合、機種ごとの対応機能を読み込む。
     */
    private void loadDeviceFeatures() {
        if (deviceInfo.applianceType.equals("AIR_CON")) {
            statusData.getModel();
            // Every flag below is read from the same property frame, one bit or byte each, so a
            // frame change must be followed by another call here before validation.
            String frame = deviceInfo.readProperty();
            fanSpeedSupported = FrameParser.hasBit4(frame);
            extendedStatusSupported = FrameParser.isBit1Set(frame);
            timerSupported = FrameParser.hasOptionFlag(frame);
            energySaveSupported = FrameParser.hasBit5(frame);
            // The year string is parsed as an integer, and 21 or above sets tempAbove21. A
            // non-numeric year throws NumberFormatException, which is not caught here.
            tempAbove21 = Integer.parseInt(deviceInfo.resolveManufactureYear()) >= 21;
            humiditySupported = FrameParser.hasBit2(frame);
            dehumidifySupported = FrameParser.hasBit7(frame);
            timerText = FrameParser.getByte12(frame);
            modeText = FrameParser.getByte10(frame);
            fanText = FrameParser.getByte11(frame);
        }
    }

    /**
     * 家電制御コンプリート時処理。
     */
    private void handleControlCompleted(JSONObject object) throws JSONException
    {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), "--> commandCompleted()");
        }
        getStatusBuffer();
        // Only the first parsed control result is examined. An empty list makes get(0) throw.
        DeviceControlApi.ControlList list = apiClient.createControlList();
        DeviceControlApi.ControlList.ControlResult result =
                (DeviceControlApi.ControlList.ControlResult) list.parseControlResults(object).get(0);

        // The error code is compared against the literal text "null", which is how a reply without
        // an error arrives here.
        if (result.errorCode.compareTo("null") == 0) {
            // コンプリート応答にエラーがなければ、制御リクエスト応答チェックへ
            pendingCommandId = result.deviceId;
            // The first result poll comes 2 seconds after completion. Without a handler the
            // command's result is never polled.
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestDeviceProperty();
                    }
                }, 2000);
            }
        } else if (this.retryOnTimeout && result.errorCode.compareTo(ErrorCodes.CONTROL_TIMEOUT) == 0) {
            // コンプリート応答のエラーがタイムアウトの場合、リトライ指定があればリトライ処理を実行
            if (retryCount < 2) {
                // Trace for successive timeouts: retryCount 0 and 1 each schedule a resend and
                // return, and the third timeout, at count 2, reports CONTROL_TIMEOUT and resets
                // the count.
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 空のステータスで制御要求を再送する
                            JSONArray status = new JSONArray();
                            // The resend carries an empty status array, not the original command,
                            // and its reply enters handleControlCompleted again.
                            sendStatusArray(status);
                        }
                    }, 10000); // 一律10秒後リトライ
                }
                ++retryCount;
                // Returning here skips the reset below, so the count survives until the resend's
                // reply arrives.
                return;
            }
            listener.onFailed(-1, ErrorCodes.CONTROL_TIMEOUT);
        } else {
            // それ以外のエラーの場合、エラーを通知
            String message;
            // CONTROL_ERROR is passed on unchanged. Any other error code is reported as
            // CONTROL_TIMEOUT.
            if (result.errorCode.compareTo(ErrorCodes.CONTROL_ERROR) == 0) {
                message = ErrorCodes.CONTROL_ERROR;
            } else {
                message = ErrorCodes.CONTROL_TIMEOUT;
            }
            listener.onFailed(-1, message);
        }
        retryCount = 0;
    }

    /**
     * 制御をリクエストしたあとのレスポンス(commandResultCompleted)のハンドリング処理。
     */
    private void handleControlResult(JSONObject object) throws JSONException {
        // 制御リクエスト応答チェック
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "--> commandResultCompleted()");
        // Only the first entry of resultList is parsed.
        DeviceControlApi.ControlStatus statuses = apiClient.createControlStatus();
        JSONArray status = object.getJSONArray("resultList");
        statuses.fromJson(status.getJSONObject(0));

        // Both success and unmatch end polling and trigger a fresh fetch, whose handler notifies
        // the listener.
        if (statuses.getStatus().compareTo("success") == 0
                || statuses.getStatus().compareTo("unmatch") == 0) {
            // statusがsuccessまたはunmatchの場合、ステータス取得リクエスト発行
            if (propertyMode) {
                apiClient.getProperty(deviceInfo.token, AppModel.getInstance().getAppInfo(),
                        deviceInfo.groupId, deviceInfo.deviceId, true, this);
            } else {
                // statusSynced is set only when this result belongs to a real command.
                // handleDeviceStatusLoaded clears it again.
                if (controlSent) {
                    statusSynced = true;
                }
                apiClient.getStatus(deviceInfo.token, AppModel.getInstance().getAppInfo(),
                        deviceInfo.groupId, deviceInfo.deviceId, this);
            }
        } else if (statuses.getStatus().compareTo("wait") == 0
                || statuses.getStatus().compareTo("exec") == 0) {
            // statusがwaitまたはexecの場合、1秒後にリトライする
            if (controlRetryCount < 20) {
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestDeviceProperty();
                        }
                    }, 1000);
                }
                // Returning here skips the counter reset at the end of the method.
                ++controlRetryCount;
                return;
            }
            // After the 20th busy reply, the pending flag and error code are saved and a fetch is
            // still issued. Its handler then reports the abandon through onFailed.
            cPushPending = true;
            cPushMessage = statuses.getErrorCode();
            controlRetryCount = 0;
            if (propertyMode) {
                apiClient.getProperty(deviceInfo.token, AppModel.getInstance().getAppInfo(),
                        deviceInfo.groupId, deviceInfo.deviceId, true, this);
            } else {
                apiClient.getStatus(deviceInfo.token, AppModel.getInstance().getAppInfo(),
                        deviceInfo.groupId, deviceInfo.deviceId, this);
            }
        } else if (statuses.getStatus().compareTo("error") == 0) {
            // statusがerrorの場合、エラーメッセージを通知する
            String message = statuses.getErrorCode();
            // The error code is reported as the message as it is, with no mapping.
            if (Logger.errorEnabled) {
                Logger.error(this.getClass(), "err=" + message);
            }
            listener.onFailed(-1, message);
        } else {
            // 想定外のstatusの場合は何もしない
            return;
        }
        controlRetryCount = 0;
    }

    /**
     * 家電制御共通処理。
     */
    public void sendControl(CommandBuilder.CommandParams commandParams) {
        // The year decides the path: "17" or lower goes to sendPropertyValue, and "18" or higher
        // builds commands from the current property frame. A non-numeric year throws
        // NumberFormatException.
        int year = Integer.parseInt(deviceInfo.resolveManufactureYear());
        boolean isPropertyMode = year <= 17;
        if (isPropertyMode) {
            sendPropertyValue(commandParams.mode, commandParams.temperature, commandParams.specialMode);
            return;
        }
        try {
            // The same 176 is passed to buildTemperatureCommands in sendPropertyValue.
            int previousCode = 176;
            String currentProperty = deviceInfo.readProperty();
            JSONArray commands = CommandBuilder.buildSetCommands(apiClient, previousCode, commandParams, currentProperty, year);
            sendStatusArray(commands);
            propertyMode = false;
            controlSent = true;
            // The displayed mode and set temperature are updated right away, before the device
            // confirms, in the same way as in sendPropertyValue.
            airConStatus.firmwareVersion = String.format("%02x", commandParams.mode);
            if (commandParams.mode == 0x42) {
                airConStatus.macAddress = String.format("%.1f", commandParams.temperature);
            } else if (commandParams.mode == 0x43) {
                airConStatus.ipAddress = String.format("%.1f", commandParams.temperature);
            }
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            listener.onFailed(-1, ErrorCodes.UNKNOWN_ERROR);
        }
    }

    /**
     * 家電制御共通処理。
     */
    public void sendAlternateControl(CommandBuilder.CommandParams commandParams) {
        // Uses the same year split as sendControl, but on the newer path it builds schedule
        // commands and does not update any displayed values.
        int year = Integer.parseInt(deviceInfo.resolveManufactureYear());
        boolean isPropertyMode = year <= 17;
        if (isPropertyMode) {
            sendPropertyValue(commandParams.mode, commandParams.temperature, commandParams.specialMode);
            return;
        }
        try {
            JSONArray commands = CommandBuilder.buildScheduleCommands(apiClient, commandParams, year);
            sendStatusArray(commands);
            propertyMode = false;
            controlSent = true;
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            listener.onFailed(-1, ErrorCodes.UNKNOWN_ERROR);
        }
    }

    /**
     * 家電制御共通処理。
     */
    public void sendCommandBatch(PropertyRequest request) {
        try {
            // The request serialises its own properties through the API client's factories.
            JSONArray props = request.toJson(apiClient);
            // Only for this one model code, two extra entries are appended. Their codes come from
            // %2x, giving "f1" and "f2", and each carries a fixed zero-filled value of type 2.
            if (deviceInfo.modelCode.equals("KIM851")) {
                DeviceControlApi.PropertyStatus item1 = apiClient.createPropertyStatus(String.format("%2x", 0xf1), "00000000000000000000000000000000000000000000000000000000000000000000000000000000", 2);
                props.put(item1.toJson());
                DeviceControlApi.PropertyStatus item2 = apiClient.createPropertyStatus(String.format("%2x", 0xf2), "00000000000000000000000000000000000000000000000000000000000000000000000000000000", 2);
                props.put(item2.toJson());
            }
            sendStatusArray(props);
            propertyMode = false;
            controlSent = true;
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            if (Logger.errorEnabled) {
                Logger.error(this.getClass(), AppModel.getInstance().getString(StringIds.commandBuildFailed));
            }
        }
    }

    /**
     * 家電制御共通処理。
     */
    protected void sendStatusArray(JSONArray statusObj) {
        // Wraps the status array in a one-element array of a single device object. deviceId comes
        // from statusData, and the node and object ids come from deviceInfo.
        try {
            JSONObject obj = new JSONObject();
            obj.put("deviceId", statusData.deviceId);
            obj.put("sytalinNode", deviceInfo.groupId);
            obj.put("sytalinObject", deviceInfo.deviceId);
            obj.put("status", statusObj);
            JSONArray array = new JSONArray();
            array.put(obj);
            // An empty status array is also sent this way by requestUpdate and by the timeout
            // resend. Every reply is routed back through onComplete.
            apiClient.sendControl(deviceInfo.token, AppModel.getInstance().getAppInfo(),
                    AppModel.getInstance().getAccountInfo().getAddress(), array, this);
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            listener.onFailed(-1, ErrorCodes.UNKNOWN_ERROR);
        }
    }

    /**
     * 表示値をクリアしてステータスを再取得する。
     */
    public void refreshStatus() {
        // The buffer must exist before clearDisplayValues writes "--" into it.
        if (getStatusBuffer() == null) {
            createStatusBuffer();
        }
        // The result is ignored. A successful build replaces the buffer, which clearDisplayValues
        // then blanks.
        validateStatus();
        clearDisplayValues();
        // Setting cPushFailed makes the next successful reply blank the same fields once more
        // after it rebuilds the status.
        cPushFailed = true;
        // After a sent command, status is fetched. Otherwise the properties are fetched through
        // the shared callback.
        if (controlSent) {
            requestStatus();
        } else {
            requestPropertyDefault();
        }
    }

    /**
     * 家電制御共通処理。
     */
    public void sendEnergySave() {
        try {
            // Bit 5 of the current property frame is passed to the builder as its current on/off
            // state.
            String previousProperty = deviceInfo.readProperty();
            boolean flagOn = FrameParser.isBit5Set(previousProperty);
            JSONArray statusArray = CommandBuilder.buildPowerCommands(apiClient, flagOn);
            sendStatusArray(statusArray);
            propertyMode = false;
            controlSent = true;
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            listener.onFailed(-1, ErrorCodes.UNKNOWN_ERROR);
        }
    }

    /**
     * ステータス(機種ステータス、もしくはプロパティ)取得リクエスト実行。
     */
    public void requestUpdate(final boolean isProperty) {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), "機器状態更新要求実行:" + (isProperty ? "プロパティ" : "ステータス"));
        }
        // Clearing controlSent keeps the eventual control result from setting statusSynced.
        controlSent = false;
        JSONArray empty = new JSONArray();
        // An empty command starts the normal complete/result/fetch chain, and propertyMode decides
        // which fetch ends it.
        sendStatusArray(empty);
        propertyMode = isProperty;
    }

    /**
     * 機器情報およびステータス情報初期化。
     */
    public boolean initialize() {
        try {
            // Starts from a fresh DeviceInfo filled only from the cached Appliance fields, with no
            // network call.
            statusData = apiClient.createDeviceInfo();
            statusData.deviceId = deviceInfo.index;
            statusData.sytalinNode = deviceInfo.groupId;
            statusData.sytalinObject = deviceInfo.deviceId;
            statusData.label2 = deviceInfo.unit;
            statusData.maker = deviceInfo.maker;
            statusData.series = deviceInfo.category;
            statusData.model = deviceInfo.modelCode;
            statusData.place = deviceInfo.version;
            statusData.properties = new ArrayList<DeviceControlApi.PropertyStatus>();
            statusData.statuses = new HashMap<String, DeviceControlApi.PropertyStatus>();
            // Each cached property is decoded into a PropertyStatus and keyed by its own status
            // code, not by the parsed map key.
            Map<String, byte[]> propertyMap = ApplianceHelper.parseSytalinProperties(deviceInfo.sytalinProperty);
            for (Map.Entry entry : propertyMap.entrySet()) {
                String propertyCode = (String) entry.getKey();
                byte[] realData = (byte[])entry.getValue();
                DeviceControlApi.PropertyStatus property = DeviceControlApi.PropertyStatus.fromBytes(propertyCode, realData);
                statusData.statuses.put(property.getStatusCode(), property);
            }
            // Feature flags and the mode code must be loaded before validateStatus, because the
            // air conditioner build reads them.
            loadDeviceFeatures();
            modeCode = getModeCode();
            // propertyMap becomes the same map object as statusData.statuses.
            this.propertyMap = statusData.statuses;
            statusTime = deviceInfo.timestamp;
            // ステータス反映。機器ごとの整合性チェックも内部で実施される。
            if (validateStatus() != 0) {
                throw new JSONException("irregal staus");
            }
            initialized = true;
            if (isSpecialModeOn()) {
                listener.onRetryRequested();
            }
            // An extended listener decides the return value through shouldContinue; any other
            // listener gets true.
            if (listener instanceof ExtendedControlListener) {
                ExtendedControlListener extendedListener = (ExtendedControlListener)listener;
                return extendedListener.shouldContinue();
            }
            return true;
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            listener.onFailed(-1, ErrorCodes.UNKNOWN_ERROR);
            return false;
        }
    }

    public void setDeviceInfo(Appliance deviceInfo) {
        this.deviceInfo = deviceInfo;
        if (deviceInfo != null) {
            // Keeps the request deviceId in step with the new appliance. initialize replaces
            // statusData later anyway.
            statusData.deviceId = deviceInfo.index;
        }
    }

    public void setRetryOnTimeout(boolean retryOnTimeout) {
        this.retryOnTimeout = retryOnTimeout;
    }

    // APIコールバック関数群

    /**
     * ステータス変更通知。
     */
    protected void notifyStatusChanged(boolean isInitialStatus) {
        // onRetryRequested is always delivered before onStatusUpdated for the same notification.
        if (isSpecialModeOn()) {
            listener.onRetryRequested();
        }
        listener.onStatusUpdated(isInitialStatus);
    }

    /**
     * 共通処理。
     */
    @Override
    public void onError3(String path, int code, String message) {
        // The HTTP client's code and message are passed to the listener unchanged, with no retry.
        if (Logger.errorEnabled) {
            Logger.error(this.getClass(), String.format("【ERROR】 %d:%s", code, message));
        }
        listener.onError(code, message);
    }

    /**
     * 共通処理。
     */
    @Override
    public void onComplete(String path, JSONObject object) {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), ">>onComplete<<");
        }
        if (Logger.traceEnabled) {
            Logger.verbose(this.getClass(), String.format("%s:%s", path, object.toString()));
        }
        try {
            // Routing uses exact path matches. A reply with any other path is ignored with no
            // callback.
            if (path.compareTo("control/deviceProperty") == 0) {
                handleDevicePropertyLoaded(object);
            } else if (path.compareTo("control/deviceControl") == 0) {
                handleControlCompleted(object);
            } else if (path.compareTo("control/controlResult") == 0) {
                handleControlResult(object);
            } else if (path.compareTo("control/deviceStatus") == 0) {
                handleDeviceStatusLoaded(object);
            }
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            listener.onFailed(-1, ErrorCodes.UNKNOWN_ERROR);
        }
    }

    /**
     * 家電プロパティ取得レスポンスのハンドリング処理。
     */
    private void handleDevicePropertyLoaded(JSONObject object) throws JSONException {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), "--> devPropertyLoaded()");
        }
        // statusDataに内容をセットする
        statusData = apiClient.createDeviceInfo();
        JSONObject status = object.getJSONObject("deviceProperty");
        if (status == null) {
            throw new JSONException("could not get Statuses.");
        }
        statusData.fromJson(status);
        // The features are re-read here because the new reply may carry a different property
        // frame.
        loadDeviceFeatures();
        modeCode = getModeCode();
        propertyMap = statusData.statuses;
        statusTime = statusData.getPropertyUpdatedTime();

        // ステータス反映。機器ごとの整合性チェックも内部で実施される。
        if (validateStatus() != 0) {
            throw new JSONException("irregal staus");
        }
        // If polling was abandoned, the rebuilt status is kept but no status update is sent; only
        // onFailed is.
        if (cPushPending) {
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "-- CPush Abandoned. --");
            }
            cPushPending = false;
            // エラーコードの有無で通知内容を切り替える
            String errMsg = "";
            // A real error code, meaning non-empty and not "null", selects
            // PROPERTY_ABANDONED_PENDING; otherwise PROPERTY_ABANDONED is used.
            if (!cPushMessage.isEmpty() && cPushMessage.compareTo("null") != 0) {
                errMsg = ErrorCodes.PROPERTY_ABANDONED_PENDING;
            } else {
                errMsg = ErrorCodes.PROPERTY_ABANDONED;
            }
            cPushMessage = "";
            listener.onFailed(-1, errMsg);
        } else {
            if (cPushFailed) {
                if (Logger.debugEnabled) {
                    Logger.debug(this.getClass(), "-- CPush Failed. --");
                }
                cPushFailed = false;
                clearDisplayValues();
            }
            // initialized is set even when no handler exists, although no notification can then be
            // sent.
            initialized = true;
            // The notification is posted rather than called, so the listener runs on the Handler's
            // thread after this callback returns.
            if (handler != null) {
                // Handler経由でコールバックを返す
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatusChanged(true);
                    }
                });
            }
        }
    }

    /**
     * ステータス変化通知のハンドリング処理。
     * 引数のJSONは下記形式のJSONを想定。
     * "deviceStatus": { StatusArray }
     */
    private void handleDeviceStatusLoaded(JSONObject object) throws JSONException {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), "--> deviceStatusLoaded()");
        }
        // Only propertyMap and statusTime are replaced. statusData keeps its earlier label and
        // model fields, which the builders copy.
        DeviceControlApi.DeviceStatus status = apiClient.createDeviceStatus();
        JSONObject json = object.getJSONObject("deviceStatus");
        status.fromJson(json);
        this.propertyMap = status.statuses;
        this.statusTime = status.getPropertyUpdatedTime();

        // ステータス反映。機器ごとの整合性チェックも内部で実施される。
        int status_result = validateStatus();
        if (status_result != 0) {
            if (Logger.errorEnabled) {
                Logger.error(this.getClass(), String.format("Irregal status value"));
            }
            if (Logger.traceEnabled) {
                // The code is logged as hex, so 241 appears as "f1".
                Logger.verbose(this.getClass(), String.format("Irregal status value:%02x", status_result));
            }
            throw new JSONException("irregal staus");
        }

        if (cPushPending) {
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "-- CPush Abandoned. --");
            }
            cPushPending = false;
            String errMsg = "";
            // This uses the same selection rule as the property path, but with
            // CPUSH_ABANDONED_STATUS or STATUS_ERROR.
            if (!cPushMessage.isEmpty() && cPushMessage.compareTo("null") != 0) {
                errMsg = ErrorCodes.CPUSH_ABANDONED_STATUS;
            } else {
                errMsg = ErrorCodes.STATUS_ERROR;
            }
            cPushMessage = "";
            listener.onFailed(-1, errMsg);
        } else {
            // A completed status reply clears the synced marker set by handleControlResult.
            statusSynced = false;
            if (cPushFailed) {
                if (Logger.debugEnabled) {
                    Logger.debug(this.getClass(), "-- CPush Failed. --");
                }
                cPushFailed = false;
                clearDisplayValues();
            }
            // Status replies notify with false, which tells the listener this is not an initial
            // load.
            if (handler != null) {
                // Handler経由でコールバックを返す
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatusChanged(false);
                    }
                });
            }
        }
    }

    /**
     * 家電ステータスバリデーション処理。
     */
    private int validateStatus() {
        // Any type other than "AIR_CON" is built as the generic device status.
        if (deviceInfo.applianceType.equals("AIR_CON")) {
            return buildAirConStatus();
        } else {
            return buildDeviceStatus();
        }
    }

    /**
     * エアコン以外の機器のステータス構築。不足プロパティがあればそのコードを返す。
     */
    private int buildDeviceStatus() {
        // A null map counts as valid and leaves deviceStatus as it is.
        if (propertyMap == null) {
            return 0;
        }
        try {
            // The new state is assigned only at the end, so an early return keeps the previous
            // deviceStatus.
            AirCleanerState state = new AirCleanerState();
            state.deadline = statusTime;
            state.label = statusData.label2;
            state.className = statusData.className;
            state.maker = statusData.maker;
            state.series = statusData.series;
            state.modelName = statusData.model;
            state.extraText = ApplianceHelper.toFullWidthDigits(statusData.place);
            if (Logger.debugEnabled) {
                state.debugNode = deviceInfo.groupId;
            }
            // Each required property returns its code as a number when absent: "80" gives 128,
            // "86" gives 134, "F1" gives 241, "F2" gives 242, "F3" gives 243 and "FD" gives 253.
            DeviceControlApi.PropertyStatus statusProperty = (DeviceControlApi.PropertyStatus) propertyMap.get("80");
            if (statusProperty == null) {
                return 128;
            }
            StatusFlagResponse statusFlagResponse = StatusFlagResponse.parse(statusProperty);
            state.powerOn = statusFlagResponse.isFlagSet();

            DeviceControlApi.PropertyStatus statusF1 = (DeviceControlApi.PropertyStatus) propertyMap.get("86");
            if (statusF1 == null) {
                return 134;
            }
            FlagsResponse flagsResponse = FlagsResponse.parse(statusF1);
            state.specialFlag = flagsResponse.isFlagC();
            state.suspended = flagsResponse.isFlagA();
            state.inactive = flagsResponse.isFlagB();

            // These flags come from the cached appliance property frame, not from propertyMap.
            DeviceStatusResponse deviceStatusResponse = DeviceStatusResponse.fromString(deviceInfo.readProperty());
            state.available = deviceStatusResponse.isFlagCFlag();
            state.controllable = deviceStatusResponse.isFlagDFlag();
            state.timerAvailable = deviceStatusResponse.isFlagE();
            state.hasEnergySave = deviceStatusResponse.isFlagF();
            state.energySaveShown = deviceStatusResponse.isFlagG();
            state.extendedModesEnabled = deviceStatusResponse.isFlagH();
            state.supportsMode82 = deviceStatusResponse.isFlagV();
            state.supportsMode84 = deviceStatusResponse.isFlagW();
            state.hasMode1A = deviceStatusResponse.isFlagX();
            state.mode13Standard = deviceStatusResponse.isFlagI();
            state.mode20AltText = deviceStatusResponse.isFlagY();
            state.mode40Alt = deviceStatusResponse.isFlagM();
            state.featureEnabled = deviceStatusResponse.isFlagJ();
            state.detailVisible = deviceStatusResponse.isFlagK();
            state.mode20Hidden = deviceStatusResponse.isFlagL();
            state.flagP = deviceStatusResponse.isFlagP();
            state.flagO = deviceStatusResponse.isFlagO();
            state.stepCount = deviceStatusResponse.getValueA();

            DeviceControlApi.PropertyStatus statusF = (DeviceControlApi.PropertyStatus) propertyMap.get("F1");
            if (statusF == null) {
                return 241;
            }
            MeasurementResponse measurementResponse = MeasurementResponse.parse(statusF);
            state.roomHumidity = measurementResponse.getTextB();
            state.roomTemperature = measurementResponse.getTextA();
            state.levelOneText = measurementResponse.getTextC();

            DeviceControlApi.PropertyStatus statusF2 = (DeviceControlApi.PropertyStatus) propertyMap.get("F2");
            if (statusF2 == null) {
                return 242;
            }
            ConfigResponse configResponse = ConfigResponse.parse(statusF2);
            state.lightLevel = configResponse.getValueA2();
            state.subIndex = configResponse.getValueB();
            state.controlEnabled = configResponse.isFlagC2();
            state.operationCode = configResponse.getCode();
            state.shortModeCode = configResponse.getValueG2();
            state.levelTwoCode = configResponse.getValueH2();
            state.levelOneCode = configResponse.getValueI2();
            state.airLevel = configResponse.getValueJ();
            state.timerEnabled = configResponse.isFlagK2();
            state.energySaveEnabled = configResponse.isFlagL2();
            state.active = configResponse.isFlagE2();
            state.enabled = configResponse.isFlagF2();
            state.detailEnabled = configResponse.isFlagM2();
            state.conditionMet = configResponse.isFlagN2();

            DeviceControlApi.PropertyStatus statusF3 = (DeviceControlApi.PropertyStatus) propertyMap.get("F3");
            if (statusF3 == null) {
                return 243;
            }
            DeviceStatus deviceStatus = DeviceStatus.fromModel(statusF3);
            state.modeCode = deviceStatus.getTypeCode();
            state.cocoroSetting = deviceStatus.isFlagOne();
            state.flagTwo = deviceStatus.isFlagTwo();
            state.timerCode = deviceStatus.getModeBits();
            state.fanMode = deviceStatus.getSubCode();
            state.subModeFlag = deviceStatus.isFlagThree();
            state.subMode = deviceStatus.getStatusCode();
            state.rawStatus = deviceStatus.getRawValue();

            DeviceControlApi.PropertyStatus statusFD = (DeviceControlApi.PropertyStatus) propertyMap.get("FD");
            if (statusFD == null) {
                return 253;
            }
            VersionInfo version = VersionInfo.fromModel(statusFD);
            state.majorVersion = version.getMajorVersion();
            state.versions[0] = version.getVersionB();
            state.versions[1] = version.getVersionC();
            state.versions[2] = version.getVersionD();
            state.versions[3] = version.getVersionE();
            state.versions[4] = version.getVersionF();
            state.versions[5] = version.getVersionG();

            this.deviceStatus = state;
            return 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            String code = "B3";
            return Integer.parseInt(code, 16);
        }
    }

    /**
     * エアコンのステータス構築。不足・不正なプロパティがあればそのコードを返す。
     */
    private int buildAirConStatus() {
        // ステータスのプロパティ値を元に、各項目の値を設定する
        if (propertyMap == null) {
            // A null map counts as valid and leaves airConStatus as it is.
            return 0;
        }
        AirconState airCon = new AirconState();
        airCon.deadline = statusTime;
        airCon.label = statusData.label2;
        airCon.className = statusData.className;
        airCon.maker = statusData.maker;
        airCon.series = statusData.series;
        airCon.modelName = statusData.model;
        airCon.extraText = ApplianceHelper.toFullWidthDigits(statusData.place);
        OperationState opState = new OperationState();
        CodeLevel lastOpInfo = new CodeLevel();
        try {
            // "BB" is required, and a missing, non-decimal or out-of-range value all return 187.
            DeviceControlApi.PropertyStatus statusF2 = (DeviceControlApi.PropertyStatus) propertyMap.get("BB");
            if (statusF2 == null) {
                return 187;
            }
            String hex = statusF2.requireValue();
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "温度:" + hex);
            }
            int current = 0;
            try {
                current = Integer.parseInt(hex);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 187;
            }
            // Accepted values are 0 to 40, 125 and -127. For example, "26" passes, while "41" and
            // "abc" return 187.
            if (!(current <= 40 && current >= 0 || current == TEMP_SPECIAL_125 || current == TEMP_MIN_SPECIAL)) {
                return 187;
            }
            DeviceControlApi.PropertyStatus statusF3 = (DeviceControlApi.PropertyStatus) propertyMap.get("BA");
            String hum = "";
            // "BA" is read only when the dehumidify capability bit is set. Otherwise the humidity
            // text stays empty.
            if (statusF3 != null && dehumidifySupported) {
                String humText = statusF3.getValue().getCode();
                if (Logger.debugEnabled) {
                    Logger.debug(this.getClass(), "湿度:" + humText);
                }
                if (humText != null) {
                    // 解析に失敗した場合は直前の値のまま範囲チェックする
                    try {
                        // current is reused. If this parse fails, the temperature from "BB" is
                        // range-checked instead. For example, BB "30" with an unparsable BA
                        // passes, because 30 lies in 25 to 75, and the humidity text stays "".
                        current = Integer.parseInt(humText, 10);
                        hum = humText;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Accepted values are 25 to 75, 100, 0 and 253. Any other value returns 186,
                    // and 253 is shown as "--".
                    if ((current >= 25 && current <= 75)
                            || current == TEMP_SPECIAL_100
                            || current == TEMP_ZERO
                            || current == TEMP_UNAVAILABLE) {
                        if (current == TEMP_UNAVAILABLE) {
                            hum = "--";
                        }
                    } else {
                        return 186;
                    }
                }
            }
            airCon.serialNumber = hum;
            try {
                // The operation state is always resolved, and the extended status is read only
                // when the capability bit is set. Either can end the build with its own code.
                resolveOperationState(opState);
                if (extendedStatusSupported) {
                    fillExtendedStatus(lastOpInfo);
                }
            } catch (ControlException e) {
                e.printStackTrace();
                return e.errorCode;
            }
            try {
                // A failure here is swallowed, so the build goes on with whatever properties were
                // applied.
                DeviceStatusHelper.applyStatusProperties(propertyMap);
            } catch (DeviceStatusHelper.DeviceStatusException e) {
                // 失敗しても処理を継続する
            }
            airCon.flagCodeA = timerText;
            airCon.operationCode = modeText;
            airCon.flagCodeB = fanText;
            // "FA" is optional. Its hex text is sliced at fixed character offsets, two per byte,
            // so substring(82, 84) is byte 41 read as base 16.
            DeviceControlApi.PropertyStatus statusF5 = (DeviceControlApi.PropertyStatus) propertyMap.get("FA");
            if (statusF5 != null) {
                String hexF5 = statusF5.asBinary().getCode();
                airCon.scheduled = hexF5.substring(78, 80).equals("57");
                airCon.locked = hexF5.substring(88, 90).equals("01") || hexF5.substring(90, 92).equals("01");
                airCon.statusCode = hexF5.substring(94, 96);
                airCon.region = hexF5.substring(96, 98);
                airCon.country = hexF5.substring(98, 100);
                airCon.retryCount = Integer.parseInt(hexF5.substring(82, 84), 16);
                airCon.active = hexF5.substring(108, 110).equals("01");
                String cancelHex = hexF5.substring(126, 128);
                int cancel = Integer.parseInt(cancelHex, 16);
                // Both top bits must be set: "C0" gives true, while "80" or "40" gives false.
                airCon.cancelled = ((cancel & 0x80) != 0 && (cancel & 0x40) != 0);
                airCon.index = ModeLabels.percentToLevel3(hexF5.substring(132, 134));
                airCon.counter = ModeLabels.percentToLevel4(hexF5.substring(134, 136));
                airCon.offset = ModeLabels.percentToLevelExact(hexF5.substring(136, 138));
                String privHex = hexF5.substring(142, 144);
                airCon.priority = Integer.parseInt(privHex, 16);
            }
            // "FD" is optional. Version fields 0, 1, 5, 9 and 13 are decoded from its hex text.
            DeviceControlApi.PropertyStatus statusF6 = (DeviceControlApi.PropertyStatus) propertyMap.get("FD");
            if (statusF6 != null) {
                final String f6WethoDataAsString = statusF6.asBinary().getCode();
                if (f6WethoDataAsString != null) {
                    airCon.temperatureSetting = Integer.parseInt(VersionFrameDecoder.extractVersionField(f6WethoDataAsString, 0), 16);
                    airCon.slots[0] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(f6WethoDataAsString, 1));
                    airCon.slots[1] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(f6WethoDataAsString, 5));
                    airCon.slots[2] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(f6WethoDataAsString, 9));
                    airCon.slots[3] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(f6WethoDataAsString, 13));
                }
            }
            DeviceControlApi.PropertyStatus statusA0 = (DeviceControlApi.PropertyStatus) propertyMap.get("A0");
            if (statusA0 != null) {
                airCon.userToken = statusA0.asSingle().getCode();
            }
            // "F1" is required and returns 241 when absent. Its first two hex characters give the
            // display label, and the next two are stored as they are.
            DeviceControlApi.PropertyStatus statusF = (DeviceControlApi.PropertyStatus) propertyMap.get("F1");
            if (statusF == null) {
                return 241;
            }
            final String hex5A = statusF.requireValue();
            final String disp = hex5A.substring(0, 2);
            final String loc = hex5A.substring(2, 4);
            // Only "41" maps to "1"; every other value maps to "0".
            airCon.displayLabel = disp.equals("41") ? "1" : "0";
            airCon.location = loc;
            DeviceControlApi.PropertyStatus statusF1 = (DeviceControlApi.PropertyStatus) propertyMap.get("CF");
            if (statusF1 != null) {
                airCon.ready = statusF1.requireValue().equals("41");
            }
            // "80" is optional. When it is absent, isStandby stays false and airCon.initialized
            // keeps its default.
            DeviceControlApi.PropertyStatus standbyStateP = (DeviceControlApi.PropertyStatus) propertyMap.get("80");
            boolean isStandby = false;
            if (standbyStateP != null) {
                final String standbyStateValue = standbyStateP.requireValue();
                isStandby = standbyStateValue.equals("31"); // 待機状態
                airCon.initialized = !isStandby;
            }
            // "88" is required and returns 136 when absent. Its raw value is also stored as
            // deviceName.
            DeviceControlApi.PropertyStatus errStateP = (DeviceControlApi.PropertyStatus) propertyMap.get("88");
            if (errStateP == null) {
                return 136;
            }
            final String errState = errStateP.requireValue();
            airCon.deviceName = errState;
            boolean isError = errState.equals("41"); // エラー状態
            // demoMode is true only when the device is neither in standby ("80" = "31") nor has
            // "88" = "41".
            airCon.demoMode = !(isStandby || isError);
            String statusDesc = "";
            int dispCode = 0;
            boolean displayable = false;
            // "28.0" is kept as the temperature text whenever "88" is "41", because the helpers
            // are skipped on that branch.
            String temp = "28.0";
            if (errState.compareTo("41") == 0) {
                statusDesc = AppModel.getInstance().getString(StringIds.errorOccurred);
                dispCode = StringIds.errorOccurred;
            } else {
                try {
                    statusDesc = DeviceStatusHelper.getStatusText(deviceInfo, AppModel.getInstance(), propertyMap);
                    try {
                        temp = DeviceStatusHelper.getTemperatureText(deviceInfo, propertyMap);
                    } catch (HttpApiClient.ApiException e) {
                        e.printStackTrace();
                        // The API error message is parsed as hex and rethrown, so it becomes the
                        // build's return code.
                        int errorCode = Integer.parseInt(e.getErrorMessage(), 16);
                        throw new DeviceStatusHelper.DeviceStatusException(errorCode);
                    }
                    dispCode = DeviceStatusHelper.getDisplayCode(deviceInfo, propertyMap);
                    displayable = DeviceStatusHelper.isDisplayable(deviceInfo, propertyMap);
                    if (Logger.debugEnabled) {
                        String showText = statusDesc;
                        String btnText = AppModel.getInstance().getString(dispCode);
                        Logger.debug(this.getClass(), "表示：" + showText + ", 内部運転モード：" + btnText + ", 風量風向の変更可否：" + displayable);
                    }
                } catch (DeviceStatusHelper.DeviceStatusException e) {
                    e.printStackTrace();
                    return e.getCode();
                }
            }
            airCon.sessionId = statusDesc;
            airCon.targetTemperature = dispCode;
            airCon.powerSaving = displayable;
            airCon.protocolVersion = temp;
            // These values are read from the cached appliance property frame, and the first
            // overrides the value written from "FD" above.
            airCon.temperatureSetting = FrameParser.getFrameLength(deviceInfo.readProperty());
            airCon.timerMinutes = FrameParser.getOffsetLength(deviceInfo.readProperty());
            airCon.mode = FrameParser.getDefaultLength(deviceInfo.readProperty());
            airCon.fanLevel = FrameParser.getAltLength(deviceInfo.readProperty());
            String regIdCool = PrefStore.getColdDefaultDeviceId(AppModel.getInstance(), deviceInfo.index);
            // Without fan-speed support, only the first two characters are kept and ".0" is added,
            // so a stored "22.5" becomes "22.0".
            if (!fanSpeedSupported) {
                regIdCool = regIdCool.substring(0, 2) + ".0";
            }
            airCon.macAddress = regIdCool;
            String regIdDrive = PrefStore.getDriveModeDeviceId(AppModel.getInstance(), deviceInfo.index);
            airCon.firmwareVersion = regIdDrive;
            airCon.notes = String.valueOf(opState.directionFlag);
            airCon.description = String.valueOf(opState.operationType);
            airCon.model = hex;
            String regIdAuto = PrefStore.getWarmDefaultDeviceId(AppModel.getInstance(), deviceInfo.index);
            if (!fanSpeedSupported) {
                regIdAuto = regIdAuto.substring(0, 2) + ".0";
            }
            airCon.ipAddress = regIdAuto;
            airCon.energySaveFlag = energySaveSupported;
            airCon.humiditySupported = tempAbove21;
            airCon.alerted = extendedStatusSupported;
            airCon.dirty = fanSpeedSupported;
            airCon.enabled = humiditySupported;
            airCon.lastValue = lastOpInfo.getCode();
            String resetMeasured = AppModel.getInstance().getString(StringIds.resetLabelHead);
            String resetUnmerged = AppModel.getInstance().getString(StringIds.resetLabelTail);
            String resetText = resetMeasured + resetUnmerged;
            // The status text is compared with the two reset labels joined together. A match
            // forces lastResponse to "01", and otherwise the extended-status level is used.
            boolean requiresReset = resetText.equals(statusDesc);
            if (requiresReset) {
                airCon.lastResponse = "01";
            } else {
                airCon.lastResponse = lastOpInfo.getLevel();
            }
            if (Logger.debugEnabled) {
                airCon.debugNode = deviceInfo.groupId;
            }
        } catch (HttpApiClient.ApiException e) {
            e.printStackTrace();
            String code = e.getErrorMessage();
            return Integer.parseInt(code, 16);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            String code = "B3";
            return Integer.parseInt(code, 16);
        }
        // airConStatus is replaced only after every check has passed.
        airConStatus = airCon;
        return 0;
    }

    public void requestStatusUpdate() {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), "機器状態更新要求実行:ステータス");
        }
        // This one-off callback handles only deviceStatus replies and bypasses this.onComplete. It
        // leaves propertyMode untouched, and other paths are ignored.
        HttpApiClient.ResponseCallback tmpCallback = new HttpApiClient.ResponseCallback() {
            @Override
            public void onError3(String path, int statusCode, String messageId) {
                if (Logger.errorEnabled) {
                    Logger.error(this.getClass(), String.format("【ERROR】 %d:%s", statusCode, messageId));
                }
                listener.onError(statusCode, messageId);
            }

            @Override
            public void onComplete(String path, JSONObject object) {
                if (Logger.debugEnabled) {
                    Logger.debug(this.getClass(), ">>onComplete<<");
                }
                if (Logger.traceEnabled) {
                    Logger.verbose(this.getClass(), String.format("%s:%s", path, object.toString()));
                }
                try {
                    if (path.compareTo("control/deviceStatus") == 0) {
                        handleDeviceStatusLoaded(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailed(-1, ErrorCodes.UNKNOWN_ERROR);
                }
            }
        };
        apiClient.getStatus(deviceInfo.token, AppModel.getInstance().getAppInfo(), deviceInfo.groupId, deviceInfo.deviceId, tmpCallback);
    }

    /**
     * Replaces the buffer for the current appliance type with an empty state and returns it.
     */
    protected ExpiringBase createStatusBuffer() {
        if (deviceInfo.applianceType.equals("AIR_CON")) {
            airConStatus = new AirconState();
            return airConStatus;
        } else {
            deviceStatus = new AirCleanerState();
            return deviceStatus;
        }
    }

    /**
     * Returns null until a buffer has been created or a build has succeeded for this appliance
     * type.
     */
    public ExpiringBase getStatusBuffer() {
        if (deviceInfo.applianceType.equals("AIR_CON")) {
            return airConStatus;
        } else {
            return deviceStatus;
        }
    }

    public Appliance getDeviceInfo() {
        return deviceInfo;
    }

    public void fillExtendedStatus(CodeLevel lastOpInfo) throws ControlException {
        try {
            DeviceControlApi.PropertyStatus statusFA = (DeviceControlApi.PropertyStatus) propertyMap.get("FA");
            // "FA" is required here and gives 250 when absent. Both fields are decoded from its
            // raw value.
            if (statusFA == null) {
                throw new ControlException(250);
            }
            final String propValue = statusFA.requireValue();
            lastOpInfo.setCode(SettingsFrameDecoder.readFirstField(propValue));
            lastOpInfo.setLevel(SettingsFrameDecoder.readSecondField(propValue));
        } catch (HttpApiClient.ApiException e) {
            e.printStackTrace();
            String code = e.getErrorMessage();
            int errorCode = Integer.parseInt(code, 16);
            throw new ControlException(errorCode);
        }
    }

    public void requestStatus() {
        // Clearing propertyMode keeps later control results on the status path.
        propertyMode = false;
        apiClient.getStatus(deviceInfo.token, AppModel.getInstance().getAppInfo(),
                deviceInfo.groupId, deviceInfo.deviceId, this);
    }

    public void resolveOperationState(OperationState opState) throws ControlException {
        try {
            int fanPower = 0, fanDirection = 0;
            try {
                // "F2" is required and gives 242 when absent. A value shorter than four characters
                // also maps to 242.
                DeviceControlApi.PropertyStatus statusF2 = (DeviceControlApi.PropertyStatus) propertyMap.get("F2");
                if (statusF2 == null) {
                    throw new ControlException(242);
                }
                final String propValue = ((DeviceControlApi.PropertyStatus)propertyMap.get("F2")).requireValue();
                String fanCode = propValue.substring(0, 2);
                String fanDir = propValue.substring(2, 4);
                // The first pair gives fanPower: "41" gives 1, "42" gives 2 and also sets
                // directionFlag, and "31" or any other pair gives 0. The second pair maps the same
                // way into fanDirection.
                if (fanCode.compareTo("31") != 0) {
                    if (fanCode.compareTo("41") == 0) {
                        fanPower = 1;
                    } else if (fanCode.compareTo("42") == 0) {
                        opState.directionFlag = 1;
                        fanPower = 2;
                    }
                }
                if (fanDir.compareTo("31") != 0) {
                    if (fanDir.compareTo("41") == 0) {
                        fanDirection = 1;
                    } else if (fanDir.compareTo("42") == 0) {
                        fanDirection = 2;
                    }
                }
                // When both are zero the result is type 0 and directionFlag is cleared, and "F3"
                // is not read at all.
                if (fanPower == 0 && fanDirection == 0) {
                    opState.operationType = 0;
                    opState.directionFlag = 0;
                    return;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                throw new ControlException(242);
            }
            // "F3" is required only past this point and gives 243 when absent or shorter than four
            // characters.
            DeviceControlApi.PropertyStatus statusF3 = (DeviceControlApi.PropertyStatus) propertyMap.get("F3");
            if (statusF3 == null) {
                throw new ControlException(243);
            }
            String operationCode;
            String controlCode;
            try {
                final String propValue = statusF3.requireValue();
                operationCode = propValue.substring(0, 2);
                controlCode = propValue.substring(2, 4);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                throw new ControlException(243);
            }
            // The order matters. For example, F2 "4241" with F3 "4443" gives type 2, because the
            // direction check wins before operation code "44" is tested.
            if (fanDirection != 0 && controlCode.compareTo("43") == 0) {
                opState.operationType = 2;
            } else if (fanPower != 0 && operationCode.compareTo("44") == 0) {
                opState.operationType = 1;
            } else if (fanPower != 0 && operationCode.compareTo("43") == 0) {
                opState.operationType = 3;
            } else if (FrameParser.hasExtendedData(deviceInfo.readProperty()) == 0) {
                opState.operationType = 4;
            } else {
                opState.operationType = 5;
            }
        } catch (HttpApiClient.ApiException e) {
            e.printStackTrace();
            String code = e.getErrorMessage();
            int errorCode = Integer.parseInt(code, 16);
            throw new ControlException(errorCode);
        }
    }

    /**
     * Non-air-conditioner appliances always get 24.
     */
    protected int getModeCode() {
        if (deviceInfo.applianceType.equals("AIR_CON")) {
            return FrameParser.getCommandType(deviceInfo.readProperty());
        } else {
            return 24;
        }
    }

    public void requestPropertyRefresh() {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), "機器状態更新要求実行:プロパティ");
        }
        // This one-off callback handles only deviceProperty replies, and the reply goes through
        // the same handler as the shared callback.
        HttpApiClient.ResponseCallback tmpCallback = new HttpApiClient.ResponseCallback() {
            @Override
            public void onError3(String path, int statusCode, String messageId) {
                if (Logger.errorEnabled) {
                    Logger.error(this.getClass(), String.format("【ERROR】 %d:%s", statusCode, messageId));
                }
                listener.onError(statusCode, messageId);
            }

            @Override
            public void onComplete(String path, JSONObject object) {
                if (Logger.debugEnabled) {
                    Logger.debug(this.getClass(), ">>onComplete<<");
                }
                if (Logger.traceEnabled) {
                    Logger.verbose(this.getClass(), String.format("%s:%s", path, object.toString()));
                }
                try {
                    if (path.compareTo("control/deviceProperty") == 0) {
                        handleDevicePropertyLoaded(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailed(-1, ErrorCodes.UNKNOWN_ERROR);
                }
            }
        };
        apiClient.getProperty(deviceInfo.token, AppModel.getInstance().getAppInfo(), deviceInfo.groupId,
                deviceInfo.deviceId, true, tmpCallback);
    }

    /**
     * Same property fetch as requestPropertyRefresh, but the reply goes through onComplete.
     */
    public void requestPropertyDefault() {
        apiClient.getProperty(deviceInfo.token, AppModel.getInstance().getAppInfo(),
                deviceInfo.groupId, deviceInfo.deviceId, true, this);
    }

    /**
     * Starts result polling at once, with no initial 2-second delay.
     */
    protected void setCommandId(String id) {
        pendingCommandId = id;
        // コマンドIDから結果情報を取得するリクエストを発行する
        requestDeviceProperty();
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so a non-detached controller
     * must be built on a thread that has one, normally the main thread.
     */
    public DeviceController(ControlListener listener, boolean detached) {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), ">> constractor <<");
        }
        this.apiClient = new DeviceControlApi();
        if (detached) {
            handler = null;
        } else {
            handler = new Handler();
        }
        this.listener = listener;
    }

    /**
     * These constants are the special values accepted by the range checks in buildAirConStatus:
     * -127 and 125 for temperature, and 0, 100 and 253 for humidity.
     */
    public static final int TEMP_MIN_SPECIAL = Integer.parseInt("-127");
    public static final int TEMP_SPECIAL_125 = Integer.parseInt("125");
    public static final int TEMP_SPECIAL_126 = Integer.parseInt("126");
    public static final int TEMP_ZERO = Integer.parseInt("0");
    public static final int TEMP_SPECIAL_100 = Integer.parseInt("100");
    /**
     * A humidity of 253 passes validation but is shown as "--".
     */
    public static final int TEMP_UNAVAILABLE = Integer.parseInt("253");

}
