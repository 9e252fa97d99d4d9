/*
 * Exposes the chart view's resource id as a plain constant named lineChart.
 */
package app.appliance;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int lineChart = R.id.line_chart;
}
