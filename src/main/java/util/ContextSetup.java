/*
 * Stores the given context in a static field; each init call replaces the one stored before.
 */
package util;

import android.content.Context;

/**
 * Keeps the application context SdkInitializer hands over.
 */
public abstract class ContextSetup {
    private static Context context;

    public static void init(Context context) {
        ContextSetup.context = context;
    }
}
