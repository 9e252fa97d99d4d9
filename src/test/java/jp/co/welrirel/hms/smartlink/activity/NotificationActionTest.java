/*
 * Presses a notice's two action buttons by two routes and checks what reaches the fake server. The
 * server holds one message with an event button and a no-command button. The list screen's first
 * button must post an appliance event and a message log. A tray intent for the second button,
 * delivered straight to the notification receiver, must post only a second log.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.hms.smartlink.notification.NotificationAction;
import jp.co.welrirel.hms.smartlink.notification.NotificationReceiver;
import smartlink.appliance.ViewIds;

/**
 * Acting on a notice from the list (an appliance event) and from the tray (no
 * command), each posting the message log the notice asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();

    @Test
    public void buttonsSendTheEventAndTheMessageLog() throws Exception {
        // The server reads its messages on another thread, so the message is added under its lock.
        synchronized (notices.server) {
            JSONArray buttons = new JSONArray()
                    .put(NoticeTestBed.action("Stop humidifying", "event", new JSONObject().put("mode", "HUMID_OFF_MIDDLE")))
                    .put(NoticeTestBed.action("Later", "nop", null));
            // The message has id 1 and log 1; button 1 sends an event with a mode, while button 2
            // sends nothing.
            notices.server.smartLink.messages.add(NoticeTestBed.message(1, "Humidifier", notices.applianceId, 1, buttons));
        }
        // The 0 is passed through newIntent for the list screen to read.
        Intent intent = NotificationListActivity.newIntent(new Intent(notices.app, NotificationListActivity.class), 0);
        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(ViewIds.notificationListView);
        ApplianceTestBed.waitFor("the notice", () -> list.getAdapter().getCount() == 1, 10000);

        // The row is built from the adapter at position 0 rather than taken from the list, so its
        // button can be clicked directly.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(ViewIds.notificationButton1).performClick();
        // Both posts happen on other threads, so the counts are polled under the server's lock.
        ApplianceTestBed.waitFor("the event and the log", () -> {
            synchronized (notices.server) {
                return notices.server.smartLink.events.size() == 1 && notices.server.smartLink.messageLogs.size() == 1;
            }
        }, 10000);
        synchronized (notices.server) {
            JSONObject event = notices.server.smartLink.events.get(0);
            // The event button's mode param yields the "goouton" command, sent for the appliance's
            // service id.
            assertEquals("goouton", event.getString("command"));
            assertEquals(notices.applianceId, event.getJSONArray("appliance_ids").getInt(0));
            JSONObject log = notices.server.smartLink.messageLogs.get(0).getJSONObject("message");
            // The log records which button was pressed and keeps the message's type.
            assertEquals("button1", log.getString("selected"));
            assertEquals("info", log.getString("message_type"));
        }

        // the second button of the same notice, pressed in the tray
        Intent tray = new Intent(notices.app, NotificationReceiver.class)
                .setAction("NOTIFICATION_AIR_ACTION_BUTTON2")
                .putExtra("NOTIFICATION_BUTTON_COMMAND", "nop")
                .putExtra("NOTIFICATION_BUTTON_PARAM", new NotificationAction.NotificationParams(new JSONObject()))
                .putExtra("extra_applianceid_from_notif", notices.applianceId)
                .putExtra("NOTIFICATION_BUTTON_LOG", 1)
                .putExtra("NOTIFICATION_BUTTON_MESSAGE_TYPE", "info")
                .putExtra("NOTIFICATION_BOX_ID", "B500")
                .putExtra("NOTIFICATION_NOTIFICATION_ID", 1)
                .putExtra("NOTIFICATION_NOTIFICATION_TAG", "push");
        // The receiver is invoked directly with the intent that the tray button would deliver.
        new NotificationReceiver().onReceive(notices.app, tray);
        // The first log is still kept, so the tray's log is the second entry.
        ApplianceTestBed.waitFor("the tray's log", () -> {
            synchronized (notices.server) {
                return notices.server.smartLink.messageLogs.size() == 2;
            }
        }, 10000);
        synchronized (notices.server) {
            // The tray action "BUTTON2" is logged as "button2".
            assertEquals("button2", notices.server.smartLink.messageLogs.get(1).getJSONObject("message").getString("selected"));
        }
    }
}
