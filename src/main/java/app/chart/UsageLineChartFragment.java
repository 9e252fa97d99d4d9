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

import w1.m_2;
import w1.n_2;
import w1.o_2;

/**
 * Holds the appliance, the day data and the chart's day, and carries them across recreation
 * through the bundle. This class creates no view itself: onCreateView returns null.
 */
public class UsageLineChartFragment  extends Fragment {

    public UsageLineChartFragment() {
    }

    protected final int sampleLimit = 1000;
    protected Appliance appliance;


    protected String defaultDateString = "2018-01-01T00:00:00";
    protected String dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Values at or below 0 show the off label. Others are truncated, e.g. 23.7 shows "23".
     */
    public class OffOrIntFormatter implements x1.d_2 {

        public OffOrIntFormatter() {

        }

        @Override
        public String a(float value, v1.a_2 axis) {

            if (value <= 0) {

                return getString(smartlink.appliance.StringIds2.axisOffLabel);

            } else {
                return Integer.toString((int) value);
            }

        }

    }


    /**
     * 75 and above show the high label and 25 and below the low label; both bounds are inclusive.
     */
    public class PercentLevelFormatter implements x1.d_2 {

        public PercentLevelFormatter() {

        }

        @Override

        public String a (float value, v1.a_2 axis) {

            if (value >= 75) {

                return getString(smartlink.appliance.StringIds2.levelHighLabel);

            }

            if (value <= 25) {

                return getString(smartlink.appliance.StringIds2.levelLowLabel);

            }

            return Integer.toString((int) value);

        }

    }

    /**
     * 40 and above show the high label and 0 and below the low label; both bounds are inclusive.
     */
    public class TemperatureLevelFormatter implements x1.d_2 {

        public TemperatureLevelFormatter() {

        }

        @Override

        public String a(float value, v1.a_2 axis) {

            if (value >= 40) {

                return getString(smartlink.appliance.StringIds2.temperatureHighLabel);

            }

            if (value <= 0) {

                return getString(smartlink.appliance.StringIds2.temperatureLowLabel);

            }

            return Integer.toString((int) value);

        }

    }
    public class HourFractionFormatter implements x1.d_2 {

        private long startMillis;
        private DateFormat timeFormat;

        public HourFractionFormatter(long start) {
            startMillis = start;
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        @Override
        public String a (float value, v1.a_2 axis) {
            Calendar timeCalendar = Calendar.getInstance();
            int hh = (int) value;
            int mm = (int) (value - hh) * 60;
            int ss = (int) (value - hh - mm) * 60;

            timeCalendar.set(Calendar.HOUR_OF_DAY, hh); //カレンダーをセットする。
            timeCalendar.set(Calendar.MINUTE, mm);
            timeCalendar.set(Calendar.SECOND, ss);

            // Needed because HOUR_OF_DAY 24 on a lenient Calendar rolls over to the next day and
            // would format as 00:00.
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
     * The value is minutes from midnight, matching the x-axis range of 0 to 1440. Example: 930
     * gives hh 15 and mm 30, shown as "15:30". 1440 gives "24:00".
     */
    public class TimeAxisFormatter implements x1.d_2 {

        private long startMillis;
        private DateFormat timeFormat;

        public TimeAxisFormatter(long start) {
            startMillis = start;
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        @Override
        public String a (float value, v1.a_2 axis) {

            Calendar timeCalendar = Calendar.getInstance();
            // The cast binds to value before the division, so this is integer division of the
            // truncated minutes.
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
    protected Calendar today;

    protected ScheduleTables airCleanerDays;
    protected SeriesData airConDays;

    /**
     * When the chart already has data, its first data set takes the new entries and keeps its
     * styling. Otherwise a new, styled set is made.
     */
    private o_2 prepareLineDataSet(LineChart mChart, ArrayList entries) {
        o_2 set1 = null;
        if (mChart.getData() != null && ((n_2) mChart.getData()).f() > 0) {
            set1 = (o_2) ((n_2) mChart.getData()).e(0);
            set1.J0(entries);
            ((n_2) mChart.getData()).s();
            mChart.t();
        } else {
            set1 = new o_2(entries, "折れ線グラフ1");
            int mainColor = getResources().getColor(smartlink.appliance.StringIds.graphMainColor);

            set1.B0(true);
            set1.x0(v1.h_2.a_2.LEFT);
            set1.X0(false);
            set1.T0(mainColor);
            set1.W0(false);
            set1.V0(1f);
            set1.L0(false);
            set1.y0(mainColor);
            set1.R0(2f);
            set1.E0(0.0f);
            set1.O0(false);
        }
        return set1;
    }

    protected void configureXAxis(LineChart mChart) {
        v1.g_2 xAxis = mChart.getXAxis();
        // The range is in minutes, the unit TimeAxisFormatter expects. today must be set before
        // this runs.
        xAxis.I(5, true);
        xAxis.E(0.0f);
        xAxis.D(1440.0f);

        xAxis.N(v1.g_2.a_2.BOTTOM);
        xAxis.J(new TimeAxisFormatter( today.getTimeInMillis()));
    }

    /**
     * condition is compared with resource ids. Anything unmatched returns -1000, which
     * populateLineData treats as a missing slot. index must be within the entries.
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
     * There is no state item here, so the state condition gives -1000 for every air-con slot.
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
    protected void populateLineData(LineChart mChart, int condition) {
        ArrayList entries = new ArrayList();
        List<Integer> colors = new ArrayList<Integer>();
        List<Integer> lineColors = new ArrayList<Integer>();

        // Counts consecutive missing slots since the last plotted point.
        int indent = 0;
        // Slots 0..95 are read by index with no size check, so the day data must hold at least 96
        // entries.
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
                    // Example: a point at slot 10, slots 11 to 14 missing (indent 4) and a point
                    // at 15, so the line from 10 to 15 takes the missing-data colour. With three
                    // missing slots it keeps the normal colour. A gap before the first point has
                    // no line to recolour.
                    if (entries.size() > 0) {
                        lineColors.set(lineColors.size() - 1, getResources().getColor(smartlink.appliance.StringIds.dataMissingColor));
                    }
                }
                indent = 0;
                // One colour per plotted point in both lists, so they stay the same length as
                // entries.
                colors.add(getResources().getColor(smartlink.appliance.StringIds.graphMainColor));
                lineColors.add(getResources().getColor(smartlink.appliance.StringIds.graphMainColor));

                if ("AIR_CON".equals(appliance.applianceType)) {
                    entries.add(new m_2(((AirConDataPoint) airConDays.getEntries().get(i)).getTime(), levelOrTemp, null, null));
                } else {
                    entries.add(new m_2(((AirCleanerPoint) airCleanerDays.getEntries().get(i)).getTime(), levelOrTemp, null, null));
                }
            }
        }

        ArrayList dataSets = new ArrayList();
        // With no plotted points the chart still gets data, just with no data sets.
        if(entries.size() > 0) {
            o_2 set1 = prepareLineDataSet(mChart, entries);
            set1.U0(colors);
            set1.A0(lineColors);
            dataSets.add(set1);
        }
        n_2 data = new n_2(dataSets);
        mChart.setData(data);
    }

    protected void setupLineChart(LineChart mChart) {
        mChart.getLegend().g(false);

        v1.c_2 desc = new v1.c_2();
        desc.l("");

        mChart.setDescription(desc);
    }

    protected void configureLineAxes( LineChart mChart) {

        mChart.getDescription().g(false);

        mChart.setScaleEnabled(false);

        mChart.getAxisRight().g(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {


        // Saved data is applied only where the field is still null, so values set before
        // recreation are kept.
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
            // No time zone is set on the format, so the default date is parsed in the device's
            // default zone. If parsing fails, only the stack trace is printed and today keeps the
            // current time.
            SimpleDateFormat utcFormat = new SimpleDateFormat(dateFormatPattern);
            today = Calendar.getInstance();
            try {
                today.setTime(utcFormat.parse(defaultDateString));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView. The day data is stored as JSON
        // strings.
        outState.putParcelable("appliance", appliance);
        if(airCleanerDays != null){
            outState.putString("aircleaner_graph_day", JsonUtil.toJson(airCleanerDays));
        }

        if(airConDays != null){
            outState.putString("aircon_graph_day", JsonUtil.toJson(airConDays));
        }
        outState.putSerializable("today_calendar", today);


    }

}
