/*
 * Sets the home area on the map screen without Google Play services, which draws a placeholder
 * view in place of the map. A tap east of the centre moves the home point. The radius dialog picks
 * the fourth entry, and OK saves both to the geofence preferences and closes the screen. The
 * checks read the preferences directly.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import common.ViewIds;
import smartlink.appliance.GeofenceManager;

/**
 * The home point is picked with a tap on the map (the placeholder where Google
 * Play services cannot draw it) and a radius, and saved in the geofence settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class LocationMapTest {
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();

    @Before
    public void setUp() throws Exception {
        // Clears the geofence manager singleton, so it uses this test's application.
        LocationServiceSettingTest.resetGeofenceManager();
    }

    @Test
    public void aTapAndARadiusSetTheHomeArea() throws Exception {
        // A saved home point is needed, since the map opens centred on it.
        GeofenceManager.getInstance(notices.app).saveHomeLocation(new LatLng(35.68, 139.76), 500, 15f);
        Intent intent = LocationMapActivity.createMapIntent(
                new Intent(notices.app, LocationMapActivity.class), notices.appliance, "Living AC");
        LocationMapActivity activity = Robolectric.buildActivity(LocationMapActivity.class, intent).setup().get();

        MapPlaceholderView map = activity.findViewById(ViewIds.map_placeholder);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The tap is 100 px right of the centre and level with it, so only the longitude should
        // change.
        float x = map.getWidth() / 2f + 100;
        float y = map.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down event followed by an up 50 ms later at the same point makes a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        activity.findViewById(ViewIds.radius_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView radii = dialog.findViewById(ViewIds.radius_list);
        // The item at position 3 is the one for 2 km.
        View twoKm = radii.getAdapter().getView(3, null, radii);
        radii.performItemClick(twoKm, 3, 3);

        activity.findViewById(ViewIds.ok_button).performClick();
        SharedPreferences prefs = notices.app.getSharedPreferences("geofence_settings", Context.MODE_PRIVATE);
        // Picking position 3 stores a radius of 2000.
        assertEquals(2000, prefs.getInt("radius", 0));
        // The latitude keeps its old value within 0.0001, because the tap was on the centre's row.
        assertEquals(35.68, Double.parseDouble(prefs.getString("home_latitude", "0")), 0.0001);
        // the tap was east of the old home
        assertTrue(Double.parseDouble(prefs.getString("home_longtitude", "0")) > 139.76);
        // Pressing OK saves and closes the screen.
        assertTrue(activity.isFinishing());
    }
}
