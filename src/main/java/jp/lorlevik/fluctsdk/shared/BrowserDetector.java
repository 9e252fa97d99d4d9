/*
 * Looks, on every call, for any activity that can handle a bare https URL.
 */
package jp.lorlevik.fluctsdk.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Tells whether some installed app can open a web page, which clicked ads need.
 */
public class BrowserDetector {
    private final Context context;

    public BrowserDetector(Context context) {
        this.context = context;
    }

    public boolean isBrowserInstalled() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        // MATCH_DEFAULT_ONLY counts only activities in the default category, the ones a plain view
        // intent can reach.
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
