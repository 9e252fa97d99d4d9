/*
 * Copies the theme and theme overlay attribute resource ids into constants.
 */
package styles;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class AttrIds {
    private AttrIds() {
    }

    public static final int theme = R.attr.theme;
    public static final int themeOverlay = R.attr.theme_overlay;
}
