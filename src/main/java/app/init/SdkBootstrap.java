/*
 * Static facade over one shared SdkInitializer: init hands it the application context of the given
 * context, and isInitialized reports that initializer's flag.
 */
package app.init;

import android.content.Context;

/**
 * SDK 初期化を集約するファサード。
 */
public abstract class SdkBootstrap {

    private static SdkInitializer initializer = new SdkInitializer();

    public static void init(Context context) {
        initializer.initialize(context.getApplicationContext());
    }

    public static boolean isInitialized() {
        return initializer.isInitialized();
    }
}
