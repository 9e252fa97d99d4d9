/*
 * Shows one Tokyo day of appliance log data as quarter-hour charts, with tabs for the chart kinds
 * and buttons that step back up to six days. onCreate reads the appliance and the preferred tab,
 * builds the tab table and calls requestData. The service replies through onComplete or onError3,
 * and onComplete parses the JSON into a 104-slot day series cached under the current dayOffset.
 * Air conditioners ("AIR_CON") use energyMap with SeriesData and AirConDataPoint; every other type
 * uses logMap with ScheduleTables and AirCleanerPoint, and onCreate creates only the map for the
 * current type. The first reply builds the pager through setupViewPager; after day navigation,
 * refreshGraph reuses cached days and fetches missing ones.
 */
package jp.co.welrirel.hms.smartlink.graph.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chart.ApplianceCombinedGraphFragment;
import app.chart.ClimateChartFragment;
import app.chart.DefaultLineGraphFragment;
import app.chart.EnergySavingGraphFragment;
import app.chart.LabeledLineGraphFragmentA;
import app.chart.LabeledLineGraphFragmentB;
import app.chart.LabeledLineGraphFragmentC;
import app.chart.TemperatureChartFragment;
import app.chart.UsageBarChartFragment;

import app.schedule.AirCleanerPoint;
import app.schedule.AirConDataPoint;
import app.schedule.ModeSetting;
import app.schedule.ScheduleTables;
import app.schedule.SeriesData;

import app.apdu.DeviceStatusResponse;
import app.apdu.StatusUtils;

import aircon.frame.DeviceStatusHelper;
import aircon.frame.FrameParser;

import com.google.android.material.tabs.TabLayout;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;
import jp.co.welrirel.hms.smartlink.energysaving.EnergySavingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import appliance.StringIds;
import appliance.ViewIds;

public class ApplianceGraphActivity extends BaseActivity implements SmartLinkClient.ApiCallback {

    /**
     * Column indexes into the range tables below, where each row is {lower bound, upper bound,
     * step count}.
     */
    public static int INDEX_FIRST = 0;
    public static int INDEX_SECOND = 1;
    public static int INDEX_THIRD = 2;

    /**
     * The appliance being graphed, taken from the launch intent or from saved state. Its
     * applianceType decides every type branch in the class, and its readProperty() feeds the
     * capability checks.
     */
    private Appliance appliance;
    /**
     * Pattern for both request and response timestamps, with no zone letter; convertToTokyoTime
     * strips the trailing "Z" before parsing with it.
     */
    protected String dateTimePattern = "yyyyMMdd'T'HHmmss";
    protected String datePattern = "yyyyMMdd";
    /**
     * Day-bound suffixes appended to a yyyyMMdd date. "T240000" relies on SimpleDateFormat's
     * default lenient parsing, which rolls hour 24 into midnight of the next day.
     */
    protected String startTimeSuffix = "T000000";
    protected String endTimeSuffix = "T240000";
    protected String utcZoneId = "UTC";
    protected String zuluSuffix = "Z";
    protected String tokyoZoneId = "Asia/Tokyo";
    /**
     * Created in setupViewPager and reused by refreshGraph and onSaveInstanceState when the day or
     * state changes.
     */
    protected TabPagerAdapter pagerAdapter;
    /**
     * Fragment currently placed in the graph container; showTab replaces it.
     */
    protected UsageBarChartFragment currentFragment;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Date startDate;
    /**
     * Parsed days keyed by boxed dayOffset; refreshGraph treats a present key as cached and skips
     * the request. logMap serves non-air-con types and energyMap serves air conditioners.
     */
    private Map logMap;
    private Map energyMap;
    /**
     * Maps tab position (0-based Integer key) to ModeSetting. Positions must run contiguously from
     * 0, because the adapter looks them up by index up to size().
     */
    private Hashtable tabTypes;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread; the
     * parsing and error callbacks use it to hand work back.
     */
    private Handler handler = null;
    /**
     * Title string id of the tab to select, not a position. onCreate reads it from the intent or
     * saved state, and setupViewPager converts it with findTabPosition.
     */
    private int tab = 0;
    /**
     * Day relative to today: 0 is today and -1 is yesterday. The buttons keep it within -6..0 by
     * hiding themselves at the ends.
     */
    private int dayOffset = 0;
    /**
     * Set by the first button press; after that, onComplete refreshes the existing pager instead
     * of building a new one.
     */
    private boolean dayChanged = false;
    /**
     * Set only for the capability branch with four tabs; only then does selecting a page swap the
     * fragment in the container.
     */
    private boolean hasPowerTab = false;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView dateText;

    /**
     * CADR axis ranges as {lower, upper, steps}. Rows are tried in order, and the last row (0..40)
     * is the fallback; it also matches the default bounds set in initLogs and initEnergyLogs.
     */
    public static int[][] cadrRanges = new int[][]{
            {0, 20, 4},
            {10, 30, 4},
            {20, 40, 4},
            {0, 40, 4}
    };
    /**
     * Power axis ranges in the same layout, as sliding windows of width 20. The last row (25..75)
     * is the fallback and matches the defaults set by the log initializers.
     */
    public static int[][] powerRanges = new int[][]{
            {25, 45, 4},
            {30, 50, 4},
            {35, 55, 4},
            {40, 60, 4},
            {45, 65, 4},
            {50, 70, 4},
            {55, 75, 4},
            {25, 75, 4}
    };

    /**
     * Scale choices for the count series in applyGraphLogs. The first row containing the day's
     * maximum count wins; the last row (0..500, 5 steps) is the fallback and has the same maximum
     * that initLogs sets.
     */
    public static int[][] dailyRanges = new int[][] {
            {0, 100, 5},
            {0, 200, 4},
            {0, 300, 6},
            {0, 400, 4},
            {0, 500, 5}
    };

    /**
     * Same {lower, upper, steps} layout as dailyRanges, with wider upper bounds.
     */
    public static int[][] monthlyRanges = new int[][] {
            {0, 100, 5},
            {0, 500, 5},
            {0, 1000, 5},
            {0, 2000, 4},
            {0, 3000, 6},
            {0, 4000, 4},
            {0, 5000, 5}
    };

    /**
     * Same layout as dailyRanges, extending up to 600.
     */
    public static int[][] weeklyRanges = new int[][] {
            {0, 100, 5},
            {0, 200, 4},
            {0, 300, 6},
            {0, 400, 4},
            {0, 500, 5},
            {0, 600, 6}
    };

    /**
     * Resolves the graph mode from the mode segment and its optional sub-mode segment.
     *
     * @param mode the mode segment, or {@code null} if absent
     * @param submode the sub-mode segment, or {@code null} if absent
     * @return the resolved mode, {@code -1} when the mode segment is absent, or
     *     {@code -1000} when the value is unknown
     * @throws JSONException if a segment has no value
     */
    private int resolveMode(JSONObject mode, JSONObject submode) throws JSONException {
        // A missing mode segment returns -1, which the caller treats as "leave the slot's mode
        // unset", so a later log entry in the same slot can still supply it.
        if (mode == null) {
            return -1;
        }

        // Segment values are hex strings: "10" parses to 16 and yields mode 3, while "40" parses
        // to 64. The special-code check runs before the table, so a value it accepts returns 1
        // even if it also appears below.
        int modeValue = Integer.parseInt(mode.getString("value"), 16);
        if (StatusUtils.isSpecialCode(modeValue)) {
            return 1;
        }
        // Value 1 is rejected explicitly and gives the same -1000 as an unknown value. -1000 is
        // also the initial empty mode in the day slots, so storing it leaves the slot open.
        if (modeValue == 1) {
            return -1000;
        }

        switch (modeValue) {
            case 16:
                return 3;
            case 17:
                return 5;
            case 19:
                return 4;
            case 20:
                return 6;
            case 21:
                return 7;
            case 22:
                return 7;
            case 24:
                return 7;
            case 30:
                return 7;
            case 32:
                // With a sub-mode segment present, adjustValue returns 10 when the sub-mode parses
                // to 13 ("0D") and otherwise keeps 2.
                return submode != null
                    ? adjustValue(2, Integer.parseInt(submode.getString("value"), 16))
                    : 2;
            case 64:
                // This case reads the appliance's stored property string rather than anything in
                // the log entry, so the choice is the same for every slot that reaches it.
                boolean enableHumidity = DeviceStatusResponse.fromString(appliance.readProperty()).isFlagJ();
                return enableHumidity ? 9 : 8;
            case 80:
                return 7;
            case 26:
                return 7;
            case 96:
                return 7;
            case 128:
                return 7;
            case 255:
                return 7;
            default:
                return -1000;
        }
    }

    /**
     * Creates an intent for the combined graph screen.
     */
    public static Intent createIntent(Intent intent, Appliance appliance, int tab) {
        // onCreate reads the "appliance" and "tab" extras under exactly these keys. The tab is
        // expected to be a tab title string id, which findTabPosition matches.
        intent.setAction("jp.co.welrirel.hms.smartlink.application_graph");
        intent.putExtra("appliance", appliance);
        intent.putExtra("tab", tab);
        return intent;
    }

    /**
     * Converts a percentage into a level from 0 to 3.
     */
    private int toCadrLevel(int cadrValue) {
        // Maps a percentage to a band: 0 gives 0, 1..33 gives 1 and 34..66 gives 2. Everything
        // else, including values above 66 and negatives such as -1000, gives 3. Example: 50 gives
        // 2.
        if (cadrValue == 0) {
            return 0;
        } else if (cadrValue > 0 && cadrValue <= 33) {
            return 1;
        } else if (33 < cadrValue && cadrValue <= 66) {
            return 2;
        }
        return 3;
    }

    /**
     * Converts a percentage into a level from 0 to 4.
     */
    private int toPowerLevel(int powerValue) {
        // Four equal bands: 0 gives 0, 1..25 gives 1, 26..50 gives 2 and 51..75 gives 3. Anything
        // else, including 100 and negative input, gives 4. Example: 60 gives 3.
        if (powerValue == 0) {
            return 0;
        } else if (powerValue > 0 && powerValue <= 25) {
            return 1;
        } else if (25 < powerValue && powerValue <= 50) {
            return 2;
        } else if (50 < powerValue && powerValue <= 75) {
            return 3;
        }
        return 4;
    }

    /**
     * Normalizes a value into the range from 25 to 75.
     */
    private int clampDaily(int value) {
        // Values 6..24 are raised to 25 and values 76..99 are lowered to 75; values such as 0..5
        // or 100 and above return -1000. Day slots start at -1000 and are updated only when the
        // new value is larger, so a -1000 result leaves the slot empty and does not touch the
        // running min/max.
        if (6 <= value && value < 25) {
            return 25;
        } else if (25 <= value && value <= 75) {
            return value;
        } else if (75 < value && value <= 99) {
            return 75;
        }
        return -1000;
    }

    /**
     * Normalizes a value into the range from 0 to 40.
     */
    private int clampMonthly(int value) {
        // 255 reads as 0, values 0..40 pass through and 41..55 cap at 40. Other values return
        // -1000, which the slot update ignores.
        if (value == 255) {
            return 0;
        } else if (value >= 0 && value <= 40) {
            return value;
        } else if (40 < value && value <= 55) {
            return 40;
        }
        return -1000;
    }

    /**
     * Normalizes a value into the range from 25 to 75.
     */
    private int clampWeekly(int value) {
        // Fixed codes map to the ends of 25..75: 254 and 0 give 25, while 100 and 255 give 75.
        // Values 25..75 pass through, and anything else returns -1000, which the caller never
        // stores.
        if (value == 254) {
            return 25;
        } else if (value == 0) {
            return 25;
        } else if (25 <= value && value <= 75) {
            return value;
        } else if (value == 100) {
            return 75;
        } else if (value == 255) {
            return 75;
        }
        return -1000;
    }

    /**
     * Normalizes a value into the range from 0 to 40.
     */
    private int clampEnergy(int value) {
        // 128 and 129 map to 0, 125 and 127 map to 40, and 0..40 pass through. The rest return
        // -1000, which the slot comparison ignores.
        if (value == 128) {
            return 0;
        } else if (value == 129) {
            return 0;
        } else if (value >= 0 && value <= 40) {
            return value;
        } else if (value == 125) {
            return 40;
        } else if (value == 127) {
            return 40;
        }
        return -1000;
    }

    /**
     * Finds the upper or lower bound of the first power range covering the observed values.
     */
    private int findPowerBound(int minValue, int maxValue, boolean wantUpper) {
        // The loop stops before the last row, so that row acts as the fallback. A row matches when
        // its lower bound is at most maxValue and its upper bound is at least minValue. Callers
        // pass the observed maximum as minValue and the minimum as maxValue, so a row matches only
        // when it contains both. Example: min 48 and max 60 skip 25..45, 30..50 and 35..55, then
        // match 40..60. Min 40 and max 62 match no window and fall back to 25..75.
        for (int i = 0; i < powerRanges.length - 1; i++) {
            if (powerRanges[i][INDEX_FIRST] <= maxValue && powerRanges[i][INDEX_SECOND] >= minValue) {
                if (wantUpper) {
                    return powerRanges[i][INDEX_SECOND];
                }
                return powerRanges[i][INDEX_FIRST];
            }
        }
        int last = powerRanges.length - 1;
        if (wantUpper) {
            return powerRanges[last][INDEX_SECOND];
        }
        return powerRanges[last][INDEX_FIRST];
    }

    /**
     * Finds the upper or lower bound of the first CADR range covering the observed values.
     */
    private int findCadrBound(int minValue, int maxValue, boolean wantUpper) {
        // Same search over cadrRanges, also called with (maximum, minimum). Example: values 12 and
        // 28 skip 0..20, since 20 is below 28, and match 10..30. With no values at all, the
        // maximum stays -1000 and the minimum 1000, so the first row (0..20) matches.
        for (int i = 0; i < cadrRanges.length - 1; i++) {
            if (cadrRanges[i][INDEX_FIRST] <= maxValue && cadrRanges[i][INDEX_SECOND] >= minValue) {
                if (wantUpper) {
                    return cadrRanges[i][INDEX_SECOND];
                }
                return cadrRanges[i][INDEX_FIRST];
            }
        }
        int last = cadrRanges.length - 1;
        if (wantUpper) {
            return cadrRanges[last][INDEX_SECOND];
        }
        return cadrRanges[last][INDEX_FIRST];
    }

    /**
     * Converts a UTC date-time string into Tokyo time.
     */
    private String convertToTokyoTime(String datetime) {
        // The input ends in a zone letter, so the last character is dropped before parsing as UTC.
        // The same pattern then formats the instant in Asia/Tokyo (UTC+9, no daylight saving), so
        // "…T150000Z" becomes T000000 of the next calendar day. On a parse error the activity is
        // finished and "" is returned, which parseCalendar then turns into the epoch.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimePattern);
            dateFormat.setTimeZone(TimeZone.getTimeZone(utcZoneId));
            Date date = dateFormat.parse(datetime.substring(0, datetime.length() - 1));
            dateFormat.setTimeZone(TimeZone.getTimeZone(tokyoZoneId));
            return dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            finish();
            return "";
        }
    }

    /**
     * Converts combined log JSON into chart series for the day graph.
     */
    private void applyGraphLogs(final String tag, JSONObject json) {
        // initLogs stores a fresh 104-slot series under dayOffset. Any earlier data for this day
        // is discarded, and an empty reply still leaves a valid, default-scaled day in logMap.
        initLogs();
        ScheduleTables log = (ScheduleTables) logMap.get(dayOffset);

        try {
            JSONArray logs = json.getJSONArray("logs");
            // With no entries, the empty day keeps the default bounds and scale from initLogs.
            if (logs.length() == 0) {
                return;
            }

            // Running extremes start at sentinels so the first real value replaces them. They
            // change only when a value raises its slot, so repeated lower readings in the same
            // slot are not counted.
            int countMax = -1000;
            float pressureMax = -1000;
            int cadrMax = -1000;
            int cadrMin = 1000;
            int powerMax = -1000;
            int powerMin = 1000;
            int airQualityMax = -1000;
            int windSpeedMax = -1000;

            for (int i = 0; i < logs.length(); i++) {
                JSONObject logEntry = logs.getJSONObject(i);

                // Several entries can fall into the same 15-minute slot; each field keeps the
                // largest value seen for that slot.
                int tabIndex = segmentIndex(logEntry.getString("datetime"));
                JSONArray segments = logEntry.getJSONArray("segments");
                JSONObject modeSegment = null;
                JSONObject submodeSegment = null;

                for (int j = 0; j < segments.length(); j++) {
                    JSONObject segment = segments.getJSONObject(j);
                    // Segments are identified by epc code and, for F1 and F2, by byte offset; all
                    // values arrive as hex strings.
                    switch (segment.getString("epc")) {
                    case "F2":
                        switch (segment.getInt("offset")) {
                        case 15:
                            // Offset 15 is a hex percentage banded to 0..3 and kept as the slot's
                            // air quality; for example "32" (50) gives 2.
                            int cadrValue = toCadrLevel(Integer.parseInt(segment.getString("value"), 16));
                            if (((AirCleanerPoint) log.getEntries().get(tabIndex)).getAirQuality() < cadrValue) {
                                ((AirCleanerPoint) log.getEntries().get(tabIndex)).setAirQuality(cadrValue);
                                if (airQualityMax < cadrValue) {
                                    airQualityMax = cadrValue;
                                }
                            }
                            break;

                        case 16:
                            // Offset 16 bands a hex percentage to 0..4 and stores it as the slot's
                            // wind speed.
                            int powerValue = toPowerLevel(Integer.parseInt(segment.getString("value"), 16));
                            if (((AirCleanerPoint) log.getEntries().get(tabIndex)).getWindSpeed() < powerValue) {
                                ((AirCleanerPoint) log.getEntries().get(tabIndex)).setWindSpeed(powerValue);
                                if (windSpeedMax < powerValue) {
                                    windSpeedMax = powerValue;
                                }
                            }
                            break;

                        case 18:
                            // Offset 18 uses the same 0..4 banding for humidity and feeds no axis
                            // range.
                            int powerValue2 = toPowerLevel(Integer.parseInt(segment.getString("value"), 16));
                            if (((AirCleanerPoint) log.getEntries().get(tabIndex)).getHumidity() < powerValue2) {
                                ((AirCleanerPoint) log.getEntries().get(tabIndex)).setHumidity(powerValue2);
                            }
                            break;

                        default:
                        }
                        break;

                    case "F1":
                        switch (segment.getInt("offset")) {
                        case 4:
                            // Offset 4 goes through clampMonthly into tempMax and feeds the
                            // extremes passed to findCadrBound.
                            int tempMax = clampMonthly(Integer.parseInt(segment.getString("value"), 16));
                            if (((AirCleanerPoint) log.getEntries().get(tabIndex)).getTempMax() < tempMax) {
                                ((AirCleanerPoint) log.getEntries().get(tabIndex)).setTempMax(tempMax);
                                if (cadrMax < tempMax) {
                                    cadrMax = tempMax;
                                }
                                if (cadrMin > tempMax) {
                                    cadrMin = tempMax;
                                }
                            }
                            break;

                        case 5:
                            // Offset 5 goes through clampDaily into tempAvg and feeds the extremes
                            // passed to findPowerBound.
                            int tempAvg = clampDaily(Integer.parseInt(segment.getString("value"), 16));
                            if (((AirCleanerPoint) log.getEntries().get(tabIndex)).getTempAvg() < tempAvg) {
                                ((AirCleanerPoint) log.getEntries().get(tabIndex)).setTempAvg(tempAvg);
                                if (powerMax < tempAvg) {
                                    powerMax = tempAvg;
                                }
                                if (powerMin > tempAvg) {
                                    powerMin = tempAvg;
                                }
                            }
                            break;

                        case 22:
                            String power = segment.getString("value");
                            // BigInteger accepts hex longer than an int can hold. The value
                            // becomes a float that sets the slot's pressure and the day's peak.
                            float powerFloatValue = new BigInteger(power, 16).floatValue();
                            if (((AirCleanerPoint) log.getEntries().get(tabIndex)).getPressure() < powerFloatValue) {
                                ((AirCleanerPoint) log.getEntries().get(tabIndex)).setPressure(powerFloatValue);
                                if (pressureMax < powerFloatValue) {
                                    pressureMax = powerFloatValue;
                                }
                            }
                            break;

                        case 28:
                            // Only the low nine bits count: "0203" is 515, and 515 & 511 is 3. The
                            // day's maximum picks the count scale below.
                            int count = Integer.parseInt(segment.getString("value"), 16) & 511;
                            if (((AirCleanerPoint) log.getEntries().get(tabIndex)).getSelected() < count) {
                                ((AirCleanerPoint) log.getEntries().get(tabIndex)).setSelected(count);
                                if (countMax < count) {
                                    countMax = count;
                                }
                            }
                            break;

                        default:
                        }
                        break;

                    // Mode and sub-mode can arrive in any order, so both are collected and
                    // resolved after all segments of the entry.
                    case "F3":
                        int offset = segment.getInt("offset");
                        if (offset == 5) {
                            modeSegment = segment;
                        } else if (offset == 20) {
                            submodeSegment = segment;
                        }
                        break;

                    default:
                    }
                }

                // Once a real mode is stored, later entries in the slot cannot change it. A -1
                // result is skipped and -1000 stores the empty value, so in both cases a later
                // entry can still fill the slot.
                if (((AirCleanerPoint) log.getEntries().get(tabIndex)).getMode() == -1000) {
                    int mode = resolveMode(modeSegment, submodeSegment);
                    if (mode != -1) {
                        ((AirCleanerPoint) log.getEntries().get(tabIndex)).setMode(mode);
                    }
                }
            }

            // Picks the first row whose 0..upper range contains countMax. For example, 250 skips
            // 0..100 and 0..200 and takes 300 with 6 steps. When no count segment arrived,
            // countMax stays -1000, no row matches, and the last row (500, 5 steps) is used.
            for (int i = 0; i < dailyRanges.length; i++) {
                if (i == dailyRanges.length - 1) {
                    log.setScaleMaximum(dailyRanges[i][INDEX_SECOND]);
                    log.setScaleSteps(dailyRanges[i][INDEX_THIRD]);
                    break;
                }

                if (dailyRanges[i][INDEX_FIRST] <= countMax &&
                        dailyRanges[i][INDEX_SECOND] >= countMax) {

                    log.setScaleMaximum(dailyRanges[i][INDEX_SECOND]);
                    log.setScaleSteps(dailyRanges[i][INDEX_THIRD]);
                    break;
                }
            }

            // Stays -1000 when no pressure segment was seen.
            log.setPeakValue(pressureMax);

            // Arguments go as (maximum, minimum); findCadrBound describes how that order picks a
            // row containing both values.
            log.setUpperTempBound(findCadrBound(cadrMax, cadrMin, true));
            log.setLowerTempBound(findCadrBound(cadrMax, cadrMin, false));
            log.setUpperAvgBound(findPowerBound(powerMax, powerMin, true));
            log.setLowerAvgBound(findPowerBound(powerMax, powerMin, false));

            // logMap already holds this object from initLogs; the put keeps the entry in place
            // under dayOffset.
            logMap.put(dayOffset, log);
        } catch (JSONException e) {
            // A malformed reply shows the invalid-response error and finishes. The dialog work is
            // posted to the handler so it runs on the UI thread, and any slots filled before the
            // error stay in logMap.
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    showErrorAndFinish(tag, -1, ErrorCodes.INVALID_RESPONSE);
                }
            });
        }
    }

    /**
     * Converts air conditioner log JSON into chart series for the day graph.
     */
    private void applyEnergyLogs(final String tag, JSONObject json) {
        // Uses the same slot scheme as applyGraphLogs, but each log entry's mode comes from an
        // ApplianceSettings built from that entry's segments.
        initEnergyLogs();
        SeriesData log = (SeriesData) energyMap.get(dayOffset);
        // Parsed once and handed to each ApplianceSettings, where it becomes the status osVersion.
        int manufactureYear = Integer.parseInt(appliance.resolveManufactureYear());

        try {
            // Energy-saving items are parsed from the whole reply before the log array is read.
            log.setItems(EnergySavingInfo.parse(json.toString()).getEnergySavings());

            JSONArray logs = json.getJSONArray("logs");

            // The date is the local start of the requested day. It is set before the empty check,
            // so an empty reply still carries a date.
            Calendar calendar = startOfDay();
            log.setDate(calendar);

            if (logs.length() == 0) {
                return;
            }

            float energyMax = -1000;
            float powerMax = -1000;
            int cadrMax = -1000;
            int cadrMin = 1000;
            int powerMax2 = -1000;
            int powerMin = 1000;
            int windSpeedMax = -1000;
            int humidityMax = -1000;

            for (int i = 0; i < logs.length(); i++) {
                JSONObject logEntry = logs.getJSONObject(i);

                int tabIndex = segmentIndex(logEntry.getString("datetime"));
                JSONArray segments = logEntry.getJSONArray("segments");
                // A fresh settings object per entry keeps one entry's codes from carrying into the
                // next. Its defaults ("00", false) apply to any segment the entry lacks.
                ApplianceSettings settings = new ApplianceSettings(manufactureYear);

                for (int j = 0; j < segments.length(); j++) {
                    JSONObject segment = segments.getJSONObject(j);

                    switch (segment.getString("epc")) {
                    case "BB":
                        // BB goes through clampEnergy into tempMax and the extremes passed to
                        // findCadrBound.
                        int cadrValue = clampEnergy(Integer.parseInt(segment.getString("value"), 16));
                        if (((AirConDataPoint) log.getEntries().get(tabIndex)).getTempMax() < cadrValue) {
                            ((AirConDataPoint) log.getEntries().get(tabIndex)).setTempMax(cadrValue);
                            if (cadrMax < cadrValue) {
                                cadrMax = cadrValue;
                            }
                            if (cadrMin > cadrValue) {
                                cadrMin = cadrValue;
                            }
                        }
                        break;

                    case "BA":
                        // BA goes through clampWeekly into tempAvg and the extremes passed to
                        // findPowerBound.
                        int powerValue = clampWeekly(Integer.parseInt(segment.getString("value"), 16));
                        if (((AirConDataPoint) log.getEntries().get(tabIndex)).getTempAvg() < powerValue) {
                            ((AirConDataPoint) log.getEntries().get(tabIndex)).setTempAvg(powerValue);
                            if (powerMax2 < powerValue) {
                                powerMax2 = powerValue;
                            }
                            if (powerMin > powerValue) {
                                powerMin = powerValue;
                            }
                        }
                        break;

                    case "85":
                        String power = segment.getString("value");
                        // 85 becomes the slot energy and can raise the day's energy peak.
                        float powerFloatValue = new BigInteger(power, 16).floatValue();
                        if (((AirConDataPoint) log.getEntries().get(tabIndex)).getEnergy() < powerFloatValue) {
                            ((AirConDataPoint) log.getEntries().get(tabIndex)).setEnergy(powerFloatValue);
                            if (energyMax < powerFloatValue) {
                                energyMax = powerFloatValue;
                            }
                        }
                        break;

                    case "F1":
                        // F1 supplies both mode codes from its first four hex characters; shorter
                        // values are ignored.
                        settings.setModeCodes(segment.getString("value"));
                        break;

                    case "88":
                        // The entry counts as enabled only when 88 is exactly "42"; otherwise
                        // resolveGraphMode returns 7.
                        settings.setEnabled("42".equals(segment.getString("value")));
                        break;

                    case "FA":
                        // An FA segment whose value is JSON null or the text "null" resets the
                        // setting for its offset to a default instead of reading a value.
                        if (segment.isNull("value") || segment.getString("value").equals("null")) {
                            int offset = segment.getInt("offset");
                            // A null offset 27 takes the target temperature from the entry's B3
                            // segment and uses its plain hex value, unlike the halved offset-27
                            // value in the other branch.
                            if (offset == 27) {
                                for (int f = 0; f < segments.length(); f++) {
                                    if (Logger.traceEnabled) {
                                        Logger.verbose(getClass(), "EPC: " + segments.getJSONObject(f).getString("epc"));
                                    }
                                    if ("B3".equals(segments.getJSONObject(f).getString("epc"))) {
                                        float tempValue = Integer.parseInt(segments.getJSONObject(f).getString("value"), 16);
                                        ((AirConDataPoint) log.getEntries().get(tabIndex)).setTargetTemp(tempValue);
                                        break;
                                    }
                                }
                            } else if (offset == 40) {
                                settings.setSegmentTime("40");
                            } else if (offset == 42) {
                                settings.setModeCode("00");
                            } else if (offset == 55) {
                                settings.setFlagJ(false);
                            } else if (offset == 44) {
                                settings.setExtraCode("00");
                            } else if (offset == 45) {
                                settings.setFlagH(false);
                            } else if (offset == 46) {
                                settings.setFlagI(false);
                            } else if (offset == 67) {
                                // toCadrLevel(-1000) falls through to level 3 and
                                // toPowerLevel(-1000) to level 4, so a null offset 67, 68 or 69
                                // raises the slot to those top levels.
                                int cadr = toCadrLevel(-1000);
                                if (((AirConDataPoint) log.getEntries().get(tabIndex)).getWindSpeed() < cadr) {
                                    ((AirConDataPoint) log.getEntries().get(tabIndex)).setWindSpeed(cadr);
                                    if (windSpeedMax < cadr) {
                                        windSpeedMax = cadr;
                                    }
                                }
                            } else if (offset == 68) {
                                int power2 = toPowerLevel(-1000);
                                if (((AirConDataPoint) log.getEntries().get(tabIndex)).getHumidity() < power2) {
                                    ((AirConDataPoint) log.getEntries().get(tabIndex)).setHumidity(power2);
                                    if (humidityMax < power2) {
                                        humidityMax = power2;
                                    }
                                }
                                // offset 68 also resets the extra code
                                settings.setExtraCode("00");
                            } else if (offset == 69) {
                                int power3 = toPowerLevel(-1000);
                                if (((AirConDataPoint) log.getEntries().get(tabIndex)).getFlowLevel() < power3) {
                                    ((AirConDataPoint) log.getEntries().get(tabIndex)).setFlowLevel(power3);
                                }
                            }
                        } else {
                            int offset = segment.getInt("offset");
                            if (offset == 17) {
                                // Offset 17 holds two hex bytes; flagG is true only for "0100",
                                // where the first byte is "01" and the second "00".
                                String prohibition = segment.getString("value");
                                String prohibitionOn = prohibition.substring(0, 2);
                                String prohibitionOff = prohibition.substring(2, 4);

                                settings.setFlagG("01".equals(prohibitionOn) && "00".equals(prohibitionOff));
                            } else if (offset == 27) {
                                // Offset 27 is stored in half units, so "2E" (46) becomes 23.0.
                                float tempValue = (float) (Integer.parseInt(segment.getString("value"), 16) / 2.0);
                                ((AirConDataPoint) log.getEntries().get(tabIndex)).setTargetTemp(tempValue);
                            } else if (offset == 40) {
                                settings.setSegmentTime(segment.getString("value"));
                            } else if (offset == 42) {
                                settings.setModeCode(segment.getString("value"));
                            } else if (offset == 55 || offset == 64) {
                                settings.setFlagJ(segment.getString("value").equals("01"));
                            } else if (offset == 72) {
                                // Parsed from hex, so "0A" sets 10.
                                settings.setExtraLevel(Integer.parseInt(segment.getString("value"), 16));
                            } else if (offset == 44) {
                                settings.setExtraCode(segment.getString("value"));
                            } else if (offset == 45) {
                                settings.setFlagH(segment.getString("value").equals("01"));
                            } else if (offset == 46) {
                                settings.setFlagI(segment.getString("value").equals("01"));
                            } else if (offset == 67) {
                                // Banded with toCadrLevel into 0..3 as the slot's wind speed; for
                                // example "50" (80) gives 3.
                                int cadr = toCadrLevel(Integer.parseInt(segment.getString("value"), 16));
                                if (((AirConDataPoint) log.getEntries().get(tabIndex)).getWindSpeed() < cadr) {
                                    ((AirConDataPoint) log.getEntries().get(tabIndex)).setWindSpeed(cadr);
                                    if (windSpeedMax < cadr) {
                                        windSpeedMax = cadr;
                                    }
                                }
                            } else if (offset == 68) {
                                // Banded 0..4 as the slot's humidity.
                                int power2 = toPowerLevel(Integer.parseInt(segment.getString("value"), 16));
                                if (((AirConDataPoint) log.getEntries().get(tabIndex)).getHumidity() < power2) {
                                    ((AirConDataPoint) log.getEntries().get(tabIndex)).setHumidity(power2);
                                    if (humidityMax < power2) {
                                        humidityMax = power2;
                                    }
                                }
                            } else if (offset == 69) {
                                // Banded 0..4 as the slot's flow level; it feeds no axis range.
                                int power3 = toPowerLevel(Integer.parseInt(segment.getString("value"), 16));
                                if (((AirConDataPoint) log.getEntries().get(tabIndex)).getFlowLevel() < power3) {
                                    ((AirConDataPoint) log.getEntries().get(tabIndex)).setFlowLevel(power3);
                                }
                            }
                        }
                        break;

                    case "CF":
                        // Kept as the raw hex string.
                        settings.setCodeK2(segment.getString("value"));
                        break;

                    case "F0":
                        // Parsed from hex into the numeric code that resolveGraphMode passes on as
                        // typeFlag.
                        settings.setNumericCode(Integer.parseInt(segment.getString("value"), 16));
                        break;

                    case "F6":
                        String amount = segment.getString("value");
                        float amountFloatValue = new BigInteger(amount, 16).floatValue();
                        // F6 becomes the slot's power and can raise powerMax, which becomes the
                        // day's peak value below.
                        if (((AirConDataPoint) log.getEntries().get(tabIndex)).getPower() < amountFloatValue) {
                            ((AirConDataPoint) log.getEntries().get(tabIndex)).setPower(amountFloatValue);
                            if (powerMax < amountFloatValue) {
                                powerMax = amountFloatValue;
                            }
                        }
                        break;

                    default:
                    }
                }

                // As in applyGraphLogs, a slot's mode is filled once; later entries can only
                // replace it while it is still -1000.
                if (((AirConDataPoint) log.getEntries().get(tabIndex)).getMode() == -1000) {
                    ((AirConDataPoint) log.getEntries().get(tabIndex)).setMode(settings.resolveGraphMode());
                }
            }

            // energyMax and powerMax stay -1000 when their segments are absent.
            log.setEnergyPeak(energyMax);
            log.setPeakValue(powerMax);
            // Arguments go as (maximum, minimum), which makes the bound search pick a row
            // containing both.
            log.setUpperTempBound(findCadrBound(cadrMax, cadrMin, true));
            log.setLowerTempBound(findCadrBound(cadrMax, cadrMin, false));
            log.setUpperAvgBound(findPowerBound(powerMax2, powerMin, true));
            log.setLowerAvgBound(findPowerBound(powerMax2, powerMin, false));
            energyMap.put(dayOffset, log);
        } catch (JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    showErrorAndFinish(tag, -1, ErrorCodes.INVALID_RESPONSE);
                }
            });
        }
    }

    /**
     * Returns the segment index for a timestamp.
     */
    private int segmentIndex(String datetime) {
        // Captureデータは丸めて同一領域としてtabindexを決定する。
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimePattern);

        // The timestamp is shifted to Tokyo wall time and parsed back in the device's default
        // zone, so the calendar fields show Tokyo hours and minutes.
        Calendar calendar = parseCalendar(convertToTokyoTime(datetime), dateFormat);
        Calendar capturedDate = Calendar.getInstance();
        // The reference day is the activity's start moment moved by dayOffset. Its time of day is
        // kept, so the before/after comparison below is against that moment, not midnight.
        capturedDate.setTime(startDate);
        capturedDate.add(Calendar.DATE, dayOffset);

        int tabIndex;

        // Only the day of month is compared. The same day gives four slots per hour, so 13:40
        // gives 13 × 4 + 2 = 54.
        if (calendar.get(Calendar.DAY_OF_MONTH) == capturedDate.get(Calendar.DAY_OF_MONTH)) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            tabIndex = hour * (60 / 15);
        } else if (calendar.compareTo(capturedDate) < 0) {
            // hour before the requested day
            tabIndex = 100;
        } else {
            // hour after the requested day
            tabIndex = 96;
        }

        int min = calendar.get(Calendar.MINUTE);
        // Adds the quarter within the hour; for example 23:50 on the previous day gives 100 + 3 =
        // 103.
        if (0 <= min && min < 15) {
            tabIndex = tabIndex + 0;
        } else if (15 <= min && min < 30) {
            tabIndex = tabIndex + 1;
        } else if (30 <= min && min < 45) {
            tabIndex = tabIndex + 2;
        } else if (45 <= min && min < 60) {
            tabIndex = tabIndex + 3;
        }
        return tabIndex;
    }

    /**
     * Parses a date string into a calendar instance.
     */
    private Calendar parseCalendar(String dateString, SimpleDateFormat dateFormat) {
        // A parse failure falls back to the epoch, which segmentIndex places before the requested
        // day, in slots 100..103.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
            calendar.setTime(new Date(0L));
        }
        return calendar;
    }

    /**
     * Builds the tab list entries based on appliance capabilities.
     */
    private void initTabs() {
        // Tab positions are the Hashtable keys, and air cleaners number them with a running idx so
        // they stay contiguous. With flag N only: 0 labeled line B, 1 sub-mode, 2 mode, 3 climate.
        // With neither flag: 0 mode, 1 climate.
        tabTypes = new Hashtable();
        if ("AIR_CLEANER".equals(appliance.applianceType)) {
            DeviceStatusResponse status = DeviceStatusResponse.fromString(appliance.readProperty());
            int idx = 0;
            if (status.isFlagN() || status.isFlagO()) {
                tabTypes.put(0, new ModeSetting(StringIds2.TAB_LABELED_LINE_B, ModeSetting.Mode.CADR));
                idx = 1;
            }
            if (status.isFlagN()) {
                tabTypes.put(idx, new ModeSetting(StringIds.graph_mode_sub, ModeSetting.Mode.CADR));
                idx++;
            }
            tabTypes.put(idx, new ModeSetting(StringIds.graph_mode, ModeSetting.Mode.CADR));
            idx++;
            if (status.isFlagO()) {
                tabTypes.put(idx, new ModeSetting(StringIds.graph_rh_level, ModeSetting.Mode.CADR));
                idx++;
            }
            tabTypes.put(idx, new ModeSetting(StringIds2.TAB_CLIMATE, ModeSetting.Mode.CADR));
        } else {
            // Other types choose tabs by capability bits of the stored property. Only the bit-5
            // case gets four tabs and sets hasPowerTab; the rest get a single POWER tab.
            if (FrameParser.hasBit7Byte7(appliance.readProperty())) {
                if (FrameParser.isBit5Set(appliance.readProperty())) {
                    tabTypes.put(0, new ModeSetting(StringIds2.TAB_CLIMATE, ModeSetting.Mode.POWER));
                    tabTypes.put(1, new ModeSetting(StringIds2.TAB_LABELED_LINE_B, ModeSetting.Mode.CADR));
                    tabTypes.put(2, new ModeSetting(StringIds.graph_mode, ModeSetting.Mode.CADR));
                    tabTypes.put(3, new ModeSetting(StringIds.graph_rh_level, ModeSetting.Mode.CADR));
                    hasPowerTab = true;
                } else {
                    tabTypes.put(0, new ModeSetting(StringIds2.TAB_CLIMATE, ModeSetting.Mode.POWER));
                }
            } else {
                tabTypes.put(0, new ModeSetting(StringIds2.TAB_TEMPERATURE, ModeSetting.Mode.POWER));
            }
        }
    }

    /**
     * Adjusts the value using the appliance code.
     */
    private int adjustValue(int sign, int code) {
        // Code 13 replaces the given value with 10; any other code returns the value unchanged.
        switch (code) {
        case 13:
            return 10;
        default:
            return sign;
        }
    }

    /**
     * Returns a calendar initialized to the start of day.
     */
    private Calendar startOfDay() {
        // Midnight in the device's default zone, moved by dayOffset; used for the date label and
        // for the SeriesData date.
        Date date = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, dayOffset);
        return calendar;
    }

    /**
     * Builds the date label text for the current offset.
     */
    private String buildDateLabel() {
        Date date = startOfDay().getTime();
        // The date format comes from a string resource, which sets the label's shape.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(StringIds2.DATE_LABEL_FORMAT));
        return dateFormat.format(date);
    }

    /**
     * Requests the day logs from the API.
     */
    private void requestData() {

        // onCreate shows the same progress before calling; setupViewPager or showTab dismiss it
        // once data has arrived.
        showProgress(getString(StringIds2.LOADING_MESSAGE));

        AppModel appModel = AppModel.getInstance();
        // Terminal and appliance ids come from AppModel's current device, while the type check
        // below uses the activity's own appliance field.
        Appliance appliance = appModel.getCurrentDevice();

        ApplianceInfo hemss = appModel.getAccountInfo();
        // Without account info no request is sent, so neither onComplete nor onError3 follows.
        if (hemss == null) {
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "account is null!!!!!!!");
            }
            return;
        }

        // Ids stored in preferences, keyed by account serial and by appliance index, are sent as
        // strings.
        int sendId = PrefStore.getTerminalId(getApplicationContext(), hemss.getSerial());
        int sendKey = PrefStore.getApplianceId(getApplicationContext(), appliance.index);
        // パラメータセット
        String startDate = buildStartTime();
        // The window runs from one hour before the Tokyo day to one hour after it, expressed in
        // UTC; segmentIndex files that margin into slots 96..103.
        String endDate = buildEndTime();

        // Air conditioners use their own log call with the bit-5 model flag. Both calls report
        // back through this activity's onComplete or onError3.
        if ("AIR_CON".equals(this.appliance.applianceType)) {
            boolean modelFlag = FrameParser.isBit5Set(this.appliance.readProperty());
            appModel.getServiceHelper().requestAirConLogs(startDate, endDate, hemss.getAddress(), String.valueOf(sendId), String.valueOf(sendKey), modelFlag, this);
        } else {
            appModel.getServiceHelper().requestApplianceLogs(startDate, endDate, hemss.getAddress(), String.valueOf(sendId), String.valueOf(sendKey), this);
        }
    }

    /**
     * Initializes the view pager and associated fragments.
     */
    private void setupViewPager() {
        // Only the series for the current type is looked up; the other stays null and is passed as
        // null to the adapter and fragments.
        ScheduleTables log = null;
        SeriesData energyLog = null;
        if ("AIR_CON".equals(appliance.applianceType)) {
            energyLog = (SeriesData) energyMap.get(dayOffset);
        } else {
            log = (ScheduleTables) logMap.get(dayOffset);
        }

        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), appliance, log, energyLog, tabTypes);

        this.viewPager = (ViewPager) findViewById(ViewIds.GRAPH_PAGER);
        this.viewPager.setAdapter(pagerAdapter);

        this.tabLayout = (TabLayout) findViewById(ViewIds.GRAPH_TABS);
        this.tabLayout.setupWithViewPager(this.viewPager);

        // Page changes swap the container fragment only when hasPowerTab is set; otherwise the
        // tabs just page the ViewPager.
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int state) {
                if (hasPowerTab) {
                    showTab(state);
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });

        // The container's first fragment depends on the appliance type, not on the selected tab.
        if ("AIR_CON".equals(appliance.applianceType)) {
            currentFragment = EnergySavingGraphFragment.newInstance(appliance, energyLog);
        } else {
            currentFragment = ApplianceCombinedGraphFragment.newInstance(appliance, log, energyLog);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(ViewIds.GRAPH_CONTAINER, currentFragment);
        // Allowing state loss lets the commit go through even if the activity has already saved
        // its state when this posted work runs.
        transaction.commitAllowingStateLoss();

        dismissProgress();

        // The tab is selected after a 100 ms delay so TabLayout has built its tabs; an unmatched
        // title id selects position 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int tabIndex = pagerAdapter.findTabPosition(tab);
                TabLayout.Tab selectedTab = tabLayout.getTabAt(tabIndex);
                selectedTab.select();
            }
        }, 100);
    }


    /**
     * Builds 104 slots of 15 minutes: 0..95 cover the day, 96..99 take entries after it and
     * 100..103 entries before it, as assigned by segmentIndex. Every field starts at -1000, the
     * empty marker that any real reading exceeds. Bounds and scale start at the fallback rows of
     * the range tables, and the series is stored under dayOffset at once.
     */
    private void initLogs() {
        ScheduleTables log = new ScheduleTables();

        for (int i = 0; i < 104; i++) {
            AirCleanerPoint point = new AirCleanerPoint();
            point.setMinutes(i * 15);
            point.setHumidity(-1000);
            point.setAirQuality(-1000);
            point.setWindSpeed(-1000);
            point.setSelected(-1000);
            point.setTempMax(-1000.0F);
            point.setTempAvg(-1000.0F);
            point.setPressure(-1000.0F);
            point.setMode(-1000);
            log.addEntry(point);
        }
        log.setUpperTempBound(40.0F);
        log.setLowerTempBound(0.0F);
        log.setUpperAvgBound(75.0F);
        log.setLowerAvgBound(25.0F);
        log.setScaleMaximum(500);
        logMap.put(dayOffset, log);
    }

    /**
     * Same 104-slot layout for air conditioners, stored under dayOffset at once; it sets no scale
     * maximum and does not preset target temperature.
     */
    private void initEnergyLogs() {
        SeriesData log = new SeriesData();

        for (int i = 0; i < 104; i++) {
            AirConDataPoint point = new AirConDataPoint();
            point.setMinutes(i * 15);
            point.setFlowLevel(-1000);
            point.setWindSpeed(-1000);
            point.setHumidity(-1000);
            point.setTempMax(-1000.0F);
            point.setTempAvg(-1000.0F);
            point.setPower(-1000.0F);
            point.setEnergy(-1000.0F);
            point.setMode(-1000);
            log.addEntry(point);
        }
        log.setUpperTempBound(40.0F);
        log.setLowerTempBound(0.0F);
        log.setUpperAvgBound(75.0F);
        log.setLowerAvgBound(25.0F);
        energyMap.put(dayOffset, log);
    }

    /**
     * Builds the start time (UTC) for the requested day.
     */
    private String buildStartTime() {

        // The local date moved by dayOffset gets "T000000", is read as Tokyo time, moved back one
        // hour and written as UTC with "Z". Tokyo midnight minus one hour is 14:00 UTC on the
        // previous date, giving "…T140000Z". On a parse error the activity finishes and the
        // unconverted local string is returned.
        String startHour = "";
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat dfDate = new SimpleDateFormat(datePattern);
            calendar.add(Calendar.DATE, dayOffset);
            startHour = dfDate.format(calendar.getTime()) + startTimeSuffix;

            SimpleDateFormat sdf = new SimpleDateFormat(dateTimePattern);

            sdf.setTimeZone(TimeZone.getTimeZone(tokyoZoneId));
            calendar.setTime(sdf.parse(startHour));

            calendar.add(Calendar.HOUR_OF_DAY, -1);
            Date start = calendar.getTime();

            sdf.setTimeZone(TimeZone.getTimeZone(utcZoneId));
            startHour = sdf.format(start) + zuluSuffix;
            return startHour;
        } catch (ParseException e) {
            e.printStackTrace();
            finish();
        }
        return startHour;
    }

    /**
     * Builds the end time (UTC) for the requested day.
     */
    private String buildEndTime() {

        // Same steps with "T240000", which parses as the next Tokyo midnight. Adding one hour
        // gives 16:00 UTC on the requested date, "…T160000Z".
        String endHour = "";
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat dfDate = new SimpleDateFormat(datePattern);
            calendar.add(Calendar.DATE, dayOffset);
            endHour = dfDate.format(calendar.getTime()) + endTimeSuffix;

            SimpleDateFormat sdf = new SimpleDateFormat(dateTimePattern);

            sdf.setTimeZone(TimeZone.getTimeZone(tokyoZoneId));
            calendar.setTime(sdf.parse(endHour));

            calendar.add(Calendar.HOUR_OF_DAY, +1);
            Date end = calendar.getTime();

            sdf.setTimeZone(TimeZone.getTimeZone(utcZoneId));
            endHour = sdf.format(end) + zuluSuffix;
            return endHour;
        } catch (ParseException e) {
            e.printStackTrace();
            finish();
        }
        return endHour;
    }

    /**
     * Updates navigation buttons and date label.
     */
    private void updateNavigation() {
        // Both buttons are shown first and at most one is hidden: previous at -6, next at 0. This
        // keeps dayOffset within -6..0 through the buttons.
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);

        if(dayOffset == -6) {
            prevButton.setVisibility(View.INVISIBLE);
        } else if (dayOffset == 0) {
            nextButton.setVisibility(View.INVISIBLE);
        }
        dateText.setText(buildDateLabel());
    }

    /**
     * Switches the displayed chart fragment.
     */
    private void showTab(final int state) {
        // Picks the fragment from the ModeSetting at the given page position: CADR tabs get the
        // combined graph and POWER tabs the energy-saving graph.
        ScheduleTables log = null;
        SeriesData dayEnergySavingLog = null;
        if ("AIR_CON".equals(appliance.applianceType)) {
            dayEnergySavingLog = (SeriesData) energyMap.get(dayOffset);
        } else {
            log = (ScheduleTables) logMap.get(dayOffset);
        }
        ModeSetting tabtype = (ModeSetting) tabTypes.get(state);

        switch (tabtype.getMode()) {
            case CADR:
                currentFragment = ApplianceCombinedGraphFragment.newInstance(appliance, log, dayEnergySavingLog);
                break;

            case POWER:
                currentFragment = EnergySavingGraphFragment.newInstance(appliance, dayEnergySavingLog);
        }

        // The replacement is posted so it runs on the UI thread after the current event; it also
        // clears the progress shown by requestData.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(ViewIds.GRAPH_CONTAINER, currentFragment);
                transaction.commitAllowingStateLoss();
                dismissProgress();
            }
        });
    }

    /**
     * Refreshes the current graph, fetching data if needed.
     */
    private void refreshGraph() {
        // On a cache miss the request goes out and this returns. Because dayChanged is already
        // true, onComplete calls refreshGraph again, which then finds the day cached.
        ScheduleTables log = null;
        SeriesData energyLog = null;
        if ("AIR_CON".equals(appliance.applianceType)) {
            if (energyMap.get(dayOffset) == null) {
                requestData();
                return;
            }
            energyLog = (SeriesData) energyMap.get(dayOffset);
        } else {
            if (logMap.get(dayOffset) == null) {
                requestData();
                return;
            }
            log = (ScheduleTables) logMap.get(dayOffset);
        }
        // Pushes the day into the adapter, which rebuilds its pages, then redraws the container
        // for the current page regardless of hasPowerTab.
        pagerAdapter.updateData(log, energyLog);
        showTab(viewPager.getCurrentItem());
    }


    /**
     * Pages come from the tab table. getItemPosition and destroyItem together make every data
     * update rebuild the page fragments with the adapter's current day series.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        private Appliance appliance;
        /**
         * dayPowerData holds the ScheduleTables of non-air-con appliances and dayCadrData the
         * SeriesData of air conditioners; either may be null.
         */
        private ScheduleTables dayPowerData;
        private SeriesData dayCadrData;
        public Hashtable tabs;

        /**
         * Instantiates a new tab pager adapter.
         */
        public TabPagerAdapter(
                FragmentManager fm,
                Appliance appliance,
                ScheduleTables dayPowerData,
                SeriesData dayCadrData,
                Hashtable tab) {
            super(fm);
            this.appliance = appliance;
            this.dayPowerData = dayPowerData;
            this.dayCadrData = dayCadrData;
            this.tabs = tab;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page title is the string resource named by the tab's ModeSetting title id.
            ModeSetting tabtype = (ModeSetting) tabs.get(position);
            return getString(tabtype.getTitleId());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // After the base class detaches the page, the fragment is also removed. The next
            // instantiation then finds no fragment by tag and calls getItem for a new one with
            // current data.
            super.destroyItem(container, position, object);
            if (position <= getCount()) {
                Fragment fragment = (Fragment) object;
                FragmentTransaction trans = fragment.getParentFragmentManager().beginTransaction();
                trans.remove(fragment);
                trans.commitAllowingStateLoss();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Chooses the fragment by tab title id; a title id that matches no branch returns
            // null.
            ModeSetting modeSetting = (ModeSetting) tabs.get(position);
            if (modeSetting.getTitleId() == StringIds2.TAB_LABELED_LINE_B) {
                return LabeledLineGraphFragmentB.newInstance(this.appliance, this.dayPowerData, this.dayCadrData);
            } else if (modeSetting.getTitleId() == StringIds.graph_mode_sub) {
                return DefaultLineGraphFragment.newInstance(this.appliance, this.dayPowerData);
            } else if(modeSetting.getTitleId() == StringIds.graph_mode) {
                return LabeledLineGraphFragmentC.newInstance(this.appliance, this.dayPowerData, this.dayCadrData);
            } else if(modeSetting.getTitleId() == StringIds.graph_rh_level) {
                return LabeledLineGraphFragmentA.newInstance(this.appliance, this.dayPowerData, this.dayCadrData);
            } else if(modeSetting.getTitleId() == StringIds2.TAB_CLIMATE) {
                return ClimateChartFragment.newInstance(this.appliance, this.dayPowerData, this.dayCadrData);
            } else if(modeSetting.getTitleId() == StringIds2.TAB_TEMPERATURE) {
                return TemperatureChartFragment.newInstance(this.appliance, this.dayCadrData);
            }
            return null;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page.
            return POSITION_NONE;
        }

        /**
         * Used by onSaveInstanceState to store the current page as a title id.
         */
        private int getTabType(int position) {
            ModeSetting tabtype = (ModeSetting) tabs.get(position);
            return tabtype.getTitleId();
        }

        int findTabPosition(final int tabType) {
            // Scans positions 0..size-1 for the first tab with this title id and returns 0 if none
            // matches. This relies on the contiguous keys written by initTabs.
            for (int i = 0; i < tabs.size(); i++) {
                ModeSetting tabSetting = (ModeSetting) tabs.get(i);
                if (tabSetting.getTitleId() == tabType) {
                    return i;
                }
            }
            return 0;
        }

        public void updateData(ScheduleTables log, SeriesData energyLog) {
            dayPowerData = log;
            dayCadrData = energyLog;
            // With POSITION_NONE, this rebuilds all pages with the new series.
            notifyDataSetChanged();
        }
    }

    /**
     * Internal helper that resolves appliance modes and settings for charts.
     */
    public class ApplianceSettings {
        /**
         * The "00", false and -1000 defaults stand for any code an entry lacks; extraCode stays
         * null until an FA offset 44 or 68 sets it.
         */
        private boolean active = false;
        private String valueHigh = "00";
        private String codeK = "00";
        private boolean enabled = false;
        private String segmentTime = "";
        private String modeCode = "00";
        private boolean flagG = false;
        private boolean flagH = false;
        private boolean flagI = false;
        private boolean flagJ = false;
        private String codeK2 = "00";
        private int numericCode = -1000;
        private int level;
        private boolean flagN;
        private int extraLevel;
        private String extraCode;

        /**
         * Resolves the graph mode for the current settings.
         *
         * @return resolved graph mode
         */
        public int resolveGraphMode() {
            // All fields are copied into a status record. displayValue and hasDataBit are fixed,
            // and the two model flags are read from the appliance's stored property.
            DeviceStatusHelper.StatusFields status = new DeviceStatusHelper.StatusFields();
            status.majorCode = valueHigh;
            status.minorCode = codeK;
            status.displayValue = "16.0";
            status.hasDataBit = false;
            status.codeLevelMatched = flagG;
            status.dataCode = modeCode;
            status.subDataCode = segmentTime;
            status.faFlag88 = flagH;
            status.faFlag90 = flagI;
            status.extraCode = this.extraCode;
            status.faFlag108 = flagJ;
            status.statusType = codeK2;
            status.osVersion = level;
            status.typeFlag = numericCode;
            status.faTopBitsSet = flagN;
            status.levelValue = extraLevel;
            status.modelFlag = FrameParser.isBit5Set(appliance.readProperty());
            status.hasBit2 = FrameParser.hasBit2(appliance.readProperty());
            int statusId = DeviceStatusHelper.resolveDisplayCode(status);
            // A disabled entry returns 7 even though the display code has already been computed.
            if (!enabled) {
                return 7;
            }
            // Each group of display ids maps to one mode number from 1 to 8. An id outside all
            // groups gives -1000, which the caller stores as the empty mode.
            if (statusId == StringIds2.STATUS_MODE1_FIRST || statusId == StringIds2.STATUS_MODE1_SECOND ||
                statusId == StringIds2.STATUS_MODE1_THIRD || statusId == StringIds2.STATUS_MODE1_FOURTH ||
                statusId == StringIds2.STATUS_MODE1_FIFTH || statusId == StringIds2.STATUS_MODE1_SIXTH ||
                statusId == StringIds2.STATUS_MODE1_SEVENTH) {
                return 1;
            } else if (statusId == StringIds2.STATUS_MODE2_FIRST || statusId == StringIds2.STATUS_MODE2_SECOND) {
                return 2;
            } else if (statusId == StringIds2.STATUS_MODE4_FIRST || statusId == StringIds2.STATUS_MODE4_SECOND ||
                statusId == StringIds2.STATUS_MODE4_THIRD || statusId == StringIds2.STATUS_MODE4_FOURTH ||
                statusId == StringIds2.STATUS_MODE4_FIFTH) {
                return 4;
            } else if (statusId == StringIds2.STATUS_MODE3_FIRST || statusId == StringIds2.STATUS_MODE3_SECOND ||
                statusId == StringIds2.STATUS_MODE3_THIRD || statusId == StringIds2.STATUS_MODE3_FOURTH ||
                statusId == StringIds2.STATUS_MODE3_FIFTH || statusId == StringIds2.STATUS_MODE3_SIXTH ||
                statusId == StringIds2.STATUS_MODE3_SEVENTH) {
                return 3;
            } else if (statusId == StringIds2.STATUS_MODE5) {
                return 5;
            } else if (statusId == StringIds2.STATUS_MODE6_FIRST || statusId == StringIds2.STATUS_MODE6_SECOND ||
                statusId == StringIds2.STATUS_MODE6_THIRD || statusId == StringIds2.STATUS_MODE6_FOURTH ||
                statusId == StringIds2.STATUS_MODE6_FIFTH || statusId == StringIds2.STATUS_MODE6_SIXTH ||
                statusId == StringIds2.STATUS_MODE6_SEVENTH || statusId == StringIds2.STATUS_MODE6_EIGHTH ||
                statusId == StringIds2.STATUS_MODE6_NINTH) {
                return 6;
            } else if (statusId == StringIds2.STATUS_MODE7_FIRST || statusId == StringIds2.STATUS_MODE7_SECOND ||
                statusId == StringIds2.STATUS_MODE7_THIRD || statusId == StringIds2.STATUS_MODE7_FOURTH) {
                return 7;
            } else if (statusId == StringIds2.STATUS_MODE8) {
                return 8;
            } else {
                return -1000;
            }
        }

        /**
         * Sets the segment time.
         *
         * @param powerCode value to set
         */
        public void setSegmentTime(String powerCode) {
            this.segmentTime = powerCode;
        }

        /**
         * Sets the second status code.
         *
         * @param modelInfo value to set
         */
        public void setCodeK2(String modelInfo) {
            this.codeK2 = modelInfo;
        }

        /**
         * Sets the J flag.
         *
         * @param hasDefrost value to set
         */
        public void setFlagJ(boolean hasDefrost) {
            this.flagJ = hasDefrost;
        }

        /**
         * Sets the extra level.
         *
         * @param savingLevel value to set
         */
        public void setExtraLevel(int savingLevel) {
            this.extraLevel = savingLevel;
        }

        /**
         * Sets both mode codes from the first four characters of the value.
         *
         * @param savingCode value to set
         */
        public void setModeCodes(String savingCode) {
            // A null value or one shorter than four characters keeps both previous codes;
            // otherwise "0A1B" gives "0A" and "1B".
            if (savingCode == null || savingCode.length() < 4) {
                return;
            }
            this.valueHigh = savingCode.substring(0, 2);
            this.codeK = savingCode.substring(2, 4);
        }

        /**
         * Sets the mode code.
         *
         * @param modeType value to set
         */
        public void setModeCode(String modeType) {
            this.modeCode = modeType;
        }

        /**
         * Sets the H flag.
         *
         * @param hasExtendedStatus value to set
         */
        public void setFlagH(boolean hasExtendedStatus) {
            this.flagH = hasExtendedStatus;
        }

        /**
         * Sets the I flag.
         *
         * @param hasSpecialStatus value to set
         */
        public void setFlagI(boolean hasSpecialStatus) {
            this.flagI = hasSpecialStatus;
        }

        /**
         * Sets the G flag.
         *
         * @param hasSegment value to set
         */
        public void setFlagG(boolean hasSegment) {
            this.flagG = hasSegment;
        }

        /**
         * Sets the enabled flag.
         *
         * @param isEnabled value to set
         */
        public void setEnabled(boolean isEnabled) {
            this.enabled = isEnabled;
        }

        /**
         * Sets the numeric code.
         *
         * @param modelCode value to set
         */
        public void setNumericCode(int modelCode) {
            this.numericCode = modelCode;
        }

        /**
         * Sets the extra code.
         *
         * @param typeCode value to set
         */
        public void setExtraCode(String typeCode) {
            this.extraCode = typeCode;
        }

        /**
         * Constructs the settings resolver with the manufacture year.
         *
         * @param mfgYear manufacture year
         */
        public ApplianceSettings(int mfgYear) {
            // level takes the manufacture year. flagN starts false and extraLevel starts at 0;
            // extraLevel can later be set from FA offset 72.
            this.level = mfgYear;
            this.flagN = false;
            this.extraLevel = 0;
        }
    }

    @Override
    public void onError3(final String tag, final int code, final String message) {
        // Logs the numeric code and message before the error is shown.
        if (Logger.errorEnabled) {
            Logger.error(this.getClass(), String.format("【ERROR】 %d:%s", code, message));
        }
        // Posted to the handler so it runs on the UI thread: it clears progress and shows the
        // error, which finishes or navigates when dismissed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showErrorAndFinish(tag, code, message);
            }
        });
    }

    @Override
    public void onComplete(final String tag, final JSONObject json) {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), "onComplete");
        }
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), "json= " + json.toString());
        }

        // Parsing runs on the calling thread, and only the UI update is posted.
        if ("AIR_CON".equals(appliance.applianceType)) {
            applyEnergyLogs(tag, json);
        } else {
            applyGraphLogs(tag, json);
        }

        // If parsing failed, its error runnable was posted first and runs before this one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first reply builds the pager; later replies after day navigation refresh the
                // existing one.
                if (dayChanged) {
                    refreshGraph();
                } else {
                    setupViewPager();
                }
            }
        });
    }

    /**
     * Shows error message and finishes.
     */
    protected void showErrorAndFinish(String tag, int code, String message) {
        String errorMessage;
        // Code -1 means the message is one of the ErrorCodes constants. Any other code gets the
        // generic message, with the code added to the log.
        if (code == -1) {
            if (message.equals(ErrorCodes.COMMUNICATION_ERROR)) {
                errorMessage = getString(StringIds2.MESSAGE_COMMUNICATION_ERROR);
                if (Logger.errorEnabled) {
                    Logger.error(this.getClass(), getString(StringIds2.MESSAGE_COMMUNICATION_ERROR));
                }
            } else if (message.equals(ErrorCodes.SERVER_ERROR)) {
                errorMessage = getString(StringIds2.MESSAGE_SERVER_ERROR);
                if (Logger.errorEnabled) {
                    Logger.error(this.getClass(), getString(StringIds2.MESSAGE_SERVER_ERROR));
                }
            } else if (message.equals(ErrorCodes.AUTH_ERROR)) {
                errorMessage = getString(StringIds2.MESSAGE_AUTH_ERROR);
                if (Logger.errorEnabled) {
                    Logger.error(this.getClass(), getString(StringIds2.MESSAGE_AUTH_ERROR));
                }
                // An auth error sets pendingStateFlag, so dismissing the message opens the
                // appliance list instead of just finishing.
                this.pendingStateFlag = true;
            } else {
                errorMessage = getString(StringIds2.MESSAGE_GENERIC_ERROR);
                if (Logger.errorEnabled) {
                    Logger.error(this.getClass(), getString(StringIds2.MESSAGE_GENERIC_ERROR));
                }
            }
        } else {
            errorMessage = getString(StringIds2.MESSAGE_GENERIC_ERROR);
            if (Logger.errorEnabled) {
                Logger.error(this.getClass(), getString(StringIds2.MESSAGE_GENERIC_ERROR) + "  getErrorCode:" + code);
            }
        }

        showMessage(errorMessage, new MessageCallback() {
            @Override
            public void onDismissed(int result) {
                // The flag is cleared before navigating, so a later dismissal finishes normally.
                if (pendingStateFlag) {
                    pendingStateFlag = false;
                    ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launch moment; segmentIndex compares log days against this moment moved by dayOffset.
        startDate = new Date(System.currentTimeMillis());

        setContentView(LayoutIds2.ACTIVITY_APPLIANCE_GRAPH);

        handler = new Handler();

        Intent intent = getIntent();
        // Saved state uses the keys "APPLIANCE" and "TAB" and the intent uses "appliance" and
        // "tab"; both hold the tab as a title id.
        if (savedInstanceState != null) {
            this.appliance = savedInstanceState.getParcelable("APPLIANCE");
            this.tab = savedInstanceState.getInt("TAB", 0);
        } else {
            this.appliance = intent.getParcelableExtra("appliance");
            this.tab = intent.getIntExtra("tab", 0);
        }

        setSupportActionBar((Toolbar) findViewById(ViewIds.TOOLBAR));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if ("AIR_CON".equals(appliance.applianceType)) {
                getSupportActionBar().setTitle(getString(StringIds2.TITLE_AIR_CON_GRAPH));
            } else {
                getSupportActionBar().setTitle(getString(StringIds2.TITLE_APPLIANCE_GRAPH));
            }
        }

        // Only the map for this type is created; the rest of the code picks the map through the
        // same applianceType test.
        if ("AIR_CON".equals(appliance.applianceType)) {
            this.energyMap = new HashMap();
        } else {
            this.logMap = new HashMap();
        }

        // initTabs reads the appliance's type and property, so the appliance must be set above
        // first.
        initTabs();

        dateText = findViewById(ViewIds.DATE_TEXT);
        prevButton = findViewById(ViewIds.PREV_DAY_BUTTON);
        nextButton = findViewById(ViewIds.NEXT_DAY_BUTTON);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for one second after a tap and is then re-enabled by a
                // delayed runnable.
                prevButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prevButton.setEnabled(true);
                    }
                }, 1000);
                // dayOffset must change before updateNavigation and refreshGraph, which both read
                // it. dayChanged routes the coming reply through refreshGraph.
                dayOffset--;
                updateNavigation();
                dayChanged = true;
                refreshGraph();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setEnabled(true);
                    }
                }, 1000);
                // Same order as the previous button: move the day, update the label, mark the
                // change, then refresh.
                dayOffset++;
                updateNavigation();
                dayChanged = true;
                refreshGraph();
            }
        });

        updateNavigation();

        showProgress(getString(StringIds2.LOADING_MESSAGE));

        // First load, for dayOffset 0; its reply builds the pager because dayChanged is still
        // false.
        requestData();
    }

    @Override
    protected void onDestroy() {
        if (Logger.debugEnabled) {
            Logger.debug(ApplianceGraphActivity.this.getClass(), ">> onDestroy <<");
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(ApplianceGraphActivity.this.getClass(), ">> onRestoreInstanceState <<");
        }
        // "android:savedDialogs" is the framework's key for managed dialogs; removing it before
        // super keeps them from being restored.
        savedInstanceState.remove("android:savedDialogs");
        super.onRestoreInstanceState(savedInstanceState);

        // Reloads the appliance from the same bundle that onCreate already read.
        this.appliance = savedInstanceState.getParcelable("APPLIANCE");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Logger.debugEnabled) {
            Logger.debug(ApplianceGraphActivity.this.getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);

        outState.putParcelable("APPLIANCE", this.appliance);

        // Runs only after setupViewPager has created the pager. The page is stored as its tab
        // title id so onCreate can match it with findTabPosition.
        if (viewPager != null) {
            int position = viewPager.getCurrentItem();
            this.tab = pagerAdapter.getTabType(position);
            outState.putInt("TAB", this.tab);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The back press handles up navigation, and super's result is returned.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
