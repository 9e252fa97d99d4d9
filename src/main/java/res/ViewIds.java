package res;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int background = R.id.background;
    public static final int comfort_image = R.id.comfort_image;
    public static final int confirm_button = R.id.confirm_button;
    public static final int debug_icon = R.id.debug_icon;
    public static final int demo_button = R.id.demo_button;
    public static final int demo_image = R.id.demo_image;
    public static final int demo_time_text = R.id.demo_time_text;
    public static final int dialog_cancel_button = R.id.dialog_cancel_button;
    public static final int dialog_ok_button = R.id.dialog_ok_button;
    public static final int fan_speed_icon = R.id.fan_speed_icon;
    public static final int label_icon = R.id.label_icon;
    public static final int menu_demo_toast = R.id.menu_demo_toast;
    public static final int menu_disabled_1 = R.id.menu_disabled_1;
    public static final int menu_disabled_2 = R.id.menu_disabled_2;
    public static final int menu_disabled_3 = R.id.menu_disabled_3;
    public static final int menu_disabled_4 = R.id.menu_disabled_4;
    public static final int menu_disabled_5 = R.id.menu_disabled_5;
    public static final int menu_disabled_6 = R.id.menu_disabled_6;
    public static final int menu_disabled_7 = R.id.menu_disabled_7;
    public static final int menu_disabled_8 = R.id.menu_disabled_8;
    public static final int menu_eco_graph = R.id.menu_eco_graph;
    public static final int mode_icon = R.id.mode_icon;
    public static final int model_text = R.id.model_text;
    public static final int panel_container = R.id.panel_container;
    public static final int power_icon = R.id.power_icon;
    public static final int ready_icon = R.id.ready_icon;
    public static final int serial_icon = R.id.serial_icon;
    public static final int serial_text = R.id.serial_text;
    public static final int session_text = R.id.session_text;
    public static final int status_icon = R.id.status_icon;
    public static final int sub_text = R.id.sub_text;
    public static final int tab_control = R.id.tab_control;
    public static final int tab_control_icon = R.id.tab_control_icon;
    public static final int tab_demo = R.id.tab_demo;
    public static final int tab_demo_icon = R.id.tab_demo_icon;
    public static final int tab_timer = R.id.tab_timer;
    public static final int tab_timer_icon = R.id.tab_timer_icon;
    public static final int time_text = R.id.time_text;
    public static final int timer_icon = R.id.timer_icon;
    public static final int title_text = R.id.title_text;
    public static final int toolbar = R.id.toolbar;
    public static final int view_pager = R.id.view_pager;
    public static final int visible_icon = R.id.visible_icon;
    public static final int weather_humidity_text = R.id.weather_humidity_text;
    public static final int weather_place_text = R.id.weather_place_text;
    public static final int weather_temperature_text = R.id.weather_temperature_text;
}
