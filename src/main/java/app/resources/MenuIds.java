/*
 * One reassignable fixed menu ID and the R.menu ID of debug_menu.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

public abstract class MenuIds {
    public static int menuIdA = 2131689472;

    public static final int debugMenu = R.menu.debug_menu;
}
