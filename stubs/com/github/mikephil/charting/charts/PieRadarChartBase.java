// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): PieRadarChartBase, a
// round chart with a start angle.
package com.github.mikephil.charting.charts;

import com.github.mikephil.charting.data.ChartData;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PieRadarChartBase<T extends ChartData<?>> extends Chart<T> {

    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;

    public PieRadarChartBase(Context context) {
        super(context);
    }

    public PieRadarChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieRadarChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Angle in degrees, clockwise from 3 o'clock, where the first slice starts. */
    public void setRotationAngle(float angle) {
        // A negative angle stays negative in this stub, unlike MPAndroidChart, which normalizes
        // the angle into 0 to 360.
        rotationAngle = angle % 360f;
        invalidate();
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    /** This stand-in handles no touch rotation; the setting is kept. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }
}
