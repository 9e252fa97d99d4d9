/*
 * Thin static wrappers over android.util.Log for debug and warning output, plus a splitter for
 * long texts. The class cannot be instantiated.
 */
package jp.lorlevik.fluctsdk;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's internal debug log. Messages with arguments are formatted with Locale.ROOT; messages
 * without are written as given.
 */
public final class LorlevikInternalLog {
    private static final int MAX_LOG_LENGTH = 4000;

    private LorlevikInternalLog() {
    }

    public static void d(String tag, String message, Object... args) {
        // With no arguments the message goes out as given, so a literal "%" in it is not parsed as
        // a format.
        Log.d(tag, args.length == 0 ? message : String.format(Locale.ROOT, message, args));
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /** Logs a long text in pieces, since logcat cuts lines at about 4000 characters. */
    public static void dLarge(String tag, String message) {
        if (message == null) {
            Log.d(tag, "null");
            return;
        }
        // Steps in 4000-character slices, e.g. 9000 characters log as 0–3999, 4000–7999 and
        // 8000–8999. An empty string logs nothing.
        for (int start = 0; start < message.length(); start += MAX_LOG_LENGTH) {
            Log.d(tag, message.substring(start, Math.min(message.length(), start + MAX_LOG_LENGTH)));
        }
    }
}
