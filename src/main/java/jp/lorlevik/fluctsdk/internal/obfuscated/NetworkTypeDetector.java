/*
 * Reports the active network type as an enum with a string label, using one ConnectivityManager
 * resolved in the constructor. getActiveNetworkType reads transport capabilities on API 23 and
 * later and the legacy NetworkInfo type code before that. It returns null when there is no
 * connected network or no recognised type. labelOf turns the result into its label and maps null
 * to an empty string.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkTypeDetector {

    private final ConnectivityManager connectivityManager;

    /**
     * Fails fast with IllegalStateException when the context yields no ConnectivityManager,
     * including a null service, so later calls can use the field without checks.
     */
    public NetworkTypeDetector(Context context) {
        Object object = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (object instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager) object;
        } else {
            throw new IllegalStateException("Cannot resolve ConnectivityManager.");
        }
    }

    public NetworkType getActiveNetworkType() {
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
            // Only a connected NetworkInfo is mapped; a disconnected or missing one falls through
            // to null.
            if (networkInfo != null && networkInfo.isConnected()) {
                return getNetworkTypeFromCode(networkInfo.getType());
            }
        }
        return null;
    }

    /**
     * Maps a raw ConnectivityManager type code; unknown codes give null.
     */
    public NetworkType getNetworkTypeFromCode(int ccode) {
        switch (ccode) {
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.CELLULAR;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return NetworkType.BLUETOOTH;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
        }
        return null;
    }

    /**
     * Priority is Ethernet, then Wi-Fi, then cellular, then Bluetooth; a network with several
     * transports takes the first match.
     */
    private NetworkType getNetworkTypeFromCapabilities(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkType.ETHERNET;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkType.WIFI;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkType.CELLULAR;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return NetworkType.BLUETOOTH;
        }
        return null;
    }

    public enum NetworkType {
        ETHERNET("ETHERNET"),
        WIFI("WIFI"),
        /**
         * CELLULAR's label is "MOBILE", so labelOf(CELLULAR) returns "MOBILE" rather than the
         * constant name.
         */
        CELLULAR("MOBILE"),
        BLUETOOTH("BLUETOOTH");

        private final String label;

        NetworkType(String label) {
            this.label = label;
        }

        /**
         * labelOf(null) returns "", which covers the null that getActiveNetworkType returns when
         * there is no connection.
         */
        public static String labelOf(NetworkType networkType) {
            return networkType == null ? "" : networkType.label;
        }
    }
}
