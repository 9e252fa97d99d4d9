/*
 * Scans for Wi-Fi access points, filters and sorts the results for a list view, then joins a
 * chosen network and asks the joined device for host information. setSearchMode registers a
 * one-shot scan receiver and starts a scan, and the results flow through getScanResults and
 * filterScanResults to view.onApListLoaded. connectAp uses connectWithSpecifier on API 29 and
 * later, or connectLegacy otherwise, which adds a network configuration and watches state
 * broadcasts on a background HandlerThread. Both paths reach hostInfoClient.requestHostInfo with a
 * HostInfoCallback, and most failure paths call WifiUtils.restoreWifiState before notifying the
 * view. The receiver fields and connectivityManager are shared between these paths and destroy,
 * and each receiver is unregistered at most once.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.debug.LogFlags;
import app.transport.HostInfoClient;
import app.transport.HostInfoParser;
import app.transport.HostInfoResultListener;

import util.WifiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import model.WifiScanItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for the access point list screen; every outcome is reported through WlanAPListView
 * callbacks, and getScanResults is the only method that returns data.
 */
public class WifiConnector implements WlanAPListPresenter {
    public static final String TAG = "e";
    private final Context context;
    private final WlanAPListView view;
    private final WifiManager wifiManager;

    private ScanResultsReceiver scanResultsReceiver;
    private ConnectStateReceiver connectStateReceiver;
    private ConnectivityManager connectivityManager;
    /**
     * When null or empty, the filter lists every named network except adapter SSIDs; otherwise it
     * lists only open networks whose SSID starts with one of these prefixes.
     */
    private List ssidPrefixes = new ArrayList();
    /**
     * The looper of handlerThread backs handler, which runs ConnectStateReceiver callbacks off the
     * main thread.
     */
    public android.os.Looper looper;
    public android.os.Handler handler;
    public android.os.HandlerThread handlerThread;
    private final HostInfoClient hostInfoClient;
    /**
     * Checked only when ssidPrefixes is null or empty; false keeps only 2.4 GHz networks.
     */
    private boolean includeAllBands;

    private class ConnectStateReceiver extends BroadcastReceiver {
        /**
         * NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
         * state at once; this flag lets the first CONNECTED event for an unrelated network be
         * ignored rather than reported as a failure.
         */
        boolean firstTime = true;
        boolean connectedHandled = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The connection info is read before the action is checked, and its SSID decides which
            // branch handles a CONNECTED event.
            final WifiInfo info = wifiManager.getConnectionInfo();
            if (LogFlags.logEnabled) {
                Log.d(TAG + "call first time", String.valueOf(firstTime));
            }
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (LogFlags.logEnabled) {
                    Log.d(TAG, "debug:NETWORK_STATE_CHANGED_ACTION. state=" + netInfo.getState());
                    Log.d(TAG, "debug:NETWORK_STATE_CHANGED_ACTION. detailState=" + netInfo.getDetailedState());
                    Log.d(TAG + "_Information", String.valueOf(netInfo.getExtraInfo()));
                    Log.d(TAG + "_ssid", String.valueOf(info.getSSID()));
                }

                // Only CONNECTED events are handled; other states leave the receiver registered so
                // it can wait for a later broadcast.
                if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (isApSharpSsid(info.getSSID())) {
                        if (firstTime) {
                            firstTime = false;
                        }
                        if (LogFlags.logEnabled) {
                            Log.d(TAG, "debug:AP-SHARP-に接続成功");
                        }

                        // Runs on the handler thread, so this 3-second delay before the host-info
                        // request does not block the UI thread.
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            if (LogFlags.logEnabled) {
                                Log.e(TAG, "exception", e);
                            }
                        }
                        hostInfoClient.requestHostInfo(new HostInfoCallback());
                    }
                    else if (isUnknownSsid(info.getSSID())) {
                        if (firstTime) {
                            firstTime = false;
                        }
                        if (LogFlags.logEnabled) {
                            Log.d(TAG, "debug:WIFI connectedじゃない。mSsid=" + info.getSSID());
                            Log.d(TAG, "debug:WIFI connectedじゃない。state=" + netInfo.getState());
                        }
                        return;
                    }
                    else if (firstTime) {
                        firstTime = false;
                        return;
                    }
                    else {
                        if (LogFlags.logEnabled) {
                            Log.d(TAG, "debug:WIFIつながったけどAP違う：mSsid=" + info.getSSID());
                        }

                        if (connectedHandled) {
                            return;
                        }
                        // A connection to a different network after the first event is treated as
                        // failure: Wi-Fi state is restored and code 0 is reported.
                        WifiUtils.restoreWifiState(WifiConnector.this.context);

                        // onReceive runs on the handler thread, so the view callback is posted to
                        // the UI thread.
                        view.getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.onAdapterConnectFailed(0);
                            }
                        });
                    }
                    // Reached after an adapter connection or a failure. Locking matches destroy so
                    // only one of them unregisters, and the identity check leaves a newer receiver
                    // untouched.
                    synchronized (WifiConnector.this) {
                        if (connectStateReceiver == this) {
                            WifiConnector.this.context.unregisterReceiver(this);
                            connectStateReceiver = null;
                        }
                    }
                }
            }
        }
    }

    private class ScanResultsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                if (LogFlags.logEnabled) {
                    Log.d(TAG, "debug:スキャン完了");
                }
                // Unregistering first makes this receiver one-shot, so a later system scan does
                // not reload the list. It is registered without a handler, so the view is called
                // on the main thread.
                if (scanResultsReceiver != null) {
                    WifiConnector.this.context.unregisterReceiver(scanResultsReceiver);
                    scanResultsReceiver = null;
                }

                view.onApListLoaded(getScanResults());
            }
        }
    }

    /**
     * Error and cancel both restore Wi-Fi state before informing the view; success hands the
     * parsed JSON to the view without restoring.
     */
    private class HostInfoCallback implements HostInfoResultListener {
        @Override
        public void onError(String uniqueId, int resultCode, String errorMessage) {
            if (LogFlags.logEnabled) {
                Log.d(TAG, "GetHostInfo失敗:" + resultCode + ", " + errorMessage);
            }
            WifiUtils.restoreWifiState(context);
            view.onGetHostInfoFailed(resultCode, errorMessage);
        }

        @Override
        public void onSuccess(String uuniqueId, JSONObject data) {
            if (LogFlags.logEnabled) {
                try {
                    // toString with an indent of 2 can throw JSONException, which only changes the
                    // log text.
                    Log.d(TAG, "GetHostInfo成功\n" + data.toString(2));
                } catch (JSONException e) {
                    Log.d(TAG, "unexpected json");
                }
            }
            view.onGetHostInfoCompleted(HostInfoParser.parse(data));
        }

        @Override
        public void onCancel(String uniqueId) {
            if (LogFlags.logEnabled) {
                Log.d(TAG, "GetHostInfoキャンセル");
            }
            WifiUtils.restoreWifiState(context);
            view.onGetHostInfoCanceled();
        }
    }

    /**
     * Both bounds are exclusive: 2412 gives true, while 2400 and 5180 give false.
     */
    public boolean isIn24GHzBand(int frequency) {
        return frequency > 2400 && frequency < 2500;
    }

    /**
     * Starts the handler thread at once so connectLegacy can register its receiver on it; the list
     * is stored as given and may be null.
     */
    public WifiConnector(Context ctx, WlanAPListView v, List list, boolean allBands) {
        context = ctx;
        // The WifiManager is taken from the application context rather than the passed context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        view = v;
        ssidPrefixes = list;
        hostInfoClient = new HostInfoClient();
        includeAllBands = allBands;
        handlerThread = new android.os.HandlerThread("connectedReceiverHandler");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new android.os.Handler(looper);
    }

    @Override
    public void setSearchMode(int mode) {
        // An existing receiver is reused, so repeated calls before results arrive do not register
        // twice.
        if (scanResultsReceiver == null) {
            scanResultsReceiver = new ScanResultsReceiver();
            IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(scanResultsReceiver, intentFilter);
        }

        boolean isSuccessed = wifiManager.startScan();

        // When the scan cannot start, the receiver is dropped and the cached scan results are
        // delivered immediately, so the view still gets a list.
        if (!isSuccessed) {
            context.unregisterReceiver(scanResultsReceiver);
            scanResultsReceiver = null;

            List<WifiScanItem> list = getScanResults();
            view.onApListLoaded(list);
        }
        if (LogFlags.logEnabled) {
            Log.d(TAG, "---- WifiManager.startScan() ---- : isSucceeded = " + isSuccessed);
        }
    }

    private WifiConfiguration createWifiConfiguration(String ssid, String passphrase) {
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects SSID and key in double quotes for plain strings, e.g. Home
        // becomes "Home"; findNetworkId relies on this quoted form.
        conf.SSID = "\"" + ssid + "\"";

        // A non-empty passphrase gives a WPA2-PSK (RSN, CCMP) configuration; an empty or null one
        // gives an open network.
        if (!TextUtils.isEmpty(passphrase)) {
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            conf.preSharedKey = "\"" + passphrase + "\"";
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        return conf;
    }

    /**
     * On API 29 and later the system handles the join; onAvailable binds the whole process to the
     * new network so the host-info request travels over it.
     */
    private void connectWithSpecifier(String ssid, String passphrase) {
        WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!TextUtils.isEmpty(passphrase)) {
            specifierBuilder.setWpa2Passphrase(passphrase);
        }
        WifiNetworkSpecifier specifier = specifierBuilder.build();
        NetworkRequest request = new NetworkRequest.Builder()
                                                   .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                                   .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                                   .setNetworkSpecifier(specifier)
                                                   .build();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                ConnectivityManager.setProcessDefaultNetwork(network);
                hostInfoClient.requestHostInfo(new HostInfoCallback());
            }

            @Override
            public void onUnavailable() {
                WifiUtils.restoreWifiState(context);
                // -1 is passed as the failure code, the same value connectLegacy uses when
                // enableNetwork fails.
                view.onWifiConnectFailed(-1);
            }

        };
        WifiUtils.trackNetworkCallback(callback);
        connectivityManager.requestNetwork(request, callback);
    }

    @SuppressWarnings("deprecation")
    private void connectLegacy(String ssid, String passphrase) {

        // Uses connectivityManager, which connectAp sets before calling this method.
        requestWifiNetwork();

        if (connectStateReceiver == null) {
            connectStateReceiver = new ConnectStateReceiver();
            IntentFilter statusIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registered with handler, so onReceive runs on the background thread and its sleep
            // does not block the UI.
            context.registerReceiver(connectStateReceiver, statusIntentFilter, null, handler);
        }

        WifiConfiguration conf = createWifiConfiguration(ssid, passphrase);
        int netID = wifiManager.addNetwork(conf);
        // When addNetwork returns -1, a saved configuration with the same quoted SSID is looked up
        // instead.
        if (netID == -1) {
            netID = findNetworkId(conf.SSID);
        }

        if (LogFlags.logEnabled) {
            Log.d("netID", String.valueOf(netID));
        }

        if (netID != -1) {
            if (wifiManager.enableNetwork(netID, true)) {
                // This reports only that enableNetwork was accepted; the join result arrives later
                // through ConnectStateReceiver.
                view.onAdapterConnected();
            } else {
                view.onWifiConnectFailed(-1);
                WifiUtils.restoreWifiState(context);
            }
        } else {
            // netID is always -1 here.
            view.onAdapterConfigFailed(netID);
        }
    }

    private int findNetworkId(String ssid) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                // The quoted SSID is compared ignoring case, and the first match wins.
                if (ssid.equalsIgnoreCase(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    @Override
    public void connectAp(String ssid, String passphrase) {
        // Pending scan delivery is stopped so a late scan result does not refresh the list during
        // the connection.
        if (scanResultsReceiver != null) {
            context.unregisterReceiver(scanResultsReceiver);
            scanResultsReceiver = null;
        }

        // Fetched lazily here and cleared by destroy, so it is always set before either connect
        // path runs.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= 29) {
            connectWithSpecifier(ssid, passphrase);
        }
        else {
            connectLegacy(ssid, passphrase);
        }
    }

    public List getScanResults() {
        return filterScanResults(wifiManager.getScanResults());
    }

    /**
     * Returns WifiScanItem objects sorted by signal strength. An item whose SSID matches several
     * prefixes is added once for each matching prefix.
     */
    private List filterScanResults(List<ScanResult> list) {
        List returnList = new ArrayList();

        for (ScanResult item : list) {
            List ssid_list = ssidPrefixes;

            if (ssid_list == null || ssid_list.isEmpty()) {
                // Skips hidden networks, whose SSID is empty, and the adapter SSIDs matched by
                // isApSharpSsid.
                if (TextUtils.isEmpty(item.SSID) || item.SSID.startsWith("AP-SHARP-")) {
                   continue;
                }
                WifiScanItem wifiScanItem;
                if (includeAllBands) {
                    wifiScanItem = new WifiScanItem(
                        item.SSID, item.BSSID, item.capabilities, Integer.toString(item.frequency),
                        Integer.toString(item.level));
                    returnList.add(wifiScanItem);
                }
                else if (isIn24GHzBand(item.frequency)) {
                    wifiScanItem = new WifiScanItem(
                        item.SSID, item.BSSID, item.capabilities, Integer.toString(item.frequency),
                        Integer.toString(item.level));
                    returnList.add(wifiScanItem);
                }
            }

            else {
                for (String prefix : (List<String>) ssidPrefixes) {
                    if (!TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(item.SSID)) {
                        // Only unsecured networks, as judged by WifiUtils.isSecured on the
                        // capabilities string, are kept in prefix mode.
                        if (item.SSID.startsWith(prefix) && !WifiUtils.isSecured(item.capabilities)) {
                            WifiScanItem wifiScanItem = new WifiScanItem(
                                item.SSID, item.BSSID, item.capabilities, Integer.toString(item.frequency),
                                Integer.toString(item.level));
                            returnList.add(wifiScanItem);
                        }
                    }
                }
            }
        }

        // Sorts by level, strongest first: -40 comes before -70. Collections.sort is stable, so
        // equal levels keep scan order.
        Collections.sort(returnList, new Comparator<WifiScanItem>() {
            @Override
            public int compare(WifiScanItem item1, WifiScanItem item2) {
                int level1 = Integer.parseInt(item1.level);
                int level2 = Integer.parseInt(item2.level);

                if (level1 == level2) {
                    return 0;
                }
                return level1 > level2 ? -1 : 1;
            }
        });

        return returnList;
    }

    private boolean isUnknownSsid(String mSsid) {
        // getSSID may return the name with or without quotes, so both forms of the unknown marker
        // are checked.
        if (mSsid.equals("\"<unknown ssid>\"") || mSsid.equals("<unknown ssid>")) {
            return true;
        }
        return false;
    }

    private boolean isApSharpSsid(String mSsid) {
        // Matches quoted and unquoted forms of the adapter prefix for the same reason as
        // isUnknownSsid.
        if (mSsid.startsWith("\"AP-SHARP-") || mSsid.startsWith("AP-SHARP-")) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private void requestWifiNetwork() {

        android.net.NetworkRequest.Builder builder = new android.net.NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Requests any unrestricted Wi-Fi network using a callback built by
        // WifiUtils.createNetworkCallback.
        connectivityManager.requestNetwork(builder.build(), WifiUtils.createNetworkCallback());
    }

    @Override
    public void destroy() {
        if (LogFlags.logEnabled) {
            Log.d(TAG + "_destroy()", "unregister Receivers");
        }
        if (scanResultsReceiver != null) {
            context.unregisterReceiver(scanResultsReceiver);
            scanResultsReceiver = null;
        }
        // Locks the same monitor as ConnectStateReceiver so the receiver cannot be unregistered
        // twice.
        synchronized (this) {
            if (connectStateReceiver != null) {
                context.unregisterReceiver(connectStateReceiver);
                connectStateReceiver = null;
            }
        }

        // Clearing the reference makes the next connectAp fetch the ConnectivityManager again.
        if (connectivityManager != null) {
            connectivityManager = null;
        }

        if (handler != null) {
            handler = null;
        }
        if (looper != null) {
            looper = null;
        }
        if (handlerThread != null) {
            handlerThread = null;
        }
    }
}
