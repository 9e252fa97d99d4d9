/*
 * Covers the location notice settings screen in one pass. First it handles the permission flow:
 * fine location is granted and background is denied, which leads to a dialog that opens the app's
 * system settings. Next the arriving timing is set, and finally the notices are switched on and
 * applied. Each step waits for its dialog before acting. The results are checked in the geofence
 * manager, in the stored preferences and in the service start that registers the geofences. The
 * static reset is shared with the other location tests, which need the same fresh singleton.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import smartlink.appliance.GeofenceManager;
import smartlink.appliance.ViewIds;

/**
 * The location notice settings: the permission flow (fine location, then the
 * background dialog), the arriving/leaving timing and switching notices on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class LocationServiceSettingTest {
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();

    @Before
    public void setUp() throws Exception {
        resetGeofenceManager();
    }

    /**
     * Clears the manager's static instance, so the next getInstance builds one for the current
     * application.
     */
    static void resetGeofenceManager() throws Exception {
        // the manager keeps the first context it is given; each test has its own application
        Field instance = GeofenceManager.class.getDeclaredField("instance");
        // Lifts access checks, so the field can be written from here.
        instance.setAccessible(true);
        // A static field takes a null target.
        instance.set(null, null);
    }

    @Test
    public void permissionFlowTimingAndSwitchingOn() throws Exception {
        GeofenceManager.getInstance(notices.app).saveHomeLocation(new LatLng(35.68, 139.76), 500, 15f);
        // The map intent builder is reused to fill the extras for this settings screen.
        Intent intent = LocationMapActivity.createMapIntent(
                new Intent(notices.app, LocationServiceSettingActivity.class), notices.appliance, "Living AC");
        LocationServiceSettingActivity activity =
                Robolectric.buildActivity(LocationServiceSettingActivity.class, intent).setup().get();

        // the screen asks for location; fine is granted, background is not
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Fine location must be the first permission requested.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(notices.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The entry at index 0 stays 0, which is PERMISSION_GRANTED, and every later entry is
        // denied, so background is refused.
        int[] results = new int[asked.length];
        for (int i = 1; i < results.length; i++) results[i] = PackageManager.PERMISSION_DENIED;
        // The result is delivered with request code 1.
        activity.onRequestPermissionsResult(1, asked, results);
        // The background location dialog is a dialog fragment that shows once its dialog exists.
        ApplianceTestBed.waitFor("the background location dialog", () -> dialog(activity) != null, 5000);
        ((androidx.appcompat.app.AlertDialog) dialog(activity).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Peeks rather than takes, so the started intent stays queued, and passes once it opens
        // the app details settings.
        ApplianceTestBed.waitFor("the app's settings", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivityForResult() != null
                    ? shadowOf(activity).peekNextStartedActivityForResult().intent : null;
            return next != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction());
        }, 5000);

        // notify when arriving
        activity.findViewById(ViewIds.notifyTimingRow).performClick();
        // The timing dialog is an AlertDialog and must be showing before it is read.
        ApplianceTestBed.waitFor("the timing dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        AlertDialog timing = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) timing.findViewById(ViewIds.notifyInCheckBox)).setChecked(true);
        timing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the posted work from the positive button run before the manager is queried.
        shadowOf(Looper.getMainLooper()).idle();
        GeofenceManager geofences = GeofenceManager.getInstance(notices.app);
        // Checking the arriving box marks the appliance for in-notify.
        assertTrue(geofences.isGpsInNotifyDevice(notices.appliance.index));

        // switch the notices on and apply
        ((SwitchCompat) activity.findViewById(ViewIds.locationSwitch)).setChecked(true);
        // Apply is enabled once the switch is on.
        assertTrue(activity.findViewById(ViewIds.applyButton).isEnabled());
        activity.findViewById(ViewIds.applyButton).performClick();
        // The confirmation is a new dialog, so the wait skips the older timing dialog that may
        // still be the latest.
        ApplianceTestBed.waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != timing
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ApplianceTestBed.waitFor("the setting", () -> geofences.isNotifyOnForDevice(notices.appliance.index), 5000);
        SharedPreferences prefs = notices.app.getSharedPreferences("geofence_settings", Context.MODE_PRIVATE);
        // Settings are stored as "index=ON," entries, so index 3 would give "3=ON,".
        assertEquals(notices.appliance.index + "=ON,", prefs.getString("all_notif_settings", ""));
        // the geofences are set up by the location service
        Intent service = shadowOf(notices.app).getNextStartedService();
        assertNotNull(service);
        // Request id 1 is the start that sets up the geofences.
        assertEquals(1, service.getIntExtra("request_id", 0));
    }

    /**
     * Returns the first fragment that is a DialogFragment and already has its dialog, or null
     * while none has one, so callers can poll.
     */
    private static DialogFragment dialog(LocationServiceSettingActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) return (DialogFragment) f;
        }
        return null;
    }
}
