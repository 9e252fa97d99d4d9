/*
 * Holds view ids from the generated R class as int constants, so screens find their widgets
 * through this class. Most constants keep the resource name as is. Some are renamed to lower camel
 * case, so a search by resource name must look at the right-hand side.
 */
package core;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ViewIds {
    private ViewIds() {
    }

    /**
     * The constants are sorted alphabetically, so related ids are scattered. For example, the
     * seven day buttons appear in letter order with friday_button first, not in week order, and
     * the four radio ids sit apart.
     */
    public static final int advance_radio = R.id.advance_radio;
    public static final int air_flow_icon = R.id.air_flow_icon;
    public static final int button_agree = R.id.button_agree;
    public static final int button_create_account = R.id.button_create_account;
    public static final int button_demo = R.id.button_demo;
    public static final int button_iclub_login = R.id.button_iclub_login;
    /**
     * The renamed ones are cancelButton, closeButton, confirmButton, descriptionLabel, listView,
     * nameInput, placeButton, roomSizeButton, roomStructureButton, titleLabel, yomiInput and
     * zipCodeInput. Each maps to the snake_case id with underscores.
     */
    public static final int cancelButton = R.id.cancel_button;
    public static final int checkbox_agree = R.id.checkbox_agree;
    public static final int closeButton = R.id.close_button;
    public static final int confirmButton = R.id.confirm_button;
    public static final int descriptionLabel = R.id.description_label;
    public static final int friday_button = R.id.friday_button;
    public static final int help_button = R.id.help_button;
    public static final int landscape_icon = R.id.landscape_icon;
    public static final int listView = R.id.list_view;
    public static final int menu_delete = R.id.menu_delete;
    public static final int mode_layout = R.id.mode_layout;
    public static final int mode_text = R.id.mode_text;
    public static final int monday_button = R.id.monday_button;
    public static final int nameInput = R.id.name_input;
    public static final int placeButton = R.id.place_button;
    public static final int portrait_icon = R.id.portrait_icon;
    public static final int power_off_radio = R.id.power_off_radio;
    public static final int power_on_radio = R.id.power_on_radio;
    public static final int progress_layout = R.id.progress_layout;
    public static final int repeat_check = R.id.repeat_check;
    public static final int repeat_label = R.id.repeat_label;
    public static final int roomSizeButton = R.id.room_size_button;
    public static final int roomStructureButton = R.id.room_structure_button;
    public static final int saturday_button = R.id.saturday_button;
    public static final int save_button = R.id.save_button;
    public static final int sleep_radio = R.id.sleep_radio;
    public static final int sunday_button = R.id.sunday_button;
    public static final int temperature_text = R.id.temperature_text;
    public static final int temperature_title = R.id.temperature_title;
    public static final int text_terms_link = R.id.text_terms_link;
    public static final int thursday_button = R.id.thursday_button;
    public static final int time_layout = R.id.time_layout;
    public static final int time_text = R.id.time_text;
    public static final int titleLabel = R.id.title_label;
    public static final int toolbar = R.id.toolbar;
    public static final int tuesday_button = R.id.tuesday_button;
    public static final int wednesday_button = R.id.wednesday_button;
    public static final int wind_layout = R.id.wind_layout;
    public static final int yomiInput = R.id.yomi_input;
    public static final int zipCodeInput = R.id.zip_code_input;
}
