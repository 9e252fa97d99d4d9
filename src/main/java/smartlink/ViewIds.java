/*
 * Maps the view and menu-item names of the appliance list and detail screens to generated R.id
 * values. Most fields use camelCase for snake_case resource names. A few, such as button_home,
 * card_aircon and web_view, keep the resource name as the field name. Each value is a plain int
 * for findViewById or a MenuItem id check.
 */
package smartlink;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int alertIcon = R.id.alert_icon;
    public static final int applianceContainer = R.id.appliance_container;
    public static final int bottomBar = R.id.bottom_bar;
    public static final int button_home = R.id.button_home;
    public static final int button_start = R.id.button_start;
    public static final int card_airclean = R.id.card_airclean;
    public static final int card_aircon = R.id.card_aircon;
    public static final int clockText = R.id.clock_text;
    public static final int detailLayout = R.id.detail_layout;
    public static final int drawerList = R.id.drawer_list;
    public static final int drawerRoot = R.id.drawer_root;
    public static final int helpButton = R.id.help_button;
    public static final int humidityText = R.id.humidity_text;
    public static final int itemContainer = R.id.item_container;
    public static final int modeText = R.id.mode_text;
    public static final int nameText = R.id.name_text;
    public static final int notificationMenu = R.id.notification_menu;
    public static final int powerButton = R.id.power_button;
    public static final int reloadMenu = R.id.reload_menu;
    public static final int resetButton = R.id.reset_button;
    public static final int roomBackground = R.id.room_background;
    public static final int roomNameText = R.id.room_name_text;
    public static final int statusText = R.id.status_text;
    /**
     * Equal to resources.ViewIds.temperatureText, since both read R.id.temperature_text.
     */
    public static final int temperatureText = R.id.temperature_text;
    /**
     * The same generated id as res.ViewIds.toolbar.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int web_view = R.id.web_view;
    public static final int emptyLayout = R.id.empty_layout;
    public static final int addApplianceButton = R.id.add_appliance_button;
}
