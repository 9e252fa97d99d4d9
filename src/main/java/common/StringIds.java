/*
 * Holds resource ids as int constants taken from the generated R class, so callers can pass them
 * to lookups such as getString. Each value is fixed when the app is built. The constant names do
 * not always match their resources, and not every entry is a string: the last four are colors.
 * Adding an entry needs the matching resource to exist, or the build fails.
 */
package common;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class StringIds {
    private StringIds() {
    }

    /**
     * Upper-case constants keep the upper-case form of their resource names, as REPAIRING_MESSAGE2
     * does for repairing_message2. The lower camel ones below are renamed, for example
     * errConnection for err_connection, so a search by resource name must use the right-hand side.
     */
    public static final int REPAIRING_MESSAGE2 = R.string.repairing_message2;
    public static final int SK_ADVERTISING_NOTIFICATION = R.string.sk_advertising_notification;
    public static final int SK_CURRENT_DEVICE_DESCRIPTION_ALT = R.string.sk_current_device_description_alt;
    public static final int SK_CURRENT_DEVICE_TITLE_ALT = R.string.sk_current_device_title_alt;
    public static final int SK_ERROR_CONDITION_FAILED_MESSAGE = R.string.sk_error_condition_failed_message;
    public static final int SK_ERROR_GENERIC_MESSAGE = R.string.sk_error_generic_message;
    public static final int SK_ERROR_USER_NOTFOUND_MESSAGE = R.string.sk_error_user_notfound_message;
    public static final int SK_FAILURE_SAVE_MESSAGE = R.string.sk_failure_save_message;
    public static final int SK_FINISH = R.string.sk_finish;
    public static final int SK_HUMAN_NOTIFY_AIR_CLEANER = R.string.sk_human_notify_air_cleaner;
    public static final int SK_HUMAN_NOTIFY_AIR_CON = R.string.sk_human_notify_air_con;
    public static final int SK_MARK_DEGREE = R.string.sk_mark_degree;
    public static final int SK_MESSAGE_GET = R.string.sk_message_get;
    public static final int SK_NO_SETTINGS = R.string.sk_no_settings;
    public static final int SK_PURIFICATION_NOTIFICATION = R.string.sk_purification_notification;
    public static final int SK_REMOCON_NOTIFY_DESCRIPTION_NEW = R.string.sk_remocon_notify_description_new;
    public static final int SK_REMOCON_NOTIFY_TITLE_NEW = R.string.sk_remocon_notify_title_new;
    public static final int SK_SETTINGS_DEFINED_SMARTPHONE = R.string.sk_settings_defined_smartphone;
    public static final int SK_SETTINGS_DEFINED_SMARTPHONE_MESSAGE = R.string.sk_settings_defined_smartphone_message;
    public static final int SK_SETTINGS_DEFINE_SMARTPHONE_DONE = R.string.sk_settings_define_smartphone_done;
    public static final int SK_WATCH_COUNT_SETTING = R.string.sk_watch_count_setting;
    public static final int SK_WATCH_OPERATE_SETTING = R.string.sk_watch_operate_setting;
    public static final int errConnection = R.string.err_connection;
    public static final int errDeviceNotFound = R.string.err_device_not_found;
    public static final int errEmptyPrice = R.string.err_empty_price;
    public static final int errGeneral = R.string.err_general;
    public static final int errInvalidPrice = R.string.err_invalid_price;
    public static final int errInvalidResponse = R.string.err_invalid_response;
    public static final int hourSuffix = R.string.hour_suffix;
    /**
     * These three msg ids name texts of the bill setting exchange: fetching, sending and saved.
     * They pair with the errEmptyPrice and errInvalidPrice texts above.
     */
    public static final int msgBillSettingSaved = R.string.msg_bill_setting_saved;
    public static final int msgFetchingBillSetting = R.string.msg_fetching_bill_setting;
    public static final int msgSendingBillSetting = R.string.msg_sending_bill_setting;
    /**
     * Despite the class name, these four come from R.color. They must be resolved as colors, for
     * example with getColor, not as strings.
     */
    public static final int stringIdLb = R.color.string_id_lb;
    public static final int stringIdLf = R.color.string_id_lf;
    public static final int stringIdLg = R.color.string_id_lg;
    public static final int stringIdLh = R.color.string_id_lh;
}
