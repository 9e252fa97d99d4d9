// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): LineDataProvider, a line
// chart as fill formatters see it.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

public interface LineDataProvider {

    LineData getLineData();

    float getYChartMax();

    float getYChartMin();
}
