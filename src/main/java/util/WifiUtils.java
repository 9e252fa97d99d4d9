/*
 * Reads and changes the phone's Wi-Fi state around joining an appliance's access point. Callers
 * note the current network's configuration with getCurrentConfig and keep it in WifiConfigHolder.
 * They let createNetworkCallback or trackNetworkCallback remember the request that holds the phone
 * on the appliance. Later, restoreWifiState drops that request, unbinds the process and re-enables
 * the noted network. The tracked callback is one static slot, so tracking a new one replaces the
 * old.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.ui.ProcessNetworkCallback;
import app.ui.WifiConfigHolder;

import java.util.List;

/**
 * Wi-Fi helpers of the AP-mode setup: the phone's network before it joins an appliance's access
 * point, and putting it back afterwards.
 */
public final class WifiUtils {

    /** The network request that holds the phone on the appliance's access point, if any. */
    private static ConnectivityManager.NetworkCallback trackedCallback;

    private WifiUtils() {
    }

    private static WifiManager wifiManager(Context context) {
        // Goes through the application context, so the service is not tied to the caller's
        // activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** True when the phone is connected to a Wi-Fi network. */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Missing Wi-Fi network info counts as not connected.
        return wifi != null && wifi.isConnected();
    }

    public static boolean isWifiEnabled(Context context) {
        return wifiManager(context).isWifiEnabled();
    }

    /** Turns Wi-Fi on when it is off. */
    public static void enableWifi(Context context) {
        WifiManager manager = wifiManager(context);
        if (!manager.isWifiEnabled()) {
            manager.setWifiEnabled(true);
        }
    }

    /** True when the scan capabilities name any security (WEP, WPA/WPA2 PSK, EAP or SAE). */
    public static boolean isSecured(String capabilities) {
        // These are plain substring checks: "[WPA2-PSK-CCMP][ESS]" counts as secured through PSK,
        // "[ESS]" alone counts as open, and null counts as open.
        return capabilities != null && (capabilities.contains("WEP") || capabilities.contains("PSK")
                || capabilities.contains("EAP") || capabilities.contains("SAE"));
    }

    /** The saved configuration of the network the phone is connected to now, or null. */
    public static WifiConfiguration getCurrentConfig(Context context) {
        WifiManager manager = wifiManager(context);
        WifiInfo info = manager.getConnectionInfo();
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        // Without connection info or a saved-network list, no match can be made.
        if (info == null || configs == null) {
            return null;
        }
        for (WifiConfiguration config : configs) {
            // A saved configuration matches the connection by network id alone; the SSID is not
            // compared.
            if (config.networkId == info.getNetworkId()) {
                return config;
            }
        }
        return null;
    }

    /** A callback that binds the process to the network it is given; it is tracked for restoring. */
    public static ConnectivityManager.NetworkCallback createNetworkCallback() {
        ProcessNetworkCallback callback = new ProcessNetworkCallback();
        // Tracking replaces any callback tracked earlier, so restoreWifiState releases only this
        // newest one.
        trackNetworkCallback(callback);
        return callback;
    }

    /** Remembers the request that joined the appliance's access point, so it can be released. */
    public static void trackNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        trackedCallback = callback;
    }

    /**
     * Puts the phone's Wi-Fi back as it was: releases the appliance's network request, unbinds the
     * process from it, and enables the network saved by getCurrentConfig again.
     */
    public static void restoreWifiState(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (trackedCallback != null) {
            connectivityManager.unregisterNetworkCallback(trackedCallback);
            // Cleared so that a second restore does not unregister the same callback again.
            trackedCallback = null;
        }
        // Null ends the process binding, so the process's sockets go back to the system's default
        // network.
        ConnectivityManager.setProcessDefaultNetwork(null);
        WifiConfiguration previous = WifiConfigHolder.getInstance().getConfig();
        if (previous != null) {
            // True as the second argument asks the system to disable the other saved networks
            // while it connects to this one.
            wifiManager(context).enableNetwork(previous.networkId, true);
        }
    }
}
