// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): CombinedChart, draws bar
// data and then line data on the same axes.
package com.github.mikephil.charting.charts;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class CombinedChart extends BarLineChartBase<CombinedData> {

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getXRangePadding() {
        BarData bars = mData.getBarData();
        return bars != null ? bars.getBarWidth() / 2f : 0f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        // Bars always come first and lines second in this stub; MPAndroidChart's CombinedChart
        // follows setDrawOrder, which puts bars before lines only by default.
        BarData bars = mData.getBarData();
        if (bars != null) {
            for (BarDataSet set : bars.getDataSets()) {
                drawBarDataSet(canvas, set, bars.getBarWidth());
            }
        }
        LineData lines = mData.getLineData();
        if (lines != null) {
            for (LineDataSet set : lines.getDataSets()) {
                drawLineDataSet(canvas, set);
            }
        }
    }
}
