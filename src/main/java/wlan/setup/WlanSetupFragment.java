/*
 * Lets the user enter an SSID, security type and password, checks them, and passes them to the
 * presenter to send. Presenter callbacks report RSA key, encryption or sending failures, and
 * success. Success replaces this fragment with the setup-complete screen, while failures show an
 * appliance-specific message. A failure that arrives while the fragment is paused is remembered in
 * rsaPubFailed or sendFailed and shown again by onResume. Dialog results come back through
 * onActivityResult, which either finishes the activity with result code 3 or re-enables the
 * connect button.
 */
package wlan.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.resources.LayoutIds;
import app.resources.MiscIds;
import app.resources.RawIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.debug.LogFlags;
import app.ui.ApplianceType;
import app.ui.BaseFragment;
import app.ui.MessageDialogFragment;
import app.net.ApplianceSettings;
import util.WifiUtils;
import setupcomplete.SetupCompleteFragment;

import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;

/**
 * WLAN設定化面を表すフラグメントクラスです。
 */
public class WlanSetupFragment extends BaseFragment<WlanSetupPresenter> implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, WlanSetupView, View.OnTouchListener, BaseFragment.RetryListener {

    public static final String LOG_TAG = "b";
    // リクエストコード
    private static final int REQUEST_WIFI_SETTING = 1;
    private static final int REQUEST_SEND_FAILED = 2;
    private static final int REQUEST_SEND_WIFIINFO_UNMATCH = 3;
    /**
     * On OK, REQUEST_WIFI_SETTING and REQUEST_MOVE_WIFI_SETTING end the screen; the two
     * send-related codes only re-enable the connect button.
     */
    private static final int REQUEST_MOVE_WIFI_SETTING = 4;

    /**
     * Set when a failure callback arrives; onResume checks them to show the failure again. They
     * are cleared only in onCreateView.
     */
    private boolean rsaPubFailed;
    private boolean sendFailed;

    // Keys for extra
    private static final String EXTRA_KEY_TRANSIT_FROM = "extra_key_transit_from";
    private static final String EXTRA_KEY_SSID = "extra_key_ssid";
    private static final String EXTRA_KEY_EOJ = "extra_key_eoj";
    private static final String EXTRA_KEY_WIFI5G = "extra_key_wifi5g";
    private static final String EXTRA_KEY_PRODUCTNAME = "extra_key_produce_name";

    // 入力項目部品
    private Button connectButton;
    private EditText ssidEdit, passwordEdit;
    private Spinner securitySpinner;
    private InputMethodManager inputMethodManager;
    private TextView hintView;
    private String applianceEoj;
    private String productName;
    /**
     * When true, the 5G hint text is hidden. Read from the arguments.
     */
    private boolean wifi5g = false;

    // RSA Key 取得処理失敗時のエラーコード、メッセージ
    private int errorCode;
    /**
     * Kept from onRsaPubFailed so that onResume can pass the same code and message when it calls
     * it again.
     */
    private String errorMessage;

    /**
     * Loaded from resources in onCreateView. A non-empty password shorter than this stops the send
     * with its own dialog.
     */
    private int minPasswordLength;

    /**
     * @return インスタンス化されたオブジェクト
     */
    public static WlanSetupFragment newInstance(int transitFrom, String ssid, String eoj, boolean wifi5g, String productName) {

        WlanSetupFragment fragment = new WlanSetupFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_KEY_TRANSIT_FROM, transitFrom);
        args.putString(EXTRA_KEY_SSID, ssid);
        args.putString(EXTRA_KEY_EOJ, eoj);
        args.putBoolean(EXTRA_KEY_WIFI5G, wifi5g);
        args.putString(EXTRA_KEY_PRODUCTNAME, productName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRsaPubCanceled() {
        if (LogFlags.logEnabled) {
            Log.d(LOG_TAG, "debug:onGetRsaPubCanceled");
        }
        // 何もしない
    }

    @Override
    public void onDataEncryptionFailed(int errorCode, String unused) {
        if (LogFlags.logEnabled) {
            Log.d(LOG_TAG, "debug:Data encryption is failed");
        }
    }

    @Override
    public void onRetry() {
        // Back pops this fragment only while Wi-Fi is connected. Otherwise the disconnected
        // message is shown, and an OK on it finishes the activity with result code 3.
        if (WifiUtils.isWifiConnected(requireActivity().getApplicationContext())) {
            // Back
            requireActivity().getSupportFragmentManager().popBackStack();
        } else {
            MessageDialogFragment.showForResultById(this, REQUEST_MOVE_WIFI_SETTING, StringIds.wifiDisconnected);
        }
    }

    @Override
    public void onRsaPubFailed(int code, String message) {
        if (LogFlags.logEnabled) {
            Log.d(LOG_TAG, "debug:onGetRsaPubFailed");
        }
        // Recorded before the paused check, so a failure that arrives in the background is not
        // lost.
        rsaPubFailed = true;
        this.errorCode = code;
        this.errorMessage = message;
        // A dialog is shown only while the inherited paused flag is false. When paused, only the
        // button is re-enabled, and onResume makes this call again.
        if (!paused) {
            ApplianceType at = ApplianceType.fromModel(applianceEoj, productName);

            int errorMessage = StringIds.setupFailed;
            // Air conditioners and air purifiers get their own messages; any other result of
            // fromModel keeps the generic text.
            if (at == ApplianceType.AIR_CONDITIONER) {
                errorMessage = StringIds.setupFailedAirConditioner;
            } else if (at == ApplianceType.AIR_PURIFIER) {
                errorMessage = StringIds.setupFailedAirPurifier;
            }

            // Using REQUEST_WIFI_SETTING means an OK on this message finishes the activity.
            MessageDialogFragment.showForResultById(this, REQUEST_WIFI_SETTING, errorMessage);
        } else {
            connectButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WIFI_SETTING:
            case REQUEST_MOVE_WIFI_SETTING: {
                // Only OK finishes; other results leave the screen as it is.
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    ApplianceSettings.setResultCode(requireContext(), 3);
                    // 自画面を終了
                    requireActivity().finish();
                }
                break;
            }
            case REQUEST_SEND_FAILED:
            case REQUEST_SEND_WIFIINFO_UNMATCH: {
                // 指定ボタン押下時に処理を継続
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    // The button was disabled in onClick before validation. It is enabled again
                    // only when the dialog returns OK.
                    connectButton.setEnabled(true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = RawIds.wlanSetup;

        final View rootView = inflater.inflate(
                layoutId, container, false);

        ScrollView scrollView = (ScrollView) rootView.findViewById(ViewIds.scrollView);
        // Touching the scroll area hides the soft keyboard through onTouch.
        scrollView.setOnTouchListener(this);

        // Toolbarの設定
        Toolbar toolbar = (Toolbar) rootView.findViewById(ViewIds.toolbar);
        toolbar.setTitle(StringIds.wlanSetupTitle);
        ((WlanAPListActivity) requireActivity()).setSupportActionBar(toolbar);
        ((WlanAPListActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Needed so that onOptionsItemSelected receives the home button press.
        setHasOptionsMenu(true);

        // パスワード表示チェック
        final CheckBox showPasswordBox = (CheckBox) rootView.findViewById(ViewIds.showPasswordCheck);
        showPasswordBox.setOnCheckedChangeListener(this);

        // SSID入力
        ssidEdit = (EditText) rootView.findViewById(ViewIds.ssidEdit);
        ssidEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

        // パスワード入力
        passwordEdit = (EditText) rootView.findViewById(ViewIds.passwordEdit);
        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // セキュリティ種別
        securitySpinner = (Spinner) rootView.findViewById(ViewIds.securitySpinner);
        // Starts at position 0 without animation. onClick compares the selected text against
        // entries 0 and 1 of the security-type resource, while the listener below treats position
        // 1 as OPEN.
        securitySpinner.setSelection(0, false);
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView parent, View view,
                    int pos, long id) {
                // 選択位置によりパスワード入力の可否を切り替え
                if (pos == 1/* OPENのポジション*/) {
                    // For OPEN, the password is cleared and locked, so no leftover text is sent.
                    passwordEdit.getText().clear();
                    passwordEdit.setFocusable(false);
                    passwordEdit.setEnabled(false);
                    showPasswordBox.setEnabled(false);
                } else {
                    passwordEdit.setFocusable(true);
                    passwordEdit.setEnabled(true);
                    // Touch-mode focus must be restored explicitly. setFocusable(false) also turns
                    // it off, and setFocusable(true) alone does not turn it back on.
                    passwordEdit.setFocusableInTouchMode(true);
                    showPasswordBox.setEnabled(true);
                }
            }

            public void onNothingSelected(AdapterView parent) {
                // Do nothing.
            }
        });

        // ArgumentBundle
        final Bundle b = getArguments();
        // The arguments must come from newInstance; a null bundle would throw here.
        applianceEoj = b.getString(EXTRA_KEY_EOJ);
        wifi5g = b.getBoolean(EXTRA_KEY_WIFI5G);
        productName = b.getString(EXTRA_KEY_PRODUCTNAME);

        minPasswordLength = getResources().getInteger(LayoutIds.minPasswordLength);

        // ボタンのイベントリスナ
        connectButton = (Button) rootView.findViewById(ViewIds.connectButton);
        connectButton.setOnClickListener(this);
        inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // 5G注意文言
        hintView = (TextView) rootView.findViewById(ViewIds.wifi5gHint);
        // The hint is hidden when the 5G flag is set and stays visible otherwise.
        if (wifi5g) {
            hintView.setVisibility(View.GONE);
        }

        // Presenter生成
        presenter = new WlanInfoPresenter(requireContext(), this);
        // The failure flags are cleared each time the view is rebuilt, so failures recorded
        // earlier are not replayed.
        rsaPubFailed = false;
        sendFailed = false;

        return rootView;
    }

    @Override
    public void onSendWlanInfoFailed() {
        if (LogFlags.logEnabled) {
            Log.d(LOG_TAG, "debug:sendWlanInfo connect failed");
            Toast.makeText(requireContext(), "SendWlanInfo失敗。", Toast.LENGTH_SHORT).show();
        }
        // Same paused handling as onRsaPubFailed; onResume replays this call while the flag is set
        // and rsaPubFailed is not.
        sendFailed = true;
        if (!paused) {
            // エラーダイアログ表示
            ApplianceType at = ApplianceType.fromModel(applianceEoj, productName);

            int errorMessage = StringIds.setupFailed;
            if (at == ApplianceType.AIR_CONDITIONER) {
                errorMessage = StringIds.setupFailedAirConditioner;
            } else if (at == ApplianceType.AIR_PURIFIER) {
                errorMessage = StringIds.setupFailedAirPurifier;
            }

            MessageDialogFragment.showForResultById(this, REQUEST_WIFI_SETTING, errorMessage);
        } else {
            connectButton.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbarのイベント
        if (item.getItemId() == android.R.id.home) {
                // Home goes through onRetry's Wi-Fi check instead of popping directly.
                onRetry();
            return true;
        } else {
            if(LogFlags.logEnabled){
                Log.d(LOG_TAG, "unexpected id is pressed.");
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int flg;
        // チェック状態に合せた入力タイプをセット
        if (isChecked) {
            // Checked gives TYPE_CLASS_TEXT with the visible-password variation, so characters
            // show; unchecked masks them again.
            flg = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;
        } else {
            flg = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
        }

        passwordEdit.setInputType(flg);
    }

    @Override
    public void onClick(View v) {
        if (ViewIds.connectButton == v.getId()) {
            // 入力値取得
            String ssid = ssidEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            final String[] security_table = getResources().getStringArray(MiscIds.securityTypes);
            final String auth;

            // Disabled for the whole attempt. It is enabled again by a dialog OK, by onPause, or
            // by a failure that arrives while paused.
            connectButton.setEnabled(false);

            // 選択セキュリティ種別の判定
            if (LogFlags.logEnabled) {
                Log.d(LOG_TAG, "selected Security: " + securitySpinner.getSelectedItem().toString());
                Log.d(LOG_TAG, "minimum: " + String.valueOf(minPasswordLength));
            }
            // Matches by displayed text: entry 1 maps auth to "OPEN", entry 0 maps it to null (not
            // set), and any other choice sends the selected text itself as auth.
            if (security_table[1].equals(securitySpinner.getSelectedItem().toString())) {
                // OPEN
                auth = "OPEN";
            } else if (security_table[0].equals(securitySpinner.getSelectedItem().toString())) {
                // 未設定
                auth = null;
            } else {
                auth = (String) securitySpinner.getSelectedItem();
            }

            if (LogFlags.logEnabled) {
                // The password is masked in this log line.
                Log.d("WLANINFO", ssid + ", " + "****" + "," + auth);
            }

            // パラメータチェック
            String error = getString(StringIds.inputErrorHeader);

            // Error lines are appended after the header, and a header with nothing appended means
            // the input passed. Example: an empty SSID and an empty password with a non-OPEN type
            // give the header plus two lines.
            if (ssid.length() == 0) {
                error += "\n" + getString(StringIds.ssidRequired);
            }
            // OPEN skips every password check, so an empty password is accepted.
            if ("OPEN".equals(auth)) {
                ;// オープンの場合なにもしない
            } else if (password.length() == 0) {
                error += "\n" + getString(StringIds.passwordRequired);
            } else if (password.length() < minPasswordLength) {
                // A too-short password returns at once with its own dialog. Any SSID error
                // collected above is then not shown.
                MessageDialogFragment.showForResult(this, REQUEST_SEND_WIFIINFO_UNMATCH, getString(StringIds.passwordTooShort));

                return;
            }

            // Any appended line makes error differ from the bare header.
            if (!getString(StringIds.inputErrorHeader).equals(error)) {
                MessageDialogFragment.showForResult(this, REQUEST_SEND_FAILED, error);
            } else {
                // WiFi情報送信
                presenter.sendWlanInfo(ssid, password, auth);
                // The values are handed over with sendWlanInfo before connect is called.
                presenter.connect();
            }
        } else {
            if(LogFlags.logEnabled) {
                Log.d(LOG_TAG, "unexpected Id is pressed.");
            }
            // NOP
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hides the keyboard and moves focus to the touched view. Returning false lets the scroll
        // view still handle the touch.
        inputMethodManager.hideSoftInputFromWindow(
                v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        v.requestFocus();
        return false;
    }

    //**********************************************
    // Android Life Cycle
    //**********************************************
    @Override
    public void onPause() {
        super.onPause();
        // Progress and message dialogs are dismissed on pause, which is why failures are recorded
        // and replayed in onResume. Re-enabling the button keeps it from staying disabled.
        dismissAllProgress();
        MessageDialogFragment.dismissAll(requireActivity());
        connectButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 中断中に発生したエラーを再表示する
        if (rsaPubFailed) {
            onRsaPubFailed(this.errorCode, this.errorMessage);
        } else if (sendFailed) {
            onSendWlanInfoFailed();
        }
    }

    @Override
    public void onSendWlanInfoSucceeded() {
        // Success swaps in SetupCompleteFragment with the same eoj and product name.
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state.
        if (LogFlags.logEnabled) {
            Log.d(LOG_TAG, "debug:sendWlanInfo connect succeeded");
            Toast.makeText(requireContext(), "SendWlanInfo成功。あとはB01に任せた。", Toast.LENGTH_SHORT).show();
        }
        // WLAN設定成功画面
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.fragmentContainer,
                        SetupCompleteFragment.newInstance(applianceEoj, productName),
                        SetupCompleteFragment.TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // getView is null once the view is destroyed, so the keyboard is hidden only while the
        // view exists.
        if (getView() != null) {
            // ソフトキーボードを閉じる
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getView().clearFocus();
        }
    }
}
