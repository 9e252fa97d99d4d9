/*
 * Holds attribute resource ids: three public non-final literal ints that any code can reassign,
 * and four final ones taken from R.attr.
 */
package app.res;

import jp.co.welrirel.hms.smartlink.R;

public abstract class AttrIds {
    public static int AttrFirst = 2130968627;
    public static int AttrSecond = 2130969218;
    public static int AttrThird = 2130969462;

    public static final int backgroundColor = R.attr.background_color;
    public static final int overlayColor = R.attr.overlay_color;
    public static final int overlayEnabled = R.attr.overlay_enabled;
    public static final int surfaceColor = R.attr.surface_color;
}
