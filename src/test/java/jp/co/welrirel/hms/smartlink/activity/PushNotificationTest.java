package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.hms.smartlink.FCM;

/**
 * Issue 15, job 3: a push message becomes a tray notice with its buttons; tapping it opens the app
 * on the screen the message names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();

    @Test
    public void aPushShowsATrayNoticeThatOpensTheTimerScreen() throws Exception {
        Bundle push = new Bundle();
        push.putString("from", "sender");
        push.putString("kind", "0");
        push.putString("message_id", "42");
        push.putString("appliance_id", String.valueOf(notices.applianceId));
        push.putString("box_id", "B500");
        push.putString("title", "Timer");
        push.putString("text", "The timer has ended.");
        push.putString("log", "1");
        push.putString("message_type", "timer");
        push.putString("action", NoticeTestBed.action("Open", "trans_timer", null).toString());
        push.putString("actions", new JSONArray().put(NoticeTestBed.action("Stop", "event", new JSONObject().put("mode", "MILD_RESET")))
                .put(NoticeTestBed.action("Later", "nop", null)).toString());

        FCM.MessagingService service = Robolectric.buildService(FCM.MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) notices.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Timer", shadowOf(notification).getContentTitle().toString());
        assertEquals(2, notification.actions.length);
        assertEquals("Later", notification.actions[1].title.toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("extra_launch_from_notif", false));
        assertEquals("extra_to_activity_timer", tap.getStringExtra("extra_to_activity_from_notif"));
        assertEquals(notices.applianceId, tap.getIntExtra("extra_applianceid_from_notif", 0));

        Intent button = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("NOTIFICATION_AIR_ACTION_BUTTON1", button.getAction());
        assertEquals("event", button.getStringExtra("NOTIFICATION_BUTTON_COMMAND"));
    }
}
