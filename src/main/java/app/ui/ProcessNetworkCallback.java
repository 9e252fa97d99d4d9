/*
 * Binds the whole process to each network reported available, so later connections use that
 * network by default.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.Network;

public class ProcessNetworkCallback extends ConnectivityManager.NetworkCallback {

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        ConnectivityManager.setProcessDefaultNetwork(network);
    }
}
