/*
 * Static helpers for URL encoding, string joining and a view attachment check. The class cannot be
 * instantiated.
 */
package jp.lorlevik.fluctsdk;

import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Small helpers used across the SDK.
 */
public final class LorlevikUtils {
    private LorlevikUtils() {
    }

    /** UTF-8 form encoding; null becomes "". */
    public static String urlEncode(String value) {
        // Null maps to an empty string instead of throwing.
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns a space into "+", e.g. "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this wrapper only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** The items' strings with the separator between them, e.g. join(",", [a, b]) gives "a,b". */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        // An empty iterable gives "". The separator is added only between items, never after the
        // last one.
        Iterator<?> iterator = items.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (iterator.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static boolean isDetached(View view) {
        return !view.isAttachedToWindow();
    }
}
