/*
 * Theme style IDs: three reassignable fixed numbers and final R.style references to default_theme,
 * kitchen_theme and wash_theme.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

public abstract class StyleIds {
    public static int styleIdA = 2132017155;
    public static int styleIdB = 2132017156;
    public static int styleIdC = 2132017157;

    public static final int defaultTheme = R.style.default_theme;
    public static final int kitchenTheme = R.style.kitchen_theme;
    public static final int washTheme = R.style.wash_theme;
}
