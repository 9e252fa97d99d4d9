/*
 * Decides which location permissions apply for the running API level and reports through a
 * callback whether a rationale should be shown. It never requests permissions itself. setActivity
 * and setCallback must be called before requestPermissions.
 */
package permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.debug.LogFlags;

public class PermissionHelper {
    Activity activity;
    public PermissionCallback callback;

    public String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};


    public void setActivity(Activity activity) {
        this.activity = activity;

    }

    public void requestPermissions() {
        // The field is overwritten here, so its initial value only matters if getPermissions is
        // never called.
        permissions = getPermissions();
        boolean rationaleRequired = false;
        for(int i=0;i<permissions.length;i++){
            if (ContextCompat.checkSelfPermission(activity, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                // Only permissions that are not yet granted can set the flag, and one such
                // permission is enough.
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])){
                    rationaleRequired = true;
                }
            }else{
                if(LogFlags.logEnabled)Log.d("AppPermissionU","Already has permission.");
            }
        }
        // Denied permissions without a rationale also end in onPermissionsReady.
        if (rationaleRequired) {
            callback.onShowRationale();
        }else{
            callback.onPermissionsReady();
        }

    }


    public String[] getPermissions() {
        // From API 29 background location is listed next to fine location.
        if(Build.VERSION.SDK_INT >= 29){
            permissions=new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }else{
            permissions=new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return permissions;
    }
    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public interface PermissionCallback {
        void onShowRationale();
        void onPermissionsReady();
    }
}
