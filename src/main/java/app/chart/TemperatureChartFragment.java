/*
 * Draws a single temperature line for one appliance from 96 fixed samples of the series passed to
 * newInstance, with the right y axis switched off. onCreateView inflates the layout, and setupView
 * configures the axes and chart, then sets the left axis range. Last, it builds the data set,
 * skipping missing readings and recolouring the point before any gap longer than three samples.
 */
package app.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

import app.schedule.SeriesData;

import smartlink.appliance.Appliance;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds;
import smartlink.appliance.ViewIds;

import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class TemperatureChartFragment extends UsageLineChartFragment {
    /**
     * Only the appliance and one series are stored. airConDays must be non-null before
     * onCreateView, because configureXAxis and addDataSets both read it.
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
        // Reads indices 0 to 95, so the series needs at least 96 entries. Each plotted entry keeps
        // its sample index as x, so missing samples leave holes instead of shifting points.
        for (int index = 0; index < 96; index++) {
            temperatureMax = airConDays.getEntries().get(index).getTempMax();
            temperatureMin = airConDays.getEntries().get(index).getTempMin();
            // -1000 marks a sample without a reading; after more than 3 of them
            // the last point before the gap is drawn in the gap colour
            if (temperatureMax == -1000.0f) {
                temperatureGapTime++;
            } else {
                // For example, misses at samples 20 to 23 bring the count to 4 before sample 24,
                // so the colour of the sample 19 point becomes the gap colour. Three misses leave
                // it unchanged, and misses before the first reading have no point to recolour.
                if (temperatureGapTime > 3 && temperatureColorArray.size() > 0){
                    temperatureColorArray.set(temperatureColorArray.size()-1,getResources().getColor(StringIds.stringIdGap));
                }
                temperatureCircleColorArray.add(getResources().getColor(StringIds.stringIdTemperature));
                temperatureColorArray.add(getResources().getColor(StringIds.stringIdTemperature));
                temperatureValues.add(new Entry(index,temperatureMax,null,null));
                temperatureGapTime  = 0;
            }
        }
        List<LineDataSet> dataSets = new ArrayList<>();
        // With no valid reading, the chart gets a LineData with no data sets and draws no line.
        if(temperatureValues.size() > 0) {
            LineDataSet dataSet = createTemperatureLine(chart, temperatureValues);
            dataSet.setColors(temperatureColorArray);
            dataSet.setCircleColors(temperatureCircleColorArray);
            dataSets.add(dataSet);
        }
        LineData line = new LineData(dataSets);
        chart.setData(line);
    }
    /**
     * Reuses the chart's data set at index 0 when data is already present, replacing its values
     * and refreshing. Otherwise it builds a new set in the temperature colour on the left axis,
     * with value text hidden by a zero size.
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

    private void setupView(View v){
        LineChart chart = (LineChart) v.findViewById(ViewIds.lineChart);
        configureLineAxes(chart);
        // Disabled before setupLineChart and configureXAxis run, since the only data set here is
        // bound to the left axis.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        setupLineChart(chart);
        configureXAxis(chart);
        addDataSets(chart);
        chart.animateX(1000);
        chart.invalidate();
    }

    @Override
    protected void configureXAxis(LineChart chart) {
        // Only the left axis gets a range, from the series' max and min values. It shows exactly
        // five evenly spaced temperature labels and a dashed grid of 10-pixel dashes and 10-pixel
        // gaps.
        super.configureXAxis(chart);
        float temperatureMax;
        float temperatureMin;
        temperatureMax = airConDays.getMaxValue();
        temperatureMin = airConDays.getMinValue();
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMaximum(temperatureMax);
        leftAxis.setAxisMinimum(temperatureMin);
        leftAxis.setValueFormatter(new TemperatureLevelFormatter());
        leftAxis.setLabelCount(5, true);
        leftAxis.enableGridDashedLine(10, 10,0);
        leftAxis.setDrawZeroLine(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(LayoutIds2.temperatureChart, container, false);
        setupView(view);
        return view;
    }
}
