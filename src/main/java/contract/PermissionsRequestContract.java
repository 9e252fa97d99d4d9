/*
 * Turns an array of permission names into a request-permissions Intent, and turns the activity's
 * reply into a map from each name to whether it was granted. getSynchronousResult runs before any
 * launch. It answers at once with an empty map for empty input, or with an all-true map when every
 * permission is already held. Otherwise it returns null, so the caller launches the Intent built
 * by the Companion. parseResult then pairs the permission names and grant codes carried back in
 * the result Intent's extras.
 */
package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

/*
Requests several permissions at once; the result maps each permission to whether it was granted.
*/
public final class PermissionsRequestContract extends ResultContract {
    public Intent createPermissionsIntent(Context context, String[] input) {
        return PermissionsRequestContract.Companion.createIntent(input);
    }

    // There will be a result at once only if there is nothing to request
    // or every permission has already been granted.
    public SynchronousResult getSynchronousPermissionResult(Context context, String[] input) {
        boolean allGranted = true;

        // An empty request needs no launch, so it is answered with an empty map before any
        // permission check.
        if (input.length == 0) {
            return new SynchronousResult(MapsKt.emptyMap());
        }

        // The scan stops at the first permission not granted, and the method then returns null.
        for (String permission : input) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        SynchronousResult result = null;

        if (allGranted) {
            // mapCapacity sizes the map for input.length entries, and the floor of 16 applies to
            // small inputs. The LinkedHashMap keeps input order, and a name listed twice becomes
            // one key.
            int capacity = RangesKt.coerceAtLeast(
                    MapsKt.mapCapacity(input.length),
                    16);
            LinkedHashMap permissionMap = new LinkedHashMap<>(capacity);
            for (String permission : input) {
                Pair pair = TuplesKt.to(permission, true);
                permissionMap.put(pair.getFirst(), pair.getSecond());
            }

            result = new SynchronousResult(permissionMap);
        }

        return result;
    }

    // input is a <String> array.
    @Override
    public Intent createIntent(Context context, Object input) {
        return createPermissionsIntent(context, (String[])input);
    }

    @Override
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        return getSynchronousPermissionResult(context, (String[])input);
    }

    // output is a <String, Boolean> map.
    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // A result code other than RESULT_OK, a null Intent or a missing extra each give an empty
        // map rather than a partial one.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        List<Boolean> booleanList;

        if (intent == null) {
            return MapsKt.emptyMap();
        }

        String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        int[] grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);

        if (grantResults == null || permissions == null) {
            return MapsKt.emptyMap();
        }

        ArrayList<Boolean> booleanCollection = new ArrayList<>(grantResults.length);

        for (int grantResult : grantResults) {
            booleanList = booleanCollection;
            // A grant code of 0 is PackageManager.PERMISSION_GRANTED, so a code becomes true only
            // when that permission was granted.
            booleanList.add(grantResult == 0);
        }
        List grantedList = booleanCollection;

        // filterNotNull drops null names, and zip stops at the shorter list, so three names with
        // two codes give two pairs. toMap keeps the last value for a repeated name.
        List pairs = CollectionsKt.zip(ArraysKt.filterNotNull(permissions), grantedList);
        return MapsKt.toMap((Iterable) pairs);
    }

    public static final Companion Companion = new Companion(null);
    private static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    private static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Intent createIntent(String[] input) {
            Intent intent = (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).
                putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            return intent;
        }

        private Companion() {
        }
    }
}
