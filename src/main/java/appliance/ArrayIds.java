/*
 * Aliases one R.array id under a local name.
 */
package appliance;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ArrayIds {
    private ArrayIds() {
    }

    public static final int modes = R.array.modes;
}
