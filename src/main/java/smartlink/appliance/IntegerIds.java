/*
 * Copies the integer resource ids for the login id, nickname and password length limits into
 * constants; the limit values themselves stay in the resources.
 */
package smartlink.appliance;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class IntegerIds {
    private IntegerIds() {
    }

    public static final int loginIdMaxLength = R.integer.login_id_max_length;
    public static final int maxNicknameLength = R.integer.max_nickname_length;
    public static final int passwordMaxLength = R.integer.password_max_length;
    public static final int passwordMinLength = R.integer.password_min_length;
}
