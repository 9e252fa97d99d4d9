/*
 * Holds a static URL check and an instance list merge; the merge needs a Utils<T> object for its
 * type parameter.
 */
package jp.lorlevik.fluctsdk.shared.vast;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for VAST data.
 */
public class Utils<T> {
    /** Only absolute http and https URLs with a host are valid. */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Uri.parse does not validate, so a relative path has a null scheme and an http URL with
        // an empty authority has no host; both are rejected.
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    /** A new list: the first list's items, then the second's. */
    public List<T> mergeLists(List<T> first, List<T> second) {
        // Neither input list is changed; a null list throws.
        List<T> merged = new ArrayList<>(first);
        merged.addAll(second);
        return merged;
    }
}
