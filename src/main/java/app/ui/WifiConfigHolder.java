/*
 * Process-wide holder for one WifiConfiguration: getInstance creates the shared instance on first
 * use, and the accessors read and write that static instance's field, so every caller sees the
 * same configuration.
 */
package app.ui;

import android.net.wifi.WifiConfiguration;

/**
 * Singleton holder of a Wi-Fi configuration.
 */
public class WifiConfigHolder {
    private static WifiConfigHolder instance = null;
    private WifiConfiguration config;

    public static synchronized WifiConfigHolder getInstance() {
        if (instance == null) {
            instance = new WifiConfigHolder();
        }
        return instance;
    }

    public WifiConfiguration getConfig() {
        return instance.config;
    }

    public void setConfig(WifiConfiguration config) {
        instance.config = config;
    }

    private WifiConfigHolder() {

    }
}
