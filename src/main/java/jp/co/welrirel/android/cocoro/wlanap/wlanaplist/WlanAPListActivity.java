/*
 * Hosts the access-point list step of Wi-Fi setup. createIntent and onCreate carry the start mode,
 * appliance name, 5 GHz flag and product name through extras into a WlanAPListFragment. Once the
 * fragment has read host information it calls startGetHostInfoResult, which opens
 * GetHostInfoResultActivity under request 103. A cancelled result brings back a fresh list
 * fragment in SELECT mode, while OK passes RESULT_OK upward and closes this activity. Back presses
 * go to visible RetryListener fragments instead of closing the screen.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.debug.LogFlags;
import app.resources.RawIds;
import app.resources.StyleIds;
import app.resources.ViewIds;
import app.transport.HostInfoParser;
import app.ui.BaseFragment;
import app.ui.ThemedActivity;
import app.net.ApplianceSettings;

import java.util.List;

import jp.co.welrirel.android.cocoro.wlanap.view.GetHostInfoResultActivity;

/**
 * WifiAP接続のための画面をホストするアクティビティ
 */

public class WlanAPListActivity extends ThemedActivity implements WlanAPListFragment.OnListFragmentInteractionListener {
    public final static String TAG = WlanAPListActivity.class.getSimpleName();
    /**
     * Holds an ApListMode ordinal; when the extra is missing, onCreate falls back to the AUTO
     * mode.
     */
    private int transitFrom;
    private String applianceName;
    private boolean wifi5g = false;
    private String produceName;

    /**
     * Static, so it is shared by every instance; the fragment reads it only to log its SSID in
     * ALL_AP mode.
     */
    public static WifiConfiguration lastWifiConfig = null;

    public static Intent createIntent(Context context, int transit, String deviceName, boolean isWifi5g, String produceName) {
        Intent intent = new Intent(context, WlanAPListActivity.class);
        intent.putExtra("extra_key_transit_from", transit);
        intent.putExtra("extra_key_applianceName", deviceName);
        intent.putExtra("extra_key_wifi5g", isWifi5g);
        intent.putExtra("extra_key_produce_name", produceName);
        return intent;
    }

    /**
     * Only logs; the adapter calls it after a row click has already been handled by the item
     * listener.
     */
    @Override
    public void onListFragmentInteraction() {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "onListFragmentInteraction");
        }
    }

    public void startGetHostInfoResult(HostInfoParser parser) {
        Intent intent = GetHostInfoResultActivity.createIntent(this, parser);
        // Request code 103 must match the check in onActivityResult.
        startActivityForResult(intent, 103);
    }


    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "askPermissionDialogResults: request=" + requestCode + ", result=" + resultCode);
        }
        if (requestCode == 103) { // getHostInfoResult
            if (resultCode == RESULT_CANCELED) {
                // A cancel always returns to SELECT mode, even when the screen began in AUTO, so
                // the user picks an AP instead of reconnecting automatically;
                // commitAllowingStateLoss avoids the exception a plain commit throws if the state
                // has already been saved when the result arrives.
                getSupportFragmentManager().beginTransaction()
                        .replace(ViewIds.fragmentContainer, WlanAPListFragment.newInstance(WlanAPListFragment.ApListMode.ONLY_SHARP_AP_SELECT.ordinal(), applianceName, wifi5g, produceName), WlanAPListFragment.TAG)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            } else if (resultCode == RESULT_OK) {
                // Passes success on to whoever started this activity.
                setResult(RESULT_OK);
                finish();
            } else {
                if (LogFlags.logEnabled) {
                    Log.d(TAG, "No Operation maybe occured.");
                }
            }
        }
    }
    

    @Override
    public void onBackPressed() {
        // Same routing as the result screen: only visible RetryListener fragments get onRetry, and
        // the default back action is never run.
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment instanceof BaseFragment.RetryListener) {
                if (fragment.isVisible()) {
                    ((BaseFragment.RetryListener)fragment).onRetry();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String theme = ApplianceSettings.getApplianceKind(this);
        if (TextUtils.equals(theme, "kitchen")) {
            setTheme(StyleIds.kitchenTheme);
        } else if (TextUtils.equals(theme, "wash")) {
            setTheme(StyleIds.washTheme);
        } else {
            setTheme(StyleIds.defaultTheme);
        }
        setContentView(RawIds.activityWlanApList);

        transitFrom = getIntent().getIntExtra("extra_key_transit_from", WlanAPListFragment.ApListMode.ONLY_SHARP_AP_AUTO.ordinal());
        applianceName = getIntent().getStringExtra("extra_key_applianceName");
        wifi5g = getIntent().getBooleanExtra("extra_key_wifi5g", false);
        produceName = getIntent().getStringExtra("extra_key_produce_name");
        // The extras are read again on every creation, but the fragment is added only the first
        // time; after recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(ViewIds.fragmentContainer, WlanAPListFragment.newInstance(transitFrom, applianceName, wifi5g, produceName), WlanAPListFragment.TAG)
                    .commit();
        }
    }
}
