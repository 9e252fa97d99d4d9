/*
 * The one instance is made when the class loads and returned by getInstance. init keeps the latest
 * context it receives.
 */
package internal;

import android.content.Context;

/**
 * One of the modules SdkInitializer starts; it keeps the application context it is given.
 */
public class F1Handler {
    private static final F1Handler INSTANCE = new F1Handler();

    private Context context;

    public static F1Handler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }
}
