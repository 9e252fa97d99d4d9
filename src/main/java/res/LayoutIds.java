/*
 * Forwards one layout id, activity_aircon_control, from the generated R.layout class.
 */
package res;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int activity_aircon_control = R.layout.activity_aircon_control;
}
