package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The appliance category the Wi-Fi setup screens are themed for ("kitchen", "wash" or none).
 */
public class SettingsPrefs {
    private static final String PREF_NAME = "settings";
    private static final String KEY_CATEGORY = "category";

    public static String getCategory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_CATEGORY, null);
    }
}
