// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): BarData, the bar series of
// a chart and the bar width in x units.
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {

    /**
     * Fixed in this stub; MPAndroidChart's BarData has the same 0.85 default, but setBarWidth can
     * change it.
     */
    private final float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public float getBarWidth() {
        return barWidth;
    }
}
