/*
 * Dimension IDs: two reassignable fixed numbers, and final references to R's active and inactive
 * button text sizes.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

public abstract class DimensionIds {
    public static int dimenIdA = 2131165482;
    public static int dimenIdB = 2131165483;

    public static final int buttonTextSizeActive = R.dimen.button_text_size_active;
    public static final int buttonTextSizeInactive = R.dimen.button_text_size_inactive;
}
