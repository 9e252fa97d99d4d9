/*
 * Exposes the const_password_min_length integer resource id as a plain static constant.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class IntegerIds {
    private IntegerIds() {
    }

    public static final int const_password_min_length = R.integer.const_password_min_length;
}
