// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): AxisBase, the range,
// labels, grid and formatter settings shared by the x and y axes.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import android.graphics.Color;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    private IAxisValueFormatter valueFormatter;
    private final DecimalFormat defaultFormat = new DecimalFormat("#,##0.##");

    private int labelCount = 6;
    private boolean forceLabels = false;

    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;

    private boolean gridDashed = false;
    private float dashLineLength;
    private float dashSpaceLength;
    private float dashPhase;

    private int gridColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;

    private boolean customMinimum = false;
    private boolean customMaximum = false;
    private float fixedMinimum;
    private float fixedMaximum;

    /** The range in use, worked out from the data and the fixed bounds before each draw. */
    private float axisMinimum = 0f;
    private float axisMaximum = 1f;

    public void setAxisMaximum(float max) {
        customMaximum = true;
        fixedMaximum = max;
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        fixedMinimum = min;
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /** Sets about how many labels to show; the step is rounded to a plain number. */
    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** With force, exactly count labels are spread evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    /** Draws the grid lines dashed; lengths are in dp. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashed = true;
        dashLineLength = lineLength;
        dashSpaceLength = spaceLength;
        dashPhase = phase;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public boolean isGridDashedLineEnabled() {
        return gridDashed;
    }

    /** {line, space, phase} in dp. */
    public float[] getGridDash() {
        return new float[]{dashLineLength, dashSpaceLength, dashPhase};
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    /** The label text for a value, from the formatter when one is set. */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return defaultFormat.format(value);
    }

    /**
     * Sets the range in use from the data's range; fixed bounds win. An empty range is widened
     * by one on the side that is not fixed.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = customMinimum ? fixedMinimum : dataMin;
        float max = customMaximum ? fixedMaximum : dataMax;
        if (max <= min) {
            if (!customMaximum) {
                max = min + 1f;
            } else if (!customMinimum) {
                min = max - 1f;
            }
        }
        axisMinimum = min;
        axisMaximum = max;
    }

    /** The values that get a label and a grid line, within the range in use. */
    public float[] getLabelValues() {
        float min = axisMinimum;
        float max = axisMaximum;
        float range = max - min;
        if (range <= 0f) {
            return new float[]{min};
        }
        if (forceLabels) {
            float[] values = new float[labelCount];
            float step = range / (labelCount - 1);
            for (int i = 0; i < labelCount; i++) {
                values[i] = min + step * i;
            }
            return values;
        }
        // a plain step of 1, 2 or 5 times a power of ten near range / labelCount
        double raw = range / labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / magnitude;
        double step = (norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 5 ? 5 : 10) * magnitude;
        List<Float> list = new ArrayList<>();
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-4; v += step) {
            list.add((float) v);
        }
        float[] values = new float[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.get(i);
        }
        return values;
    }
}
