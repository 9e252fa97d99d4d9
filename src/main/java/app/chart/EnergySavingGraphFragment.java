/*
 * Draws the power values of the samples in airConDays as bars and overlays each energy-saving
 * period as a translucent band that reaches the top of the chart. getReferenceValues condenses
 * samples into up to 26 power values. onMaxValue picks an axis maximum and label count from
 * monthlyRanges and stores them on airConDays; styleAxes and getMaxPower read them back. initViews
 * puts the bars from buildBarData and the line sets from buildSavingSeries into one CombinedData.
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
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.hms.smartlink.energysaving.EnergySaving;
import jp.co.welrirel.hms.smartlink.graph.activity.ApplianceGraphActivity;

import smartlink.appliance.Appliance;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

import app.schedule.AirConDataPoint;
import app.schedule.SeriesData;

public class EnergySavingGraphFragment extends UsageBarChartFragment {
    
    /***************
     * 2 prepare data
     */
    @Override
    protected float[] getReferenceValues() {
        // Slot i draws on entries i*4 to i*4+3. The loop stops at the first slot without a full
        // group of four, leaving the rest at 0: with 9 entries, slots 0 and 1 are filled and entry
        // 8 is ignored.
        float[] values = new float[26];
        // Each slot holds four samples; the latest one that is not missing (-1000) is used.
        for (int index = 0; index <= 25; index++) {
            if (index >= airConDays.getEntries().size() / 4) {
                break;
            } else {
                if (((AirConDataPoint) airConDays.getEntries().get(index * 4 + 3)).getPower() != -1000) {
                    values[index] = (float) ((AirConDataPoint) airConDays.getEntries().get(index * 4 + 3)).getPower();
                } else if (((AirConDataPoint) airConDays.getEntries().get(index * 4 + 2)).getPower() != -1000) {
                    values[index] = (float) ((AirConDataPoint) airConDays.getEntries().get(index * 4 + 2)).getPower();
                } else if (((AirConDataPoint) airConDays.getEntries().get(index * 4 + 1)).getPower() != -1000) {
                    values[index] = (float) ((AirConDataPoint) airConDays.getEntries().get(index * 4 + 1)).getPower();
                } else {
                    // When all four powers are -1000, the first is used, so -1000 ends up in the
                    // slot.
                    values[index] = (float) ((AirConDataPoint) airConDays.getEntries().get(index * 4)).getPower();
                }
            }
        }
        return values;
    }
    // Picks the axis maximum and label count of the range holding the value; the last range is the fallback.
    @Override
    protected void onMaxValue(int scale) {
        // Rows of monthlyRanges are tested in order with inclusive bounds, and the first match
        // wins. When the last row is reached, it is taken without a test.
        for (int i = 0; i < ApplianceGraphActivity.monthlyRanges.length; i++) {
            // An empty table stores nothing, which leaves the previous scale and selection on
            // airConDays.
            if (i == (ApplianceGraphActivity.monthlyRanges.length - 1)) {
                airConDays.setScale(ApplianceGraphActivity.monthlyRanges[i][ApplianceGraphActivity.INDEX_SECOND]);
                airConDays.setSelected(ApplianceGraphActivity.monthlyRanges[i][ApplianceGraphActivity.INDEX_THIRD]);
                break;
            } else {
                if (ApplianceGraphActivity.monthlyRanges[i][ApplianceGraphActivity.INDEX_FIRST] <= scale && ApplianceGraphActivity.monthlyRanges[i][ApplianceGraphActivity.INDEX_SECOND] >= scale){
                    airConDays.setScale(ApplianceGraphActivity.monthlyRanges[i][ApplianceGraphActivity.INDEX_SECOND]);
                    airConDays.setSelected(ApplianceGraphActivity.monthlyRanges[i][ApplianceGraphActivity.INDEX_THIRD]);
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
        x.setLabelCount(5, true);
        x.setAxisMinimum(0f);
        x.setAxisMaximum(24f);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setValueFormatter(new UsageLineChartFragment.HourFractionFormatter(today.getTimeInMillis()));
        // Both axes take the maximum stored by onMaxValue; the right one is hidden by text at
        // alpha 0.
        float scalemax = airConDays.getScale();
        int selected = airConDays.getSelected();
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMaximum(scalemax);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(selected);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setAxisMaximum(scalemax);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setLabelCount(selected);
        rightAxis.setTextColor(Color.argb(0, 0, 0, 0));
    }
    private List buildSavingSeries() {
        List sets = new ArrayList();
        // Every band is drawn at this height. For AIR_CON it equals the Y-axis maximum from
        // styleAxes, so the filled area spans the full plot height.
        float scalemax = getMaxPower();
        Calendar date = airConDays.getDate();
        // Without a reference date, no bands are built and an empty list is returned.
        if (date == null) {
            return sets;
        }
        Date currentDate = date.getTime();
        for (EnergySaving saving : (List<EnergySaving>) airConDays.getItems()) {
            // Periods missing either time are skipped, as are periods that ended at or before the
            // reference time.
            if (saving.getBeginTime() == null || saving.getEndTime() == null) {
                continue;
            }
            if (currentDate.getTime() >= saving.getEndTime().getTime()) {
                continue;
            }
            float start;
            long minutes;
            // A period that starts after the reference time is placed by the clock hour and minute
            // of its begin time; the date part is ignored.
            if (currentDate.getTime() < saving.getBeginTime().getTime()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(saving.getBeginTime());
                // For a begin time of 13:30, start is 13 + 30/60 = 13.5.
                start = calendar.get(Calendar.HOUR_OF_DAY) + (float) calendar.get(Calendar.MINUTE) / 60;
                // Both divisions truncate, so leftover seconds are dropped.
                minutes = (saving.getEndTime().getTime() - saving.getBeginTime().getTime()) / 1000 / 60;
            } else {
                // Already running at the reference time: drawn from hour 0.
                start = 0;
                minutes = (saving.getEndTime().getTime() - currentDate.getTime()) / 1000 / 60;
            }
            // Whole hours come from long division and the remainder is added as a fraction: 105
            // minutes from 13.5 gives 1 + 13.5 + 0.75 = 15.25. A period past midnight yields more
            // than 24, beyond the X-axis maximum.
            float finish = minutes / 60 + start + minutes % 60 / 60f;
            List bar = new ArrayList();
            // Two points at the same height form a flat line. With fill enabled in
            // createSavingDataSet, the area beneath it becomes the band.
            bar.add(new Entry(start, scalemax));
            bar.add(new Entry(finish, scalemax));
            sets.add(createSavingDataSet(bar));
        }
        return sets;
    }
    private LineDataSet createSavingDataSet(List bar) {
        LineDataSet dataSet = new LineDataSet(bar, "");
        // Line and fill use the same color, each at alpha 127 of 255, which is about half opacity.
        int fillColor = getResources().getColor(StringIds.energySavingFill);
        dataSet.setColor(fillColor, 127);
        // Values, highlight and circles are turned off, so the band shows no markers or labels.
        dataSet.setDrawValues(false);
        dataSet.setHighlightEnabled(false);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(fillColor);
        dataSet.setFillAlpha(127);
        dataSet.setDrawCircles(false);
        return dataSet;
    }
    private float getMaxPower() {
        // Types other than AIR_CON take the peak from airCleanerDays instead.
        return ("AIR_CON".equals(appliance.applianceType))
                ? airConDays.getScale() : airCleanerDays.getPeak();
    }
    
    /**************
     * 3.5 compose screen
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reuses the combined-graph layout; the view from the superclass is discarded.
        View v = inflater.inflate(LayoutIds2.fragmentCombinedGraph, container, false);
        // Without the legend flag, the bare layout is returned; newInstance always sets it.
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
        title1.setText(getString(StringIds2.energySavingGraphTitle));
        TextView title2 = (TextView) v.findViewById(ViewIds.graphSubtitle);
        title2.setText(getString(StringIds2.energySavingGraphSubtitle));
        
        CombinedChart chart = (CombinedChart) v.findViewById(ViewIds.combinedChart);
        configureChart(chart);
        
        // Bars and saving bands go into one CombinedData, so both share the chart's axes.
        BarDataSet barDataSet = buildBarData();
        BarData barData = new BarData(barDataSet);
        List sets = buildSavingSeries();
        LineData lineData = new LineData(sets);
        CombinedData data = new CombinedData();
        data.setData(lineData);
        data.setData(barData);
        chart.setData(data);
        
        // Axes are styled after data is set. The 0–24 hour axis matches the band positions, which
        // are computed in hours.
        styleAxes(chart);
        configureLegend(chart);
        chart.animateY(1000);
        chart.invalidate();
    }

    public static EnergySavingGraphFragment newInstance(Appliance appliance, SeriesData airConDays) {
        EnergySavingGraphFragment f = new EnergySavingGraphFragment();
        f.appliance = appliance;
        f.airConDays = airConDays;
        f.legendEnabled = true;
        return f;
    }
}
