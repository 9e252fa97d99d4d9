/*
 * Callbacks through which the presenter reports search results, adapter and Wi-Fi connection
 * outcomes and host-information results to the list screen.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.app.Activity;

import model.WifiScanItem;
import app.transport.HostInfoParser;
import app.ui.MessageView;

import java.util.List;

interface WlanAPListView extends MessageView {
    /**
     * The fragment may append to this list, so it must be mutable.
     */
    void onApListLoaded(List<WifiScanItem> infos);

    void onAdapterConnectFailed(int errorCode);

    void onAdapterConnected();

    void onGetHostInfoCompleted(HostInfoParser hostInfoParser);

    void onGetHostInfoFailed(int errorCode, String eoj);

    void onAdapterConfigFailed(int errorCode);

    void onWifiConnectFailed(int errorCode);

    void onGetHostInfoCanceled();

    /**
     * The fragment answers with requireActivity, which throws when it is detached.
     */
    Activity getHostActivity();
}
