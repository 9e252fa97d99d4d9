/*
 * Handles one runtime permission for an activity. checkAndRequest decides, through a callback,
 * whether a rationale or a request should come next, and requestPermission sends the actual system
 * request.
 */
package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;

import smartlink.appliance.Logger;

public class PermissionRequester {

    private Activity activity;
    private String permission;
    private RequestCallback callback;

    public PermissionRequester(ComponentActivity activity, String permission,RequestCallback callback) {
        this.activity = activity;
        this.permission = permission;
        this.callback = callback;
    }

    public void checkAndRequest() {
        // Both conditions must hold for the rationale route. An already granted permission still
        // takes the request route.
        if ((androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) !=
                PackageManager.PERMISSION_GRANTED)
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            if(Logger.debugEnabled) Logger.debug(getClass(),"[PERMISSION]route shouldShowRequestPermissionRationale");
            callback.onShowRationale();
        } else {
            if(Logger.debugEnabled) Logger.debug(getClass(),"[PERMISSION]route doRequestPermission");
            callback.onRequestPermission();
        }
    }
    /**
     * The request code comes back with the result in the activity's permission-result callback.
     */
    public void requestPermission(int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{permission},requestCode);
    }

    public interface RequestCallback {
        void onShowRationale();
        void onRequestPermission();
    }
}
