/*
 * Feeds a push message to the app the way the platform delivers one, as a broadcast carrying the
 * data as extras, and follows it to the tray and into the app. The broadcast leads to a service
 * start. The test must pick that start out and run the service itself, because Robolectric records
 * started services without running them. The messaging service then posts the notification, whose
 * title, text and button intents are checked. Finally its content intent is launched through the
 * host, and the notice list must appear.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import jp.co.welrirel.hms.smartlink.CloudTestBed;
import jp.co.welrirel.hms.smartlink.FCM;
import launcher.Host;
import launcher.HostAccountManager;

/**
 * A push message, broadcast as Google Play services does, becomes a tray
 * notice with its title, text and buttons; tapping it opens the app on the notice list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, ShadowManagedDialogs.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushNotificationTest {

    @Test
    public void aPushShowsATrayNoticeThatOpensTheNotificationList() throws Exception {
        // A returning account, so that opening the notice later is not stopped by the terms or the
        // login.
        Host host = StartTestBed.returning("M2301", "Hall phone", "1.0");
        // a high-priority data message as Google Play services broadcasts it: the data as extras
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "sender").putExtra("google.message_id", "0:42")
                .putExtra("kind", "2").putExtra("message_id", "42").putExtra("type", "info").putExtra("log", "1")
                .putExtra("title", "Filter").putExtra("text", "Clean the filter.")
                .putExtra("actions", new JSONArray().put(NoticeTestBed.action("Stop", "event", null))
                        .put(NoticeTestBed.action("Later", "nop", null)).toString());

        // Firebase's receiver takes the broadcast and starts the app's service by its MESSAGING_EVENT filter
        host.app.sendBroadcast(push.setPackage(host.app.getPackageName()));
        // (Firebase also acknowledges the message to Google Play services, a service start of its own)
        Intent[] start = new Intent[1];
        // Every recorded service start is drained, and only a MESSAGING_EVENT one is kept.
        // Draining means a start seen on one poll is gone on the next, so the array holds it
        // across polls.
        CloudTestBed.waitFor("the service start", () -> {
            for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
                if ("com.google.firebase.MESSAGING_EVENT".equals(started.getAction())) start[0] = started;
            }
            return start[0] != null;
        }, 5000);
        // The start must resolve to the app's own FCM.MessagingService component.
        assertEquals(new ComponentName(host.app, FCM.MessagingService.class), start[0].getComponent());
        // create, then startCommand with flags 0 and start id 1, runs the service once as the
        // system would for a single start.
        Robolectric.buildService(FCM.MessagingService.class, start[0]).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tray must hold exactly one notice, so a duplicate post would also fail this wait.
        CloudTestBed.waitFor("the notice", () -> shadowOf(manager).size() == 1, 5000);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Filter", shadowOf(notification).getContentTitle().toString());
        assertEquals("Clean the filter.", shadowOf(notification).getContentText().toString());
        assertEquals(2, notification.actions.length);
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals("Later", notification.actions[1].title.toString());
        // Each button's pending intent carries the action's command and the message type as
        // extras. Only the first button's extras are checked.
        assertEquals("event", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getStringExtra("NOTIFICATION_BUTTON_COMMAND"));
        assertEquals("info", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getStringExtra("NOTIFICATION_BUTTON_MESSAGE_TYPE"));

        // The content intent's saved intent is launched through the host, as a tap on the notice
        // would deliver it.
        host.launch(shadowOf(notification.contentIntent).getSavedIntent());
        host.waitFor(NotificationListActivity.class, 20000);
    }
}
