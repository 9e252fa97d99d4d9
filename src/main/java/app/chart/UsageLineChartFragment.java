/*
 * Base chart fragment that holds the day's data: the appliance, an air cleaner or air conditioner
 * series, and the day's Calendar. onCreateView restores these from saved state, and
 * onSaveInstanceState writes them back under matching keys. populateLineData reads 96 slots
 * through airCleanerValueOf or airConValueOf, drops missing slots and recolors the line across
 * long gaps. configureXAxis lays out a 0 to 1440 minute axis labeled by TimeAxisFormatter, while
 * the level formatters map the ends of their ranges to string resources. onCreateView returns
 * null, so a subclass inflates the view.
 */
package app.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.schedule.AirCleanerPoint;
import app.schedule.AirConDataPoint;
import app.schedule.ScheduleTables;
import app.schedule.SeriesData;

import util.JsonUtil;

import smartlink.appliance.Appliance;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class UsageLineChartFragment  extends Fragment {

    public UsageLineChartFragment() {
    }

    protected final int sampleLimit = 1000;
    protected Appliance appliance;


    /**
     * Parsed into today with dateFormatPattern when there is no saved state.
     */
    protected String defaultDateString = "2018-01-01T00:00:00";
    protected String dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss";
    public class OffOrIntFormatter implements IAxisValueFormatter {

        public OffOrIntFormatter() {

        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            // Zero and negative values show the off label; others are truncated, so 2.9 shows as
            // 2.
            if (value <= 0) {

                return getString(smartlink.appliance.StringIds2.axisOffLabel);

            } else {
                return Integer.toString((int) value);
            }

        }

    }


    public class PercentLevelFormatter implements IAxisValueFormatter {

        public PercentLevelFormatter() {

        }

        @Override

        public String getFormattedValue(float value, AxisBase axis) {

            // 75 and above and 25 and below map to the high and low labels; values in between
            // print as truncated integers.
            if (value >= 75) {

                return getString(smartlink.appliance.StringIds2.levelHighLabel);

            }

            if (value <= 25) {

                return getString(smartlink.appliance.StringIds2.levelLowLabel);

            }

            return Integer.toString((int) value);

        }

    }

    public class TemperatureLevelFormatter implements IAxisValueFormatter {

        public TemperatureLevelFormatter() {

        }

        @Override

        public String getFormattedValue(float value, AxisBase axis) {

            // 40 and above and 0 and below map to the temperature high and low labels.
            if (value >= 40) {

                return getString(smartlink.appliance.StringIds2.temperatureHighLabel);

            }

            if (value <= 0) {

                return getString(smartlink.appliance.StringIds2.temperatureLowLabel);

            }

            return Integer.toString((int) value);

        }

    }
    /**
     * Reads axis values as hours with a fraction: 13.5 gives hh 13 and mm 30, printed as 13:30.
     */
    public class HourFractionFormatter implements IAxisValueFormatter {

        private long startMillis;
        private DateFormat timeFormat;

        public HourFractionFormatter(long start) {
            startMillis = start;
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            Calendar timeCalendar = Calendar.getInstance();
            int hh = (int) value;
            int mm = (int) ((value - hh) * 60);
            int ss = (int) (((value - hh) * 60 - mm) * 60);

            timeCalendar.set(Calendar.HOUR_OF_DAY, hh); //カレンダーをセットする。
            timeCalendar.set(Calendar.MINUTE, mm);
            timeCalendar.set(Calendar.SECOND, ss);

            // Returned directly because a calendar set to hour 24 rolls over to the next day's
            // 00:00.
            if(hh == 24) {
                return "24:00";
            }
            try {
                return timeFormat.format(timeCalendar.getTime());
            } catch (Exception e) {
                return "xx";
            }
        }
    }

    /**
     * Reads axis values as minutes since midnight: 750 gives hh 12 and mm 30, printed as 12:30,
     * and 1440 gives hh 24, which returns 24:00 for the same reason as in HourFractionFormatter.
     */
    public class TimeAxisFormatter implements IAxisValueFormatter {

        private long startMillis;
        private DateFormat timeFormat;

        public TimeAxisFormatter(long start) {
            startMillis = start;
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            Calendar timeCalendar = Calendar.getInstance();
            int hh = (int) value / 60;
            int mm = (int) (value - (hh * 60));
            int ss = (int) ((value - (hh * 60)) - (float) mm) * 60;

            timeCalendar.set(Calendar.HOUR_OF_DAY, hh); //カレンダーをセットする。
            timeCalendar.set(Calendar.MINUTE, mm);
            timeCalendar.set(Calendar.SECOND, ss);

            if(hh == 24) {
                return "24:00";
            }

            try {
                return timeFormat.format(timeCalendar.getTime());
            } catch (Exception e) {
                return "xx";
            }
        }
    }
    /**
     * The day the charts cover; saved and restored as a Serializable.
     */
    protected Calendar today;

    /**
     * onCreateView loads these from saved JSON only while they are still null, so values set
     * beforehand are kept.
     */
    protected ScheduleTables airCleanerDays;
    protected SeriesData airConDays;

    /**
     * Reuses the chart's first dataset when one exists, replacing its values and notifying both
     * data and chart so it redraws. Otherwise it builds a new dataset drawn as a plain 2 px line
     * on the left axis, with no circles or value text.
     */
    private LineDataSet prepareLineDataSet(LineChart mChart, ArrayList entries) {
        LineDataSet set1 = null;
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            set1 = mChart.getData().getDataSetByIndex(0);
            set1.setValues(entries);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            set1 = new LineDataSet(entries, "折れ線グラフ1");
            int mainColor = getResources().getColor(smartlink.appliance.StringIds.graphMainColor);

            set1.setDrawIcons(true);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setDrawCircles(false);
            set1.setCircleColor(mainColor);
            set1.setDrawCircleHole(false);
            set1.setCircleRadius(1f);
            set1.setDrawHighlightIndicators(false);
            set1.setColor(mainColor);
            set1.setLineWidth(2f);
            set1.setValueTextSize(0.0f);
            set1.setDrawFilled(false);
        }
        return set1;
    }

    /**
     * Five forced labels over 0 to 1440 minutes land at 0, 360, 720, 1080 and 1440, shown as 00:00
     * through 24:00. today must already be set, as onCreateView does.
     */
    protected void configureXAxis(LineChart mChart) {
        XAxis xAxis = mChart.getXAxis();
        xAxis.setLabelCount(5, true);
        xAxis.setAxisMinimum(0.0f);
        xAxis.setAxisMaximum(1440.0f);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new TimeAxisFormatter( today.getTimeInMillis()));
    }

    /**
     * Picks one field of slot index by the resource id passed as condition; any other id yields
     * -1000, which populateLineData treats as missing. index must be below the size of the
     * entries.
     */
    protected int airCleanerValueOf(int index, int condition) {
        AirCleanerPoint entry = (AirCleanerPoint) airCleanerDays.getEntries().get(index);
        if (condition == smartlink.appliance.StringIds2.graphItemHumidity) {
            return entry.getHumidity();
        }
        if (condition == smartlink.appliance.StringIds2.graphItemState) {
            return entry.getState();
        }
        if (condition == smartlink.appliance.StringIds2.graphItemAirQuality) {
            return entry.getAirQuality();
        }
        if (condition == smartlink.appliance.StringIds2.graphItemWindSpeed) {
            return entry.getWindSpeed();
        }
        return -1000;
    }

    /**
     * Like airCleanerValueOf but without a state branch, so graphItemState yields -1000 for every
     * slot.
     */
    private int airConValueOf(int index, int condition) {
        AirConDataPoint entry = (AirConDataPoint) airConDays.getEntries().get(index);
        if (condition == smartlink.appliance.StringIds2.graphItemHumidity) {
            return entry.getHumidity();
        }
        if (condition == smartlink.appliance.StringIds2.graphItemAirQuality) {
            return entry.getAirQuality();
        }
        if (condition == smartlink.appliance.StringIds2.graphItemWindSpeed) {
            return entry.getWindSpeed();
        }
        return -1000;
    }
    /**
     * Scans 96 slots, with indent counting consecutive missing ones. Each present slot adds an
     * Entry at the point's own time, not the slot index, plus a matching point and line color.
     * Example: with slots 10 to 13 missing and slot 14 present, indent reaches 4, so the color
     * stored for slot 9 switches to the missing-data color; a 3-slot gap keeps the main color.
     */
    protected void populateLineData(LineChart mChart, int condition) {
        ArrayList entries = new ArrayList();
        List<Integer> colors = new ArrayList<Integer>();
        List<Integer> lineColors = new ArrayList<Integer>();

        int indent = 0;
        for (int i = 0; i < 96; i++) {
            int levelOrTemp = 0;
            if ("AIR_CON".equals(appliance.applianceType)) {
                levelOrTemp = airConValueOf( i, condition);
            } else {
                levelOrTemp = airCleanerValueOf( i, condition);
            }
            if (levelOrTemp == -1000) {
                indent = indent + 1;
            } else {
                // after more than three missing slots the line up to this point gets the missing-data color
                if (indent > 3) {
                    // Skips a gap at the start of the day, when no earlier point exists to
                    // recolor.
                    if (entries.size() > 0) {
                        lineColors.set(lineColors.size() - 1, getResources().getColor(smartlink.appliance.StringIds.dataMissingColor));
                    }
                }
                indent = 0;
                colors.add(getResources().getColor(smartlink.appliance.StringIds.graphMainColor));
                lineColors.add(getResources().getColor(smartlink.appliance.StringIds.graphMainColor));

                if ("AIR_CON".equals(appliance.applianceType)) {
                    entries.add(new Entry(((AirConDataPoint) airConDays.getEntries().get(i)).getTime(), levelOrTemp, null, null));
                } else {
                    entries.add(new Entry(((AirCleanerPoint) airCleanerDays.getEntries().get(i)).getTime(), levelOrTemp, null, null));
                }
            }
        }

        ArrayList dataSets = new ArrayList();
        // With no present slots the chart is given an empty LineData.
        if(entries.size() > 0) {
            LineDataSet set1 = prepareLineDataSet(mChart, entries);
            set1.setCircleColors(colors);
            set1.setColors(lineColors);
            dataSets.add(set1);
        }
        LineData data = new LineData(dataSets);
        mChart.setData(data);
    }

    protected void setupLineChart(LineChart mChart) {
        mChart.getLegend().setEnabled(false);

        Description desc = new Description();
        desc.setText("");

        mChart.setDescription(desc);
    }

    /**
     * Unlike the bar subclass's configureChart, leaves the right axis on.
     */
    protected void configureLineAxes( LineChart mChart) {

        mChart.getDescription().setEnabled(false);

        mChart.setScaleEnabled(false);

        mChart.getAxisRight().setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {


        // Reads the keys written by onSaveInstanceState; the series are stored as JSON and parsed
        // with the shared Gson.
        if(savedInstanceState != null) {
            appliance = savedInstanceState.getParcelable("appliance");
            Gson gson = JsonUtil.getInstance().getGson();

            String airCleanerData = savedInstanceState.getString("aircleaner_graph_day");
            if (airCleanerData != null) {
                if (airCleanerDays == null) {
                    airCleanerDays = gson.fromJson(airCleanerData, ScheduleTables.class);
                }
            }
            String airConData = savedInstanceState.getString("aircon_graph_day");
            if (airConData != null) {
                if (airConDays == null) {
                    airConDays = gson.fromJson(airConData, SeriesData.class);
                }
            }
            today = (Calendar) savedInstanceState.getSerializable("today_calendar");
        } else {
            // No time zone is set on the format, so the default date is read in the device's zone;
            // if parsing fails, today keeps the current time.
            SimpleDateFormat utcFormat = new SimpleDateFormat(dateFormatPattern);
            today = Calendar.getInstance();
            try {
                today.setTime(utcFormat.parse(defaultDateString));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Returns no view; UsageBarChartFragment calls this and then inflates its own layout.
        return null;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("appliance", appliance);
        // Null series are not written, so a later restore leaves those fields as they are.
        if(airCleanerDays != null){
            outState.putString("aircleaner_graph_day", JsonUtil.toJson(airCleanerDays));
        }

        if(airConDays != null){
            outState.putString("aircon_graph_day", JsonUtil.toJson(airConDays));
        }
        outState.putSerializable("today_calendar", today);


    }

}
