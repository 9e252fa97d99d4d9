// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): LineChart, draws each line
// data set as connected points.
package com.github.mikephil.charting.charts;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class LineChart extends BarLineChartBase<LineData> implements LineDataProvider {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : mData.getDataSets()) {
            drawLineDataSet(canvas, set);
        }
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    @Override
    public float getYChartMax() {
        return Math.max(getAxisLeft().getAxisMaximum(), getAxisRight().getAxisMaximum());
    }

    @Override
    public float getYChartMin() {
        return Math.min(getAxisLeft().getAxisMinimum(), getAxisRight().getAxisMinimum());
    }
}
