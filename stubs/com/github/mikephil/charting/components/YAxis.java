// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): YAxis, a left or right
// value axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency axisDependency;
    private boolean drawZeroLine = false;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    /** Draws a line at value 0 when 0 is in range. */
    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    public int getZeroLineColor() {
        // Always gray in this stub; MPAndroidChart's YAxis also defaults to gray, but
        // setZeroLineColor can change it.
        return Color.GRAY;
    }

    /** Leaves 10% of the data range free above and below, unless the bounds are fixed. */
    @Override
    public void calculate(float dataMin, float dataMax) {
        float space = Math.abs(dataMax - dataMin) * 0.1f;
        if (space == 0f) {
            space = 1f;
        }
        super.calculate(dataMin - space, dataMax + space);
    }
}
