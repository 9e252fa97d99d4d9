/*
 * Drives the runtime request for fine location and reports the outcome through its own Callback.
 * checkPermission passes the check to PermissionHelper, which answers through this fragment's
 * onGranted, onDenied or onRationaleRequired. Rationale and settings prompts use
 * ConfirmDialogFragment with request codes 5 and 6, the system request uses code 4, and the
 * app-details screen uses code 7. onActivityResult and onRequestPermissionsResult route each code
 * either to the next step or to the stored callback's final onGranted or onDenied.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.debug.LogFlags;
import app.resources.StringIds;

public class LocationPermissionFragment extends BaseFragment
        implements PermissionHelper.Callback {

    public interface Callback {
        void onGranted();

        void onDenied();
    }

    private final static String TAG = "d";


    /**
     * Replaced on each checkPermission call and may be null, in which case results are dropped.
     */
    private Callback callback;

    private void notifySuccess() {
        if (callback != null) {
            callback.onGranted();
        }
    }

    private void notifyFailure() {
        if (callback != null) {
            callback.onDenied();
        }
    }

    protected void checkPermission(int minimumSDK, Callback callback) {
        this.callback = callback;
        PermissionHelper permissionHelper = new PermissionHelper(requireActivity(), this);
        // Below minimumSDK no prompt is needed and onGranted is reported at once.
        if (Build.VERSION.SDK_INT >= minimumSDK) {
            permissionHelper.checkPermissions();
        } else {
            notifySuccess();
        }
    }

    @Override
    public void onGranted() {

        // Closes any rationale or settings dialog still on screen before reporting success.
        ConfirmDialogFragment.dismissAll(requireActivity());
        notifySuccess();
    }

    @Override
    public void onRationaleRequired() {
        String gotoSettings = getString(StringIds.rationaleOk);
        String cancel = getString(StringIds.cancel);
        // A positive answer comes back to onActivityResult as code 5 and starts the system
        // request.
        ConfirmDialogFragment.showForResult(this, 5, getString(StringIds.rationaleTitle),
                getString(StringIds.rationaleMessage), gotoSettings, cancel);
    }

    public void showSettingsDialog() {
        String gotoSettings = getString(StringIds.goToSettings);
        String cancel = getString(StringIds.cancel);

        // A positive answer comes back as code 6 and opens the app-details settings screen.
        ConfirmDialogFragment.showForResult(this, 6, getString(StringIds.settingsTitle),
                getString(StringIds.settingsMessage), gotoSettings, cancel);
    }

    /**
     * Opens Application settings
     */
    public void openSettings(String action) {
        Intent intent = new Intent(action);
        try {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (LogFlags.logEnabled) {
                Log.d(TAG, requireActivity().getPackageName());
            }
            // The package: URI points the settings screen at this app's own details page.
            intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
            startActivityForResult(intent, 7);
        } catch (ActivityNotFoundException e) {
            if (LogFlags.logEnabled) {
                Log.e(TAG, "fail to open setting", e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5: // for rationale
                if (resultCode == Activity.RESULT_OK) {
                    requestPermissions(PermissionHelper.LOCATION_PERMISSIONS, 4);
                    return;
                }
                break;
            case 6: // for denied
                if (resultCode == Activity.RESULT_OK) {
                    openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    return;
                }
                break;

            case 7: // returned from app-details settings
                // Only the first entry is checked; PermissionHelper.LOCATION_PERMISSIONS holds a
                // single permission.
                if (requireActivity().checkSelfPermission(PermissionHelper.LOCATION_PERMISSIONS[0])
                        == PackageManager.PERMISSION_GRANTED) {
                    ConfirmDialogFragment.dismissAll(requireActivity());
                    notifySuccess();
                    return;
                }
                break;

            default:
                // Other codes, including 1 from message dialogs, are ignored and never reach the
                // callback.
                return;
        }

        // Reached when the rationale or settings dialog returns something other than
        // RESULT_OK, or when the permission is still missing after the settings screen.
        ConfirmDialogFragment.dismissAll(requireActivity());
        notifyFailure();
    }

    @Override
    public void onDenied() {
        // When no rationale is needed, the system dialog is shown directly under code 4.
        requestPermissions(PermissionHelper.LOCATION_PERMISSIONS, 4);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ConfirmDialogFragment.dismissAll(requireActivity());
                    notifySuccess();
                } else {
                    // On refusal the user is offered the settings screen instead of getting
                    // failure at once; failure is reported only when that dialog or the settings
                    // visit ends without the permission.
                    showSettingsDialog();
                    ConfirmDialogFragment.dismissAll(requireActivity());
                }
                return;
            }
            default: {
                if (LogFlags.logEnabled) {
                    Log.d(TAG, "un-supported action.");
                }
                return;
            }
        }
    }
}
