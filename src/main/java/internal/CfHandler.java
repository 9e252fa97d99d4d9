/*
 * A single instance exists from class load on. Each init call overwrites the context kept from the
 * previous one.
 */
package internal;

import android.content.Context;

/**
 * One of the modules SdkInitializer starts; it keeps the application context it is given.
 */
public class CfHandler {
    private static final CfHandler INSTANCE = new CfHandler();

    private Context context;

    public static CfHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }
}
