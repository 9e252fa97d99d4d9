/*
 * Takes tracking URLs, substitutes macros through MacroKeyValue, drops any that Utils.isValidUrl
 * rejects and queues one HTTP request per remaining URL on a shared cached thread pool. Calls
 * return at once; requests run concurrently in no set order, and failures reach only the debug
 * log.
 */
package jp.lorlevik.fluctsdk.shared.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.obfuscated.HttpClient;
import jp.lorlevik.fluctsdk.internal.obfuscated.HttpRequest;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import jp.lorlevik.fluctsdk.shared.vast.Utils;

/**
 * Fires tracking URLs (impressions, verification events) with GET requests off the main thread.
 * Invalid URLs and failed requests are only logged.
 */
public class AdEventTracker {
    private static final String TAG = "AdEventTracker";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public void sendTrackingEvent(String url) {
        List<String> urls = new ArrayList<>();
        urls.add(url);
        // An empty MacroKeyValue replaces nothing, so the URL is checked and sent exactly as
        // given.
        sendTrackingEvents(urls, new MacroKeyValue());
    }

    /** Replaces the macros in each URL before sending it. */
    public void sendTrackingEvents(List<String> urls, MacroKeyValue macros) {
        for (String url : urls) {
            final String replaced = macros.replace(url);
            // Checked after substitution, so what is validated is exactly what is sent.
            if (!Utils.isValidUrl(replaced)) {
                LorlevikInternalLog.d(TAG, "invalid tracking url: %s", replaced);
                continue;
            }
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A fresh client per request; the response is not read here.
                        new HttpClient().execute(new HttpRequest.Builder(replaced).build());
                    } catch (IOException e) {
                        LorlevikInternalLog.d(TAG, "failed to track %s: %s", replaced, e.toString());
                    }
                }
            });
        }
    }
}
