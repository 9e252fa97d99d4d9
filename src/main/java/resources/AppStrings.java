/*
 * Names the string resource ids of the member login flow; each constant forwards to an R.string
 * field that carries the member_ prefix.
 */
package resources;

import jp.co.welrirel.hms.smartlink.R;

/** Texts and names of the member login. */
public final class AppStrings {
    private AppStrings() {
    }

    public static final int ACCOUNT_TYPE = R.string.member_account_type;
    /**
     * Holds the id of the string resource, not the scheme text itself; code has to resolve it with
     * getString before comparing it with a callback.
     */
    public static final int CALLBACK_SCHEME = R.string.member_callback_scheme;
    public static final int BACK_BLOCKED = R.string.member_back_blocked;
    public static final int NETWORK_ERROR_CONNECTED = R.string.member_network_error_connected;
    public static final int NETWORK_ERROR_DISCONNECTED = R.string.member_network_error_disconnected;
    public static final int UNLINKED = R.string.member_unlinked;
    public static final int CHECKING_LOGIN = R.string.member_checking_login;
    public static final int LOGGING_IN = R.string.member_logging_in;
}
