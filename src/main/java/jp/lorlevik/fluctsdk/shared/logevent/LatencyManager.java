/*
 * Reads the elapsed-realtime clock once, when the class loads and creates its single instance, and
 * toJson reports the milliseconds since then as a JSON field.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide clock for log events: how long the SDK has been running when an event is built.
 */
public class LatencyManager {
    private static final LatencyManager INSTANCE = new LatencyManager();

    private final long startedAt = SystemClock.elapsedRealtime();

    public static LatencyManager getInstance() {
        return INSTANCE;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // E.g. loaded at 5000 ms and called at 7500 ms gives since_start_ms 2500;
            // elapsedRealtime keeps counting through deep sleep.
            json.put("since_start_ms", SystemClock.elapsedRealtime() - startedAt);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
