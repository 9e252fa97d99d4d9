/*
 * Checks each location permission and tells one Callback whether it is granted, needs a rationale,
 * or should simply be requested. The helper only inspects state; it never asks the system for the
 * permission and leaves that to the callback.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.debug.LogFlags;

public class PermissionHelper {

    public static final String[] LOCATION_PERMISSIONS =
            new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

    public interface Callback {
        /**
         * When permission is granted, this method will be called.
         */
        void onGranted();

        /**
         * When permission is denied, this method will be called.
         */
        void onDenied();

        /**
         * When rational is required, this method will be called.
         */
        void onRationaleRequired();
    }

    /**
     * Holds activity
     */
    private Activity activity;

    /**
     * Keep callback
     */
    private Callback callback;

    public PermissionHelper(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Check permission
     */
    public void checkPermissions() {
        // Makes one callback call per entry, so with the single fine-location entry each check
        // makes exactly one call.
        for (String permission : LOCATION_PERMISSIONS) {
            // Holds the check result, which is compared below against PERMISSION_GRANTED.
            int isDenied = ContextCompat.checkSelfPermission(activity, permission);
            if (isDenied != PackageManager.PERMISSION_GRANTED) {
                // True when the user has refused before and a rationale should come before a new
                // request.
                boolean shouldRational = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (shouldRational) {
                    callback.onRationaleRequired();
                } else {
                    callback.onDenied();
                }
            } else {
                if (LogFlags.logEnabled) {
                    Log.d("AppPermissionU", "Already has permission.");
                }
                callback.onGranted();
            }
        }
    }
}
