/*
 * Runs the interactive sign-in flow for an account request. It reads LoginParams from the
 * launching intent, creates a CloudLinkManager that reports back through one listener, and on the
 * first onResume picks one of four starts: a login screen, a logout screen, an HMS login or a
 * login check. Each finished step reaches the listener, which starts the next one, and an intent
 * delivered to onNewIntent continues the flow between step 1 and step 2. Flags on the activity
 * record where the flow stands between these callbacks. The flow closes through finish, which
 * answers the AccountAuthenticatorResponse once with the stored result, an error or a cancel.
 */
package jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import authenticator.LoginParams;
import authenticator.LoginState;
import logging.Logger;
import logging.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;
import resources.AppStrings;
import http.HttpErrorException;
import ui.LoginFragmentFactory;
import ui.LogoutFragmentFactory;

/**
 * CocoroMembersログイン画面を表示するActivity
 *
 * CocoroMembersログイン画面を表示し、結果を呼び出し元に返します。
 */
public class CocoroIDLoginActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(CocoroIDLoginActivity.class.getSimpleName());

    /**
     * Fragment tags used when replacing the content view; onBackPressed looks up loginTag to
     * decide whether back is allowed.
     */
    private final String loginTag = "LOGIN";
    private final String logoutTag = "LOGOUT";

    private Context appContext = null;
    private ProgressDialog progressDialog = null;

    /**
     * Taken from the launching intent and answered only in finish; it is set to null after
     * answering, so a second finish call sends nothing.
     */
    private AccountAuthenticatorResponse authenticatorResponse;
    private CloudLinkManager helper = null;
    /**
     * On success resultExtras is set; on failure error is set. finish checks resultExtras first,
     * so a success result wins even if an error was also recorded.
     */
    private Bundle resultExtras;
    private LoginError error;

    /**
     * True only on a fresh create with no saved state, and cleared on the first onResume, so the
     * first screen is chosen once and is not added again after the activity is recreated.
     */
    private boolean initialScreenPending = false;
    /**
     * Set when STEP1 or HMS_LOGIN1_STEP1 finishes and the flow is waiting for the step-2 intent;
     * cleared by onNewIntent when that intent arrives, or by onResume when the activity comes back
     * without it.
     */
    private boolean betweenSteps = false;
    /**
     * Set after UNLINK finishes, so that the next intent without query parameters continues to
     * goNext(UNLINK) instead of closing the activity.
     */
    private boolean unlinkPending = false;
    private LoginParams loginParams = null;
    private CloudLinkManager.LinkListener helperListener = null;

    private Handler handler = new Handler();

    /**
     * Activityの終了処理
     */
    @Override
    public void finish() {
        log.info("finish");
        // With no response object, for example on a launch without the account extra, nothing is
        // reported and the activity simply closes.
        if (null != authenticatorResponse) {
            if (resultExtras != null) {
                // 通信結果の返却
                log.info("response onResult");
                authenticatorResponse.onResult(resultExtras);
            } else if (error != null) {
                // エラー結果の返却
                log.info("response onError");
                authenticatorResponse.onError(error.code, error.message);
            } else {
                // ログイン画面を閉じる時
                log.info("response onError(cancel)");
                // Neither a result nor an error means the user left the screen, which is reported
                // to AccountManager as a cancel.
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authenticatorResponse = null;
        }

        super.finish();
    }

    /**
     * バックキーの制御
     */
    @Override
    public void onBackPressed() {
        // Back is allowed when no login fragment is showing, when there are no params, or when the
        // params permit it; otherwise a toast is shown and the activity stays open.
        if ((getFragmentManager().findFragmentByTag(loginTag) == null) ||
                (loginParams == null) ||
                loginParams.canGoBack()) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, getString(AppStrings.BACK_BLOCKED), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Activityの作成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.info("onCreate");
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        // Only on the first creation; after recreation the fragment manager restores the fragment
        // that was already showing.
        if (savedInstanceState == null) {
            initialScreenPending = true;
        }

        // 呼び出し元がInteractiveの認証を指定した場合、認証しないエラーを通知するために取得(レスポンスを使用するタイミングは認証終了時)
        authenticatorResponse = (AccountAuthenticatorResponse) getIntent()
                .getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // onRequestContinued tells AccountManager the request is being handled on screen; the real
        // answer is sent later in finish.
        if (authenticatorResponse != null) {
            authenticatorResponse.onRequestContinued();
        }

        loginParams = new LoginParams(getIntent().getExtras());

        if (isUiAllowed()) {
            int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
            int lightStatusBar = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light-status-bar bit is OR-ed into the current flags so the other visibility
            // bits are kept.
            newUiOptions |= lightStatusBar;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }

        //連携処理のイベントハンドラ
        helperListener = new CloudLinkManager.LinkListener() {
            @Override
            public void onResult(CloudLinkManager.LinkStep type, int result, Exception ex) {
                log.debug("Helper onEnd type : {}, result : {}", type.toString(), result);
                // ネットワークエラー時にバックグラウンドで行うAPIエラーは無視
                if ((!type.equals(CloudLinkManager.LinkStep.GETUSERNAME) &&
                        !type.equals(CloudLinkManager.LinkStep.CHECKLOGIN)) &&
                        (result < 0)) {
                    hideProgress();
                    if ((loginParams != null) && loginParams.shouldShowError()) {
                        Toast.makeText(appContext, isNetworkAvailable() ? AppStrings.NETWORK_ERROR_CONNECTED : AppStrings.NETWORK_ERROR_DISCONNECTED, Toast.LENGTH_LONG).show();
                    }

                    reportError(result, ex);

                    goBackActivity(false);

                    return;
                }
                // Regular chain: STEP2, then GETCLOUDKEY, then GETUSERNAME, after which either HMS
                // login starts or the flow returns success. HMS chain: HMS_LOGIN1_STEP2, then
                // HMS_GETCLOUDKEY, then HMS_LOGIN2 when a second login is required. Cases that
                // break out of the switch fall through to the success return at the end.
                switch (type) {
                    // 認証後処理
                    case STEP1:
                    case HMS_LOGIN1_STEP1:
                        // Step 1 does not finish the activity; it marks that the step-2 intent is
                        // now awaited in onNewIntent.
                        betweenSteps = true;
                        return;
                    case STEP2:
                        // The logout screen replaces the content before the cloud-key fetch
                        // starts, so it is already showing while the remaining steps run.
                        Fragment f = LogoutFragmentFactory.create(helper);
                        getFragmentManager().beginTransaction()
                                .replace(android.R.id.content, f, logoutTag)
                                .commit();

                        helper.fetchCloudKey();
                        return;
                    case GETCLOUDKEY:
                        helper.fetchUserName();
                        return;
                    case GETUSERNAME:
                        if ((loginParams != null) && loginParams.isHmsEnabled()) {
                            startHmsLogin();
                            return;
                        }
                        break;
                    case CHECKLOGIN:
                        hideProgress();
                        goNext(CloudLinkManager.LinkStep.CHECKLOGIN);
                        return;
                    // 連携解除後処理
                    case UNLINK:
                        // The activity stays open after unlinking; the next intent without query
                        // parameters, handled in onNewIntent, continues with goNext(UNLINK).
                        Toast.makeText(appContext, AppStrings.UNLINKED, Toast.LENGTH_SHORT).show();
                        hideProgress();
                        unlinkPending = true;
                        return;
                    case HMS_LOGIN1_STEP2:
                        if ((loginParams != null) && loginParams.isHmsEnabled()) {
                            String token = "";
                            if (loginParams != null) {
                                // The HMS token from the launch params is handed to the HMS
                                // cloud-key fetch; if the params were null it would stay an empty
                                // string.
                                token = loginParams.getHmsToken();
                            }
                            helper.fetchHmsCloudKey(token);
                            return;
                        }
                        break;
                    case HMS_GETCLOUDKEY:
                        // When no second HMS login is required, the flow ends here with success.
                        if ((loginParams != null) && loginParams.isHmsLogin2Required()) {
                            helper.loginHms();
                            return;
                        }
                        break;
                    case HMS_LOGIN2:
                        break;
                    default:
                        // Steps not listed here end the callback without finishing the activity.
                        return;
                }

                // 認証結果として呼び出し元に必要な情報の返却
                hideProgress();
                goBackActivity(true);
            }

            @Override
            public void onStepStart(CloudLinkManager.LinkStep type) {
                log.verbose("Helper onStart type : {}", type.toString());
                // Every step except GETUSERNAME asks for progress; CHECKLOGIN gets the checking
                // text and the others get the logging-in text. Because showProgress does nothing
                // while a dialog is already open, the first message stays on screen.
                if (!type.equals(CloudLinkManager.LinkStep.GETUSERNAME)) {
                    Resources res = getResources();
                    showProgress(type.equals(CloudLinkManager.LinkStep.CHECKLOGIN) ?
                            res.getString(AppStrings.CHECKING_LOGIN)
                            : res.getString(AppStrings.LOGGING_IN));
                }
            }
        };

        // Each value stays null if the params are null and is passed that way to the manager.
        String serviceName = null;
        if (loginParams != null) {
            serviceName = loginParams.getServiceName();
        }
        String cloudKeyClientId = null;
        if (loginParams != null) {
            cloudKeyClientId = loginParams.getSiteId();
        }
        String hmsSiteId = null;
        if (loginParams != null) {
            hmsSiteId = loginParams.getHmsSiteId();
        }
        String userAgent = null;
        if (loginParams != null) {
            userAgent = loginParams.getUserAgent();
        }
        log.debug("serviceName : {}, exsiteId : {}, hms exsiteId : {}, userAgent : {}", serviceName, cloudKeyClientId, hmsSiteId, userAgent);

        // The listener reads the helper field when a callback runs, so this assignment must happen
        // before any step is started.
        helper = new CloudLinkManager(appContext, serviceName, cloudKeyClientId, hmsSiteId, userAgent, helperListener);

        //起動時のキー設定
        String cloudKey = null;
        if (loginParams != null) {
            cloudKey = loginParams.getCloudKey();
        }
        // Only a non-empty key from the launch params overwrites the stored cloud key; a missing
        // or empty value leaves the stored one untouched.
        if (cloudKey != null && !cloudKey.isEmpty()) {
            log.verbose("cloudKey : {}", "(hidden)");
            CocoroIdPrefs.setCloudKey(appContext, cloudKey);
        }
    }

    /**
     * Activityの削除
     */
    @Override
    public void onDestroy() {
        log.info("onDestroy");
        // Releases the custom-tabs binding made by startHmsLogin or startLogoutFlow.
        helper.unbindCustomTabs();
        handler.removeCallbacks(null);
        super.onDestroy();
    }

    /**
     * インテント処理
     * @param intent CocoroMembersからの結果を受け取るインテント
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log.verbose("onNewIntent  Intent = {}", intent.getData());

        // Three cases. An intent with no data is ignored. Data without query parameters either
        // continues a pending unlink or closes the activity, which is reported as a cancel unless
        // a result or error was already set. Data with query parameters is step 2, sent to the HMS
        // handler when the host is "hms-login" and to the regular handler otherwise.
        if (intent.getData() == null) {
            // 何もしない
        } else if (intent.getData().getQueryParameterNames().isEmpty()) {
            if (!unlinkPending) {
                log.info("return(unknown intent)");
                finish();
                return;
            }

            unlinkPending = false;
            goNext(CloudLinkManager.LinkStep.UNLINK);
        } else {
            if (intent.getData().getHost().equals("hms-login")) {
                helper.handleHmsStep2Intent(intent);
            } else {
                helper.handleStep2Intent(intent);
            }
            // Android always pauses an activity before delivering a new intent, so onNewIntent
            // runs before the next onResume. Clearing the flag here stops that onResume from
            // treating the return as an abandoned step 1.
            betweenSteps = false;
            log.verbose("onNewIntent isBetweenStep1andStep2 = {}", betweenSteps);
        }
    }

    /**
     * 休止処理
     */
    @Override
    public void onPause() {
        super.onPause();
        log.info("onPause");
    }

    /**
     * 再開処理
     */
    @Override
    public void onResume() {
        super.onResume();
        log.verbose("onResume isBetweenStep1andStep2 = {}", betweenSteps);

        // Still waiting for step 2 on resume means the user came back without the step-2 intent
        // arriving. Progress is hidden; without UI the activity finishes with a cancel result, and
        // with UI it stays on the current screen.
        if (betweenSteps) {
            hideProgress();
            betweenSteps = false;

            if (!isUiAllowed()) {
                // Posted instead of run directly, so the activity finishes after onResume has
                // returned.
                handler.post(cancelRunnable);
                return;
            }
        }

        if (initialScreenPending) {
            initialScreenPending = false;
            showInitialScreen();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.verbose("onStart between : {}", betweenSteps);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.info("onStop");
    }

    /**
     * 結果をセットして呼び出し元に戻る
     * @param isSuccess 成功時はtrue
     */
    private void goBackActivity(Boolean isSuccess) {
        log.verbose("goBackActivity: isSuccess = {}", isSuccess);

        // Stays RESULT_CANCELED unless isSuccess is true; on failure no result extras are set, so
        // finish reports the recorded error or a cancel.
        int result = Activity.RESULT_CANCELED;

        if (isSuccess) {
            Intent intent = new Intent();
            // Each value is read from CocoroIdPrefs, and a key that was never stored becomes a
            // null extra.
            intent.putExtra("accountType", getString(AppStrings.ACCOUNT_TYPE));
            intent.putExtra("userId", CocoroIdPrefs.getCocoroAddress(appContext));
            intent.putExtra("cm_cloudkey", CocoroIdPrefs.getCloudKey(appContext));
            intent.putExtra("hms_cloudkey", CocoroIdPrefs.getHmsCloudKey(appContext));
            intent.putExtra("hms_sessionId", CocoroIdPrefs.getHmsSessionId(appContext));
            intent.putExtra("nickname", CocoroIdPrefs.getCocoroName(appContext));
            intent.putExtra("tempAccessToken", CocoroIdPrefs.getLinkTokenHms(appContext));
            intent.putExtra("member_no", CocoroIdPrefs.getMemberNo(appContext));
            setResultExtras(intent.getExtras());
            result = Activity.RESULT_OK;
        }

        // The result intent passed here is null, so a startActivityForResult caller receives only
        // the result code; the extras reach the account request only through resultExtras in
        // finish.
        setResult(result, (Intent)null);
        finish();
    }

    /**
     * エラーのセット
     * @param code エラーコード
     * @param message エラーメッセージ
     */
    private final void setError(int code, String message) {
        error = new LoginError();
        error.code = code;
        error.message = message;
    }

    /**
     * 結果のセット
     * @param result 呼び出し元へ返却する情報
     */
    private final void setResultExtras(Bundle result) {
        resultExtras = result;
    }

    /**
     * 最初の画面表示処理
     */
    private void showInitialScreen() {
        LoginState.LoginMode mode = getLoginMode();
        log.verbose("goFirst mode : {}", mode.toString());
        Fragment f;
        FragmentTransaction transaction;
        String tag;

        // ログイン画面
        if (mode == LoginState.LoginMode.LOGIN && isUiAllowed()) {
            log.info("to login screen");
            transaction = getFragmentManager().beginTransaction();
            f = LoginFragmentFactory.create(helper);
            tag = loginTag;
        } else {
            if (mode == LoginState.LoginMode.LOGOUT) {
                if (!isUiAllowed()) {
                    log.info("to logout");
                    helper.unlink();
                    return;
                }

                log.info("to logout screen");
                transaction = getFragmentManager().beginTransaction();
                f = LogoutFragmentFactory.create(helper);
                tag = logoutTag;
            } else if (needsHmsLogin()) {
                log.info("login hms");
                startHmsLogin();
                return;
            } else {
                log.info("login check");
                // ログイン状態チェック
                helper.checkLogin();
                return;
            }
        }

        transaction.replace(android.R.id.content, f, tag)
                .commit();
    }

    /**
     * 必要な次の画面を表示する。
     *
     * @param type 完了した処理の種別
     */
    private void goNext(CloudLinkManager.LinkStep type) {
        LoginState.LoginMode mode = getLoginMode();
        log.debug("goNext mode : {}, type : {}", mode.toString(), type.toString());
        Fragment f;
        boolean fragmentSet = false;
        FragmentTransaction transaction = null;

        boolean uiAllowed = isUiAllowed();
        // Only CHECKLOGIN and UNLINK are handled; for any other type fragmentSet stays false and
        // nothing is committed.
        switch (type) {
            case CHECKLOGIN:
                // No stored user name is taken to mean the user is logged out.
                if (CocoroIdPrefs.getCocoroName(appContext) == null) {
                    log.info("status : logout");
                    if ((mode == LoginState.LoginMode.LOGIN) || (mode == LoginState.LoginMode.ACCOUNT) || (mode == LoginState.LoginMode.CHANGE_ACCOUNT)) {
                        // Without UI, step 1 is started through startLogoutFlow instead of showing
                        // a screen.
                        if (!uiAllowed) {
                            startLogoutFlow();
                            return;
                        }

                        log.info("to login screen");
                        f = LoginFragmentFactory.create(helper);
                        transaction = getFragmentManager().beginTransaction()
                                .replace(android.R.id.content, f, loginTag);
                        fragmentSet = true;
                    } else {
                        //設定値に関係なくActivityは終了する
                        goBackActivity(!(mode == LoginState.LoginMode.CHECK));
                        return;
                    }
                } else {
                    log.info("status : login");
                    // Logged in: ACCOUNT and CHANGE_ACCOUNT go to the logout screen (or unlink
                    // directly without UI) so the account can be switched; every other mode
                    // returns success with the stored values.
                    if ((mode == LoginState.LoginMode.ACCOUNT) || (mode == LoginState.LoginMode.CHANGE_ACCOUNT)) {
                        if (!uiAllowed) {
                            log.info("to logout");
                            helper.unlink();
                            return;
                        }

                        log.info("to logout screen");
                        f = LogoutFragmentFactory.create(helper);
                        transaction = getFragmentManager().beginTransaction()
                                .replace(android.R.id.content, f, logoutTag);
                        fragmentSet = true;
                    } else {
                        goBackActivity(true);
                        return;
                    }
                }
                break;
            case UNLINK:
                if ((mode == LoginState.LoginMode.ACCOUNT) || (mode == LoginState.LoginMode.CHANGE_ACCOUNT) || (mode == LoginState.LoginMode.LOGIN)) {
                    // Clears both the regular and the HMS stored values before showing the login
                    // screen, so a later success does not return the values of the unlinked
                    // account.
                    CocoroIdPrefs.clearCocoroIdSession(appContext);

                    log.info("to login screen");
                    f = LoginFragmentFactory.create(helper);
                    transaction = getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, f, loginTag);
                    fragmentSet = true;
                } else {
                    //設定値に関係なくActivityは終了する
                    goBackActivity(true);
                    return;
                }
                break;
        }

        if (fragmentSet) {
            transaction.commit();
        }
    }

    /**
     * エラーレポート
     *
     * @param code
     * @param ex
     */
    private void reportError(int code, Exception ex) {
        // Offline, the error code is NETWORK_ERROR (3) and the JSON message step is skipped.
        if (!isNetworkAvailable()) {
            setError(LoginError.NETWORK_ERROR, "network error");
            Toast.makeText(appContext, isNetworkAvailable() ? AppStrings.NETWORK_ERROR_CONNECTED : AppStrings.NETWORK_ERROR_DISCONNECTED, Toast.LENGTH_LONG).show();
            return;
        }

        String msg;
        // Builds a JSON object with a "message" key, plus "statusCode" when the exception is an
        // HttpErrorException. For example, such an exception with status 404 and message "nf"
        // gives statusCode 404 and message "nf", recorded with code HTTP_ERROR (1).
        JSONObject parms = new JSONObject();

        try {
            if (ex != null) {
                if (ex instanceof HttpErrorException) {
                    parms.put("statusCode", ((HttpErrorException) ex).getStatusCode());
                }
                msg = ex.getMessage();
                // An exception with a null or empty message is described by its simple class name.
                if (msg == null || msg.isEmpty()) {
                    msg = ex.getClass().getSimpleName();
                }
            } else {
                // Without an exception, the negative result code picks a fixed text; codes not
                // listed, such as -1 or -8, give "error".
                switch (code) {
                    case -2:
                        msg = "get request token error";
                        break;
                    case -3:
                        msg = "invalid response from CocoroMembers";
                        break;
                    case -4:
                    case -5:
                        msg = "get temporary token error";
                        break;
                    case -6:
                        msg = "get user name error";
                        break;
                    case -7:
                        msg = "get cloudKey error";
                        break;
                    case -10:
                        msg = "hms login error";
                        break;
                    default:
                        msg = "error";
                        break;
                }
            }
            parms.put("message", msg);
            setError(LoginError.HTTP_ERROR, parms.toString());
            return;
        } catch (JSONException e) {
            // JSON化に失敗した場合は例外クラス名のみ返却する
        }
        // Reached only when a JSON put throws; the JSON text is then built by hand from the
        // exception's simple class name.
        setError(LoginError.HTTP_ERROR, "{\"message\":\"" + ex.getClass().getSimpleName() + "\"}");
    }

    /**
     * UI非表示時にキャンセル結果で終了する処理
     */
    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            goBackActivity(false);
        }
    };

    /**
     * HMSログイン開始時処理
     */
    private void startHmsLogin() {
        // Drops any earlier custom-tabs binding, binds again to this activity, then starts HMS
        // step 1.
        helper.unbindCustomTabs();
        helper.bindCustomTabs(this);
        helper.startHmsLoginStep1();
    }

    /**
     * CustomTabsを再接続してステップ1を開始する処理
     */
    private void startLogoutFlow() {
        // Same rebinding as startHmsLogin, but starts the regular step 1; goNext calls it when the
        // user is logged out and no UI is allowed.
        helper.unbindCustomTabs();
        helper.bindCustomTabs(this);
        helper.startStep1();
    }

    /**
     * ネットワーク接続状態取得処理
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMngr = (ConnectivityManager) appContext.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMngr.getActiveNetworkInfo();

        // A null active network, for example in airplane mode, counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * ユーザインターフェイス取得処理
     */
    private boolean isUiAllowed() {
        // Without params, UI is allowed.
        return loginParams == null ? true : loginParams.isUiAllowed();
    }

    /**
     * ログインモード取得処理
     */
    private LoginState.LoginMode getLoginMode() {
        // Without params, LoginState.defaultMode is used.
        return loginParams == null ? LoginState.defaultMode : loginParams.getMode();
    }

    /**
     * HMSログインを実行するか否かの判定処理
     * @return HMSログインを実行する場合はtrue。実行しない場合はfalseを返却。
     */
    public boolean needsHmsLogin() {
        if (loginParams == null) return false;
        final boolean linked = loginParams.isLinked();
        final boolean isEnable = loginParams.isHmsEnabled() || loginParams.isHmsPending();
        // HMS login runs only when the account is not yet linked and HMS is enabled or pending.
        // For example, linked=false, enabled=false, pending=true gives true, while linked=true
        // gives false whatever the other two flags are.
        return !linked && isEnable;
    }

    /**
     * プログレス表示処理
     * @param message 表示するメッセージ
     */
    public synchronized void showProgress(String message) {
        // The params can turn progress off entirely. At most one dialog exists at a time, it
        // cannot be dismissed with back, and none is created once the activity is finishing.
        if ((loginParams != null) && !loginParams.canShowProgress()) {
            return;
        }

        if (progressDialog == null && !this.isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /***
     * プログレス非表示処理
     */
    public synchronized void hideProgress() {
        // While the activity is finishing, the dialog is left alone and its reference is kept.
        if (progressDialog != null && !this.isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 連携管理処理取得処理
     * @return 連携管理処理クラス
     */
    public CloudLinkManager getHelper() {
        return helper;
    }

    /**
     * CocoroIDログインエラークラス
     */
    private class LoginError {
        /**
         * These codes are passed to AccountAuthenticatorResponse.onError in finish, together with
         * the message set by setError.
         */
        static final int NETWORK_ERROR = 3;
        static final int HTTP_ERROR = 1;

        int code;
        String message;
    }
}
