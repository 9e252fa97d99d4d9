/*
 * Draws a climate line chart for one appliance from 96 fixed samples. It reads the air-conditioner
 * series when the appliance type is "AIR_CON" and the air-cleaner tables otherwise. newInstance
 * stores the appliance and both sources, and onCreateView inflates the layout and runs setupView.
 * setupView configures the axes and chart, sets the y-axis ranges, then builds a max-temperature
 * line on the left axis and an average line on the right axis.
 */
package app.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

import app.schedule.ScheduleTables;
import app.schedule.SeriesData;

import smartlink.appliance.Appliance;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds;
import smartlink.appliance.ViewIds;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class ClimateChartFragment extends UsageLineChartFragment {

    /**
     * Sets the fields directly on the new instance. setupView reads only the source that the
     * appliance type selects, so that source must be non-null before onCreateView runs.
     */
    public static ClimateChartFragment newInstance(Appliance appliance, ScheduleTables airCleanerDays,
                                                   SeriesData airConDays
    ){
        ClimateChartFragment fragment = new ClimateChartFragment();
        fragment.appliance = appliance;
        fragment.airCleanerDays = airCleanerDays;
        fragment.airConDays = airConDays;
        return fragment;
    }
    /**
     * For each series, the entry list, the line colour list and the circle colour list grow
     * together by one element per plotted sample, so colour i always belongs to entry i. Each
     * entry's x is the sample index, so skipped samples leave holes on the x axis instead of
     * shifting later points left.
     */
    private void addDataSets(LineChart chart){
        ArrayList<Entry> temperatureValues = new ArrayList<>();
        ArrayList<Entry> humidityValues = new ArrayList<>();
        List<Integer> temperatureCircleColorArray = new ArrayList();
        List<Integer> temperatureColorArray = new ArrayList();
        List<Integer> humidityCircleColorArray = new ArrayList();
        List<Integer> humidityColorArray = new ArrayList();
        float temperatureMax;
        float temperatureMin;
        float temperatureAvg;
        int temperatureGapTime = 0;
        int humidityGapTime = 0;
        // Reads exactly indices 0 to 95, so the chosen source needs at least 96 entries or get
        // throws IndexOutOfBoundsException.
        for (int index = 0; index < 96; index++) {
            // A null applianceType is handled because the literal is the receiver of equals, and
            // any type other than "AIR_CON" uses the air-cleaner tables.
            if ("AIR_CON".equals(appliance.applianceType) ){
                temperatureMax = airConDays.getEntries().get(index).getTempMax();
                temperatureAvg = airConDays.getEntries().get(index).getTempAvg();
                temperatureMin = airConDays.getEntries().get(index).getTempMin();
            } else {
                temperatureMax = airCleanerDays.getEntries().get(index).getTempMax();
                temperatureAvg = airCleanerDays.getEntries().get(index).getTempAvg();
                temperatureMin = airCleanerDays.getEntries().get(index).getTempMin();
            }
            // -1000 marks a sample without a reading; after more than 3 of them
            // the last point before the gap is drawn in the gap colour
            if (temperatureMax == -1000.0f) {
                temperatureGapTime++;
            } else {
                // Example: samples 10 to 14 read -1000, so the count is 5 when sample 15 arrives;
                // 5 > 3, so the colour of the point from sample 9 becomes the gap colour. Three
                // misses leave the count at 3 and recolour nothing, and misses before the first
                // plotted point find an empty list.
                if (temperatureGapTime > 3 && temperatureColorArray.size() > 0){
                    temperatureColorArray.set(temperatureColorArray.size()-1,getResources().getColor(StringIds.stringIdGap));
                }
                temperatureCircleColorArray.add(getResources().getColor(StringIds.stringIdTemperature));
                temperatureColorArray.add(getResources().getColor(StringIds.stringIdTemperature));
                temperatureValues.add(new Entry(index,temperatureMax,null,null));
                temperatureGapTime  = 0;
            }
            if (temperatureAvg == -1000.0f) {
                humidityGapTime++;
            } else {
                if (humidityGapTime > 3 && humidityColorArray.size() > 0){
                    humidityColorArray.set(humidityColorArray.size()-1,getResources().getColor(StringIds.stringIdGap));
                }
                humidityCircleColorArray.add(getResources().getColor(StringIds.stringIdHumidity));
                humidityColorArray.add(getResources().getColor(StringIds.stringIdHumidity));
                humidityValues.add(new Entry(index,temperatureAvg,null,null));
                humidityGapTime = 0;
            }
        }
        List<LineDataSet> dataSets = new ArrayList<>();
        // A series with no valid sample is left out; if both are empty, the chart still receives a
        // LineData holding no data sets.
        if(temperatureValues.size() > 0) {
            LineDataSet dataSet = createTemperatureLine(chart, temperatureValues);
            dataSet.setColors(temperatureColorArray);
            dataSet.setCircleColors(temperatureCircleColorArray);
            dataSets.add(dataSet);
        }
        if(humidityValues.size() > 0) {
            LineDataSet dataSet = createHumidityLine(chart, humidityValues);
            dataSet.setColors(humidityColorArray);
            dataSet.setCircleColors(humidityCircleColorArray);
            dataSets.add(dataSet);
        }
        LineData line = new LineData(dataSets);
        chart.setData(line);
    }
    /**
     * If the chart already holds data from an earlier setData, the set at index 0 is reused, its
     * values are replaced, and both data and chart are told to recompute. Otherwise a new set is
     * styled in the humidity colour and bound to the right axis, whose range configureXAxis sets.
     * A zero value text size keeps numbers off the points.
     */
    private LineDataSet createHumidityLine(LineChart chart, ArrayList<Entry> values){
        LineDataSet temperatureDataSet;
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            temperatureDataSet = chart.getData().getDataSetByIndex(0);
            temperatureDataSet.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        }else {
            temperatureDataSet = new LineDataSet(values, "湿度");
            int color = this.getResources().getColor(StringIds.stringIdHumidity);
            temperatureDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            temperatureDataSet.setDrawIcons(true);
            temperatureDataSet.setDrawCircles(false);
            temperatureDataSet.setCircleColor(color);
            temperatureDataSet.setDrawCircleHole(false);
            temperatureDataSet.setCircleRadius(1.0f);
            temperatureDataSet.setDrawHighlightIndicators(false);
            temperatureDataSet.setColor(color);
            temperatureDataSet.setLineWidth(2);
            temperatureDataSet.setValueTextSize(0);
            temperatureDataSet.setDrawFilled(false);
            }
        return temperatureDataSet;
    }
    /**
     * Same reuse-or-create logic as createHumidityLine, but a new set takes the temperature colour
     * and the left axis.
     */
    private LineDataSet createTemperatureLine(LineChart chart, ArrayList<Entry> values){
        LineDataSet temperatureDataSet;
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            temperatureDataSet = chart.getData().getDataSetByIndex(0);
            temperatureDataSet.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        }else {
            temperatureDataSet = new LineDataSet(values, "温度");
            int color = this.getResources().getColor(StringIds.stringIdTemperature);
            temperatureDataSet.setDrawIcons(true);
            temperatureDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            temperatureDataSet.setDrawCircles(false);
            temperatureDataSet.setCircleColor(color);
            temperatureDataSet.setDrawCircleHole(false);
            temperatureDataSet.setCircleRadius(1.0f);
            temperatureDataSet.setDrawHighlightIndicators(false);
            temperatureDataSet.setColor(color);
            temperatureDataSet.setLineWidth(2);
            temperatureDataSet.setValueTextSize(0);
            temperatureDataSet.setDrawFilled(false);
        }
        return temperatureDataSet;
    }

    /**
     * The axis ranges are set before addDataSets, which calls setData last, so on a freshly
     * inflated chart both create methods take their new-set branch. animateX draws the lines in
     * from left to right over 1000 ms.
     */
    private void setupView(View v){
        LineChart chart = (LineChart) v.findViewById(ViewIds.lineChart);
        configureLineAxes(chart);
        setupLineChart(chart);
        configureXAxis(chart);
        addDataSets(chart);
        chart.animateX(1000);
        chart.invalidate();
    }

    /**
     * After the superclass setup, this override fixes both y-axis ranges from the chosen source.
     * The left axis uses its max and min values and the right axis its spread and average values.
     * setLabelCount(5, true) forces exactly five evenly spaced labels between each pair of bounds.
     */
    @Override
    protected void configureXAxis(LineChart chart) {
        super.configureXAxis(chart);
        float temperatureMax;
        float temperatureMin;
        float humidityMax;
        float humidityMin;
        if ("AIR_CON".equals(appliance.applianceType) ){
            temperatureMax = airConDays.getMaxValue();
            temperatureMin = airConDays.getMinValue();
            humidityMax = airConDays.getSpread();
            humidityMin = airConDays.getAvgValue();
        } else {
            temperatureMax = airCleanerDays.getMaxValue();
            temperatureMin = airCleanerDays.getMinValue();
            humidityMax = airCleanerDays.getSpread();
            humidityMin = airCleanerDays.getAvgValue();
        }
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMaximum(temperatureMax);
        leftAxis.setAxisMinimum(temperatureMin);
        leftAxis.setLabelCount(5, true);
        leftAxis.setValueFormatter(new TemperatureLevelFormatter());
        AxisBase rightAxis = chart.getAxisRight();
        rightAxis.setAxisMaximum(humidityMax);
        rightAxis.setAxisMinimum(humidityMin);
        rightAxis.setLabelCount(5, true);
        rightAxis.setValueFormatter(new PercentLevelFormatter());
        leftAxis.enableGridDashedLine(10, 10,0);
        leftAxis.setDrawZeroLine(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(LayoutIds2.climateChart, container, false);
        setupView(view);
        return view;
    }
}
