/*
 * Checks the appliance graph screen for an air cleaner. Three readings around 00:10 today are
 * written as status frames and recorded into the server's graph data. The screen is then opened
 * through the navigator with the mode tab asked for, and the test waits until the pager rests on
 * that tab. It checks the logged request, the date header, the tab count and title, the requested
 * tab's line chart, and the hourly usage bars with the state strip below them.
 */
package jp.co.welrirel.hms.smartlink.graph.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chart.ApplianceCombinedGraphFragment;
import app.chart.LabeledLineGraphFragmentC;
import appliance.StringIds;
import appliance.ViewIds;
import jp.co.welrirel.hms.smartlink.graph.GraphTestBed;
import jp.co.welrirel.hms.smartlink.activity.ShadowManagedDialogs;
import smartlink.appliance.Appliance;
import smartlink.appliance.ScreenNavigator;

/** The day graphs of one air cleaner, drawn from the readings the cloud keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ApplianceGraphActivityTest {
    private static final String BOX = "BOX-GRAPH";
    /** Sub-mode and RH-level displays on (flags N and O), so all five tabs show. */
    private static final String SPEC = "0000000000000000" + "0C" + "000000" + "0000000000000000000000000000000000"
            + "04" + "00" + "00";
    @Rule
    public final GraphTestBed bed = new GraphTestBed();

    /** The appliance's frames at one time: cumulative energy (F1), air quality level (F2), mode (F3). */
    private void reading(Date time, long cumulative, String airQuality) throws Exception {
        // Only the cumulative count varies between readings. It is written as eight upper-case hex
        // digits, so 1050 becomes 0000041A.
        bed.setFrame(BOX, "F1", "000000" + "14" + "32" + "00000000000000000000" + "01F4" + "0190" + "0000"
                + String.format("%08X", cumulative) + "0000" + "0000" + "05DC" + "3A98" + "0000" + "0000" + "19");
        // The air-quality byte is put into the frame exactly as the caller gives it.
        bed.setFrame(BOX, "F2", "0000000000000000000000000000" + airQuality + "1E0050" + "0000");
        bed.setFrame(BOX, "F3", "00000000" + "10" + "00000000000000000000000000000000000000000000");
        // setFrame stamped the current time, so updatedAt is set back to the reading's time, under
        // the lock, before recording.
        synchronized (bed.server) {
            bed.device(BOX).updatedAt = time;
        }
        // Records the device's state as it stands at this point, so all three frames must be set
        // before this call.
        bed.graph.record(BOX, bed.device(BOX).deviceId, time);
    }

    @Test
    public void dayGraphsShowTheReadingsOfToday() throws Exception {
        Appliance appliance = bed.addAppliance(BOX, "AIR_CLEANER", "0EF002", "013501", 901, SPEC);
        bed.app.setCurrentDevice(appliance);
        // Today at 00:10:00.000 in Tokyo time. The first reading then falls at 23:10 yesterday and
        // the other two today.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 10);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long midnightTen = day.getTimeInMillis();
        reading(new Date(midnightTen - 3600_000L), 1000, "32");
        reading(new Date(midnightTen), 1050, "32");
        reading(new Date(midnightTen + 3600_000L), 1200, "50");

        // as the control screen's graph entry opens it
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenNavigator.getInstance().openApplianceGraph(host, appliance, StringIds.graph_mode);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ApplianceGraphActivity activity = Robolectric.buildActivity(ApplianceGraphActivity.class, intent).setup().get();
        // Waits up to 15000 ms for a current fragment that has a view and for the pager to reach
        // index 2, the position of the requested mode tab.
        GraphTestBed.waitAdvancing("day graphs", () -> activity.currentFragment != null
                && activity.currentFragment.getView() != null && ((ViewPager) activity.findViewById(ViewIds.GRAPH_PAGER)).getCurrentItem() == 2, 15000);

        // The screen must have requested the appliance log from the server.
        assertTrue(bed.server.requestLog.contains("POST smartlink/v1/logs/appliance"));
        // The header is formatted with the default locale and the Tokyo zone the bed set.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd (E)").format(day.getTime()),
                ((TextView) activity.findViewById(ViewIds.DATE_TEXT)).getText().toString());
        ViewPager pager = activity.findViewById(ViewIds.GRAPH_PAGER);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(activity.getString(StringIds.graph_mode), pager.getAdapter().getPageTitle(2).toString());

        // the tab asked for: the air quality level over the day (x in minutes)
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + ViewIds.GRAPH_PAGER + ":2");
        // The page is found by the tag FragmentPagerAdapter gives its fragments:
        // "android:switcher:", then the pager id, then the position.
        assertTrue(page instanceof LabeledLineGraphFragmentC);
        LineDataSet levels = ((LineChart) page.getView().findViewById(smartlink.appliance.ViewIds.lineChart))
                .getData().getDataSetByIndex(0);
        // Only today's two readings are plotted, at x 0 and 60 for 00:10 and 01:10, one hour
        // apart. The y values are those the screen gives the two air-quality bytes written.
        assertEquals(2, levels.getEntryCount());
        assertEquals(0f, levels.getEntryForIndex(0).getX(), 0f);
        assertEquals(2f, levels.getEntryForIndex(0).getY(), 0f);
        assertEquals(60f, levels.getEntryForIndex(1).getX(), 0f);
        assertEquals(3f, levels.getEntryForIndex(1).getY(), 0f);

        // below: the use of each hour from the cumulative readings, and the state strip
        Fragment usage = activity.getSupportFragmentManager().findFragmentById(ViewIds.GRAPH_CONTAINER);
        assertTrue(usage instanceof ApplianceCombinedGraphFragment);
        BarDataSet bars = ((CombinedChart) usage.getView().findViewById(smartlink.appliance.ViewIds.combinedChart))
                .getData().getBarData().getDataSetByIndex(0);
        // The first bar sits at x 0.5, the middle of hour 0, with 1050 - 1000 = 50 counted since
        // yesterday's reading. The second bar is 1200 - 1050 = 150.
        assertEquals(0.5f, bars.getEntryForIndex(0).getX(), 0f);
        assertEquals(50f, bars.getEntryForIndex(0).getY(), 0f);
        assertEquals(150f, bars.getEntryForIndex(1).getY(), 0f);
        assertEquals(-1000f, bars.getEntryForIndex(2).getY(), 0f);
        TableLayout strip = usage.getView().findViewById(smartlink.appliance.ViewIds.stateBarTable);
        // The strip's first row must hold at least one cell.
        assertTrue(((ViewGroup) strip.getChildAt(0)).getChildCount() > 0);
        assertTrue(strip.getChildAt(0) instanceof TableRow);
    }
}
