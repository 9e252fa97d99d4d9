// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): LineData, the lines of a
// line chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData extends ChartData<LineDataSet> {

    public LineData(List<? extends LineDataSet> dataSets) {
        super(dataSets);
    }
}
