/*
 * Reads and writes two entries in the app's default shared preferences under fixed keys. The
 * appliance kind comes back null when it was never stored.
 */
package app.net;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The AP-mode setup's two stored values, in the default preferences: the appliance kind it is
 * run for ("air", "air_asean", "kitchen" or "wash"; null when unset) and the result code it ends
 * with.
 */
public final class ApplianceSettings {
    private static final String KEY_APPLIANCE_KIND = "APLIB_PACKAGE_NAME";
    private static final String KEY_RESULT_CODE = "APLIB_RESULT_CODE";

    private ApplianceSettings() {
    }

    public static String getApplianceKind(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APPLIANCE_KIND, null);
    }

    public static void setResultCode(Context context, int resultCode) {
        // apply writes to disk in the background. Later reads in the same process already see the
        // new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_RESULT_CODE, resultCode).apply();
    }
}
