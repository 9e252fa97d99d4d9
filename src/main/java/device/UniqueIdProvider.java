/*
 * Returns the same random UUID text on every call for this installation. The first call generates
 * the id and stores it in private preferences, and later calls read it back. The method is
 * synchronized, so two first calls cannot create two different ids.
 */
package device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id of this installation, made once and kept in the app's preferences.
 */
public class UniqueIdProvider {
    private static final String PREF_NAME = "unique_id";
    private static final String KEY_ID = "id";

    public static synchronized String getUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
