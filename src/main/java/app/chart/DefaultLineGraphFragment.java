package app.chart;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;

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
        super.configureXAxis(chart);
        v1.a_2 leftAxis = chart.getAxisLeft();
        leftAxis.E(0f);
        // The maximum comes from getLowerLimit and the forced label count from getUpperLimit plus
        // one, so an upper limit of 4 gives 5 labels. The minimum stays 0.
        leftAxis.D(airCleanerDays.getLowerLimit());
        leftAxis.I(airCleanerDays.getUpperLimit() + 1, true);
        leftAxis.J(new OffOrIntFormatter());
        v1.h_2 rightAxis = chart.getAxisRight();
        rightAxis.E(0f);
        // The right axis shares the maximum and minimum but gets no forced label count.
        rightAxis.D(airCleanerDays.getLowerLimit());
        rightAxis.h(Color.argb(0, 0, 0, 0));// 透明：アルファ=0
        rightAxis.G(false);
        rightAxis.F(false);
    }
    /**************
     * 3.5 compose screen
     */
    @Override
    public View d1(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.d1(inflater, container, savedInstanceState);
        View v = inflater.inflate(LayoutIds2.fragmentDefaultLineGraph, container, false);
        initViews(v);
        return v;
    }
    
    /**************
     * 0 initialize
     */
    private void initViews(View v) {
        LineChart chart = (LineChart) v.findViewById(ViewIds.lineChart);
        configureLineAxes(chart);
        setupLineChart(chart);
        configureXAxis(chart);
        populateLineData(chart, StringIds2.defaultLineGraphLabel);
        chart.f(1000);
        chart.invalidate();
    }

    /**
     * Takes only air-cleaner tables. airConDays is left unset, and configureXAxis reads only
     * airCleanerDays.
     */
    public static DefaultLineGraphFragment newInstance(Appliance appliance, ScheduleTables airCleanerDays) {
        DefaultLineGraphFragment f = new DefaultLineGraphFragment();
        f.appliance = appliance;
        f.airCleanerDays = airCleanerDays;
        return f;
    }
}
