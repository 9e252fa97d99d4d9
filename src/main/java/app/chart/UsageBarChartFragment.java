/*
 * Turns a day of 96 slot readings into two views: a bar chart of per-slot differences of a
 * reference series, and a pair of table rows. In those rows each run of one appliance state
 * becomes a label cell above a colored bar cell, with a width proportional to the run's slot
 * count. readStateValues and readAirConValues pad the source series to 96 slots with -1000 for
 * missing data. mergeRuns and mergeWeightedRuns compress these slots into RunSegment lists and
 * absorb short gaps, and fillTable picks the air conditioner or air cleaner layout by appliance
 * type. The state maps the tables use are built in onCreateView only when legendEnabled is true,
 * so the table methods must run after that.
 */
package app.chart;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.schedule.AirCleanerPoint;
import app.schedule.AirConDataPoint;

import com.github.mikephil.charting.data.CombinedData;

/**
 * Reuses the appliance, airConDays, airCleanerDays and today restored by the base fragment. The
 * hooks getReferenceValues and onMaxValue let subclasses supply the cumulative series and react to
 * its peak.
 */
public class UsageBarChartFragment extends UsageLineChartFragment {

    public UsageBarChartFragment() {
    }

    /**
     * Values are in dp; each is multiplied by the display density before being subtracted from the
     * screen width in pixels.
     */
    private final int horizontalPadding = 16, verticalPadding = 16;
    /**
     * Margins used in the slot-width calculation for ordinary data; in this case fillAirConTable
     * leaves the tables' inflated margins untouched.
     */
    private final int narrowMarginStart = 26, narrowMarginEnd = 12;
    /**
     * Applied to both tables when airConDays reports a scale above 999, and then also used in
     * place of the narrow values in the width calculation.
     */
    private final int wideMarginStart = 34, wideMarginEnd = 14;


    /**
     * Color and text shown for one state value in both table rows.
     */
    public class LegendEntry {
        public LegendEntry(int color, String label) {
            this.color = color;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public int getColor() {
            return color;
        }

        private int color;
        private String label;

    }

    /**
     * A run of count consecutive slots holding value; weight carries the slot temperature for air
     * conditioner runs and stays 0 for runs built by mergeRuns.
     */
    public class RunSegment {
        public RunSegment(int value, int count) {
            this.count = count;
            this.value = value;
            this.weight = 0.0f;
        }

        public int getCount() {
            return count;
        }

        public int getValue() {
            return value;
        }

        public float getWeight() {
            return weight;
        }

        public RunSegment(int value, int count, float weight) {
            this.count = count;
            this.value = value;
            this.weight = weight;
        }

        private int count = 0;
        private int value = -1;
        private float weight = 0.0f;


    }

    /**
     * Keyed by Integer state value; the -1000 entry also serves as the fallback for any value
     * without its own entry.
     */
    private Map airCleanerLegendMap;
    private Map airConLegendMap;

    // Collapses consecutive equal values into runs of (value, count).
    private ArrayList mergeRuns(int[] values){
        ArrayList runList = new ArrayList();

        // countNumber and currentValue track the open run, and -1 marks that no run has started
        // yet. An empty array leaves runList empty, so the method returns an empty list. In every
        // phase the counts of the runs sum to values.length, which the table width math relies on.
        int countNumber = 0;
        int currentValue = -1;
        for(int index = 0; index < values.length; index++){
            if( currentValue == values[index]) {
                ++countNumber;
            } else {
                if(currentValue == -1){
                    currentValue = values[index];
                    ++countNumber;
                } else {
                    runList.add(new RunSegment(currentValue,countNumber));
                    currentValue = values[index];
                    countNumber = 1;
                }
            }
            // The last element closes the open run, since no later change of value will emit it.
            if(values.length - 1 ==  index){
                runList.add(new RunSegment(currentValue,countNumber));
                break;
            }
        }

        {
            // A short gap (-1000 run shorter than 4) is absorbed by the run before it.
            ArrayList newRunList = new ArrayList();
            for (int i = 0; i < runList.size(); i++) {
                int count = ((RunSegment) runList.get(i)).getCount();
                int value = ((RunSegment) runList.get(i)).getValue();

                // Only a gap that follows another run is absorbed; a leading gap and any gap of 4
                // or more slots stay as their own -1000 runs. Example: (2,5),(-1000,2),(2,3)
                // becomes (2,7),(2,3).
                if(runList.size() > i+ 1 ){
                    if(((RunSegment) runList.get(i + 1)).getValue() == -1000) {
                        if (((RunSegment) runList.get(i + 1)).getCount() < 4) {
                            count += ((RunSegment) runList.get(i + 1)).getCount();
                            // Skips the absorbed gap so it is not added a second time.
                            ++i;
                        }
                    }
                }
                newRunList.add(new RunSegment(value, count));
            }

            //mergeしたmergeされたListにまた同じものが、隣合わせででくることがある。なので。
            ArrayList newRunList2 = new ArrayList();
            // Continuing the example, (2,7),(2,3) are summed here into (2,10).
            for( int i = 0; i < newRunList.size(); i++) {
                int count = ((RunSegment) newRunList.get(i)).getCount();
                int value = ((RunSegment) newRunList.get(i)).getValue();

                // i advances inside this loop, so the outer loop resumes after the last run folded
                // in.
                while ( newRunList.size() > i + 1){
                    value = ((RunSegment) newRunList.get(i)).getValue();
                    if( ((RunSegment) newRunList.get(i+1)).getValue() == value){
                        count += ((RunSegment) newRunList.get(i+1)).getCount();
                        ++i;
                    } else {
                        break;
                    }
                }
                newRunList2.add(new RunSegment(value, count));
            }

            return newRunList2;
        }

    }

    // Like mergeRuns, but runs of state 3 or 4 are also split when their weight changes.
    private ArrayList mergeWeightedRuns(int[] values, float[] weights) {
        ArrayList runList = new ArrayList();

        int countNumber = 0;
        int currentValue = -1;
        float currentWeight = 0.0f;
        // Unlike mergeRuns, the first slot seeds the run directly. countNumber is reset to 0 on
        // each emit because the shared increment below then counts the current slot. Example:
        // states 3,3,3 with temperatures 26,26,27 give (3,2,26) and (3,1,27), while states 5,5
        // with different temperatures stay one run (5,2).
        for (int index = 0; index < values.length; index++) {
            if( index == 0){
                currentValue = values[index];
                currentWeight = weights[index];
            } else if ( currentValue == values[index]) {
                if (currentValue == 4 || currentValue == 3) {
                    if (currentWeight != weights[index]) {
                        runList.add(new RunSegment(currentValue, countNumber, currentWeight));
                        currentValue = values[index];
                        currentWeight = weights[index];
                        countNumber = 0;
                    }
                }
            } else  {
                runList.add(new RunSegment(currentValue, countNumber, currentWeight));
                currentValue = values[index];
                currentWeight = weights[index];
                countNumber = 0;
            }
            ++countNumber;
            if ( index == values.length - 1) {
                runList.add(new RunSegment(currentValue, countNumber, currentWeight));
            }
        }

        {
            // Same short-gap absorption as mergeRuns; the merged run keeps its own weight, not the
            // gap's.
            ArrayList newRunList1 = new ArrayList();
            for (int i = 0; i < runList.size(); i++) {
                int count = ((RunSegment) runList.get(i)).getCount();
                int value = ((RunSegment) runList.get(i)).getValue();
                float weight = ((RunSegment) runList.get(i)).getWeight();
                if (runList.size() > i + 1) {
                    if (((RunSegment) runList.get(i + 1)).getValue() == -1000) {
                        if ((((RunSegment) runList.get(i + 1)).getCount() < 4) ){
                            count += ((RunSegment) runList.get(i + 1)).getCount();
                            ++i;
                        }
                    }
                }
                newRunList1.add(new RunSegment(value, count, weight));
            }

            ArrayList newRunList2 = new ArrayList();
            for (int i = 0; i < newRunList1.size(); i++) {
                int count = ((RunSegment) newRunList1.get(i)).getCount();
                int value = ((RunSegment) newRunList1.get(i)).getValue();
                float weight = ((RunSegment) newRunList1.get(i)).getWeight();


                // Folds in following runs of equal value, but for states 3 and 4 stops at the
                // first run whose weight differs from the first run's weight; the output keeps
                // that first weight.
                for (; newRunList1.size() > i + 1; ++i) {
                    value = ((RunSegment) newRunList1.get(i)).getValue();
                    if (((RunSegment) newRunList1.get(i + 1)).getValue() == value) {
                        if (value == 4 || value == 3) {
                            if(((RunSegment) newRunList1.get(i + 1)).getWeight() != weight ){
                                break;
                            }
                        }
                        count += ((RunSegment) newRunList1.get(i + 1)).getCount();
                    } else {
                        break;
                    }
                }
                newRunList2.add(new RunSegment(value, count, weight));
            }
            return newRunList2;
        }
    }

    /**
     * Both arrays hold 96 entries read from airConDays, so slot k of each describes the same time.
     */
    private List buildSegments(){
        int[] states = readStateValues();
        float[] weights = readAirConValues();
        List segments = mergeWeightedRuns(states, weights);
        return segments;
    }


    private View rootView = null;
    private Handler handler = null;

    /**
     * Builds the air cleaner table as one label cell and one bar cell per run, appended to new
     * rows in stateLabelTable and stateBarTable; a second call therefore adds a second pair of
     * rows.
     */
    private void fillUsageTable(View v) {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels per slot: the screen width minus 70 dp of margins and padding, split over 96
        // slots. Example: 1080 px wide at density 3 gives (1080 - 210) / 96 = 9.06 px.
        float minuteScale = (metrics.widthPixels - (narrowMarginStart + narrowMarginEnd + horizontalPadding + verticalPadding) * metrics.density) / 96.0f;
        // Uses plain runs without weights; for this appliance readStateValues supplies levels.
        ArrayList segments = mergeRuns(readStateValues());

        TableLayout myTable0 = (TableLayout) v.findViewById(smartlink.appliance.ViewIds.stateLabelTable);
        TableRow newRow0 = new TableRow(getContext());
        myTable0.addView(newRow0);


        TableLayout myTable1 = (TableLayout) v.findViewById(smartlink.appliance.ViewIds.stateBarTable);
        TableRow newRow1 = new TableRow(getContext());
        myTable1.addView(newRow1);

        LegendEntry legendEntry = null;

        for (int i = 0; i < segments.size(); ++i) {
            // Values missing from the map fall back to the -1000 entry. airCleanerLegendMap is
            // non-null only after onCreateView has run with legendEnabled true.
            if(airCleanerLegendMap.containsKey(((RunSegment) segments.get(i)).getValue())){
                legendEntry = (LegendEntry) airCleanerLegendMap.get(((RunSegment) segments.get(i)).getValue());
            } else {
                legendEntry = (LegendEntry) airCleanerLegendMap.get(-1000);
            }

            TextView tv0 = new TextView(getContext());
            tv0.setText(legendEntry.getLabel());
            // The width is truncated to whole pixels, so a row can end a few pixels short of the
            // full width.
            tv0.setWidth((int)(((RunSegment) segments.get(i)).getCount() * minuteScale));
            tv0.setHeight(getResources().getDimensionPixelSize(smartlink.appliance.DimenIds.stateLabelHeight));
            tv0.setTextColor(legendEntry.getColor());
            tv0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            newRow0.addView(tv0);

            TextView tv1 = new TextView(getContext());
            // The bar cell shows the state color as its background, with text in the same color.
            tv1.setBackgroundColor(legendEntry.getColor());

            tv1.setHeight(getResources().getDimensionPixelSize(smartlink.appliance.DimenIds.stateBarHeight));
            tv1.setText(legendEntry.getLabel());

            tv1.setWidth((int)(((RunSegment) segments.get(i)).getCount() * minuteScale));
            tv1.setTextColor(legendEntry.getColor());
            tv0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            newRow1.addView(tv1);

        }
    }

    /**
     * Air conditioner counterpart of fillUsageTable: runs also split on temperature, and the
     * margins depend on the data's scale.
     */
    private void fillAirConTable(View v) {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fontSize = 10.0f;
        List segments = buildSegments();

        TableLayout myTable0 = (TableLayout) v.findViewById(smartlink.appliance.ViewIds.stateLabelTable);
        TableRow newRow0 = new TableRow(getContext());
        myTable0.addView(newRow0);

        TableLayout myTable1 = (TableLayout) v.findViewById(smartlink.appliance.ViewIds.stateBarTable);
        TableRow newRow1 = new TableRow(getContext());
        myTable1.addView(newRow1);

        LegendEntry legendEntry = null;
        float leftMargin = 0.0f;
        float rightMargin = 0.0f;

        // Above 999 both tables get the wide margins, converted from dp to pixels; otherwise the
        // inflated margins stay, and only the narrow values feed the width calculation.
        if(airConDays.getScale() > 999){
            ViewGroup.MarginLayoutParams newLayoutParams0  = (ViewGroup.MarginLayoutParams) myTable0.getLayoutParams();
            newLayoutParams0.setMarginStart((int)(wideMarginStart * metrics.density));
            newLayoutParams0.setMarginEnd((int)(wideMarginEnd * metrics.density));
            myTable0.setLayoutParams(newLayoutParams0);

            ViewGroup.MarginLayoutParams newLayoutParams1  = (ViewGroup.MarginLayoutParams) myTable1.getLayoutParams();
            newLayoutParams1.setMarginStart((int)(wideMarginStart * metrics.density));
            newLayoutParams1.setMarginEnd((int)(wideMarginEnd * metrics.density));
            myTable1.setLayoutParams(newLayoutParams1);

            leftMargin = wideMarginStart;
            rightMargin = wideMarginEnd;
        } else {

            leftMargin = narrowMarginStart;
            rightMargin = narrowMarginEnd;
        }

        // Same per-slot scale as fillUsageTable, using the chosen margins. Example: 1080 px at
        // density 3 with wide margins gives (1080 - 80 × 3) / 96 = 8.75 px; with narrow margins it
        // gives 9.06 px.
        float minuteScale = (float) (metrics.widthPixels - (leftMargin + rightMargin + horizontalPadding + horizontalPadding)* metrics.density) / 96.0f;

        for (int i = 0; i < segments.size(); ++i) {
            if(airConLegendMap.containsKey(((RunSegment) segments.get(i)).getValue())){
                legendEntry = (LegendEntry) airConLegendMap.get(((RunSegment) segments.get(i)).getValue());
            } else {
                legendEntry = (LegendEntry) airConLegendMap.get(-1000);
            }
            String label = legendEntry.getLabel();
            // states 3 and 4 also show their weight
            if (((RunSegment) segments.get(i)).getValue() == 4 || ((RunSegment) segments.get(i)).getValue() == 3){
                // Appends the run's temperature with one decimal, so label L with weight 26.5
                // becomes L26.5; the bar cell below keeps the plain label.
                label = label + String.format("%2.1f",((RunSegment) segments.get(i)).getWeight());
            }

            TextView tv0 = new TextView(getContext());
            tv0.setText(label);
            tv0.setWidth((int)(((RunSegment) segments.get(i)).getCount() * minuteScale));
            tv0.setHeight(getResources().getDimensionPixelSize(smartlink.appliance.DimenIds.stateLabelHeight));

            tv0.setTextColor(legendEntry.getColor());
            tv0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            newRow0.addView(tv0);

            TextView tv1 = new TextView(getContext());
            tv1.setBackgroundColor(legendEntry.getColor());
            tv1.setHeight(getResources().getDimensionPixelSize(smartlink.appliance.DimenIds.stateBarHeight));
            tv1.setText(legendEntry.getLabel());
            tv1.setWidth((int)(((RunSegment) segments.get(i)).getCount() * minuteScale));
            tv1.setTextColor(legendEntry.getColor());
            tv0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            newRow1.addView(tv1);

        }
    }
    /**
     * Hook called once buildBarData has scanned the series, receiving the largest positive
     * per-slot difference; empty here.
     */
    protected void onMaxValue (int val) {

    }
    /**
     * Subclasses supply the cumulative series here; buildBarData reads its length, so it needs an
     * array.
     */
    protected float[] getReferenceValues() {
        return null;
    }
    /**
     * Turns the cumulative series into per-slot increments. The bar at x = i + 0.5 (the slot
     * centre) holds readValues[i] minus the previous reading, truncated to int, or -1000 when
     * either reading is -1000. Example: 120.0 followed by 135.5 gives a bar of 15. The loop stops
     * two slots before the end, so the last two slots get no bar.
     */
    protected BarDataSet buildBarData(){
        float[] readValues = getReferenceValues();
        List entries = new ArrayList();
        // Starts at 0, so a series with only negative or missing differences reports 0.
        int maximum = 0;
        for(int i = 0; i < readValues.length - 2; i++){
            if( i != 0) {
                if (readValues[i - 1] != -1000 && readValues[i] != -1000) {
                    int currentWatt = (int) (readValues[i] - readValues[i - 1]);
                    entries.add(new BarEntry(i + 0.5f, currentWatt));
                    maximum = maximum < currentWatt ? currentWatt:maximum;
                } else {
                    entries.add(new BarEntry(i + 0.5f, -1000));
                }
            } else {
                // the first slot is compared with the last value
                if (readValues[0] != -1000 && readValues[readValues.length - 1] != -1000) {
                    int currentWatt = (int) (readValues[i] - readValues[readValues.length - 1]);
                    entries.add(new BarEntry(i + 0.5f, currentWatt));
                    maximum = maximum < currentWatt ? currentWatt:maximum;
                } else {
                    entries.add(new BarEntry(i + 0.5f, -1000));
                }
            }
        }
        // Called before the dataset is built, with the peak of this series.
        onMaxValue(maximum);

        // Values are not drawn on the bars and highlighting is off; the color is the shared main
        // graph color.
        BarDataSet ds1 = new BarDataSet(entries, "消費電力（Wh）");
        ds1.setColor(getResources().getColor(smartlink.appliance.StringIds.graphMainColor));
        ds1.setDrawValues(false);
        ds1.setFormLineWidth(1.0f);
        ds1.setHighlightEnabled(false);


        return ds1;
    }
    /**
     * Exactly 96 temperature slots from airConDays; slots past the end of its entries become
     * -1000, and entries past slot 96 are ignored.
     */
    public float[] readAirConValues() {
        float[] readValues = new float[96];
        for (int i = 0; i < readValues.length; i++) {
            if( airConDays.getEntries().size() <= i) {
                readValues[i] = -1000;
            } else {
                readValues[i] = ((AirConDataPoint) airConDays.getEntries().get(i)).getTemperature();
            }
        }
        return readValues;
    }

    /**
     * Returns states for air conditioners and levels for any other appliance type, padded to 96
     * slots with -1000 like readAirConValues.
     */
    public int[] readStateValues() {
        int[] readValues = new int[96];
        if ("AIR_CON".equals(appliance.applianceType)) {
            for (int i = 0; i < readValues.length; i++) {
                if( airConDays.getEntries().size() <= i) {
                    readValues[i] = -1000;
                } else {
                    readValues[i] = ((AirConDataPoint) airConDays.getEntries().get(i)).getState();
                }
            }
        } else {
            for (int i = 0; i < readValues.length; i++) {
                if( airCleanerDays.getEntries().size() <= i) {
                    readValues[i] = -1000;
                } else {
                    readValues[i] = ((AirCleanerPoint) airCleanerDays.getEntries().get(i)).getLevel();
                }
            }
        }
        return readValues;

    }


    /**
     * Wraps the bar dataset in BarData and then in CombinedData, because a CombinedChart is given
     * combined data.
     */
    protected void bindChartData(CombinedChart mChart) {

        BarDataSet setData = buildBarData();
        BarData tmpBarData = new BarData(setData);
        CombinedData mergeData = new CombinedData();
        mergeData.setData(tmpBarData);
        mChart.setData(mergeData);

    }

    /**
     * Turns off the description, scaling and the right axis.
     */
    protected void configureChart(BarLineChartBase mChart) {
        mChart.getDescription().setEnabled(false);

        mChart.setScaleEnabled(false);

        mChart.getAxisRight().setEnabled(false);
    }

    protected void configureLegend(BarLineChartBase chart) {
        chart.getLegend().setEnabled(false);

    }

    /**
     * Must be true before onCreateView runs, or fillTable finds no color and label maps.
     */
    protected boolean legendEnabled = false;

    /**
     * Uses the same applianceType test as readStateValues, so the values read and the map
     * consulted match.
     */
    protected void fillTable(View v) {
        if( "AIR_CON".equals(appliance.applianceType)) {
            fillAirConTable(v);
        } else {
            fillUsageTable(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

        // The base call restores appliance, data and today from savedInstanceState; its null
        // return is ignored, and this fragment inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(smartlink.appliance.LayoutIds2.usageBarChart, container, false);


        // Without the legend both maps stay null.
        if( !legendEnabled) {
            return rootView;
        } else {

                handler = new Handler();
                if("AIR_CON".equals(appliance.applianceType)) {
                    airConLegendMap = new HashMap();
                    airConLegendMap.put(1,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airConState1Color),getString(smartlink.appliance.StringIds2.airConState1Label)));
                    airConLegendMap.put(2,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airConState2Color),getString(smartlink.appliance.StringIds2.airConState2Label)));
                    airConLegendMap.put(3,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airConState3Color),getString(smartlink.appliance.StringIds2.airConState3Label)));
                    airConLegendMap.put(4,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airConState4Color),getString(smartlink.appliance.StringIds2.airConState4Label)));
                    airConLegendMap.put(5,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airConState5Color),getString(smartlink.appliance.StringIds2.airConState5Label)));

                    // State 6 gets one of two labels, chosen by bit 5 of the appliance's property
                    // value.
                    if(aircon.frame.FrameParser.isBit5Set(appliance.readProperty())) {
                        airConLegendMap.put(6,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airConState6Color),getString(smartlink.appliance.StringIds2.airConState6AltLabel)));
                    } else {
                        airConLegendMap.put(6,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airConState6Color),getString(smartlink.appliance.StringIds2.airConState6Label)));
                    }
                    airConLegendMap.put(8,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airConState8Color),getString(smartlink.appliance.StringIds2.airConState8Label)));
                    airConLegendMap.put(7,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airConState7Color),getString(smartlink.appliance.StringIds2.airConState7Label)));
                    // This entry labels gap runs and any state not listed above.
                    airConLegendMap.put(-1000,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.dataMissingColor),"欠落"));
                } else {
                    airCleanerLegendMap = new HashMap();
                    airCleanerLegendMap.put(1,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState1Color),getString(smartlink.appliance.StringIds2.airCleanerState1Label)));
                    airCleanerLegendMap.put(2,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState2Color),getString(smartlink.appliance.StringIds2.airCleanerState2Label)));
                    airCleanerLegendMap.put(3,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState3Color),getString(smartlink.appliance.StringIds2.airCleanerState3Label)));
                    airCleanerLegendMap.put(4,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState4Color),getString(smartlink.appliance.StringIds2.airCleanerState4Label)));
                    airCleanerLegendMap.put(5,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState5Color),getString(smartlink.appliance.StringIds2.airCleanerState5Label)));
                    airCleanerLegendMap.put(6,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState6Color),getString(smartlink.appliance.StringIds2.airCleanerState6Label)));
                    airCleanerLegendMap.put(7,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState7Color),getString(smartlink.appliance.StringIds2.airCleanerState7Label)));
                    airCleanerLegendMap.put(8,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState8Color),getString(smartlink.appliance.StringIds2.airCleanerState8Label)));
                    // State 9 reuses the state 8 color with its own label.
                    airCleanerLegendMap.put(9,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState8Color),getString(smartlink.appliance.StringIds2.airCleanerState9Label)));
                    airCleanerLegendMap.put(-1000,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerMissingColor),getString(smartlink.appliance.StringIds2.airCleanerMissingLabel)));
                    airCleanerLegendMap.put(10,new LegendEntry(getResources().getColor(smartlink.appliance.StringIds.airCleanerState10Color),getString(smartlink.appliance.StringIds2.airCleanerState10Label)));
                }
                return rootView;
        }
    }

}
