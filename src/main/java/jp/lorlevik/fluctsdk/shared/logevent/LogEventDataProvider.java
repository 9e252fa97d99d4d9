/*
 * Reads the package name, app version and install ID once, from the first getInstance call's
 * context; writeTo then adds them, with fixed OS, model and SDK fields, to a builder.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;
import android.os.Build;

import jp.lorlevik.fluctsdk.internal.obfuscated.DeviceInfoUtils;

/**
 * The app and device fields every log event carries.
 */
public class LogEventDataProvider {
    private static LogEventDataProvider instance;

    private final String bundle;
    private final String appVersion;
    private final String installId;

    private LogEventDataProvider(Context context) {
        this.bundle = context.getPackageName();
        this.appVersion = DeviceInfoUtils.getAppVersionName(context);
        this.installId = DeviceInfoUtils.getOrCreateInstallId(context);
    }

    /** The first call's context is kept; later contexts are ignored. */
    public static synchronized LogEventDataProvider getInstance(Context context) {
        if (instance == null) {
            // The application context is used instead of the caller's, so an Activity passed here
            // is not held by the static instance.
            instance = new LogEventDataProvider(context.getApplicationContext());
        }
        return instance;
    }

    void writeTo(LogEventBuilder builder) {
        // Goes through put, so a null version or install ID is left out of the event instead of
        // written as null.
        builder.put("bundle", bundle);
        builder.put("apv", appVersion);
        builder.put("lorlevik_uid", installId);
        builder.put("os", "Android");
        builder.put("osv", Build.VERSION.RELEASE);
        builder.put("dm", Build.MODEL);
        builder.put("sv", "9.8.4");
    }
}
