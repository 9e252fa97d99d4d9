/*
 * Reads the options of a login request out of a bundle as typed values with defaults, so callers
 * never touch the raw keys. The KEY_ constants are the extra names that the writer and this reader
 * must agree on. A getter whose key is absent returns its default, and the string getters return
 * null. isHmsEnabled is derived from the app id rather than stored as its own flag.
 */
package authenticator;

import android.os.Bundle;

/**
 * The options of a member login request, read from the extras auth.LoginRequestBuilder wrote.
 * A missing option takes its default: login mode, screens and messages shown, back allowed.
 */
public class LoginParams {
    public static final String KEY_MODE = "mode";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_TERMINAL_ID = "terminal_id";
    public static final String KEY_SKIP_TERMS = "skip_terms";
    public static final String KEY_CANCELABLE = "cancelable";
    public static final String KEY_SERVICE_NAME = "service_name";
    public static final String KEY_SITE_ID = "site_id";
    public static final String KEY_USER_AGENT = "user_agent";
    public static final String KEY_CLOUD_KEY = "cloud_key";
    public static final String KEY_UI = "ui";
    public static final String KEY_SHOW_ERROR = "show_error";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_LINKED = "linked";
    public static final String KEY_HMS_PENDING = "hms_pending";
    public static final String KEY_HMS_LOGIN2 = "hms_login2";

    private final Bundle extras;

    public LoginParams(Bundle extras) {
        // A null bundle is replaced by an empty one, so every getter returns its default instead
        // of failing.
        this.extras = extras == null ? new Bundle() : extras;
    }

    public LoginState.LoginMode getMode() {
        String mode = extras.getString(KEY_MODE);
        // The stored text must be the exact name of a LoginMode constant, for example "LOGOUT".
        // Any other text makes valueOf throw IllegalArgumentException. Only an absent key falls
        // back to the default mode.
        return mode == null ? LoginState.defaultMode : LoginState.LoginMode.valueOf(mode);
    }

    public boolean canGoBack() {
        return extras.getBoolean(KEY_CANCELABLE, true);
    }

    public boolean isUiAllowed() {
        return extras.getBoolean(KEY_UI, true);
    }

    public boolean shouldShowError() {
        return extras.getBoolean(KEY_SHOW_ERROR, true);
    }

    public boolean canShowProgress() {
        return extras.getBoolean(KEY_PROGRESS, true);
    }

    public String getServiceName() {
        return extras.getString(KEY_SERVICE_NAME);
    }

    /** The member site id of the sign-in pages. */
    public String getSiteId() {
        return extras.getString(KEY_SITE_ID);
    }

    /** The app's id at the home appliance service; the login goes on there when it is set. */
    public String getHmsSiteId() {
        return extras.getString(KEY_APP_ID);
    }

    /** The terminal the home appliance service knows this phone by. */
    public String getHmsToken() {
        return extras.getString(KEY_TERMINAL_ID);
    }

    public String getUserAgent() {
        return extras.getString(KEY_USER_AGENT);
    }

    public String getCloudKey() {
        return extras.getString(KEY_CLOUD_KEY);
    }

    public boolean isHmsEnabled() {
        // Derived only from whether the app id extra exists; no separate flag is stored, so
        // setting KEY_APP_ID alone turns this on.
        return getHmsSiteId() != null;
    }

    public boolean isHmsPending() {
        // Unlike the display flags above, this flag and the two below default to false when
        // absent, so they take effect only when a request sets them.
        return extras.getBoolean(KEY_HMS_PENDING, false);
    }

    public boolean isHmsLogin2Required() {
        return extras.getBoolean(KEY_HMS_LOGIN2, false);
    }

    public boolean isLinked() {
        return extras.getBoolean(KEY_LINKED, false);
    }
}
