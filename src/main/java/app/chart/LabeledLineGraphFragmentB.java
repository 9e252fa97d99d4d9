/*
 * Shows a line chart on a fixed five-level scale under the graphItemWindSpeed label. initViews
 * runs the inherited setup steps, and the configureXAxis override then calls the superclass
 * version before fixing both Y axes to 0–4. populateLineData plots the data last.
 */
package app.chart;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.components.YAxis;

import smartlink.appliance.Appliance;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

import app.schedule.ScheduleTables;
import app.schedule.SeriesData;

public class LabeledLineGraphFragmentB extends UsageLineChartFragment {
    
    /**************
     * 3 display data
     */
    @Override
    protected void configureXAxis(LineChart chart) {
        // The superclass setup comes first, so the Y-axis values set below are applied on top of
        // it.
        super.configureXAxis(chart);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMaximum(4f);
        leftAxis.setAxisMinimum(0f);
        // Five forced labels over 0 to 4 land on the whole numbers 0 to 4, which the index
        // formatter maps to the array in order. Only value 0 shows text; the other four labels are
        // empty.
        leftAxis.setLabelCount(5, true);
        leftAxis.setValueFormatter(new IndexAxisValueFormatter(new String[] {
                "きれい", "", "", "", ""
        }));
        // The right axis mirrors the 0–4 range with alpha-0 text and no grid or axis line, so it
        // takes up space but draws nothing.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setAxisMaximum(4f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setTextColor(Color.argb(0, 0, 0, 0));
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
        View v = inflater.inflate(LayoutIds2.fragmentLineGraphB, container, false);
        initViews(v);
        return v;
    }
    
    /**************
     * 0 initialize
     */
    private void initViews(View v) {
        LineChart chart = (LineChart) v.findViewById(ViewIds.lineChart);
        // configureXAxis runs after the other setup calls, so its axis settings are the last
        // applied before populateLineData.
        configureLineAxes(chart);
        setupLineChart(chart);
        configureXAxis(chart);
        populateLineData(chart, StringIds2.graphItemWindSpeed);
        chart.animateX(1000);
        chart.invalidate();
    }

    public static LabeledLineGraphFragmentB newInstance(Appliance appliance, ScheduleTables airCleanerDays, SeriesData airConDays) {
        // Fills the inherited fields read by the chart methods; the legend flag keeps its
        // inherited value.
        LabeledLineGraphFragmentB f = new LabeledLineGraphFragmentB();
        f.appliance = appliance;
        f.airCleanerDays = airCleanerDays;
        f.airConDays = airConDays;
        return f;
    }
}
