/*
 * Holds the timer setting menu's resource id as a constant.
 */
package core;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class MenuIds {
    private MenuIds() {
    }

    public static final int timer_setting = R.menu.timer_setting;
}
