package app.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

import app.schedule.SeriesData;

import app.appliance.Appliance;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds;
import app.appliance.ViewIds;

import v1.YAxis;

import w1.Entry;
import w1.LineData;
import w1.LineDataSet;

/**
 * Single-line variant of the climate chart. Only airConDays is read, whatever the appliance type,
 * and only the left axis carries data.
 */
public class TemperatureChartFragment extends UsageLineChartFragment {
    /**
     * appliance is stored, but this class reads only airConDays.
     */
    public static TemperatureChartFragment newInstance(Appliance appliance, SeriesData airConDays
    ){
        TemperatureChartFragment fragment = new TemperatureChartFragment();
        fragment.appliance = appliance;
        fragment.airConDays = airConDays;
        return fragment;
    }
    private void addDataSets(LineChart chart){
        ArrayList<Entry> temperatureValues = new ArrayList<>();
        List<Integer> temperatureCircleColorArray = new ArrayList();
        List<Integer> temperatureColorArray = new ArrayList();
        float temperatureMax;
        float temperatureMin;
        int temperatureGapTime = 0;
        // airConDays must hold at least 96 entries; with fewer, get(index) throws.
        for (int index = 0; index < 96; index++) {
            temperatureMax = airConDays.getEntries().get(index).getTempMax();
            temperatureMin = airConDays.getEntries().get(index).getTempMin();
            // -1000 marks a sample without a reading; after more than 3 of them
            // the last point before the gap is drawn in the gap colour
            if (temperatureMax == -1000.0f) {
                // Counts consecutive missing samples; any reading resets it.
                temperatureGapTime++;
            } else {
                // Example: missing samples at 20 to 23, then a reading at 24, recolour point 19
                // with the gap colour; a run of three does not. The size check skips a gap at the
                // very start.
                if (temperatureGapTime > 3 && temperatureColorArray.size() > 0){
                    temperatureColorArray.set(temperatureColorArray.size()-1,getResources().getColor(StringIds.stringIdGap));
                }
                // Circle colours stay the temperature colour; only line colours take the gap
                // colour. One colour per kept entry keeps both lists the same length as the
                // values.
                temperatureCircleColorArray.add(getResources().getColor(StringIds.stringIdTemperature));
                temperatureColorArray.add(getResources().getColor(StringIds.stringIdTemperature));
                temperatureValues.add(new Entry(temperatureMin,temperatureMax,null,null));
                temperatureGapTime  = 0;
            }
        }
        List<LineDataSet> dataSets = new ArrayList<>();
        // With no readings at all, the chart still receives a LineData, but with no data sets.
        if(temperatureValues.size() > 0) {
            LineDataSet dataSet = createTemperatureLine(chart, temperatureValues);
            dataSet.A0(temperatureColorArray);
            dataSet.U0(temperatureCircleColorArray);
            dataSets.add(dataSet);
        }
        LineData line = new LineData(dataSets);
        chart.setData(line);
    }
    private LineDataSet createTemperatureLine(LineChart chart, ArrayList<Entry> values){
        LineDataSet temperatureDataSet;
        // Existing chart data is reused at index 0; no new styled set is created.
        if (chart.getData() != null &&
                ((LineData) chart.getData()).f() > 0) {
            temperatureDataSet = (LineDataSet) ((LineData) chart.getData()).e(0);
            temperatureDataSet.J0(values);
            ((LineData) chart.getData()).s();
            chart.t();
        }else {
            temperatureDataSet = new LineDataSet(values, "温度");
            int color = this.getResources().getColor(StringIds.stringIdTemperature);
            temperatureDataSet.B0(true);
            temperatureDataSet.x0(YAxis.AxisDependency.LEFT);
            temperatureDataSet.X0(false);
            temperatureDataSet.T0(color);
            temperatureDataSet.W0(false);
            temperatureDataSet.V0(1.0f);
            temperatureDataSet.L0(false);
            temperatureDataSet.y0(color);
            temperatureDataSet.R0(2);
            temperatureDataSet.E0(0);
            temperatureDataSet.O0(false);
        }
        return temperatureDataSet;
    }

    private void setupView(View v){
        LineChart chart = (LineChart) v.findViewById(ViewIds.lineChart);
        configureLineAxes(chart);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.g(false);
        setupLineChart(chart);
        configureXAxis(chart);
        addDataSets(chart);
        chart.f(1000);
        chart.invalidate();
    }

    @Override
    protected void configureXAxis(LineChart chart) {
        // The inherited x-axis setup runs first. The left-axis range then comes from the series
        // maximum and minimum.
        super.configureXAxis(chart);
        float temperatureMax;
        float temperatureMin;
        temperatureMax = airConDays.getMaxValue();
        temperatureMin = airConDays.getMinValue();
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.D(temperatureMax);
        leftAxis.E(temperatureMin);
        leftAxis.J(new TemperatureLevelFormatter());
        leftAxis.I(5, true);
        leftAxis.j(10, 10,0);
        leftAxis.Y(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(LayoutIds2.temperatureChart, container, false);
        setupView(view);
        return view;
    }
}
