/*
 * Exposes the const_security_list array resource id as a plain static constant.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ArrayIds {
    private ArrayIds() {
    }

    public static final int const_security_list = R.array.const_security_list;
}
