/*
 * Holds the two menu resource ids as int constants; the private constructor prevents instances.
 */
package common;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class MenuIds {
    private MenuIds() {
    }

    public static final int demoMenu = R.menu.demo_menu;
    public static final int menuCocoroAirSetting = R.menu.menu_cocoro_air_setting;
}
