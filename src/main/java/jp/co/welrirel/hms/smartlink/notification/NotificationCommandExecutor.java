/*
 * Carries out the command behind a notification button and reports API results to the listener it
 * was given. For "ctrl", executeControl rebuilds AppModel's box and appliance lists from a
 * box-info request; applyModeSetting then maps the "mode" param to a PropertyRequest and sends it
 * through a DeviceController to the appliance whose token equals boxId. For event and set_mild
 * commands an appliance event named after the "mode" param is sent, while nop only logs. Each path
 * posts a message log when the log flag held in mode equals 1, and static helpers classify command
 * strings and map them to screen extra keys.
 */
package jp.co.welrirel.hms.smartlink.notification;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.sytalin.BoxStatus;
import app.sytalin.HttpApiClient;
import app.sytalin.PropertyRequest;
import app.sytalin.SettingApi;

import app.apdu.DeviceStatus;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.TokenHolder;

/**
 * As the ApiCallback for service-helper calls, this class receives event and log results and
 * forwards some of them to listener.
 */
public class NotificationCommandExecutor implements SmartLinkClient.ApiCallback {

    private Context context;
    private String command;
    private NotificationAction.NotificationParams params;
    private int applianceId;
    private String boxId;
    /**
     * Holds the log flag passed in as logId; sendLog posts only when it equals 1.
     */
    private int mode = 0;
    private AppModel appModel = null;
    private SmartLinkClient.ApiCallback listener;
    private NotificationAction.NotificationMessage message;

    public NotificationCommandExecutor(Context context, String command, int applianceId, String boxId, NotificationAction.NotificationParams params, int logId, NotificationAction.NotificationMessage message, SmartLinkClient.ApiCallback listener) {
        this.context = context;
        this.command = command;
        this.applianceId = applianceId;
        this.boxId = boxId;
        this.params = params;
        this.mode = logId;
        this.message = message;
        this.listener = listener;
        // Later steps read the serial and address from the shared singleton's account info, so it
        // is loaded here when absent.
        this.appModel = AppModel.getInstance();

        if (this.appModel.getAccountInfo() == null) {
            this.appModel.loadCurrentAccountInfo();
        }
    }

    /**
     * Returns silently, without calling listener, when no user is logged in. The cached lists are
     * cleared before the request, so a failed request leaves them empty rather than stale.
     */
    public void executeControl() {
        if (TextUtils.isEmpty(PrefStore.getCurrentUserId(this.context))) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "executeControlFromFCM : 未ログイン　終了");
            }

            return;
        }

        appModel.clearSecondaryList();
        appModel.clearRegisteredDevices();

        AppModel.getInstance().getSpecRepository().getBoxInfo(AppModel.getInstance().getAppInfo(), "other", new ApplianceListCallback());
    }

    private class ApplianceListCallback implements HttpApiClient.ResponseCallback {
        @Override
        public void onError3(String path, int errorCode, String message) {
            // Reports the fixed path "setting/boxInfo" instead of the path it received.
            listener.onError3("setting/boxInfo", errorCode, message);
        }

        @Override
        public void onComplete(String path, JSONObject body) {
            // The mode setting and the log run only when the lists were built; on -1 nothing
            // further happens and listener is not called.
            int ret = createApplianceList(body);
            if (ret == 0) {
                executeModeAndLog();
            }
        }
    }

    /**
     * Returns 0 on success and -1 when account info is missing, the box list fails to parse, or it
     * holds no boxes. On success it stores the boxes and the appliances built from them, which
     * applySetting later searches by token.
     */
    private int createApplianceList(JSONObject body) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "==createApplianceList==");
        }

        ApplianceInfo accountInfo = appModel.getAccountInfo();
        if (accountInfo == null) {
            if (Logger.warnEnabled) {
                Logger.warn(getClass(), "createApplianceList  AccountInfo is null!");
            }
            return -1;
        }

        ArrayList<BoxStatus> boxes;
        try {
            boxes = SettingApi.parseBoxList(body);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        List<TokenHolder> tokenList = new ArrayList<>();
        int boxCount = boxes.size();
        if (boxCount == 0) {
            return -1;
        }

        for (int i = 0; i < boxCount; i++) {
            String name = accountInfo.getModel();
            TokenHolder tokenHolder = new TokenHolder();
            tokenHolder.setToken(boxes.get(i).boxId.getValue());
            tokenHolder.setName(name);
            tokenList.add(tokenHolder);
        }

        if (boxCount != 0) {
            appModel.setSecondaryList(boxes);
            ArrayList<Appliance> applianceList = ApplianceListActivity.buildApplianceList(context, boxes, null);
            appModel.setRegisteredDevices(applianceList);
        }

        return 0;
    }

    /**
     * Matches exactly the ten "trans_" strings listed; a null command returns false because equals
     * is called on the literals.
     */
    public static boolean isTransitionCommand(String command) {
        if ("trans_timer".equals(command) ||
                "trans_graph".equals(command) ||
                "trans_airclnr".equals(command) ||
                "trans_consume".equals(command) ||
                "trans_home".equals(command) ||
                "trans_aircon".equals(command) ||
                "trans_msg".equals(command) ||
                "trans_electricity".equals(command) ||
                "trans_ecoreport".equals(command) ||
                "trans_enquete".equals(command)) {
            return true;
        }
        return false;
    }

    public static boolean isControlCommand(String command) {
        if ("ctrl".equals(command)) {
            return true;
        }
        return false;
    }

    public static boolean isEventCommand(String command) {
        if ("event".equals(command)) {
            return true;
        }
        return false;
    }

    public static boolean isSetMildCommand(String command) {
        if ("set_mild".equals(command)) {
            return true;
        }
        return false;
    }

    /**
     * command must not be null. A trans_graph command whose "view" param is "EL_PRICE" is sent to
     * the electricity screen instead of the graph. Any other command, including trans_electricity,
     * yields an empty string.
     */
    public static String resolveExtraKey(String command, NotificationAction.NotificationParams params) {
        String key = "";
        if (command.equals("trans_timer")) {
            key = "extra_to_activity_timer";
        } else if (command.equals("trans_graph")) {
            key = "extra_to_activity_graph";
            if (params != null && "EL_PRICE".equals(params.getValue("view"))) {
                key = "extra_to_activity_electricity";
            }
        } else if (command.equals("trans_airclnr")) {
            key = "extra_to_activity_aircleaner";
        } else if (command.equals("trans_consume")) {
            key = "extra_to_activity_consume";
        } else if (command.equals("trans_home")) {
            key = "extra_to_activity_home";
        } else if (command.equals("trans_msg")) {
            key = "extra_to_activity_notification_list";
        } else if (command.equals("trans_aircon")) {
            key = "extra_to_activity_aircon";
        } else if (command.equals("trans_ecoreport")) {
            key = "extra_to_activity_energy_saving";
        } else if (command.equals("trans_enquete")) {
            key = "extra_to_activity_enquete_webview";
        }

        return key;
    }

    /**
     * The mode request is sent before the log is posted.
     */
    public void executeModeAndLog() {
        applyModeSetting();
        sendLog();
    }

    /**
     * params must hold a "mode" value, because a switch on a null String throws
     * NullPointerException. A value not listed returns without sending anything.
     */
    private void applyModeSetting() {
        String property = params.getValue("mode");
        PropertyRequest request;

        switch (property) {
            case "HUMID_OFF":
                request = new PropertyRequest(5, null, false, null, DeviceStatus.OnOffState.ON);
                applySetting(request);
                break;
            case "HUMID_ON":
                request = new PropertyRequest(4, "00", false, null, DeviceStatus.OnOffState.ON);
                applySetting(request);
                break;
            case "EFFECT_POWERFUL":
                request = new PropertyRequest(9, null, false, null, DeviceStatus.OnOffState.NONE);
                applySetting(request);
                break;
            case "EFFECT_STRONG":
                request = new PropertyRequest(10, null, false, null, DeviceStatus.OnOffState.ON);
                applySetting(request);
                break;
            case "DOG_POWERFUL":
                request = new PropertyRequest(11, null, false, null, DeviceStatus.OnOffState.ON);
                applySetting(request);
                break;
            case "CAT_POWERFUL":
                request = new PropertyRequest(12, null, false, null, DeviceStatus.OnOffState.ON);
                applySetting(request);
                break;
            default:
                return;
        }
    }

    /**
     * Has the same precondition on "mode". Unlisted values send nothing, and the two feedback
     * cases pass a timer JSON that is null when "timer_id" is absent.
     */
    private void sendFeedbackCommand() {
        String property = params.getValue("mode");

        switch (property) {
            case "SLEEP_FEEDBACK":
                sendCommandWithData("sleep_feedback", buildTimerJson());
                break;
            case "WAKEUP_FEEDBACK":
                sendCommandWithData("wakeup_feedback", buildTimerJson());
                break;
            case "HUMID_OFF_MIDDLE":
                sendCommand("goouton");
                break;
            case "MILD_RESET":
                sendCommand("reset_mildening");
                break;
            case "MILD_SHORT":
                sendCommand("shorten_mildening");
                break;
            default:
                break;
        }
    }

    /**
     * Only posts the message log, and only for a logged-in user.
     */
    public void executeNop() {
        if (TextUtils.isEmpty(PrefStore.getCurrentUserId(context))) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "executeNOP : 未ログイン　終了");
            }

            return;
        }

        sendLog();
    }

    /**
     * Sends the "mode" feedback event and then the log; executeSendLoose follows the same steps.
     */
    public void executeEvent() {
        if (TextUtils.isEmpty(PrefStore.getCurrentUserId(context))) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "executeSendEvent : 未ログイン　終了");
            }

            return;
        }

        sendFeedbackCommand();
        sendLog();
    }

    public void executeSendLoose() {
        if (TextUtils.isEmpty(PrefStore.getCurrentUserId(context))) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "executeSendLoose : 未ログイン　終了");
            }

            return;
        }

        sendFeedbackCommand();
        sendLog();
    }

    private void sendCommand(String command) {
        sendCommandWithData(command, null);
    }

    /**
     * Targets only this appliance, and the terminal id stored for the account serial is passed as
     * text. The result arrives at this object's onComplete or onError3 callbacks.
     */
    private void sendCommandWithData(String command, JSONObject data) {
        int logId = PrefStore.getTerminalId(context, appModel.getAccountInfo().getSerial());
        List<Integer> idList = new ArrayList<>();
        idList.add(applianceId);

        appModel.getServiceHelper().sendApplianceEvent(appModel.getAccountInfo().getAddress(), String.valueOf(logId), this, command, idList, data);
    }

    /**
     * Returns null when "timer_id" is missing; a "timer_id" of "3" gives {"timer_id":"3"}.
     */
    private JSONObject buildTimerJson() {
        String timerId = params.getValue("timer_id");
        if (timerId == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("timer_id", timerId);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * コントロール命令
     *
     * @param request リクエスト内容
     */
    public void applySetting(PropertyRequest request) {
        List<Appliance> registeredDevices = appModel.getRegisteredDevices();
        Appliance targetAppliance = null;

        // The first registered appliance whose token id equals boxId is used. When boxId is not
        // present in the list, no request is sent.
        for (int i = 0; i < registeredDevices.size(); i++) {
            Appliance appliance = registeredDevices.get(i);

            if (appliance.token.getValue().equals(boxId)) {
                targetAppliance = registeredDevices.get(i);
                break;
            }
        }

        if (targetAppliance == null) {
            if (Logger.warnEnabled) {
                Logger.warn(getClass(), "applySetting  target appliance not found");
            }
            return;
        }

        // Each call creates a new controller and stores it on the appliance, replacing any
        // controller already there. Its listener only logs, so the control outcome never reaches
        // listener.
        DeviceController deviceController = new DeviceController(new NotificationControlListener(), true);
        targetAppliance.smartLinkInfo = deviceController;
        deviceController.setDeviceInfo(targetAppliance);
        deviceController.sendCommandBatch(request);
    }

    /**
     * message and the account info must be set, since both are read whenever the flag equals 1.
     */
    private void sendLog() {
        if (mode == 1) {
            int logId = PrefStore.getTerminalId(context, appModel.getAccountInfo().getSerial());
            appModel.getServiceHelper().postMessageLog(appModel.getAccountInfo().getAddress(), String.valueOf(logId), Integer.toString(applianceId), message.toJson(), this);
        }
    }

    /**
     * Opens the appliance list at the screen chosen for the command, then posts the log.
     */
    public void openTransitionScreen(Activity activity) {
        String key = resolveExtraKey(command, params);
        ScreenNavigator.getInstance().openApplianceListFromNotification(activity, applianceId, key, params, 0, null);
        sendLog();
    }

    @Override
    public void onError3(String path, int errorCode, String message) {
        if (Logger.errorEnabled) {
            Logger.error(getClass(), String.format("%d:%s", errorCode, message));
        }

        path.compareTo("message_log");

        // Every error is forwarded, including errors from message_log.
        listener.onError3(path, errorCode, message);
    }

    @Override
    public void onComplete(String path, JSONObject body) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), String.format("OnComplete"));
        }

        // Only "appevents" completions reach listener; message_log and box-info completions stop
        // here. For example, the path "appevents" compares equal and is forwarded.
        if (path.compareTo("message_log") != 0 && path.compareTo("appevents") == 0) {
            listener.onComplete(path, body);
        }
    }

    /**
     * Every callback only writes a debug line, so control results are not acted on.
     */
    private class NotificationControlListener implements DeviceController.ControlListener {

        @Override
        public void onFailed(int commandGroup, String retCode) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), String.format("NotificationApplianceControlListener:notifyError"));
            }
        }

        @Override
        public void onRetryRequested() {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), String.format("NotificationApplianceControlListener:showErrorInfoDialog"));
            }
        }

        @Override
        public void onError(int commandGroup, String retCode) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), String.format("NotificationApplianceControlListener:onError"));
            }
        }

        @Override
        public void onStatusUpdated(boolean succeeded) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), String.format("NotificationApplianceControlListener:onComplete"));
            }
        }
    }
}
