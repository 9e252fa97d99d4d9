/*
 * Shows a line chart whose left axis is scaled by the ScheduleTables passed to newInstance.
 * initViews runs the inherited setup steps and then configureXAxis, which adds Y-axis settings
 * after the superclass's own configureXAxis. populateLineData then plots the series under the
 * graphItemState label.
 */
package app.chart;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;

import smartlink.appliance.Appliance;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

import app.schedule.ScheduleTables;

public class DefaultLineGraphFragment extends UsageLineChartFragment {
    /**************
     * 3 display data
     */
    @Override
    protected void configureXAxis(LineChart chart) {
        // Despite its name, this override sets both Y axes. The superclass version runs first, so
        // these settings are applied on top of it.
        super.configureXAxis(chart);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        // The maximum comes from getScaleMaximum and the forced label count from getScaleSteps
        // plus one, so 4 steps give 5 labels. The minimum stays 0.
        leftAxis.setAxisMaximum(airCleanerDays.getScaleMaximum());
        // With the force flag, the labels are spread evenly from 0 to the maximum, one per step
        // boundary.
        leftAxis.setLabelCount(airCleanerDays.getScaleSteps() + 1, true);
        leftAxis.setValueFormatter(new OffOrIntFormatter());
        // The right axis mirrors the left range but has no text, grid or axis line, so it draws
        // nothing. No label count is set on it.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum(airCleanerDays.getScaleMaximum());
        rightAxis.setTextColor(Color.argb(0, 0, 0, 0));// 透明：アルファ=0
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
    }
    /**************
     * 3.5 compose screen
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(LayoutIds2.fragmentDefaultLineGraph, container, false);
        initViews(v);
        return v;
    }
    
    /**************
     * 0 initialize
     */
    private void initViews(View v) {
        LineChart chart = (LineChart) v.findViewById(ViewIds.lineChart);
        // configureXAxis runs after configureLineAxes and setupLineChart, so where they touch the
        // same axis properties its values win.
        configureLineAxes(chart);
        setupLineChart(chart);
        configureXAxis(chart);
        populateLineData(chart, StringIds2.graphItemState);
        chart.animateX(1000);
        chart.invalidate();
    }

    public static DefaultLineGraphFragment newInstance(Appliance appliance, ScheduleTables airCleanerDays) {
        // Only the appliance and airCleanerDays are set, and the legend flag is left as inherited.
        // configureXAxis reads airCleanerDays, so it has to be non-null.
        DefaultLineGraphFragment f = new DefaultLineGraphFragment();
        f.appliance = appliance;
        f.airCleanerDays = airCleanerDays;
        return f;
    }
}
