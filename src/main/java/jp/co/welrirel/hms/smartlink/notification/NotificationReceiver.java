/*
 * Handles taps on the two action buttons of a notification. onReceive passes only the two button
 * actions to handleButton, which reads the command and its extras. For a transition command it
 * launches SplashActivity with those extras; for any other known command it builds a
 * NotificationMessage that records which button was tapped and hands it to a new
 * NotificationCommandExecutor, with this receiver as its callback. The notification is cancelled
 * afterwards, and the callbacks only log.
 */
package jp.co.welrirel.hms.smartlink.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.activity.SplashActivity;

import org.json.JSONObject;

import smartlink.appliance.Logger;

public class NotificationReceiver extends BroadcastReceiver implements SmartLinkClient.ApiCallback {
    /**
     * Transition commands are checked first. A null command passes the static checks as false and
     * then throws at command.equals("nop"), so the command extra must be present. An unknown
     * command runs nothing, but the notification is still cancelled.
     */
    private void handleButton(Context context, Intent intent) {
        String command = intent.getStringExtra("NOTIFICATION_BUTTON_COMMAND");
        NotificationAction.NotificationParams params = (NotificationAction.NotificationParams) intent.getParcelableExtra("NOTIFICATION_BUTTON_PARAM");
        int applianceId = intent.getIntExtra("extra_applianceid_from_notif", 0);
        // Defaults to 0 when the extra is missing, so no message log is posted unless the extra
        // equals 1.
        int logFlag = intent.getIntExtra("NOTIFICATION_BUTTON_LOG", 0);
        String messageType = intent.getStringExtra("NOTIFICATION_BUTTON_MESSAGE_TYPE");
        String selectedArea = intent.getStringExtra("NOTIFICATION_BUTTON_MESSAGE_SELECTED");

        Intent launchIntent;
        if (NotificationCommandExecutor.isTransitionCommand(command)) {
            String key = NotificationCommandExecutor.resolveExtraKey(command, params);
            launchIntent = new Intent(context, SplashActivity.class);
            launchIntent.setFlags(603979776);
            launchIntent.putExtra("extra_launch_from_notif", true);
            launchIntent.putExtra("extra_to_activity_from_notif", key);
            launchIntent.putExtra("extra_notification_params", params);
            launchIntent.putExtra("extra_applianceid_from_notif", applianceId);
            launchIntent.putExtra("extra_notification_log", logFlag);
            launchIntent.putExtra("extra_notification_type", messageType);
            launchIntent.putExtra("extra_notification_selected_area", selectedArea);
            launchIntent.setFlags(268435456);
            context.startActivity(launchIntent);
        } else if (NotificationCommandExecutor.isControlCommand(command)) {
            String boxId = intent.getStringExtra("NOTIFICATION_BOX_ID");

            NotificationAction.NotificationMessage message = new NotificationAction.NotificationMessage();
            message.setMessageType(messageType);
            // BUTTON1 is recorded as "button1" and every other action, in practice BUTTON2, as
            // "button2"; each branch below repeats this step.
            if ("NOTIFICATION_AIR_ACTION_BUTTON1".equals(intent.getAction())) {
                message.setSelected("button1");
            } else {
                message.setSelected("button2");
            }

            // Every tap gets its own executor, created with the log flag and this receiver as its
            // listener.
            NotificationCommandExecutor executorFromIntent = new NotificationCommandExecutor(context, command, applianceId, boxId, params, logFlag, message, this);
            executorFromIntent.executeControl();
        } else if (NotificationCommandExecutor.isSetMildCommand(command)) {
            String boxId = intent.getStringExtra("NOTIFICATION_BOX_ID");

            NotificationAction.NotificationMessage message = new NotificationAction.NotificationMessage();
            message.setMessageType(messageType);
            if ("NOTIFICATION_AIR_ACTION_BUTTON1".equals(intent.getAction())) {
                message.setSelected("button1");
            } else {
                message.setSelected("button2");
            }

            NotificationCommandExecutor executorFromIntent = new NotificationCommandExecutor(context, command, applianceId, boxId, params, logFlag, message, this);
            executorFromIntent.executeSendLoose();
        } else if (NotificationCommandExecutor.isEventCommand(command)) {
            String boxId = intent.getStringExtra("NOTIFICATION_BOX_ID");

            NotificationAction.NotificationMessage message = new NotificationAction.NotificationMessage();
            message.setMessageType(messageType);
            if ("NOTIFICATION_AIR_ACTION_BUTTON1".equals(intent.getAction())) {
                message.setSelected("button1");
            } else {
                message.setSelected("button2");
            }

            NotificationCommandExecutor executorFromIntent = new NotificationCommandExecutor(context, command, applianceId, boxId, params, logFlag, message, this);
            executorFromIntent.executeEvent();
        } else if (command.equals("nop")) {
            String boxId = intent.getStringExtra("NOTIFICATION_BOX_ID");

            NotificationAction.NotificationMessage message = new NotificationAction.NotificationMessage();
            message.setMessageType(messageType);
            if ("NOTIFICATION_AIR_ACTION_BUTTON1".equals(intent.getAction())) {
                message.setSelected("button1");
            } else {
                message.setSelected("button2");
            }

            NotificationCommandExecutor executorFromIntent = new NotificationCommandExecutor(context, command, applianceId, boxId, params, logFlag, message, this);
            executorFromIntent.executeNop();
        }

        // Runs after every branch; the id defaults to 0 and the tag may be null, and both must
        // match the values used when the notification was posted.
        int notificationId = intent.getIntExtra("NOTIFICATION_NOTIFICATION_ID", 0);
        String notificationTag = intent.getStringExtra("NOTIFICATION_NOTIFICATION_TAG");
        ((NotificationManager) context.getSystemService("notification")).cancel(notificationTag, notificationId);
    }

    /**
     * Only logs; the path and error details are not used.
     */
    @Override
    public void onError3(String path, int errorCode, String message) {
        Logger.error(getClass(), "executeCommand error");
    }

    @Override
    public void onComplete(String path, JSONObject body) {
        Logger.debug(getClass(), "executeCommand complete");
    }

    /**
     * Actions other than the two button actions are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("NOTIFICATION_AIR_ACTION_BUTTON1".equals(action) || "NOTIFICATION_AIR_ACTION_BUTTON2".equals(action)) {
            handleButton(context, intent);
        }
    }
}
