/*
 * Holds resource ids for the timer, confirm, mode and progress texts as int constants taken from
 * the generated R class. Callers pass them to resource lookups instead of naming R directly.
 */
package core;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class StringIds {
    private StringIds() {
    }

    /**
     * applianceNotificationColor, notificationColor, placeSetColor, placeUnsetColor and stringIdLa
     * come from R.color, so they must be resolved as colors, not as strings.
     */
    public static final int applianceNotificationColor = R.color.appliance_notification_color;
    /**
     * cancel and ok are this app's own strings, separate from the platform's android.R.string.ok
     * that DialogUtils uses.
     */
    public static final int cancel = R.string.cancel;
    public static final int confirm_delete = R.string.confirm_delete;
    public static final int confirm_register = R.string.confirm_register;
    public static final int confirm_update = R.string.confirm_update;
    public static final int mode_air_cleaning = R.string.mode_air_cleaning;
    public static final int mode_plasmacluster = R.string.mode_plasmacluster;
    public static final int notificationColor = R.color.notification_color;
    public static final int ok = R.string.ok;
    public static final int placeSetColor = R.color.place_set_color;
    public static final int placeUnsetColor = R.color.place_unset_color;
    public static final int progress_sending = R.string.progress_sending;
    public static final int stringIdLa = R.color.string_id_la;
    public static final int temperature_none = R.string.temperature_none;
    public static final int timer_delete_failed = R.string.timer_delete_failed;
    public static final int timer_deleted = R.string.timer_deleted;
    public static final int timer_invalid_duration = R.string.timer_invalid_duration;
    public static final int timer_register_failed = R.string.timer_register_failed;
    public static final int timer_registered = R.string.timer_registered;
    /**
     * The constant name differs from its resource, which is timer_update_rejected_error; search by
     * the resource name when changing the text.
     */
    public static final int timer_update_error = R.string.timer_update_rejected_error;
    public static final int timer_update_failed = R.string.timer_update_failed;
    public static final int timer_updated = R.string.timer_updated;
}
