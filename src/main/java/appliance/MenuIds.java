/*
 * Aliases R.menu ids. Names mix styles, such as aircleaner_option_menu next to airconControl for
 * R.menu.aircon_control, so search by menu resource name.
 */
package appliance;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class MenuIds {
    private MenuIds() {
    }

    public static final int aircleaner_option_menu = R.menu.aircleaner_option_menu;
    public static final int airconControl = R.menu.aircon_control;
    public static final int applianceAdd = R.menu.appliance_add;
    public static final int demoControl = R.menu.demo_control;
    public static final int firmupdateList = R.menu.firmupdate_list;
    public static final int menuConsume = R.menu.menu_consume;
    public static final int petSetting = R.menu.pet_setting;
}
