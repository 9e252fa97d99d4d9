/*
 * Maps the names the screens use to generated R.string ids. Each field holds only an int id, so
 * the text must be read with getString or passed to a view that takes a resource id. Every field
 * but label_no_setting forwards to the R field of its own name.
 */
package res;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class StringIds {
    private StringIds() {
    }

    /**
     * The five ids run first to fifth by name, but the fields are in alphabetical order, so code
     * that needs them in sequence must list them by name rather than by their position here.
     */
    public static final int alt_cancel_status_fifth = R.string.alt_cancel_status_fifth;
    public static final int alt_cancel_status_first = R.string.alt_cancel_status_first;
    public static final int alt_cancel_status_fourth = R.string.alt_cancel_status_fourth;
    public static final int alt_cancel_status_second = R.string.alt_cancel_status_second;
    public static final int alt_cancel_status_third = R.string.alt_cancel_status_third;
    public static final int btn_cancel = R.string.btn_cancel;
    public static final int btn_ok = R.string.btn_ok;
    /**
     * Holds the id of state_power_off, not a string named label_no_setting, so editing that one
     * string resource changes this label and every other use of state_power_off together.
     */
    public static final int label_no_setting = R.string.state_power_off;
    /**
     * The numbers 125 and 129 are only part of the resource names; the field value is whatever id
     * the build assigns, so it can't be worked out from the number.
     */
    public static final int model_text_125 = R.string.model_text_125;
    public static final int model_text_129 = R.string.model_text_129;
    public static final int model_text_format = R.string.model_text_format;
    public static final int msg_cancel_setting = R.string.msg_cancel_setting;
    public static final int msg_cancel_setting_alt = R.string.msg_cancel_setting_alt;
    public static final int msg_restore_setting = R.string.msg_restore_setting;
    public static final int msg_send_42_mode23 = R.string.msg_send_42_mode23;
    public static final int msg_send_45_limit = R.string.msg_send_45_limit;
    public static final int msg_send_setting = R.string.msg_send_setting;
    /**
     * The serial_text ids are like the model_text ids above: each number belongs to the resource
     * name alone, and serial_text_format is a separate resource with its own id.
     */
    public static final int serial_text_0 = R.string.serial_text_0;
    public static final int serial_text_100 = R.string.serial_text_100;
    public static final int serial_text_253 = R.string.serial_text_253;
    public static final int serial_text_format = R.string.serial_text_format;
    public static final int setting_41 = R.string.setting_41;
    public static final int setting_42 = R.string.setting_42;
    public static final int setting_42_mode1 = R.string.setting_42_mode1;
    public static final int setting_42_mode23 = R.string.setting_42_mode23;
    public static final int setting_43 = R.string.setting_43;
    public static final int setting_43_mode1 = R.string.setting_43_mode1;
    public static final int setting_44 = R.string.setting_44;
    public static final int setting_45 = R.string.setting_45;
    public static final int setting_default = R.string.setting_default;
    public static final int time_suffix = R.string.time_suffix;
    public static final int title_aircon_control = R.string.title_aircon_control;
    public static final int toast_demo = R.string.toast_demo;
    public static final int toast_setting_sent = R.string.toast_setting_sent;
    public static final int value_label_42 = R.string.value_label_42;
    public static final int value_label_43 = R.string.value_label_43;
    public static final int value_label_45 = R.string.value_label_45;
    public static final int value_mode1_note = R.string.value_mode1_note;
    public static final int value_mode23_note = R.string.value_mode23_note;
    public static final int value_unit = R.string.value_unit;
}
