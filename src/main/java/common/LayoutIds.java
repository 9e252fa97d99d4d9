/*
 * Holds layout resource ids as int constants taken from the generated R class, so callers refer to
 * layouts through this class. The private constructor keeps the class from being instantiated.
 */
package common;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int activityElectricityUnitPrice = R.layout.activity_electricity_unit_price;
    public static final int app_activity_notification_setting = R.layout.app_activity_notification_setting;
    public static final int app_row_spinner = R.layout.app_row_spinner;
    public static final int app_row_spinner_dropdown = R.layout.app_row_spinner_dropdown;
    public static final int dialogTimeSelect = R.layout.dialog_time_select;
}
