/*
 * Shows the host information of a found appliance: its type description, product name, SSID and,
 * only when logging is enabled, its MAC address. Two buttons either open the access-point list or
 * finish the activity. The fragment must be built with newInstance so that onCreateView can read
 * its arguments. Going back asks for confirmation first. Dialogs report back through
 * onActivityResult, which stores a result code in ApplianceSettings and finishes the hosting
 * activity.
 */
package wlan.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.resources.DrawableIds;
import app.resources.RawIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.debug.LogFlags;
import app.ui.ApplianceType;
import app.ui.BaseFragment;
import app.ui.ConfirmDialogFragment;
import app.ui.MessageDialogFragment;
import app.ui.Presenter;
import app.net.ApplianceSettings;
import util.WifiUtils;

import jp.co.welrirel.android.cocoro.wlanap.view.GetHostInfoResultActivity;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListFragment;

/**
 * HOST情報を表示するためのFragmentクラスです。
 */
public class HostInfoResultFragment extends BaseFragment<Presenter> implements View.OnClickListener, BaseFragment.RetryListener {

    public static final String LOG_TAG = "a";

    // リクエストコード
    private final static int REQUEST_WIFI_SETTING = 1;
    /**
     * Returned by the back-confirmation dialog opened in onRetry. REQUEST_WIFI_SETTING above is
     * returned by the Wi-Fi disconnected message.
     */
    private final static int REQUEST_ELEVATE = 2;

    // Keysforextra
    private static final String EXTRA_KEY_EOJ = "extra_key_eoj";
    /**
     * These argument keys are shared by newInstance and onCreateView. Both must use the same
     * strings, or the fields read back as null or false.
     */
    private static final String EXTRA_KEY_PRODUCTNAME = "extra_key_produce_name";
    private static final String EXTRA_KEY_MAC = "extra_key_mac";
    private static final String EXTRA_KEY_SSID = "extra_key_ssid";
    private static final String EXTRA_KEY_ROUTER_WIFI5G = "extra_key_router_wifi5g";

    // テキスト表示のための部品
    private TextView macText;

    /**
     * Read from the arguments in onCreateView and passed on to the access-point list.
     */
    private boolean routerWifi5g = false;

    private String eoj;
    private String productName;
    private String mac;
    private String ssid;
    private ApplianceType applianceType;


    /**
     * @return インスタンス化されたオブジェクト
     */
    public static HostInfoResultFragment newInstance(String eoj, String productName,
                                                     String mac, String ssid, boolean router5gFlag) {
        // All values go into the argument bundle, which Android keeps across fragment recreation.
        HostInfoResultFragment fragment = new HostInfoResultFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_KEY_EOJ, eoj);
        args.putString(EXTRA_KEY_PRODUCTNAME, productName);
        args.putString(EXTRA_KEY_MAC, mac);
        args.putString(EXTRA_KEY_SSID, ssid);
        args.putBoolean(EXTRA_KEY_ROUTER_WIFI5G, router5gFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRetry() {
        // Asks before leaving; the answer comes back to onActivityResult under REQUEST_ELEVATE.
        // The toolbar home button also uses this method.
        ConfirmDialogFragment.showForResult(this, REQUEST_ELEVATE, "", getString(StringIds.backConfirmMessage),
                getString(StringIds.backConfirmPositive), getString(StringIds.backConfirmNegative));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Reached after the Wi-Fi disconnected message closes. resultCode is not checked here,
            // so this case always records result code 5 and ends the screen.
            case REQUEST_WIFI_SETTING: {
                WifiUtils.enableWifi(requireContext());
                ApplianceSettings.setResultCode(requireContext(), 5);
                // 自画面を終了
                requireActivity().finish();
                break;
            }
            case REQUEST_ELEVATE: {
                // Only a positive answer leaves; any other result keeps the user on this screen.
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    // If Wi-Fi is down when the user leaves, the message is shown instead. Its
                    // result lands in the case above and ends with result code 5 rather than 4.
                    if (!WifiUtils.isWifiConnected(requireActivity().getApplicationContext())) {
                        MessageDialogFragment.showForResultById(this, REQUEST_WIFI_SETTING, StringIds.wifiDisconnected);
                    } else {
                        WifiUtils.enableWifi(requireContext());
                        ApplianceSettings.setResultCode(requireContext(), 4);
                        // 自画面を終了
                        requireActivity().finish();
                    }
                }
                break;
            }
            default: {
                // Request codes other than the two above go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(RawIds.hostInfoResult, container, false);
        // Toolbarの設定
        Toolbar toolbar = (Toolbar) fragmentView.findViewById(ViewIds.toolbar);
        // The casts below require the hosting activity to be GetHostInfoResultActivity; any other
        // host throws ClassCastException.
        toolbar.setTitle(StringIds.hostInfoTitle);
        ((GetHostInfoResultActivity) requireActivity()).setSupportActionBar(toolbar);
        ((GetHostInfoResultActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((GetHostInfoResultActivity) requireActivity()).getSupportActionBar().setHomeAsUpIndicator(DrawableIds.actionBarIcon);
        // Needed so that onOptionsItemSelected receives the home button press.
        setHasOptionsMenu(true);

        // getArguments is null unless the fragment was built by newInstance, and the reads below
        // would then throw.
        Bundle b = getArguments();
        eoj = b.getString(EXTRA_KEY_EOJ);
        productName = b.getString(EXTRA_KEY_PRODUCTNAME);
        mac = b.getString(EXTRA_KEY_MAC);
        ssid = b.getString(EXTRA_KEY_SSID);
        routerWifi5g = b.getBoolean(EXTRA_KEY_ROUTER_WIFI5G);

        // The type is derived from both eoj and productName, and its description fills the
        // appliance text.
        applianceType = ApplianceType.fromModel(eoj, productName);

        TextView text_apl_product, text_product_name, ssid_text;
        macText = (TextView) fragmentView.findViewById(ViewIds.macText);
        TextView macAddressLabel = (TextView) fragmentView.findViewById(ViewIds.macLabel);
        text_apl_product = (TextView) fragmentView.findViewById(ViewIds.applianceText);
        text_apl_product.setText(applianceType.getDescription(requireContext()));
        text_product_name = (TextView) fragmentView.findViewById(ViewIds.productNameText);
        text_product_name.setText(productName);

        macText.setText(mac);
        ssid_text = (TextView) fragmentView.findViewById(ViewIds.ssidText);
        ssid_text.setText(ssid);
        // MACアドレスはデバッグ時のみ表示
        int logVisibility = LogFlags.logEnabled ? View.VISIBLE : View.GONE;
        macText.setVisibility(logVisibility);
        macAddressLabel.setVisibility(logVisibility);
        // ボタンのイベントリスナ
        Button setupButton = (Button) fragmentView.findViewById(ViewIds.setupButton);
        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        setupButton.setOnClickListener(this);
        Button searchAPButton = (Button) fragmentView.findViewById(ViewIds.searchApButton);
        searchAPButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbarのイベント
        if (item.getItemId() == android.R.id.home) {
                // Home goes through the confirmation dialog rather than leaving directly.
                onRetry();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // WIFI接続チェック
        if (!WifiUtils.isWifiConnected(requireActivity().getApplicationContext())) {
            MessageDialogFragment.showForResultById(this, REQUEST_WIFI_SETTING, StringIds.wifiDisconnected);
            return;
        }
        if (id == ViewIds.searchApButton) {
            if (LogFlags.logEnabled) {
                Log.d("ApplianceName", applianceType.getName(requireContext()));
            }
            // Opens the list in ALL_AP mode, passed as its ordinal, together with the eoj, the
            // router 5G flag and the product name from the arguments.
            Intent it = WlanAPListActivity.createIntent(requireContext(), WlanAPListFragment.ApListMode.ALL_AP.ordinal(), eoj,
                    routerWifi5g, productName);
            startActivity(it);
        } else if (id == ViewIds.setupButton) {
            // Wi-Fi is re-enabled only on API level M and later; older versions just finish. No
            // result code is stored on this path, unlike the dialog paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WifiUtils.enableWifi(requireContext());
            }
            // 自画面を終了
            requireActivity().finish();
        } else {
            if (LogFlags.logEnabled) {
                Log.d(LOG_TAG, "No operation is running.");
            }
        }
    }
}
