/*
 * Answers two static questions about whether the platform can show an ad that needs a WebView.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.os.Build;
import android.webkit.WebView;

/**
 * Where banner ads cannot run.
 */
public final class DeviceRestrictions {
    private DeviceRestrictions() {
    }

    /** Platform versions whose WebView lacks what the ad page needs. */
    public static boolean isRestrictedDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** No WebView implementation is installed. */
    public static boolean isRestrictedEnvironment() {
        // getCurrentWebViewPackage exists only from API 26, so the version test must come first;
        // the && keeps it from being called on older platforms.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WebView.getCurrentWebViewPackage() == null;
    }
}
