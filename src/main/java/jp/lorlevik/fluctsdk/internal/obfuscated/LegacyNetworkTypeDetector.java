/*
 * Classifies the device's active network as Wi-Fi, cellular, Ethernet or Bluetooth, or returns
 * null when none applies. getActiveNetworkType looks up ConnectivityManager on each call. On API
 * 23 and later it reads the active network's transport capabilities; on older releases it maps the
 * legacy NetworkInfo type code instead.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class LegacyNetworkTypeDetector {
    /**
     * Any code outside these four returns null.
     */
    protected LegacyNetworkType getNetworkTypeFromCode(int ccode) {
        switch (ccode) {
            case ConnectivityManager.TYPE_MOBILE :
                return LegacyNetworkType.CELLULAR;
            case ConnectivityManager.TYPE_WIFI :
                return LegacyNetworkType.WIFI;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return LegacyNetworkType.BLUETOOTH;
            case ConnectivityManager.TYPE_ETHERNET:
                return LegacyNetworkType.ETHERNET;
        }
        return null;
    }

    public LegacyNetworkType getActiveNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork exists only from API 23 (M), so older releases take the NetworkInfo
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    return getNetworkTypeFromCapabilities(capabilities);
                }
            }
        } else {
            //noinspection deprecation
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that exists but is not connected yet yields null.
            if (networkInfo != null && networkInfo.isConnected()) {
                return getNetworkTypeFromCode(networkInfo.getType());
            }
        }
        return null;
    }

    /**
     * Checks run in a fixed order, so a network reporting both Ethernet and Wi-Fi transports is
     * classed as ETHERNET; a network with none of the four transports gives null.
     */
    protected LegacyNetworkType getNetworkTypeFromCapabilities(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return LegacyNetworkType.ETHERNET;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return LegacyNetworkType.WIFI;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return LegacyNetworkType.CELLULAR;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return LegacyNetworkType.BLUETOOTH;
        }
        return null;
    }

    public enum LegacyNetworkType {
        WIFI, CELLULAR, ETHERNET, BLUETOOTH
    }
}
