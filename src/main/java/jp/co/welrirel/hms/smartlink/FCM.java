/*
 * Receives Firebase Cloud Messaging callbacks and passes them into the app through AppModel.
 * onMessageReceived logs the sender, data map and notification payload when debugging is on, then
 * handleFcmMessage wraps the data map in a NotificationData and hands it to
 * AppModel.handleNotificationTap. onNewToken clears the stored registered flag and then calls
 * sendRegistrationToServer, which updates the terminal for the current account. The service keeps
 * no state of its own: the account and terminal id are read through AppModel and PrefStore on
 * every call.
 */
package jp.co.welrirel.hms.smartlink;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.Logger;
import push.NotificationData;

public class FCM {
    /**
     * Firebase creates this service and calls onMessageReceived and onNewToken on it.
     */
    public static class MessagingService extends FirebaseMessagingService {

        private void handleFcmMessage(RemoteMessage remoteMessage) {
            NotificationData notification = new NotificationData(remoteMessage.getData());
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "handle FCM notification.");
            }

            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "notification:"+notification);
            }
            AppModel.getInstance().handleNotificationTap(notification);
        }

        /**
         * True when no account is loaded, or when the stored terminal id for the account's serial
         * is non-zero. The short-circuit keeps getSerial from running on a null account. Example:
         * an account whose terminal id is 0 gives false, so no update is sent.
         */
        private boolean shouldSendToken() {
            return AppModel.getInstance().getAccountInfo() == null ||
                    PrefStore.getTerminalId(AppModel.getInstance(), AppModel.getInstance().getAccountInfo().getSerial()) != 0;
        }

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {

            String from = remoteMessage.getFrom();
            Map<String, String> data = remoteMessage.getData();
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "onMessageReceived from: " + from);
            }

            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "onMessageReceived data: " + (data.size()==0 ? "no data" : data.toString()));
            }

            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "onMessageReceived notification: " + (notification ==null ? "no notification" : "title = "+notification.getTitle()+" body = "+notification.getBody()));
            }

            if (data.containsKey("message")) {
                String message = data.get("message");
            }
            if (data.containsKey("category")) {
                String category = data.get("category");
            }

            // Every message reaches handleFcmMessage, whether or not it carries a notification
            // payload.
            handleFcmMessage(remoteMessage);

        }


        @Override
        public void onNewToken(String token) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "Refreshed token");
            }

            // Clearing the flag before the send means that if the send is skipped below, the
            // stored state still says the new token is not registered.
            PrefStore.saveFcmTokenRegistered(AppModel.getInstance(), false);

            sendRegistrationToServer(token);
        }

        public void sendRegistrationToServer(String token) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "sendRegistrationToServer ");
            }

            final AppModel model = AppModel.getInstance();
            if (!shouldSendToken()) {
                return;
            }

            ApplianceInfo currentAccount = model.getAccountInfo();
            // Reached with a null account when shouldSendToken returned true only because no
            // account was loaded, so the update stops here.
            if (currentAccount == null) {
                return;
            }

            // The terminal id stored for this account's serial is sent as a decimal string
            // together with the account address.
            final int terminalId = PrefStore.getTerminalId(model, currentAccount.getSerial());
            model.getServiceHelper().updateTerminal(model.getAccountInfo().getAddress(),
                    String.valueOf(terminalId),
                    new SmartLinkClient.ApiCallback() {
                        @Override
                        public void onComplete(String s, JSONObject jsonObject) {
                        }

                        @Override
                        public void onError3(String s, int i, String s2) {

                        }
                    });
        }
    }
}
