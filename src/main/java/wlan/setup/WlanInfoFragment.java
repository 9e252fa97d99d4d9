/*
 * Screen where the user enters the password and security type for the chosen access point and
 * starts sending them to the appliance. A tap on connect checks the password length, passes SSID,
 * password and security to the WlanInfoPresenter created in onCreateView, and calls connect(); the
 * presenter answers through the WlanSetupView callbacks. Success replaces this fragment with the
 * setup-complete screen. A failure sets rsaPubFailed or sendFailed and shows an error dialog whose
 * OK restores Wi-Fi, stores result code 3 and finishes the activity. If a failure arrives while
 * paused, the flags let onResume run the failure handler again.
 */
package wlan.setup;

import android.app.Activity;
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

import androidx.appcompat.widget.Toolbar;

import app.debug.LogFlags;
import app.resources.ArrayIds;
import app.resources.IntegerIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.ApplianceType;
import app.ui.BaseFragment;
import app.ui.MessageDialogFragment;
import app.net.ApplianceSettings;
import setupcomplete.SetupCompleteFragment;
import util.WifiUtils;

import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;

// APへの接続設定用Fragment
public class WlanInfoFragment extends BaseFragment<WlanSetupPresenter> implements CompoundButton.OnCheckedChangeListener , View.OnClickListener, View.OnTouchListener, WlanSetupView, BaseFragment.RetryListener {

    public static final String TAG = "e";

    private Spinner securitySpinner;
    private EditText passwordEdit;
    private Button connectButton;

    private InputMethodManager inputMethodManager;

    private int minPasswordLength;

    private String applianceEoj;
    private String productName;
    private boolean sendFailed ;
    private boolean rsaPubFailed;
    private int errorCode;
    private String errorMessage;

    /**
     * The bssid argument is stored under the SSID key, and onCreateView shows it while onClick
     * sends it as the SSID; modelCode is stored as the product name used for the appliance-type
     * lookup and the complete screen.
     */
    public static WlanInfoFragment newInstance(int transitFrom, String bssid, String eoj, String modelCode) {
        WlanInfoFragment fragment = new WlanInfoFragment();

        Bundle args = new Bundle();
        args.putInt("extra_key_transit_from", transitFrom);
        args.putString("extra_key_ssid", bssid);
        args.putString("extra_key_eoj", eoj);
        args.putString("extra_key_produce_name", modelCode);
        fragment.setArguments(args);

        return fragment;
    }

    // 公開鍵取得キャンセル時のコールバック
    @Override
    public void onRsaPubCanceled() {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:onGetRsaPubCanceled");
        }
    }

    // データ暗号化失敗時のコールバック
    @Override
    public void onDataEncryptionFailed(int errorCode, String errorMessage) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:Data encryption is failed");
        }
        // Encryption failures reuse the key-failure path, so they set rsaPubFailed and show the
        // same dialog.
        onRsaPubFailed(errorCode, errorMessage);
    }

    @Override
    public void onRetry() {
        // With Wi-Fi connected, popping the back stack returns to the previous screen; otherwise a
        // dialog with request code 3 is shown, and its OK ends setup in onActivityResult.
        if(WifiUtils.isWifiConnected(requireActivity().getApplicationContext())) {
            requireActivity().getSupportFragmentManager().popBackStack();
        } else {
            MessageDialogFragment.showForResultById(this, 3, StringIds.wifiNotConnectedMessage);
        }
    }

    // 公開鍵取得失敗時のコールバック
    @Override
    public void onRsaPubFailed(int errorCode, String errorMessage) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:onGetRsaPubFailed");
        }
        // Recorded so onResume can replay this failure with the same code and message; the flag is
        // reset only in onCreateView.
        rsaPubFailed = true;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        // paused is inherited from BaseFragment; while it is true no dialog is shown and only the
        // connect button is re-enabled, and the dialog appears once onResume calls back here.
        if (!this.paused) {
            // The message is chosen from the appliance type resolved from EOJ and product name:
            // air conditioner, air purifier, or a default text for any other type.
            ApplianceType applianceType = ApplianceType.fromModel(applianceEoj, productName);
            final int messageId;
            if (applianceType == ApplianceType.AIR_CONDITIONER) {

                messageId = StringIds.airConditionerErrorMessage;
            } else if (applianceType == ApplianceType.AIR_PURIFIER) {

                messageId = StringIds.airPurifierErrorMessage;
            } else {

                messageId = StringIds.defaultErrorMessage;
            }
            MessageDialogFragment.showForResultById(this, 1, messageId);
        } else {
            connectButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 3 come from the error dialog and the Wi-Fi-not-connected dialog and end the
        // setup on OK; code 2 comes from the too-short-password dialog and only re-enables the
        // button that onClick disabled.
        switch (requestCode) {
            case 1:
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // Wifiを元に戻す
                    WifiUtils.restoreWifiState(requireContext());

                    // セットアップ終了
                    ApplianceSettings.setResultCode(requireContext(), 3);

                    requireActivity().finish();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    connectButton.setEnabled(true);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.wlan_wlanap_wifi_info, container, false);

        TextView ssidText = (TextView) view.findViewById(ViewIds.ssidText);
        ssidText.setText(getArguments().getString("extra_key_ssid"));

        // スクロール時にキーボードを隠す
        ScrollView scroll = (ScrollView) view.findViewById(ViewIds.scrollView);
        // The touch listener hides the keyboard, and onTouch returns false so the scroll view
        // still scrolls.
        scroll.setOnTouchListener(this);

        // Toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(ViewIds.toolbar);
        toolbar.setTitle(StringIds.toolbarTitle);
        ((WlanAPListActivity) requireActivity()).setSupportActionBar(toolbar);
        ((WlanAPListActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Needed for onOptionsItemSelected to receive the Up button press.
        setHasOptionsMenu(true);

        // パスワード表示チェック
        final CheckBox showPassword = (CheckBox) view.findViewById(ViewIds.showPasswordCheck);
        showPassword.setOnCheckedChangeListener(this);

        // パスワード
        passwordEdit = (EditText) view.findViewById(ViewIds.passwordEdit);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        securitySpinner = (Spinner) view.findViewById(ViewIds.securitySpinner);
        // Passing false selects the first entry without animation; position 1 is treated as the
        // open, password-less entry both here and in onClick.
        securitySpinner.setSelection(0, false);
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 1 clears the password and disables the field and the show-password box;
                // any other position re-enables them, including focus in touch mode, which
                // setFocusable(false) had turned off.
                if (i == 1) {
                    passwordEdit.getText().clear();
                    passwordEdit.setFocusable(false);
                    passwordEdit.setEnabled(false);
                    showPassword.setEnabled(false);
                } else {
                    passwordEdit.setFocusable(true);
                    passwordEdit.setEnabled(true);
                    passwordEdit.setFocusableInTouchMode(true);
                    showPassword.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The minimum length comes from resources; onClick rejects shorter passwords unless
        // security is open.
        minPasswordLength = getResources().getInteger(IntegerIds.const_password_min_length);

        // 接続ボタン
        connectButton = (Button) view.findViewById(ViewIds.connectButton);
        connectButton.setOnClickListener(this);

        applianceEoj         = getArguments().getString("extra_key_eoj");
        productName          = getArguments().getString("extra_key_produce_name");

        inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // A new presenter is made with each view and reports back through this fragment's
        // callbacks.
        presenter = new WlanInfoPresenter(requireContext(), this);

        // A fresh view starts with no pending failure to replay.
        rsaPubFailed = false;
        sendFailed   = false;
        return view;
    }

    @Override
    public void onSendWlanInfoFailed() {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:sendWlanInfo connect failed");
            Toast.makeText(requireContext(), "SendWlanInfo失敗。", Toast.LENGTH_SHORT).show();
        }
        // Handled like onRsaPubFailed: the failure is flagged for onResume, a dialog is shown if
        // not paused, and otherwise the button is re-enabled.
        sendFailed = true;
        if (!this.paused) {
            ApplianceType applianceType = ApplianceType.fromModel(applianceEoj, productName);
            final int messageId;
            if (applianceType == ApplianceType.AIR_CONDITIONER) {

                messageId = StringIds.airConditionerErrorMessage;
            } else if (applianceType == ApplianceType.AIR_PURIFIER) {

                messageId = StringIds.airPurifierErrorMessage;
            } else {

                messageId = StringIds.defaultErrorMessage;
            }
            MessageDialogFragment.showForResultById(this, 1, messageId);
        } else {
            connectButton.setEnabled(true);
        }
    }

    // ホームボタン押下時は戻る処理、それ以外はsuperへ委譲
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like retry: it goes back when Wi-Fi is connected and shows the Wi-Fi
                // dialog otherwise.
                onRetry();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // パスワード表示切替
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the variation changes; TYPE_CLASS_TEXT is kept so the field stays a text field.
        int inputType = InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setInputType(inputType);
    }

    // 接続ボタン押下
    @Override
    public void onClick(View view) {
        if (ViewIds.connectButton == view.getId()) {
            String ssid = this.getArguments().getString("extra_key_ssid");
            String selectedPassword = passwordEdit.getText().toString();
            String selectedSecurity;
            String[] securityList = this.getResources().getStringArray(ArrayIds.const_security_list);
            // Disabled at once to block repeated taps; it is re-enabled by the password dialog's
            // OK, by onPause, or when a failure arrives while paused.
            connectButton.setEnabled(false);

            if (LogFlags.logEnabled) {
                Log.d(TAG, "selected Security: " + securitySpinner.getSelectedItem().toString());
                Log.d(TAG, "minimum: " + String.valueOf(minPasswordLength));
            }

            // Matching is by the displayed text of entry 1 in the security list: that entry gives
            // "OPEN", any other gives null.
            if (securityList[1].equals(securitySpinner.getSelectedItem().toString())) {
                selectedSecurity = "OPEN";
            } else {
                selectedSecurity = null;
            }

            if (LogFlags.logEnabled) {
                Log.d("WLANINFO", ssid + ", " + selectedSecurity);
            }

            // Openの場合はパスワードチェックスキップ
            if (!"OPEN".equals(selectedSecurity) && selectedPassword.length() < minPasswordLength) {
                MessageDialogFragment.showForResult(this, 2, getString(StringIds.passwordTooShort));
                return;
            }

            // 接続先/パスワード/暗号化状態を記憶する
            ((WlanSetupPresenter) this.presenter).sendWlanInfo(ssid, selectedPassword, selectedSecurity);

            // 公開鍵を取得して暗号化して送信
            ((WlanSetupPresenter) this.presenter).connect();
        }
    }

    // タッチ時にキーボードを隠す
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Hides the soft keyboard on any touch of the scroll view and moves focus to the touched
        // view, away from the password field.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        view.requestFocus();

        return false;
    }

    // フラグメント停止時
    @Override
    public void onPause() {
        super.onPause();
        // Progress and dialogs are dismissed on pause; a pending failure is shown again from
        // onResume through the flags.
        this.dismissAllProgress();
        MessageDialogFragment.dismissAll(requireActivity());
        // Re-enabled so the user can try again after returning.
        connectButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replays at most one stored failure, checking the key failure first.
        if (rsaPubFailed) {
            onRsaPubFailed(errorCode, errorMessage);
        } else if (sendFailed) {
            onSendWlanInfoFailed();
        }
    }

    // 接続成功時、家電画面へ遷移
    @Override
    public void onSendWlanInfoSucceeded() {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:sendWlanInfo connect succeeded");
            Toast.makeText(requireContext(), "SendWlanInfo成功。あとはB01に任せた。", Toast.LENGTH_SHORT).show();
        }
        // commitAllowingStateLoss lets the replace go ahead even if this callback arrives after
        // the activity has saved its state, where commit() would throw.
        requireActivity().getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, SetupCompleteFragment.newInstance(applianceEoj, productName), SetupCompleteFragment.TAG).commitAllowingStateLoss();
    }

    // フラグメント描画終了時
    @Override
    public void onStop() {
        super.onStop();

        // getView() is null once the view is destroyed, so the keyboard and focus are handled only
        // while the view exists.
        if (getView() != null) {
            // キーボードが出ていれば隠す
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // フォーカスを解除
            getView().clearFocus();
        }
    }
}
