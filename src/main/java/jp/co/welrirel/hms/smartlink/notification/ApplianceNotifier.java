/*
 * Turns one push message into a tray notification on the appliance channel, and creates both of
 * the app's channels when the object is built. The message id becomes the notification id and
 * "push" becomes its tag, so a later message with the same id replaces the one shown. Up to two
 * actions become buttons, each with its own broadcast PendingIntent. Each button carries that tag
 * and id to NotificationReceiver, so the receiver can cancel exactly this notification.
 */
package jp.co.welrirel.hms.smartlink.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import push.NotificationData;

import core.StringIds;
import smartlink.appliance.ImageIds;
import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;

/**
 * Posts a push message as a tray notification. Tapping it sends the given PendingIntent; each of
 * its first two complete buttons is a broadcast to NotificationReceiver carrying the button's
 * command, parameters and log flag, and the tag and id that cancel the notification.
 */
public class ApplianceNotifier {

    /** Channel of the appliance notices and of the geofence's local notices. */
    public static final String CHANNEL_APPLIANCE = "CocoroAir";
    /** Channel of the location service's own notification. */
    public static final String CHANNEL_LOCATION = "CocoroAirLocation";

    /**
     * Tag of every notification posted here; it is also sent with each button so the receiver can
     * cancel by tag and id.
     */
    private static final String TAG = "push";

    private final Context context;

    public ApplianceNotifier(Context context) {
        this.context = context;
        // From API 26 a notification posted to a channel that does not exist is not shown, so the
        // channels are created before any showNotification call.
        createChannels(context);
    }

    /**
     * Creates the channels the app posts to (API 26 and later); creating an existing channel
     * again changes nothing.
     */
    public static void createChannels(Context context) {
        // Older versions have no channels, and NotificationCompat ignores the channel id there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // High importance lets appliance notices pop up on screen; the location channel below is
        // low, so its notice makes no sound.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_APPLIANCE,
                context.getString(StringIds2.notificationChannelAppliance), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_LOCATION,
                context.getString(StringIds2.notificationChannelLocation), NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * @param contentIntent what a tap opens, or null when a tap only dismisses
     */
    public void showNotification(PendingIntent contentIntent, NotificationData data) {
        int notificationId = data.getMessageId();

        // Auto-cancel removes the notification when it is tapped, and the big-text style lets a
        // long message expand past one line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_APPLIANCE)
                .setContentTitle(data.getTitle())
                .setContentText(data.getText())
                .setSmallIcon(ImageIds.notificationIcon)
                .setTicker(data.getText())
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(data.getTitle()).bigText(data.getText()))
                .setWhen(System.currentTimeMillis())
                .setColor(ContextCompat.getColor(context, StringIds.applianceNotificationColor))
                .setAutoCancel(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        List<NotificationAction> actions = data.getActions();
        // At most two actions become buttons, and an incomplete action still uses up its slot. For
        // actions [incomplete, complete, complete], only the second is added, as button 2, and the
        // third is never looked at.
        for (int i = 0; i < actions.size() && i < 2; i++) {
            NotificationAction action = actions.get(i);
            if (action.isIncomplete()) {
                continue;
            }
            String buttonAction = i == 0 ? "NOTIFICATION_AIR_ACTION_BUTTON1" : "NOTIFICATION_AIR_ACTION_BUTTON2";
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.setAction(buttonAction);
            intent.putExtra("NOTIFICATION_BUTTON_COMMAND", action.getCmd());
            intent.putExtra("NOTIFICATION_BUTTON_PARAM", action.getParams());
            intent.putExtra("extra_applianceid_from_notif", data.getApplianceId());
            intent.putExtra("NOTIFICATION_BUTTON_LOG", data.getLog());
            intent.putExtra("NOTIFICATION_BUTTON_MESSAGE_TYPE", data.getType());
            // Tells the receiver which button was pressed by the action's position in the list,
            // not by the order in which buttons were added.
            intent.putExtra("NOTIFICATION_BUTTON_MESSAGE_SELECTED", i == 0 ? "button1" : "button2");
            intent.putExtra("NOTIFICATION_BOX_ID", data.getBoxId());
            intent.putExtra("NOTIFICATION_NOTIFICATION_ID", notificationId);
            intent.putExtra("NOTIFICATION_NOTIFICATION_TAG", TAG);

            // FLAG_UPDATE_CURRENT makes a re-posted message's buttons carry its new extras, and
            // from API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
            // there. For notification 7 the request codes are 14 and 15, and for 8 they are 16 and
            // 17, so no two buttons share one.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag |= PendingIntent.FLAG_MUTABLE;
            }
            // One request code per notification and button, so the extras of one button never
            // replace another's.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId * 2 + i, intent, flag);
            // Icon 0 gives the button no icon, only its label.
            builder.addAction(0, action.getLabel(), pendingIntent);
        }

        Notification notification = builder.build();
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "showNotification id=" + notificationId + " " + data);
        }
        // Posting with the tag and id of a notification already shown updates it in place instead
        // of adding a second one.
        NotificationManagerCompat.from(context).notify(TAG, notificationId, notification);
    }
}
