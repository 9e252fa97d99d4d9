/*
 * Hosts the confirmation screen shown after host information has been read over the appliance
 * access point. createIntent copies five values out of a HostInfoParser into extras, and onCreate
 * reads them back under the same keys, picks a theme from the stored appliance kind and places a
 * HostInfoResultFragment in the container. Back presses never close the activity directly; they
 * are handed to whichever visible fragment implements RetryListener.
 */
package jp.co.welrirel.android.cocoro.wlanap.view;

import android.content.Context;
import android.content.Intent;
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
import wlan.setup.HostInfoResultFragment;

import java.util.List;

/**
 * WifiAp接続後の情報取得からの確認画面をホストするアクティビティ
 */

public class GetHostInfoResultActivity extends ThemedActivity {
    public final static String TAG = GetHostInfoResultActivity.class.getSimpleName();

    /**
     * Only the parser's values travel in the Intent, not the parser itself, and each key here must
     * match the one onCreate reads.
     */
    public static Intent createIntent(Context context, HostInfoParser hostInfoParser) {
        Intent intent = new Intent(context, GetHostInfoResultActivity.class);
        intent.putExtra("extra_key_eoj", hostInfoParser.getEoj());
        intent.putExtra("extra_key_produce_name", hostInfoParser.getProduceName());
        intent.putExtra("extra_key_mac", hostInfoParser.getMac());
        intent.putExtra("extra_key_ssid", hostInfoParser.getSsid());
        intent.putExtra("extra_key_router_wifi5g", hostInfoParser.isRouterWifi5g());
        return intent;
    }

    @Override
    public void onBackPressed() {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "onBackPressed.");
        }
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        // With no visible RetryListener fragment, back does nothing at all, because
        // super.onBackPressed is never called.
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
        // The theme is applied before setContentView so the layout inflates with it; a null or
        // unrecognised kind falls through to the default theme.
        String theme = ApplianceSettings.getApplianceKind(this);
        if (TextUtils.equals(theme, "kitchen")) {
            setTheme(StyleIds.kitchenTheme);
        } else if (TextUtils.equals(theme, "wash")) {
            setTheme(StyleIds.washTheme);
        } else {
            setTheme(StyleIds.defaultTheme);
        }
        setContentView(RawIds.activityGetHostInfoResult);

        String eoj = getIntent().getStringExtra("extra_key_eoj");
        String produce_name = getIntent().getStringExtra("extra_key_produce_name");
        String mac = getIntent().getStringExtra("extra_key_mac");
        String ssid = getIntent().getStringExtra("extra_key_ssid");
        // A missing extra reads as false, meaning not a 5 GHz router.
        boolean routerWifi5g = getIntent().getBooleanExtra("extra_key_router_wifi5g", false);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.fragmentContainer, HostInfoResultFragment.newInstance(eoj, produce_name, mac, ssid, routerWifi5g), HostInfoResultFragment.LOG_TAG)
                    .addToBackStack(null)
                    .commit();
        }

    }
}
