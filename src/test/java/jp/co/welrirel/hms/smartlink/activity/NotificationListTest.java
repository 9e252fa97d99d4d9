package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smartlink.appliance.ViewIds;

/** The notice history, all, announcements or one appliance, with buttons and an ad slot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();

    @Test
    public void showsTheHistoryUpToTheLimitWithButtons() throws Exception {
        synchronized (notices.server) {
            // The first notice gets two buttons, so the test can later expect both button views
            // shown and the second labelled "Later".
            JSONArray buttons = new JSONArray().put(NoticeTestBed.action("Stop", "event", null))
                    .put(NoticeTestBed.action("Later", "nop", null));
            notices.server.smartLink.messages.add(NoticeTestBed.message(1, "Filter", notices.applianceId, 1, buttons));
            // Notices 2 to 105 add 104 more, 105 in all, so the expected count of 101 shows the
            // limit, not the data, decides the list size.
            for (int i = 2; i <= 105; i++) {
                notices.server.smartLink.messages.add(NoticeTestBed.message(i, "Notice " + i, notices.applianceId, 0, null));
            }
            // The announcement's single entry under "contents" is the one row expected once the
            // spinner selects announcements.
            notices.server.smartLink.announcements.add(new JSONObject().put("application", "spremote")
                    .put("contents", new JSONArray().put(NoticeTestBed.message(900, "Maintenance", 0, 0, null))));
        }
        Intent intent = NotificationListActivity.newIntent(new Intent(notices.app, NotificationListActivity.class), 0);
        // setup() runs create, start and resume, so the screen has begun loading by the time the
        // list view is read.
        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(ViewIds.notificationListView);

        // all notices: the app keeps 101 of them
        ApplianceTestBed.waitFor("all notices", () -> list.getAdapter().getCount() == 101, 10000);
        // getView with a null convertView inflates a fresh row, so the row is checked as the
        // adapter binds it, without the ListView laying itself out.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Filter", ApplianceTestBed.text(first, ViewIds.notificationTitle));
        Button button1 = first.findViewById(ViewIds.notificationButton1);
        Button button2 = first.findViewById(ViewIds.notificationButton2);
        assertEquals(View.VISIBLE, button1.getVisibility());
        assertEquals("Later", button2.getText().toString());
        // The second notice was seeded with no buttons, so its first button must be GONE, not
        // merely invisible.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(ViewIds.notificationButton1).getVisibility());

        // announcements only
        AppCompatSpinner spinner = activity.findViewById(ViewIds.notificationSpinner);
        // Position 1 is the announcements filter and position 2 the appliance's own notices. The
        // count dropping to 1 and returning to 101 shows that each selection reloads the adapter.
        spinner.setSelection(1);
        ApplianceTestBed.waitFor("announcements", () -> list.getAdapter().getCount() == 1, 10000);
        assertEquals("Maintenance", ApplianceTestBed.text(list.getAdapter().getView(0, null, list), ViewIds.notificationTitle));

        // the appliance's own notices
        spinner.setSelection(2);
        ApplianceTestBed.waitFor("the appliance's notices", () -> list.getAdapter().getCount() == 101, 10000);

        // the banner slot asked for an ad and heard there is none
        AdManagerAdView ad = activity.findViewById(ViewIds.adView);
        assertNotNull(ad.getAdListener());
    }
}
