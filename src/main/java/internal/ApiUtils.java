/*
 * Keeps one shared instance, created when the class loads. init stores the given context, and a
 * later init call replaces it.
 */
package internal;

import android.content.Context;

/**
 * One of the modules SdkInitializer starts; it keeps the application context it is given.
 */
public class ApiUtils {
    private static final ApiUtils INSTANCE = new ApiUtils();

    private Context context;

    public static ApiUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }
}
