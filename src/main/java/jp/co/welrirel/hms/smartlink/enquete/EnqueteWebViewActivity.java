/*
 * Shows a server-hosted survey page in a WebView and bridges it to native code. onCreate reads the
 * appliance id and parameter map from the Intent and loads the survey URL; after each page load it
 * pushes the map, plus a localized send date, into the page's setParam function. Page calls
 * through the enqueteNative bridge are posted to the main-thread handler, which sends answers to
 * the server or shows dialogs. RequestCallback turns the server result into a completion or error
 * dialog whose dismissal finishes the activity. Confirm dialogs report the pressed button to a
 * page-named JavaScript callback.
 */
package jp.co.welrirel.hms.smartlink.enquete;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.aircon.CompleteDialog;
import app.util.DateUtils;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;
import common.ViewIds;

/**
 * アンケートの View
 * <p>
 * Intent に必要な値を put してください。
 * <p>
 * {@link Intent#putExtra(String, int)}:
 * {@code Intent Extra(Key)} : {@link EnqueteWebViewActivity#APPLIANCE_ID}<br>
 * {@code Value} : aplianceId
 * <p>
 * {@link Intent#putExtra(String, Serializable)}:
 * {@code Intent Extra(Key)} : {@link EnqueteWebViewActivity#PARAMS}<br>
 * {@code Value} : {@link EnqueteWebViewActivity#PARAMS} の Value を参照
 */
public class EnqueteWebViewActivity extends BaseActivity {

    /**
     * Appliance id sent with each answer; it is 0 when the Intent lacks the extra.
     */
    private int applianceId;
    /**
     * Survey parameters. The empty map is replaced in onCreate by the Intent's PARAMS extra, which
     * must be present because onCreate and later steps read from it directly.
     */
    private Map params = new HashMap();

    /**
     * Created in onCreate on the main thread. Bridge and server callbacks post through it so that
     * dialog and WebView work runs there.
     */
    private Handler handler;
    /**
     * Message table chosen in onCreate from the survey type; it decides which string ids the
     * dialogs show.
     */
    private EnqueteMessages messages;

    private WebView webView;

    /**
     * Intent Extra
     * <p>
     * aplianceId
     * <p>
     * Type: Integer
     */
    public static final String APPLIANCE_ID = "appliance_id";

    /**
     * Intent Extra
     * <p>
     * アンケート画面に渡すパラメータ
     * <p>
     * Type: Map
     */
    public static final String PARAMS = "params";

    /**
     * Intent Extra
     * <p>
     * アンケート種別
     * <p>
     * Type: String
     */
    public static final String ENQUETE_TYPE = "enquete_type";

    /**
     * アンケートの View の Intent を作成する
     *
     * @param intent             アンケートの View の Intent
     * @param aplianceId         機器ID
     * @param params             Intent Extra：{@link EnqueteWebViewActivity#PARAMS}
     * @return アンケートの View の Intent
     */
    public static Intent createIntent(Intent intent, int aplianceId, Map params) {
        // The map is stored as a Serializable extra, so it must implement Serializable or the cast
        // throws ClassCastException; onCreate reads it back with getSerializableExtra.
        intent.putExtra(EnqueteWebViewActivity.APPLIANCE_ID, aplianceId);
        intent.putExtra(EnqueteWebViewActivity.PARAMS, (Serializable)params);
        return intent;
    }

    /**
     * Web サーバから取得したアンケートの回答データをネイティブ側に渡すブリッジクラス
     */
    private class JsBridge {

        Context context;

        /**
         * コンストラクタ
         *
         * @param context {@link Context}
         */
        public JsBridge(Context context) {
            this.context = context;
        }

        /**
         * オブジェクトのメソッドを呼び出す
         * <p>send_type が答える時の処理
         *
         * @param enqueteJson アンケートの JSON
         */
        @JavascriptInterface
        public void sendEnqueteToNative(String enqueteJson) {
            // Stays empty if send_type is missing. A parse failure then still shows a completion
            // dialog with the answer text, because the message tables treat an empty type like
            // "answer".
            String sendType = "";
            try {
                JSONObject json = new JSONObject(enqueteJson);
                sendType = json.getString("send_type");
                // An empty send_type sends nothing to the server and only shows the completion
                // dialog.
                if (TextUtils.isEmpty(sendType)) {
                    Logger.error(EnqueteWebViewActivity.this.getClass(), enqueteJson);
                    String type = sendType;
                    handler.post(() -> showCompleteDialog(type));
                } else {
                    // Read before posting. A missing param object throws here, so nothing is sent,
                    // and the catch shows the completion dialog for the type already read; for
                    // example, "reset" yields the reset completion text.
                    JSONObject param = json.getJSONObject("param");
                    String type = sendType;
                    // JavaScript interface methods are not called on the main thread, so the
                    // progress UI and network call are posted to the handler.
                    handler.post(() -> sendEnquete(param, type));
                }
            } catch (JSONException e) {
                Logger.error(EnqueteWebViewActivity.this.getClass(), enqueteJson);
                String type = sendType;
                handler.post(() -> showCompleteDialog(type));
            }
        }

        /**
         * オブジェクトのメソッドを呼び出す
         * <p>何らかのエラーが発生した時の処理
         *
         * @param errorMessage エラーメッセージ
         */
        @JavascriptInterface
        public void onError(String errorMessage) {
        }

        @JavascriptInterface
        public void showConfirmDialog(String message) {
            // Takes a JSON object string, which showConfirmDialog2 parses on the main thread.
            handler.post(() -> showConfirmDialog2(message));
        }
    }

    /**
     * エラーメッセージの取得
     *
     * @param sendType 送信したタイプ
     * @param status ステータスコード
     * @return エラーメッセージ
     */
    private String getErrorMessage(String sendType, int status) {
        // The status selects the text only for answers; a reset always yields the reset message
        // id.
        return getString(messages.getErrorMessageId(status, sendType));
    }

    /**
     * 完了メッセージの取得
     *
     * @param sendType 送信したタイプ
     * @return 送信して完了した時のメッセージ
     */
    private String getCompleteMessage(String sendType) {
        // The status is passed as 0 because both message tables ignore it when choosing a result
        // type.
        return getString(messages.getResultTypeId(0, sendType));
    }

    /**
     * アンケートの URL を取得します。
     * <p>
     * URL: enquete/v1/{@code enquete_type}/ja/index.html
     *
     * @return アンケートの URL
     */
    private String getEnqueteUrl() {
        AppModel app = AppModel.getInstance();
        app.getServiceHelper();
        StringBuilder sb = new StringBuilder();
        // The service address (getDeviceId) is the URL base. For the type "sleep_feedback" the
        // result ends in "enquete/v1/sleep_feedback/ja/index.html"; a missing type becomes the text
        // "null" in the path.
        sb.append(SmartLinkClient.getDeviceId());
        sb.append("enquete/v1/" + (String)params.get(EnqueteWebViewActivity.ENQUETE_TYPE) + "/ja/index.html");
        return sb.toString();
    }

    /**
     * 日付を localize する
     *
     * @param sendDate 日付
     * @return localize された日付を返す
     */
    private String formatSendDate(String sendDate) {
        // The server timestamp is parsed by DateUtils and rendered again with the pattern stored
        // in a string resource, so the output follows the app's localized format.
        Calendar sendCal = DateUtils.parseTimestamp(sendDate);
        String format = getString(StringIds2.I3);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(sendCal.getTime());
    }

    /**
     * アンケート回答データ送信
     *
     * @param param アンケートのリクエストパラメータ
     * @param sendType 送信タイプ
     */
    private void sendEnquete(JSONObject param, String sendType) {
        // The progress indicator shown here is dismissed by RequestCallback on both success and
        // failure.
        showProgress(this.getString(StringIds2.V7));
        AppModel app = AppModel.getInstance();
        // The terminal id is looked up by the account serial; both ids are sent to the server as
        // strings.
        int terminalId = PrefStore.getTerminalId(this, app.getAccountInfo().getSerial());
        String auth = app.getAccountInfo().getAddress();
        // The callback keeps sendType so the result dialog can pick the reset or answer texts.
        AppModel.getInstance().getServiceHelper().postEnquete(auth, terminalId + "", new RequestCallback(sendType), applianceId + "", param);
    }

    // ネイティブアプリ → Web アプリに JSON データを渡す
    private String buildScriptCall(String functionName, Map params) {
        JSONObject json = new JSONObject();
        try {
            // Every map entry is copied as-is. Keys are cast to String, so a non-String key throws
            // ClassCastException.
            Set paramKeys = params.keySet();
            for (Object p : paramKeys) {
                String paramKey = (String)p;
                json.put(paramKey, params.get(paramKey));
            }
            // Adds the send date in the localized display format under send_date_localized, next
            // to the raw value.
            if (params.containsKey("send_date")) {
                String sendDate = formatSendDate((String)params.get("send_date"));
                json.put("send_date_localized", sendDate);
            }
        } catch (JSONException e) {
            // On a JSON error an empty string is returned instead of a script.
            return "";
        }

        String jsonStr = json.toString();

        if (Logger.debugEnabled) {
            Logger.debug(getClass(), jsonStr);
        }

        // Example: {"a":"it's"} with setParam becomes javascript:setParam('{"a":"it\'s"}').
        // Backslashes are doubled first so that the escapes added for quotes are not doubled
        // again.
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append(functionName);
        sb.append("('");
        // escape for the single-quoted JavaScript string literal
        sb.append(jsonStr.replace("\\", "\\\\").replace("'", "\\'"));
        sb.append("');");

        return sb.toString();
    }

    protected void showCompleteDialog(String sendType) {
        String message = getCompleteMessage(sendType);

        // The tag check drops a request while a completion dialog is already showing, so repeated
        // calls show only one dialog.
        if (getSupportFragmentManager().findFragmentByTag("COMPLETE_DIALOG") == null) {
            CompleteDialog.CompleteDialogBuilder builder = new CompleteDialog.CompleteDialogBuilder();
            builder.setCancelable(true).setMessage(message).setPositiveButton(getString(StringIds2.d7));
            CompleteDialog confirmDialog = builder.build(null, 1);
            confirmDialog.setListener(new CompleteDialogListener(confirmDialog));
            confirmDialog.show(getSupportFragmentManager(), "COMPLETE_DIALOG");
        }
    }

    protected void showConfirmDialog2(String param) {
        // Every key is optional and defaults to empty. Malformed JSON or an empty callback shows
        // nothing, since the page would then have no function to receive the answer.
        String callback = "";
        String title = "";
        String message = "";
        String positive = "";
        String negative = "";
        String neutral = "";
        String cancel = "";

        try {
            JSONObject json = new JSONObject(param);
            if (json.has("callback")) callback = json.getString("callback");
            if (json.has("title")) title = json.getString("title");
            if (json.has("message")) message = json.getString("message");
            if (json.has("positive")) positive = json.getString("positive");
            if (json.has("negative")) negative = json.getString("negative");
            if (json.has("neutral")) neutral = json.getString("neutral");
            if (json.has("cancel")) cancel = json.getString("cancel");
        } catch (JSONException e) {
            return;
        }
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag("CONFIRM_DIALOG") == null) {
            CompleteDialog.CompleteDialogBuilder builder = new CompleteDialog.CompleteDialogBuilder();
            // The positive button is always set, even with an empty label. The title, negative and
            // neutral buttons appear only when they are given.
            builder.setCancelable(true).setMessage(message).setPositiveButton(positive);
            if (!TextUtils.isEmpty(title)) builder.setTitle(title);
            if (!TextUtils.isEmpty(negative)) builder.setNegativeButton(negative);
            if (!TextUtils.isEmpty(neutral)) builder.setNeutralButton(neutral);
            CompleteDialog confirmDialog = builder.build(null, 1);
            // The listener calls back into the page with the name of the pressed button.
            confirmDialog.setListener(new ConfirmDialogListener(confirmDialog, callback));
            confirmDialog.show(getSupportFragmentManager(), "CONFIRM_DIALOG");
        }
    }

    protected void showErrorDialog(int status, String sendType) {
        String message = getErrorMessage(sendType, status);

        // As with the completion dialog, a second error that arrives while one is shown is
        // dropped.
        if (getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") == null) {
            CompleteDialog.CompleteDialogBuilder builder = new CompleteDialog.CompleteDialogBuilder();
            builder.setCancelable(true).setMessage(message).setPositiveButton(getString(StringIds2.d7));
            CompleteDialog confirmDialog = builder.build(null, 1);
            confirmDialog.setListener(new ErrorDialogListener(confirmDialog));
            // Marked non-cancelable after build, in contrast to the builder setting above.
            confirmDialog.setCancelable(false);
            confirmDialog.show(getSupportFragmentManager(), "ERROR_DIALOG");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.q);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to appliance id 0.
            applianceId = intent.getIntExtra(EnqueteWebViewActivity.APPLIANCE_ID, 0);
            // Replaces the default empty map. Without a PARAMS extra this is null and the reads
            // below throw.
            params = (Map)intent.getSerializableExtra(EnqueteWebViewActivity.PARAMS);
        }

        Toolbar toolbar = (Toolbar)findViewById(ViewIds.x);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar title comes from the params entry enquete_title.
        getSupportActionBar().setTitle((CharSequence) params.get("enquete_title"));

        // The table must exist before any bridge call can reach getErrorMessage or
        // getCompleteMessage.
        messages = EnqueteMessages.create((String) params.get(ENQUETE_TYPE));
        // Bound to the main thread's looper, since onCreate runs there.
        handler = new Handler();

        webView = (WebView) findViewById(ViewIds.q2);
        webView.setOnLongClickListener(v -> consumeLongClick(v));
        // The client is set before loadUrl so that the first page already triggers setParam.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The parameters are pushed only after the page has loaded, so setParam must be
                // defined by then. A JSON error leaves an empty script string.
                webView.loadUrl(buildScriptCall("setParam", params));
            }
        });
        EnqueteWebViewActivity.JsBridge jsBridge = new EnqueteWebViewActivity.JsBridge(this);
        // JavaScript and the bridge are enabled before loading so the page can call
        // enqueteNative.sendEnqueteToNative and enqueteNative.showConfirmDialog.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsBridge, "enqueteNative");
        // Caching is off, so each visit fetches the current survey page from the server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.loadUrl(getEnqueteUrl());
    }

    /**
     * Returning true marks the long press as handled, so the WebView's own long-press handling
     * does not run.
     */
    private static boolean consumeLongClick(View view) {
        return true; // prevents further processing
    }

    /**
     * アンケートのサーバリクエストの返り値の処理
     */
    private class RequestCallback implements SmartLinkClient.ApiCallback {

        /**
         * 送信したタイプ
         */
        private String sendType;

        /**
         * アンケートの回答データをWebサーバに送信成功した場合の処理
         */
        private void onSuccess() {
            // Runs on the main thread through the handler post in onComplete.
            dismissProgress();
            showCompleteDialog(sendType);
        }

        /**
         * アンケートの回答データをWebサーバに送信失敗した場合の処理
         *
         * @param status エラーコード
         */
        private void onFailure(int status) {
            dismissProgress();
            showErrorDialog(status, sendType);
        }

        @Override
        public void onError3(String jsonStr, int status, String error) {
            // Example: status 409 with error "Conflict" logs "409:Conflict"; the status then
            // selects the dialog text.
            String errorMsg = String.format("%d:%s", status, error);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), errorMsg);
            }
            // Rest API Error
            handler.post(() -> onFailure(status));
        }

        @Override
        public void onComplete(String jsonStr, JSONObject json) {
            // The response content is not inspected; reaching onComplete alone counts as success.
            handler.post(() -> this.onSuccess());
        }

        /**
         * コンストラクタ
         *
         * @param sendType 送信したタイプ
         */
        RequestCallback(String sendType) {
            this.sendType = sendType;
        }
    }

    /*
     * CompleteDialogListener
     */
    private class CompleteDialogListener implements CompleteDialog.Listener {

        CompleteDialog dialog;

        /**
         * コンストラクタ
         *
         * @param dialog CompleteDialog
         */
        private CompleteDialogListener(CompleteDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onShow(String tag) {
        }

        @Override
        public void onDismiss(String tag) {
            // 完了画面のダイアログを閉じたら、アンケート画面も閉じる
            finish();
        }

        @Override
        public void onButtonClick(int which, String tag) {
            // Dismisses the dialog and clears the reference, so a second call does nothing.
            dismissDialog();
        }

        @Override
        public void onCancel(String tag) {
        }

        private void dismissDialog() {
            // CompleteDialog closed
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private class ConfirmDialogListener implements CompleteDialog.Listener {

        CompleteDialog dialog;
        String callback;

        /**
         * コンストラクタ
         *
         * @param dialog CompleteDialog
         */
        private ConfirmDialogListener(CompleteDialog dialog, String callback) {
            this.dialog = dialog;
            this.callback = callback;
        }

        @Override
        public void onShow(String tag) {
        }

        @Override
        public void onDismiss(String tag) {
        }

        @Override
        public void onButtonClick(int which, String tag) {
            // Each button sends its name to the page callback. For example, a callback named
            // onAnswer with the negative button runs onAnswer('negative'); any other value is
            // reported as cancel.
            switch (which) {
                case AlertDialog.BUTTON_NEGATIVE: {
                    webView.loadUrl("javascript:" + callback + "('" + "negative" + "');");
                }
                break;
                case AlertDialog.BUTTON_NEUTRAL: {
                    webView.loadUrl("javascript:" + callback + "('" + "neutral" + "');");
                }
                break;
                case AlertDialog.BUTTON_POSITIVE: {
                    webView.loadUrl("javascript:" + callback + "('" + "positive" + "');");
                }
                break;
                default:
                    webView.loadUrl("javascript:" + callback + "('" + "cancel" + "');");
                    break;
            }
            // The dialog is closed only after the page has been told the choice.
            dismissDialog();
        }

        @Override
        public void onCancel(String tag) {
            // Cancelling reports cancel, the same as an unknown button.
            webView.loadUrl("javascript:" + callback + "('" + "cancel" + "');");
        }

        private void dismissDialog() {
            // CompleteDialog closed
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /*
     * ErrorDialogListener
     */
    private class ErrorDialogListener implements CompleteDialog.Listener {

        CompleteDialog dialog;

        /**
         * コンストラクタ
         *
         * @param dialog CompleteDialog
         */
        private ErrorDialogListener(CompleteDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onShow(String tag) {
        }

        @Override
        public void onDismiss(String tag) {
            // エラーダイアログを閉じたら、アンケート画面（WebView）も閉じる
            finish();
        }

        @Override
        public void onButtonClick(int which, String tag) {
            dismissDialog();
        }

        @Override
        public void onCancel(String tag) {
        }

        private void dismissDialog() {
            // CompleteDialog closed
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), ">> onDestroy <<");
        }
        super.onDestroy();

        // Loading stops and the client is detached first, so onPageFinished cannot inject setParam
        // into a WebView that is being destroyed; destroy comes last.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.clearCache(false);
            webView.destroyDrawingCache();
            webView.destroy();
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "onDestroy  webview is destroy!");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // The toolbar's up arrow acts like the back key.
                onBackPressed();
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

}
