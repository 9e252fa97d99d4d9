/*
 * Forwards one menu resource id, appliance_list_menu, from the generated R.menu class.
 */
package smartlink;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class MenuIds {
    private MenuIds() {
    }

    public static final int applianceListMenu = R.menu.appliance_list_menu;
}
