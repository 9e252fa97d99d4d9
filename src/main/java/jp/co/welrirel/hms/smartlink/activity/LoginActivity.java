/*
 * Login screen that reads launch extras (mode, terms version, notification routing data), fills
 * the form from stored account info, and either logs in automatically or waits for input.
 * attemptLogin checks the typed id and password before proceedToLogin starts a LoginManager.
 * LoginManager reports back through onLoginSucceeded or onLoginError. On success the terms version
 * is saved and either the nickname screen or the appliance list opens, with the notification data
 * forwarded to the list, and this screen finishes. The submit button is clickable only while the
 * auto-login checkbox is checked.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.LoginManager;
import jp.co.welrirel.hms.smartlink.demo.DemoApplianceListActivity;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction.NotificationParams;

import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.ImageIds;
import smartlink.appliance.InputValidator;
import smartlink.appliance.IntegerIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

public class LoginActivity extends BaseActivity implements LoginManager.LoginListener {
    /**
     * Modes 1 and 2 prefill the login id and suppress auto-login; any other value, 0 by default,
     * allows auto-login from an active stored account.
     */
    private int executeMode = 0;
    protected Handler handler = null;
    private boolean launchFromNotif = false;
    private int applianceIdFromNotif = 0;
    private String toActivityFromNotif = "";
    private int notificationLog = 0;
    private String notificationType = "";
    private String notificationArea = "";
    private Map schemeParams = new HashMap();
    protected NotificationParams notificationParams;
    private String termsVersion;
    private Button submitButton;

    /**
     * Changes and returns the same intent. terms_version is added only when not null; onCreate
     * turns a missing value into "".
     */
    public static Intent createLoginIntent(Intent intent, int mode, String version) {
        intent.setAction("jp.co.welrirel.hms.smartlink.LOGIN");

        intent.putExtra("execute_mode", mode);
        if(version != null) {
            intent.putExtra("terms_version", version);
        }
        return intent;
    }

    private void hideBanner() {
        View banner = (View) findViewById(ViewIds.banner);
        if(banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoginSucceeded() {

        // Empty when no version was passed in, so nothing is saved in that case.
        if(!TextUtils.isEmpty(termsVersion)) {
            PrefStore.saveVermsVersion(LoginActivity.this, termsVersion);
        }
        String nickname = AppModel.getInstance().getNickname();

        ScreenNavigator navigator = ScreenNavigator.getInstance();
        // A null or empty nickname sends the user to the nickname screen; the notification data is
        // forwarded only on the appliance-list path.
        if ((nickname == null) || (nickname.length() == 0)) {
            navigator.openNickname(LoginActivity.this, true);
        } else {
            navigator.openApplianceListWithParams(LoginActivity.this, launchFromNotif, applianceIdFromNotif, toActivityFromNotif, notificationParams, notificationLog, notificationType, notificationArea, schemeParams);
            launchFromNotif = false;
        }
        finish();
    }

    @Override
    public void onLoginRequested() {
    }

    @Override
    public void onLoginError(String message, String errorCode) {

        // The banner is hidden once the user dismisses the error message.
        showMessage(message, new MessageCallback(){

            @Override
            public void onDismissed(int id) {

                hideBanner();
            }});
    }

    private void attemptLogin() {

        EditText emailEditText = (EditText)findViewById(ViewIds.loginIdEdit);

        EditText pwdEditText = (EditText)findViewById(ViewIds.passwordEdit);
        CheckBox activityCheckBox = (CheckBox)findViewById(ViewIds.activeCheckBox);
        // The id is trimmed and lower-cased before validation; the password is used exactly as
        // typed.
        final String email = emailEditText.getText().toString().trim().toLowerCase();
        final String password = pwdEditText.getText().toString();



        // 未入力チェック
        // アカウントID
        if(email.isEmpty()) {
            showMessage(getSelf().getString(StringIds2.requiredFormat, getString(StringIds2.loginIdLabel)));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.requiredFormat, getString(StringIds2.loginIdLabel)));
            return;
        }

        // パスワード
        if(password.isEmpty()) {
            showMessage(getSelf().getString(StringIds2.requiredFormat, getString(StringIds2.passwordLabel)));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.requiredFormat, getString(StringIds2.passwordLabel)));
            return;
        }

        // 文字列長チェック
        // アカウントID
        if(( email.length() > getResources().getInteger(IntegerIds.loginIdMaxLength) ) ||
                ( !InputValidator.isSingleByteNumOrAlphaOrSymbol(email) )) {
            showMessage(getSelf().getString(StringIds2.invalidInputMessage));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.invalidInputMessage));
            return;
        }

        // パスワード
        if(( password.length() < getResources().getInteger(IntegerIds.passwordMinLength) ) ||
                ( password.length() > getResources().getInteger(IntegerIds.passwordMaxLength) ) ||
                ( !InputValidator.isSingleByteNumOrAlpha(password))) {
            showMessage(getSelf().getString(StringIds2.invalidInputMessage));
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.invalidInputMessage));
            return;
        }

        // The id goes in through setModel and the checkbox state through setActive.
        ApplianceInfo info = new ApplianceInfo();

        info.setModel(email);
        info.setActive(activityCheckBox.isChecked());
        proceedToLogin(info);
    }

    private void openRegistration() {
        ScreenNavigator navigator = ScreenNavigator.getInstance();

        navigator.openIclubCreateAccount(this);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onCreate <<");

        // Returns before setContentView, so no views or listeners exist in that case.
        if (isRedirected()) {
            return ;
        }
        // 画面設定
        setContentView(LayoutIds2.activityLogin);

        termsVersion = getIntent().getStringExtra("terms_version");
        if(termsVersion == null) {
            termsVersion = "";
        }

        handler = new Handler();

        Intent intent = getIntent();
        // Missing extras fall back to false or 0, and toActivityFromNotif keeps "" when absent.
        // The two string extras may become null, and schemeParams may become null in place of its
        // empty map.
        if (intent != null){
            executeMode = getIntent().getIntExtra("execute_mode", 0);
            launchFromNotif       = intent.getBooleanExtra("extra_launch_from_notif", false);
            applianceIdFromNotif  = intent.getIntExtra("extra_applianceid_from_notif", 0);
            String str            = intent.getStringExtra("extra_to_activity_from_notif");
            if (str != null) toActivityFromNotif = str;
            notificationParams    = intent.getParcelableExtra("extra_notification_params");
            notificationLog       = intent.getIntExtra("extra_notification_log" , 0);
            notificationType      = intent.getStringExtra("extra_notification_type");
            notificationArea       = intent.getStringExtra("extra_notification_selected_area");
            schemeParams = (Map) intent.getSerializableExtra("extra_scheme_params");
        }
        // ユーザ情報登録ボタン押下
        Button registerButton = (Button)findViewById(ViewIds.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismissing flag is set before acting, so repeated taps do not start
                // registration twice.
                if(isDismissing() == false) {
                    setDismissing(true);

                    openRegistration();
                }
            }
        });

        // ログインボタン押下
        submitButton = (Button)findViewById(ViewIds.loginButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Logger.debugEnabled)
                    Logger.debug(getClass(),">> onClick <<");

                // Same guard as the register button, so a double tap runs attemptLogin only once.
                if(isDismissing() == false) {
                    setDismissing(true);

                    attemptLogin();
                }
            }
        });

        Button demoLoginButton = (Button)findViewById(ViewIds.demoButton);
        demoLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, DemoApplianceListActivity.class);
                startActivity(intent);
            }
        });

        final TextView betaVersionMsg = findViewById(ViewIds.agreementLink);
        betaVersionMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support/cloud/air/app_agreement.html"));
                startActivity(intent);
            }
        });


        // Runs last because it needs submitButton already assigned and executeMode already read.
        restoreLoginForm();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onNewIntent <<");

        super.onNewIntent(intent);
        if (intent != null){
            // Only the mode is refreshed from the new intent; the notification extras keep the
            // values read in onCreate.
            executeMode = intent.getIntExtra("execute_mode", 0);
        }

        restoreLoginForm();
    }

    private void restoreLoginForm() {
        AppModel appModel = AppModel.getInstance();
        ApplianceInfo login = appModel.getAccountInfo();

        // Falls back to the account loaded from storage when AppModel holds none in memory.
        if (login == null) login = appModel.loadCurrentAccountInfo();

        TextView loginId = (TextView)findViewById(ViewIds.loginIdEdit);

        TextView password = (TextView)findViewById(ViewIds.passwordEdit);

        // The id is prefilled only in modes 1 and 2; the password field is always cleared.
        if ((executeMode == 2) || (executeMode == 1)) {
            if ((login == null) || TextUtils.isEmpty(login.getModel()))
                loginId.setText("");
            else
                loginId.setText(login.getModel());
        } else {
            loginId.setText("");
        }
        password.setText("");

        CheckBox activityCheckBox = (CheckBox)findViewById(ViewIds.activeCheckBox);
        activityCheckBox.setChecked((login != null) && login.isActive());

        CheckBox autoLoginCheckBox = (CheckBox)findViewById(ViewIds.autoLoginCheckBox);
        // Submit starts disabled, and only the auto-login checkbox listener switches its
        // background and clickability.
        submitButton.setBackgroundResource(ImageIds.loginButtonDisabled);
        submitButton.setClickable(false);
        autoLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked) {
                    submitButton.setBackgroundResource(ImageIds.button_background_enabled);
                    submitButton.setClickable(true);
                } else {
                    submitButton.setBackgroundResource(ImageIds.loginButtonDisabled);
                    submitButton.setClickable(false);
                }
            }
        });
        // 自動ログイン
        if ((executeMode != 1) && (executeMode != 2) && (login != null) && login.isActive()) {
            proceedToLogin(login);
        } else {
            hideBanner();
        }
    }

    /**
     * Passes this activity as the listener, so the outcome arrives in onLoginSucceeded or
     * onLoginError.
     */
    private void proceedToLogin(final ApplianceInfo loginInfo) {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> toLogin <<");
        // As at the start, the stored account logs in with its terminal app id.
        new LoginManager(AppModel.getInstance().loadCurrentAccountInfo().getAddress(), this).login2();
    }
}
