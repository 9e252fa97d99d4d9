package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import common.ViewIds;
import jp.co.welrirel.hms.smartlink.R;
import launcher.LauncherRunner;

/**
 * The notice settings of an appliance are loaded into the switches and the watch
 * temperatures, saved back; in pairing mode the save ends in the completion dialog, else in a
 * message.
 */
@RunWith(LauncherRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class NotificationSettingTest {
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();

    @Test
    public void loadsAndSavesTheNoticeSettings() throws Exception {
        synchronized (notices.server) {
            // The air conditioner notice is on (1) and the remote notice off (0); both watch
            // entries are on, with their limits in param.
            notices.server.smartLink.noticeSettings.put(notices.applianceId, new JSONObject()
                    .put("notification_list", new JSONArray()
                            .put(new JSONObject().put("name", "air_conditioner").put("value", 1))
                            .put(new JSONObject().put("name", "remocon").put("value", 0)))
                    .put("watch_list", new JSONArray()
                            .put(new JSONObject().put("name", "temperature_high").put("value", "1").put("param", "30"))
                            .put(new JSONObject().put("name", "temperature_low").put("value", "1").put("param", "15"))));
        }
        Intent intent = NotificationSettingActivity.buildIntent(
                new Intent(notices.app, NotificationSettingActivity.class), notices.appliance, true);
        NotificationSettingActivity activity = Robolectric.buildActivity(NotificationSettingActivity.class, intent).setup().get();

        final SwitchCompat airCon = activity.findViewById(ViewIds.air_con_notify_switch);
        final SwitchCompat remocon = activity.findViewById(ViewIds.remocon_notify_switch);
        final SwitchCompat watch = activity.findViewById(ViewIds.watch_switch);
        // Loading is asynchronous, so the on-values are polled for; remocon is checked only
        // afterwards, since unchecked is also its state before loading.
        ApplianceTestBed.waitFor("the loaded settings", () -> airCon.isChecked() && watch.isChecked(), 10000);
        assertFalse(remocon.isChecked());
        Spinner high = activity.findViewById(ViewIds.high_temperature_spinner);
        // The high limit param "30" appears in the spinner with a degree sign.
        assertEquals("30°", high.getSelectedItem());

        // Both switches are flipped, so the save must write each value opposite to the seeded one.
        airCon.setChecked(false);
        remocon.setChecked(true);
        activity.findViewById(ViewIds.save_button).performClick();

        ApplianceTestBed.waitFor("the completion dialog",
                () -> activity.getSupportFragmentManager().findFragmentByTag("COMPLETE_DIALOG") != null, 10000);
        synchronized (notices.server) {
            JSONArray stored = notices.server.smartLink.noticeSettings.get(notices.applianceId).getJSONArray("notification_list");
            assertEquals("0", value(stored, "air_conditioner"));
            assertEquals("1", value(stored, "remocon"));
            // The save also records the status-change setting on the account's terminal, not only
            // on the appliance.
            assertTrue(notices.account.terminal.has("notifyStatusChange"));
        }
    }

    /** Outside pairing a save ends in the saved message, not the failure one. */
    @Test
    public void savingOutsidePairingSaysTheSettingsWereSaved() throws Exception {
        synchronized (notices.server) {
            notices.server.smartLink.noticeSettings.put(notices.applianceId, new JSONObject().put("notification_list",
                    new JSONArray().put(new JSONObject().put("name", "air_conditioner").put("value", 1))));
        }
        Intent intent = NotificationSettingActivity.buildIntent(
                new Intent(notices.app, NotificationSettingActivity.class), notices.appliance, false);
        NotificationSettingActivity activity = Robolectric.buildActivity(NotificationSettingActivity.class, intent).setup().get();
        final SwitchCompat airCon = activity.findViewById(ViewIds.air_con_notify_switch);
        // Waiting for the progress to close as well keeps the save from starting while the load is
        // still running.
        ApplianceTestBed.waitFor("the loaded settings", () -> airCon.isChecked() && !activity.isProgressShowing(), 10000);

        activity.findViewById(ViewIds.save_button).performClick();
        ApplianceTestBed.waitForMessage(activity.getString(R.string.setting_completed), 10000);
    }

    /**
     * getString converts numbers to text, so a value saved as 0 or "0" both match "0"; a missing
     * name gives null and fails the assertion.
     */
    private static String value(JSONArray list, String name) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) return list.getJSONObject(i).getString("value");
        }
        return null;
    }
}
