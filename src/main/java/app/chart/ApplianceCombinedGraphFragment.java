/*
 * Builds a combined bar chart of an appliance's readings over a 0–24 hour axis, with titles and a
 * table. newInstance stores the appliance and two data series on inherited fields. onCreateView
 * inflates the layout and, when the legend flag is set, runs initViews and fillTable.
 * getReferenceValues condenses raw samples into 26 values. onMaxValue stores an axis maximum and
 * label count on the series chosen by selectSeries, and styleAxes later reads them back through
 * the same selectSeries call.
 */
package app.chart;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import app.schedule.AirCleanerPoint;
import app.schedule.AirConDataPoint;
import app.schedule.RangeStats;
import app.schedule.ScheduleTables;
import app.schedule.SeriesData;
import jp.co.welrirel.hms.smartlink.graph.activity.ApplianceGraphActivity;

import smartlink.appliance.Appliance;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

public class ApplianceCombinedGraphFragment extends UsageBarChartFragment {
    
    /**
     * Any type other than AIR_CLEANER, including an unknown one, falls through to airConDays.
     */
    private RangeStats selectSeries() {
        if ("AIR_CLEANER".equals(appliance.applianceType)) {
            return airCleanerDays;
        } else {
            return airConDays;
        }
    }

    /**************
     * 2 prepare data
     */
    @Override
    protected float[] getReferenceValues() {
        // Slot i draws on entries i*4 to i*4+3, so at most the first 104 entries are read; slots
        // past the available groups keep their default 0.
        float[] result = new float[26];
        // Each slot holds four samples; the latest one that is not missing (-1000) is used.
        if ("AIR_CON".equals(appliance.applianceType)) {
            // Here only AIR_CON reads airConDays; every other type reads airCleanerDays as
            // AirCleanerPoint values.
            for (int i = 0; i <= 25; i++) {
                // Integer division drops a trailing partial group: with 10 entries only slots 0
                // and 1 are filled, from entries 0 to 7, and entries 8 and 9 are ignored.
                if(i<(airConDays.getEntries().size()/4)){
                    if (((AirConDataPoint) airConDays.getEntries().get(i*4 + 3)).getValue() != -1000) {
                        result[i] = (float) ((AirConDataPoint) airConDays.getEntries().get(i*4 + 3)).getValue();
                    } else if (((AirConDataPoint) airConDays.getEntries().get(i*4 + 2)).getValue() != -1000) {
                        result[i] = (float) ((AirConDataPoint) airConDays.getEntries().get(i*4 + 2)).getValue();
                    } else if (((AirConDataPoint) airConDays.getEntries().get(i*4 + 1)).getValue() != -1000) {
                        result[i] = (float) ((AirConDataPoint) airConDays.getEntries().get(i*4 + 1)).getValue();
                    } else {
                        // If all four samples are -1000, the first one is used, so -1000 itself
                        // ends up in the result.
                        result[i] = (float) ((AirConDataPoint) airConDays.getEntries().get(i*4)).getValue();
                    }
                }
            }
        } else {
            for (int i = 0; i <= 25; i++) {
                if(i<(airCleanerDays.getEntries().size()/4)){
                    if (((AirCleanerPoint) airCleanerDays.getEntries().get(i*4 + 3)).getValue() != -1000) {
                        result[i] = (float) ((AirCleanerPoint) airCleanerDays.getEntries().get(i*4 + 3)).getValue();
                    } else if (((AirCleanerPoint) airCleanerDays.getEntries().get(i*4 + 2)).getValue() != -1000) {
                        result[i] = (float) ((AirCleanerPoint) airCleanerDays.getEntries().get(i*4 + 2)).getValue();
                    } else if (((AirCleanerPoint) airCleanerDays.getEntries().get(i*4 + 1)).getValue() != -1000) {
                        result[i] = (float) ((AirCleanerPoint) airCleanerDays.getEntries().get(i*4 + 1)).getValue();
                    } else {
                        result[i] = (float) ((AirCleanerPoint) airCleanerDays.getEntries().get(i*4)).getValue();
                    }
                }
            }
        }
        return result;
    }
    
    // Picks the axis maximum and label count of the range holding the value; the last range is the fallback.
    @Override
    protected void onMaxValue(int scale) {
        RangeStats series = selectSeries();
        for (int i = 0; i < ApplianceGraphActivity.weeklyRanges.length; i++) {
            // The last row is taken without testing its bounds, so a value that misses every
            // earlier row gets it; with an empty table nothing is stored on the series.
            if(i == (ApplianceGraphActivity.weeklyRanges.length - 1)){
                series.setPeakValue(ApplianceGraphActivity.weeklyRanges[i][ApplianceGraphActivity.INDEX_SECOND]);
                series.setCount(ApplianceGraphActivity.weeklyRanges[i][ApplianceGraphActivity.INDEX_THIRD]);
                break;
            }else{
            // Bounds are inclusive at both ends: for a row whose first, second and third columns
            // are 0, 50 and 6, a value of 50 sets the peak to 50 and the count to 6. Rows are
            // tried in order, so where ranges overlap the earlier row wins.
            if (ApplianceGraphActivity.weeklyRanges[i][ApplianceGraphActivity.INDEX_FIRST] <= scale && ApplianceGraphActivity.weeklyRanges[i][ApplianceGraphActivity.INDEX_SECOND] >= scale){
                series.setPeakValue(ApplianceGraphActivity.weeklyRanges[i][ApplianceGraphActivity.INDEX_SECOND]);
                series.setCount(ApplianceGraphActivity.weeklyRanges[i][ApplianceGraphActivity.INDEX_THIRD]);
                break;
            }
        }
    }
    }
    /**************
     * 3 display data
     */
    protected void styleAxes(BarLineChartBase chart) {
        XAxis x = chart.getXAxis();
        // Five forced labels across 0 to 24 fall at 0, 6, 12, 18 and 24; the formatter is built
        // from the time held in today.
        x.setLabelCount(5, true);
        x.setAxisMinimum(0f);
        x.setAxisMaximum(24f);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setValueFormatter(new UsageLineChartFragment.HourFractionFormatter(today.getTimeInMillis()));
        
        RangeStats series = selectSeries();
        // Peak and count are whatever onMaxValue last stored on this series.
        float scale = series.getPeak();
        int selected = series.getCount();
        
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMaximum(scale);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(selected);
        
        // The right axis copies the left range and count but draws its labels at alpha 0, so only
        // the left scale shows text. Without the force flag, the library may adjust the label
        // count.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setAxisMaximum(scale);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setLabelCount(selected);
        rightAxis.setTextColor(Color.argb(0, 0, 0, 0));
    }
    /**************
     * 3.5 compose screen
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view the superclass returns is discarded; this fragment inflates its own layout
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(LayoutIds2.fragmentCombinedGraph, container, false);
        // Without the legend flag, the layout is returned with no titles, chart or table set up;
        // newInstance always sets the flag.
        if (!legendEnabled) {
            return v;
        }
        initViews(v);
        fillTable(v);
        return v;
    }
    /**************
     * 0 initialize
     */
    private void initViews(View v) {
        TextView title1 = (TextView) v.findViewById(ViewIds.graphTitle);
        title1.setText(getString(StringIds2.combinedGraphTitle));
        TextView title2 = (TextView) v.findViewById(ViewIds.graphSubtitle);
        title2.setText(getString(StringIds2.combinedGraphSubtitle));
        
        CombinedChart chart = (CombinedChart) v.findViewById(ViewIds.combinedChart);
        // Data is bound before the axes and legend are styled. animateY then raises the bars over
        // 1000 ms, and invalidate forces a redraw.
        configureChart(chart);
        bindChartData(chart);
        styleAxes(chart);
        configureLegend(chart);
        
        chart.animateY(1000);
        chart.invalidate();
    }

    public static ApplianceCombinedGraphFragment newInstance(Appliance appliance, ScheduleTables airCleanerDays, SeriesData airConDays) {
        // Fills the fields the chart methods read and turns on the legend flag so that
        // onCreateView builds the full screen.
        ApplianceCombinedGraphFragment f = new ApplianceCombinedGraphFragment();
        f.appliance = appliance;
        f.airCleanerDays = airCleanerDays;
        f.airConDays = airConDays;
        f.legendEnabled = true;
        return f;
    }
}
