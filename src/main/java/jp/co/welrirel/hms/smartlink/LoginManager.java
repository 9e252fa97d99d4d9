/*
 * Logs a user in through a chain of asynchronous server calls, matches the result to a stored
 * account or fills a new one, registers the device and reports the outcome to a LoginListener.
 * login2 picks the entry: with no user id and no temporary token it logs in by terminal app id;
 * otherwise it first fetches a terminal app id if none is known, then logs in with the token.
 * Every path then fetches user info, updates the account, registers the terminal and ends in
 * completeLogin or notifyError. The fields account and userInfo carry state between callbacks and
 * are cleared at either end.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import app.sytalin.HttpApiClient;
import app.sytalin.SettingApi;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;
import smartlink.appliance.PeriodInfo;
import smartlink.appliance.StringIds2;

public class LoginManager  {


    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds this object; that thread needs a Looper, and onLoginSucceeded and onLoginError run on
     * it.
     */
    protected Handler handler = null;

    /**
     * Null together with tempAccessToken when built with the terminal-id constructor; that null
     * pair is what sends login2 down the app-login path.
     */
    private final String userId;
    private final String tempAccessToken;
    private LoginListener listener;
    /**
     * Starts as an empty record, may be replaced by the matching stored record in
     * handleLoginResponse, and is set to null once login ends either way.
     */
    private ApplianceInfo account;
    protected SettingApi.UserInfo userInfo = null;

    /**
     * Comes from the caller, from the stored account for userId, or from the server in
     * storeTerminalId.
     */
    private String terminalAppId;
    final AppModel appModel;

    /**
     * Leaves userId and tempAccessToken null, so login2 logs in with the given terminal app id
     * alone.
     */
    public LoginManager(String termId, LoginListener listener) {

        userId = null;
        tempAccessToken = null;
        this.listener = listener;
        this.terminalAppId = termId;
        appModel = AppModel.getInstance();
        handler = new Handler();
        account = new ApplianceInfo();

    }

    /**
     * Takes the terminal app id from the stored account for userId; if that address is null or
     * empty, login2 asks the server for one before using the token.
     */
    public LoginManager(String userId, String tempAccessToken, LoginListener listener) {

        this.userId = userId;
        this.tempAccessToken = tempAccessToken;
        this.listener = listener;
        this.appModel = AppModel.getInstance();
        terminalAppId = fetchTerminalAppId(userId);
        handler = new Handler();
        account = new ApplianceInfo();
    }

    /**
     * Always returns 0. The outcome arrives later through the listener. onLoginRequested is called
     * synchronously on the caller's thread before any request is sent.
     */
    public int login2() {

        // The temporary access token is masked so that it never reaches the log.
        if (Logger.debugEnabled)Logger.debug(getClass(), "login() : mUserId"+userId+", mTempAccessToken"+(tempAccessToken != null ? "****" : null)+", mTerminalAppId"+terminalAppId);
        listener.onLoginRequested();

        // Only the case where both are null picks app login; if just one is null the token path
        // runs, for example userId "u1" with a null token.
        if (userId == null && tempAccessToken == null) {
            requestAppLogin();
        }
        else {
            // TextUtils.isEmpty treats both null and "" as missing.
            if (TextUtils.isEmpty(terminalAppId)) {
                requestTerminalId();
            } else {
                requestTokenByTempAccess();
            }
        }
        return 0;
    }


    /**
     * On success moves on to fetch user info; every failure goes through handleError, so the
     * listener gets onLoginError.
     */
    private void requestAppLogin() {
        AppModel.getInstance().getSpecRepository().loginWithTerminalAppId(appModel.getAppInfo(), terminalAppId, new HttpApiClient.ResponseCallback() {
            @Override
            public void onError3(String code, int error, String msg) {
                LoginManager.this.handleError(code, error, msg);
            }
            @Override
            public void onComplete(String code, JSONObject json) {
                LoginManager.this.requestLogin();
            }
        });
    }

    private void requestTerminalId() {
        // STEP1: get terminal_app_id
        AppModel.getInstance().getSpecRepository().fetchTerminalAppId(
                AppModel.getInstance().getAppInfo(),
                new HttpApiClient.ResponseCallback() {
                    @Override
                    public void onError3(String code, int error, String msg) {
                        LoginManager.this.handleError(code, error, msg);
                    }

                    @Override
                    public void onComplete(String code, JSONObject result) {
                        // The parsed id replaces terminalAppId, and the token login then runs with
                        // it.
                        storeTerminalId(result);
                    }
                });

    }

    /**
     * A parse failure goes to handleFatalError, so the listener still receives onLoginError with a
     * null error code.
     */
    private void storeTerminalId(JSONObject result) {
        try {
            terminalAppId = SettingApi.parseTerminalAppId(result);
            if (Logger.traceEnabled) {
                Logger.verbose(getClass(), "[TermID] " + terminalAppId);
            }
            requestTokenByTempAccess();
        } catch (JSONException e) {
            e.printStackTrace();
            handleFatalError();
        }
    }

    private void  requestTokenByTempAccess() {

        // Sends the temporary token together with the terminal app id; success moves on to
        // fetching user info.
        AppModel.getInstance().getSpecRepository().loginWithTempToken(appModel.getAppInfo(), tempAccessToken, terminalAppId, new HttpApiClient.ResponseCallback() {
            @Override
            public void onError3(String code, int error, String msg) {
                LoginManager.this.handleError(code, error, msg);
            }

            @Override
            public void onComplete(String code, JSONObject json) {
                LoginManager.this.requestLogin();
            }
        });
    }

    /**
     * Asks for the user info linked to terminalAppId and passes the JSON body to
     * handleLoginResponse.
     */
    private void requestLogin() {

        appModel.getSpecRepository().getUserInfo(terminalAppId, appModel.getAppInfo(), new HttpApiClient.ResponseCallback() {
            @Override
            public void onError3(String code, int error, String msg) {
                LoginManager.this.handleError(code, error, msg);
            }

            @Override
            public void onComplete(String code, JSONObject json) {
                LoginManager.this.handleLoginResponse(json);
            }
        });

    }

    /**
     * Parses the user info, stores it in userInfo, then looks for a stored account for that user.
     * If none is found, the empty account gets userId as serial, the mail address as model and
     * terminalAppId as address. If one is found, it becomes the account, and a changed mail
     * address is written back. Device registration follows in both cases.
     */
    private void handleLoginResponse(JSONObject responceJson) {
        SettingApi.UserInfo loginUserInfo = appModel.getSpecRepository().createUserInfo();

        try {
            loginUserInfo.loadFrom(responceJson);
        } catch (JSONException e) {
            e.printStackTrace();
            handleFatalError();
            return;
        }

        // Stored before matching because onTerminalRegistered and completeLogin read the user id
        // from this field.
        userInfo = loginUserInfo;   // save store

        ApplianceInfo findAccountInfo = appModel.getAccountInfoFromUserId(loginUserInfo);

        if (findAccountInfo == null) {
            if (Logger.debugEnabled) {
                String emsg = "Unknown login id. Handle as new account. userId = " + loginUserInfo.getUserId() + ", mailAddr = " + loginUserInfo.getMailAddress();
                Logger.debug(getClass(), emsg);
            }

            // userId is null on the app-login path; completeLogin later replaces the serial with
            // the server's user id.
            account.setSerial(userId);
            account.setModel(loginUserInfo.getMailAddress());
            account.setAddress(terminalAppId);
            account.setActive(true);

            if (Logger.debugEnabled)
                Logger.debug(getClass(), "loginUserInfo.userId = " + loginUserInfo.getUserId() + ", mUserId = " + userId);
            // A mismatch is only logged; login goes on with the server's user info.
            if (userId != null && !userId.equals(loginUserInfo.getUserId())) {
                String emsg = "*** FATAL *** unexpected userId !!!!!!";
                if (Logger.debugEnabled) Logger.error(getClass(), emsg);
            }
        }
        else {
            String loginId = userInfo.getMailAddress();
            account = findAccountInfo;
            findAccountInfo.setActive(true);

            if (!findAccountInfo.getModel().equals(loginId)) {
                // DBと異なる場合は内容を差し替える
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "loginId is different.\nDB = \n    " + findAccountInfo.getModel() + "\ncurrent = \n    " + loginId);
                }
                // Runs before setModel so the old model value, still held by the record, can be
                // passed as the name to replace.
                appModel.updateLoginId(findAccountInfo.getModel(), loginId);
                account.setModel(loginId);
            }
        }

        sendDeviceInfo();
    }

    /**
     * A non-empty note on the account is sent as the nickname along with "Android", the OS release
     * and the stored GCM id, and success leads to saveAccount. A null or empty note leads instead
     * to the postUser and registerTerminal calls on the service helper.
     */
    private void sendDeviceInfo() {

        String nickName = account.getNote();
        if (nickName != null && nickName.length() > 0) {
            appModel.getSpecRepository().registerTerminal(
                    appModel.getAppInfo(),
                    nickName,
                    "Android",
                    Build.VERSION.RELEASE,
                    PrefStore.getGcmId(appModel.getApplicationContext()),
                    null,
                    null,
                    new HttpApiClient.ResponseCallback() {
                        @Override
                        public void onError3(String code, int error, String msg) {
                            LoginManager.this.handleError(code, error, msg);
                        }

                        @Override
                        public void onComplete(String code, JSONObject json) {
                            LoginManager.this.saveAccount();
                        }
                    },
                    false
            );
        }
        else {
            // 正式名称が未設定の場合
            requestTerminalAppId();
        }
    }


    private void requestTerminalAppId() {

        // Posts the user for the account's terminal app id; success moves on to registerTerminal.
        AppModel.getInstance().getServiceHelper().postUser(account.getAddress(), new SmartLinkClient.ApiCallback() {
            @Override
            public void onError3(String code, int error, String msg) {
                LoginManager.this.handleError(code, error, msg);
            }

            @Override
            public void onComplete(String code, JSONObject json) {
                LoginManager.this.registerTerminal();
            }
        });
    }

    private void registerTerminal() {
        AppModel.getInstance().getServiceHelper().registerTerminal(account.getAddress(), new SmartLinkClient.ApiCallback() {
            @Override
            public void onError3(String code, int error, String msg) {
                LoginManager.this.handleError(code, error, msg);
            }

            @Override
            public void onComplete(String code, JSONObject json) {
                if (Logger.debugEnabled) {
                    Logger.error(getClass(), "端末登録 responce:" + json);
                }
                // The response must hold the terminal_id that onTerminalRegistered saves.
                LoginManager.this.onTerminalRegistered(json);
            }
        });
    }

    /**
     * Saves terminal_id under the logged-in user's id. A missing or non-integer terminal_id is
     * only printed, and login still completes.
     */
    private void onTerminalRegistered(JSONObject json) {
        try {
            int termId = json.getInt("terminal_id");
            PrefStore.saveTerminalId(appModel.getApplicationContext(), userInfo.getUserId(), termId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        completeLogin();
    }


    /**
     * The GCM change flag is cleared before the account update. If updateAccountForRegisterTerm
     * returns false, the caller gets a general error instead of success.
     */
    private void saveAccount() {
        PrefStore.saveChangeGcmFlag(appModel, false);
        if (AppModel.getInstance().updateAccountForRegisterTerm(account)) {
            completeLogin();
        } else {
            handleFatalError();
        }

    }

    private String fetchTerminalAppId(String userId) {
        String termId = AppModel.getInstance().findAccountInfo(userId).getAddress();

        return termId;
    }

    /**
     * Hands the account and user info to AppModel, sets the serial to the server's user id, saves,
     * clears the account prefs, and then drops both fields. Success is posted to the handler, so
     * onLoginSucceeded runs later on the handler's thread, even when this already runs there.
     */
    private void completeLogin() {

        appModel.setAccountInfo(account);
        appModel.setUserInfo(userInfo);

        appModel.getAccountInfo().setSerial(userInfo.getUserId());

        appModel.saveAccountInfo();
        appModel.clearAccountPref();

        account = null;
        userInfo = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginSucceeded();
            }
        });
    }


    /**
     * Turns a failure into a localized message and an error code; errorCode starts as msg. error
     * == -1 marks a transport failure told apart by msg; any other value treats msg as a server
     * error code. isToastDisplay only decides whether the maintenance check runs. For example, an
     * unknown server code on "setting/login/" during maintenance becomes SERVER_MAINTENANCE with
     * the maintenance text.
     */
    private void handleError(String code, int error, String msg) {
        if (Logger.errorEnabled)Logger.error(this.getClass(), "onError :" + code + ":" + error + ":" + msg);
        String tmpMsg = "";
        boolean isToastDisplay = true;
        String errorCode = msg;
        // Get error data.

        if (error == -1) {
            // msg must be non-null here and in the server branch, since equals is called on it.
            if (msg.equals(ErrorCodes.NETWORK_UNAVAILABLE)) {
                tmpMsg = appModel.getString(StringIds2.errorNetworkUnavailable);
                if (Logger.errorEnabled)Logger.error(getClass(), appModel.getString(StringIds2.errorNetworkUnavailable));
                isToastDisplay = false;
            }
            else if (msg.equals(ErrorCodes.NETWORK_TIMEOUT)) {
                tmpMsg = appModel.getString(StringIds2.errorNetworkTimeout);
                if (Logger.errorEnabled)Logger.error(getClass(), appModel.getString(StringIds2.errorNetworkTimeout));
            }
            else if (msg.equals(ErrorCodes.REQUEST_CANCELED)) {
                tmpMsg = appModel.getString(StringIds2.errorRequestCanceled);
                if (Logger.errorEnabled)Logger.error(getClass(), appModel.getString(StringIds2.errorRequestCanceled));
                isToastDisplay = false;
            }
            else{
                tmpMsg = appModel.getString(StringIds2.errorGeneral);
                if (Logger.errorEnabled)Logger.error(getClass(), appModel.getString(StringIds2.errorGeneral));
            }
        } else {
            if (errorCode.equals(ErrorCodes.INVALID_TOKEN)) {
                tmpMsg = appModel.getString(StringIds2.errorLoginFailed);
                if (Logger.errorEnabled)Logger.error(this.getClass(), appModel.getString(StringIds2.errorLoginFailed) + "  getErrorCode:" + errorCode);
                isToastDisplay = false;
            }
            else if (errorCode.equals(ErrorCodes.INVALID_ACCOUNT)) {
                tmpMsg = appModel.getString(StringIds2.errorAccountInvalid);
                if (Logger.errorEnabled)Logger.error(this.getClass(), appModel.getString(StringIds2.errorAccountInvalid) + "  getErrorCode:" + errorCode);
                isToastDisplay = false;
            }
            else if (errorCode.equals(ErrorCodes.LOGIN_FAILED)) {
                tmpMsg = appModel.getString(StringIds2.errorLoginFailed);
                if (Logger.errorEnabled)Logger.error(this.getClass(), appModel.getString(StringIds2.errorLoginFailed) + "  getErrorCode:" + error);
                isToastDisplay = false;
            }
            else{
                tmpMsg = appModel.getString(StringIds2.errorGeneral);
                if (Logger.errorEnabled)Logger.error(this.getClass(), appModel.getString(StringIds2.errorGeneral) + "  getErrorCode:" + error);
            }
        }

        // Only the terminal-id and login endpoints are checked against the maintenance window, and
        // only for errors still marked for display.
        if (isToastDisplay && (code.equals("setting/terminalAppId/") ||
                code.equals("setting/login/"))) {
            final PeriodInfo maintenanceInfo = PrefStore.getMaintenanceInfo(appModel);

            // サーバ定期メンテナンス中はエラーコードとメッセージを差し替える
            if (maintenanceInfo.isWithinPeriodText(maintenanceInfo.format(new Date()))) {
                errorCode = ErrorCodes.SERVER_MAINTENANCE;
                tmpMsg = maintenanceInfo.getText();
                if (Logger.infoEnabled) Logger.info(this.getClass(), "onError  In server maintenance.  message:" + tmpMsg + ", getErrorCode:" + error);
            }
        }

        notifyError(tmpMsg, errorCode);
    }

    /**
     * Clears the login state before posting, so the manager holds no account or user info once the
     * error is delivered; errorCode may be null.
     */
    private void notifyError(final String msg, final String errorCode) {
        account = null;
        userInfo = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoginManager.this.listener.onLoginError(msg, errorCode);
            }
        });
    }


    /**
     * Used for local failures such as unparsable JSON or a failed account save; the listener gets
     * the general message with a null error code.
     */
    private void handleFatalError() {
        if (Logger.errorEnabled)Logger.error(getClass(), String.format("Fatal Error!!"));
        String message = appModel.getString(StringIds2.errorGeneral);
        if (Logger.errorEnabled)Logger.error(getClass(), appModel.getString(StringIds2.errorGeneral));

        notifyError(message, null);
    }


    /**
     * onLoginRequested runs on the caller of login2. The other two run on the handler's thread.
     */
    public interface LoginListener {
        void onLoginSucceeded();

        void onLoginRequested();

        /**
         * msg is either localized error text or the maintenance text; errorCode is null after a
         * local failure.
         */
        void onLoginError(String msg, String errorCode);
    }

}
