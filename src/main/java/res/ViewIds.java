/*
 * Maps the view and menu-item names the screens use to generated R.id values, one field per id,
 * each forwarding to the R.id field of the same name. The values are plain ints meant for
 * findViewById or for comparison with a MenuItem's id.
 */
package res;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int background = R.id.background;
    public static final int confirm_button = R.id.confirm_button;
    public static final int demo_button = R.id.demo_button;
    public static final int demo_image = R.id.demo_image;
    public static final int dialog_cancel_button = R.id.dialog_cancel_button;
    public static final int fan_speed_icon = R.id.fan_speed_icon;
    public static final int menu_demo_toast = R.id.menu_demo_toast;
    /**
     * menu_disabled_1 to menu_disabled_8 are eight separate R.id fields; the number is not used to
     * compute anything, so a ninth one needs its own R.id entry and its own field here.
     */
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
    public static final int status_icon = R.id.status_icon;
    public static final int sub_text = R.id.sub_text;
    public static final int time_text = R.id.time_text;
    public static final int timer_icon = R.id.timer_icon;
    public static final int title_text = R.id.title_text;
    /**
     * R.id.toolbar is also forwarded by smartlink.ViewIds.toolbar; both read the same generated
     * field, so they always hold the same id.
     */
    public static final int toolbar = R.id.toolbar;
}
