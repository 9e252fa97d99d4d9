/*
 * Forwards one menu resource id, menu_aircon_control, from the generated R.menu class.
 */
package res;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class MenuIds {
    private MenuIds() {
    }

    public static final int menu_aircon_control = R.menu.menu_aircon_control;
}
