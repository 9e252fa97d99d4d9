/*
 * Exposes the dialog theme and full-screen dialog style resource ids as constants for code that
 * applies those styles.
 */
package smartlink.appliance;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class StyleIds2 {
    private StyleIds2() {
    }

    public static final int dialog_theme = R.style.dialog_theme;
    public static final int fullScreenDialog = R.style.full_screen_dialog;
}
