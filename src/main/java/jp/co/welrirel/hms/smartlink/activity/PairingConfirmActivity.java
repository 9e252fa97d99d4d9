/*
 * Runs the appliance pairing screen. It shows a pairing guide page in a WebView. When the page's
 * script calls the bridge, it flashes the adapter LED on a worker thread, registers a temporary
 * box through SettingApi, then polls registerOnServer every 3 s on a pairing thread that a 180 s
 * timer can interrupt. On success, outside mode 1, it reads device info and hands off to
 * TerminalPairing, whose onSuccess/onFailure callbacks lead to a service registration, an error or
 * completion dialog, and finally up to ten device-status polls before navigating on. Worker
 * threads post UI work through handler, and lock guards pairingRunning and the timeout timer,
 * which several threads share. Each dialog sets state, retryPending or pendingStateFlag before it
 * is shown, and resolveNextStep reads them when it closes, so the setter must always run first.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.sytalin.HttpApiClient;
import app.sytalin.MacAddress;
import app.sytalin.SettingApi;
import app.sytalin.TerminalPairing;

import app.discovery.CloudClient.DeviceInfo;
import app.apdu.DeviceStatusResponse;
import aircon.frame.DeviceStatusHelper;
import aircon.frame.FrameParser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.AccountRepositoryFactory;
import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import common.ViewIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds2;

/**
 * ペアリング確認画面
 */
public class PairingConfirmActivity extends BaseActivity implements TerminalPairing.PairingCallback {

	/** DEBUG TAG */
    public static final String LOG_TAG = "PairingConfirmActivity";

    /**
     * Holds the view found under ViewIds.CANCEL_BUTTON. It is hidden when the page starts pairing
     * and shown again when a retry reloads the page. Because it is static, it refers to the button
     * of the most recently created instance.
     */
    public static Button nextButton;
    /**
     * Static, so it is shared by every instance. The pairing loop keeps polling only while this is
     * true. It is written under lock by the UI thread and the pairing thread.
     */
    private static boolean pairingRunning = false;

    private Appliance appliance;
    private boolean applRegistered;
    private ArrayList itemList = null;
    /**
     * Interrupts pairingThread after 180 s. Whichever path ends the loop cancels it under lock.
     */
    private Timer timeoutTimer = null;
    /**
     * Polling thread created in TempAdaptorListener.onComplete. The timeout timer and the home
     * menu item interrupt it.
     */
    private Thread pairingThread = null;
    /**
     * Monitor shared by the UI, timer and pairing threads around pairingRunning and timer
     * cancellation.
     */
    private Object lock = new Object();
    /**
     * Schedules the next device-status poll 3 s after a not-ready answer. It is cancelled once the
     * server reports ready.
     */
    private Timer retryTimer = null;
    /**
     * Counts device-status retries across every DeviceStatusListener instance. Polling gives up
     * once it reaches 10.
     */
    private int retryCount = 0;
    /**
     * Set when the pairing loop ended with -10 (interrupted by timeout or by the home item).
     * resolveNextStep then reloads the page instead of leaving the screen.
     */
    private boolean retryPending = false;
    /**
     * While false, the back key is swallowed with a toast. pairingFlashLed clears it and a retry
     * reload sets it again.
     */
    private boolean backEnabled = true;
    private WebView webView;
    /**
     * Mode 1 adds boxId to the temp box request, skips startRegistration after a successful loop,
     * and uses the pair-fail and register messages. Any other value runs the normal add-appliance
     * flow.
     */
    private int mode = 0;
    /**
     * Next action for resolveNextStep when a dialog closes: 1 reloads the page or returns to the
     * list, 2 starts device-status polling, 0 does neither.
     */
    private int state = 0;
    /**
     * Created in onCreate on the main thread, so every runnable posted here from a worker runs on
     * the UI thread.
     */
    protected Handler handler = null;
    protected SettingApi tempAdaptorRequester;

    /**
     * Sets the action and the three extras that onCreate reads back under the same keys, and
     * returns the same intent so the call can be chained.
     */
    public static Intent buildPairingIntent(Intent intent, Appliance appliance, boolean applRegistered, int mode) {
        intent.setAction("jp.co.welrirel.hms.smartlink.PAIRING_CONFIRM");
        intent.putExtra("appliance", appliance);
        intent.putExtra("apl_registered", applRegistered);
        intent.putExtra("mode", mode);
        return intent;
    }

    /************************************************
     * ライフサイクルイベントハンドラ
     ***********************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports a redirect, setup is skipped and the fields below stay
        // unset.
        if (isRedirected()) {
            return;
        }

        // Must be created before any worker thread starts, because they all post through it.
        handler = new Handler();
        tempAdaptorRequester = new SettingApi();
        if (isRedirected()) {
            return;
        }

        Intent intent;
        // On first launch the values come from the intent extras. After recreation they come from
        // the bundle written by onSaveInstanceState under identical keys, with the same defaults.
        if (savedInstanceState == null) {
            intent = getIntent();
            appliance = (Appliance) intent.getParcelableExtra("appliance");
            applRegistered = intent.getBooleanExtra("apl_registered", false);
            mode = intent.getIntExtra("mode", 0);
        } else {
            appliance = (Appliance) savedInstanceState
                    .getParcelable("appliance");
            applRegistered = savedInstanceState.getBoolean("apl_registered", false);
            mode = savedInstanceState.getInt("mode", 0);
        }
        setContentView(LayoutIds2.PAIRING_WEBVIEW);
        // flashLed, registerOnServer, getDeviceInfo and buildPairingUrl all work through
        // succeededData. requestTempAdapter does nothing when this lookup returns null.
        appliance.succeededData = AppModel.getInstance().findDeviceInfo(appliance.getKey());

        // Must follow setContentView, because it looks up WEB_FRAME, and the page-finished hook
        // looks up TITLE_TEXT.
        initWebView();

        nextButton = (Button) findViewById(ViewIds.CANCEL_BUTTON);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked(v);
            }
        });

        // The back key starts enabled. pairingFlashLed disables it only after the page starts
        // pairing.
        backEnabled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onDestroy <<");
        }
        super.onDestroy();

        // The WebView is removed from its frame and its clients are cleared before destroy, so no
        // page callbacks reach a finished activity. Nulling the field keeps this block from
        // running twice.
        if (webView != null) {
			((LinearLayout) findViewById(ViewIds.WEB_FRAME)).removeAllViews();

            webView.stopLoading();
            webView.clearCache(false);
            webView.destroyDrawingCache();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the keys written in onSaveInstanceState. onCreate also restores them, so both
        // paths leave the same values.
        appliance = (Appliance) savedInstanceState.getParcelable("appliance");
        applRegistered = savedInstanceState.getBoolean("apl_registered");
        mode = savedInstanceState.getInt("mode");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        outState.putParcelable("appliance", appliance);
        outState.putBoolean("apl_registered", applRegistered);
        outState.putInt("mode", mode);
    }

    /************************************************
     * リスナメソッド
     ***********************************************/

    private void onErrorDialogClosed(int button) {
        // Dismissal target for the dialogs raised in handleErrorCode. It hands control to the
        // shared next-step logic.
        resolveNextStep();
    }

    private void onCancelClicked(View v) {
        // The dismissing flag stops repeated taps from calling finish more than once.
        if (!isDismissing()) {
            setDismissing(true);
            finish();
        }
    }

    private void requestFlashLedForAppliance() {
    	requestFlashLed2(appliance);
    }

    private void requestFlashLed2(final Appliance appl) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "requestFlashLed()");
        }

        // flashLed blocks, so it runs off the UI thread. The label is shown before the call and
        // hidden after it, each step posted through handler.
        final Thread thread = new Thread() {

            @Override
            public void run() {
                // LED点滅要求中はラベルを表示する
                final View textView = findViewById(ViewIds.FLASH_LED_LABEL);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // A return of 0 is treated as success. Any other value takes the
                // communication-failure branch below.
                int ret = appl.succeededData.flashLed();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                });

                
                // On success the temp box request is started on the UI thread, and its response
                // starts the pairing loop.
                if (ret == 0) {
                    boolean debugEnabled = Logger.debugEnabled;
					if (debugEnabled) {
                        Logger.debug(getClass(), "LED成功");
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (Logger.debugEnabled) {
                                Logger.debug(getClass(), "RUN3");
                            }
                            requestTempAdapter();
                        }
                    });
                } else {
					boolean debugEnabled = Logger.debugEnabled;
					if (debugEnabled) {
                        Logger.debug(getClass(), "アダプタとの通信失敗");
                    }

                        // On failure a message is shown, and dismissing it opens the appliance
                        // list and closes this screen.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                MessageCallback cb = new MessageCallback() {

                                    @Override
                                    public void onDismissed(int button) {
                                        ScreenNavigator.getInstance().openApplianceListMode2(null);
                                        finish();
                                    }
                                };
                                showMessage(
                                        PairingConfirmActivity.this.getString(StringIds2.FLASH_LED_FAILURE),
                                        cb);
                            }
                        });
                }
            }
        };
        thread.start();
    }


    /**
     * Lets listener callbacks on any thread raise the completion dialog on the UI thread.
     */
    private void postPairingError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showPairingFailure();
            }
        });
    }

    /**
     * Runs when a dialog closes. pendingStateFlag takes priority over state, and it is cleared
     * first so the status error screen opens only once.
     */
    private void resolveNextStep() {

        // 次にステータスエラー画面に移動
        if(pendingStateFlag){
	        pendingStateFlag = false;
	        ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
        }
        else{
        	// State 1 with retryPending reloads the guide page and re-enables the cancel button
        	// and back key, so the user can start over. Without retryPending it returns to the
        	// appliance list.
        	if (state==1) {
	        	if(retryPending){
			        webView.loadUrl(buildPairingUrl());

	        		nextButton.setVisibility(View.VISIBLE);
	                backEnabled = true;
	        		retryPending = false;
	        	}
	        	else{
	                ScreenNavigator.getInstance().openApplianceListMode2(null);
	                finish();
	        	}
	        } else if (state==2) {
	        	// Reset to 0 before polling so a second dismissal cannot start another poll chain.
	        	// The status answer arrives in DeviceStatusListener.
	        	state = 0;
	            showProgress(getString(StringIds2.GROUP_SEARCH_PROGRESS));
	            AppModel model = AppModel.getInstance();
	            model.getMasterData().getStatus(appliance.token, model.getAppInfo(), appliance.groupId,
	                    appliance.deviceId, new DeviceStatusListener());
	        }
        }

    }

    /**
     * Maps a failed command path, a status (-1 when there was none) and an error code to a
     * message. It also sets state and possibly pendingStateFlag for resolveNextStep. Example: path
     * "setting/pairing/", status STATUS_CONFLICT and code CODE_REGISTER_LIMIT give
     * REGISTER_LIMIT_MSG with state 1.
     */
    private String buildStatusErrorMessage(String command, int status, String code) {
        // Stays 0 only on the device-status-error path, so there pendingStateFlag alone decides
        // the next step.
        state = 0;
        String message;
        // Checked before the command dispatch, so this code wins for every command. code must not
        // be null for any equals call in this method.
        if (code.equals(ErrorCodes.CODE_DEVICE_STATUS_ERROR)) {
            // ステータスエラー画面へ遷移させる
            pendingStateFlag = true;
            message = getString(StringIds2.DEVICE_STATUS_ERROR_MSG);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.DEVICE_STATUS_ERROR_MSG));
            }
            return message;
        }

        // compareTo returning 0 means the path matches exactly; a trailing slash or suffix makes
        // it fall through.
        if (command.compareTo("setting/deviceInfo") == 0) {
            state = 1;
            if (status != -1) {
                if (status == ErrorCodes.STATUS_FORBIDDEN) {
                    state = 1;
                    message = getString(StringIds2.DEVICE_INFO_FORBIDDEN_MSG);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(),
                                getString(StringIds2.DEVICE_INFO_FORBIDDEN_MSG) + "  getErrorCode:" + status);
                    }
                } else {
                    message = getString(StringIds2.SETTING_FAIL_MSG);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(),
                                getString(StringIds2.SETTING_FAIL_MSG) + "  getErrorCode:" + status);
                    }
                }
            } else {
                message = getString(StringIds2.SETTING_FAIL_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.SETTING_FAIL_MSG));
                }
            }
        } else if (command.compareTo("setting/pairing/") == 0) {
            state = 1;
            if (status != -1) {
                if (status == ErrorCodes.STATUS_FORBIDDEN) {
                    message = getString(StringIds2.SETTING_FAIL_MSG);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(),
                                getString(StringIds2.SETTING_FAIL_MSG) + "  getErrorCode:" + status);
                    }
                } else if (status == ErrorCodes.STATUS_BAD_REQUEST) {
                    if (code.equals(ErrorCodes.CODE_INVALID_PARAMETER)) {
                        message = getString(StringIds2.PAIRING_INVALID_PARAMETER_MSG);
                        if (Logger.errorEnabled) {
                            Logger.error(getClass(),
                                    getString(StringIds2.PAIRING_INVALID_PARAMETER_MSG) + "  getErrorCode:" + status);
                        }
                    } else {
                        message = getString(StringIds2.PAIRING_BAD_REQUEST_MSG);
                        if (Logger.errorEnabled) {
                            Logger.error(getClass(),
                                    getString(StringIds2.PAIRING_BAD_REQUEST_MSG) + "  getErrorCode:" + status);
                        }
                    }
                } else if (status == ErrorCodes.STATUS_CONFLICT) {
                    if (code.equals(ErrorCodes.CODE_ALREADY_REGISTERED)) {
                        message = getString(StringIds2.ALREADY_REGISTERED_MSG);
                        if (Logger.errorEnabled) {
                            Logger.error(getClass(),
                                    getString(StringIds2.ALREADY_REGISTERED_MSG) + "  getErrorCode:" + code);
                        }
                    } else if (code.equals(ErrorCodes.CODE_REGISTERED_BY_OTHER)) {
                        message = getString(StringIds2.REGISTERED_BY_OTHER_MSG);
                        if (Logger.errorEnabled) {
                            Logger.error(getClass(),
                                    getString(StringIds2.REGISTERED_BY_OTHER_MSG) + "  getErrorCode:" + code);
                        }
                    } else if (code.equals(ErrorCodes.CODE_REGISTER_LIMIT)) {
                        message = getString(StringIds2.REGISTER_LIMIT_MSG);
                        if (Logger.errorEnabled) {
                            Logger.error(getClass(),
                                    getString(StringIds2.REGISTER_LIMIT_MSG) + "  getErrorCode:" + status);
                        }
                    } else {
                        message = getString(StringIds2.PAIRING_FAIL_MSG);
                        if (Logger.errorEnabled) {
                            Logger.error(getClass(),
                                    getString(StringIds2.PAIRING_FAIL_MSG) + "  getErrorCode:" + status);
                        }
                    }
                } else {
                    message = getString(StringIds2.PAIRING_FAIL_MSG);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(),
                                getString(StringIds2.PAIRING_FAIL_MSG) + "  getErrorCode:" + status);
                    }
                }
            } else {
                message = getString(StringIds2.PAIRING_FAIL_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.PAIRING_FAIL_MSG));
                }
            }
        } else if (command.compareTo("setting/tempBoxInfo") == 0) {
            state = 1;
            // In mode 1 status and code are ignored, and every tempBoxInfo failure shows the
            // pair-fail message.
            if (mode == 1) {
                message = getString(StringIds2.PAIRING_PAIR_FAIL_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.PAIRING_PAIR_FAIL_MSG));
                }
            } else if (status != -1) {
                message = getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(),
                            getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG) + "  getErrorCode:" + status);
                }
            } else if (code.equals(ErrorCodes.CODE_ADAPTER_COMMUNICATION)) {
                message = getString(StringIds2.FLASH_LED_FAILURE);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.FLASH_LED_FAILURE));
                }
            } else if (code.equals(ErrorCodes.CODE_TIMEOUT)) {
                message = getString(StringIds2.TIMEOUT_CLOSE_APPLIANCE_SIDE_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.TIMEOUT_CLOSE_APPLIANCE_SIDE_MSG));
                }
            } else {
                message = getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG));
                }
            }
        } else if (command.compareTo("setting/billSetting") == 0) {
            state = 1;
            message = getString(StringIds2.SETTING_FAIL_MSG);
            if (status != -1) {
                if (Logger.errorEnabled) {
                    Logger.error(getClass(),
                            getString(StringIds2.SETTING_FAIL_MSG) + "  getErrorCode:" + status);
                }
            } else {
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.SETTING_FAIL_MSG));
                }
            }
        } else if (command.compareTo("setting/deviceInfo_GET") == 0 || command.compareTo("setting/terminal_GET") == 0
                || command.compareTo("setting/terminal") == 0) {
            state = 1;
            message = getString(StringIds2.TERMINAL_INFO_FAIL_MSG);
            if (Logger.errorEnabled) {
                Logger.error(getClass(),
                        getString(StringIds2.TERMINAL_INFO_FAIL_MSG) + "  getErrorCode:" + status);
            }
        } else if (command.compareTo("control/deviceStatus") != 0) {
            if (Logger.errorEnabled) {
                Logger.error(getClass(), "Not support command:" + command);
            }
            state = 1;
            return "";
        } else {
            state = 1;
            if (status != -1) {
                message = getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(),
                            getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG) + "  getErrorCode:" + status);
                }
            } else if (code.equals(ErrorCodes.CODE_ADAPTER_COMMUNICATION)) {
                message = getString(StringIds2.FLASH_LED_FAILURE);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.FLASH_LED_FAILURE));
                }
            } else if (code.equals(ErrorCodes.CODE_TIMEOUT)) {
                message = getString(StringIds2.TIMEOUT_CLOSE_APPLIANCE_SIDE_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.TIMEOUT_CLOSE_APPLIANCE_SIDE_MSG));
                }
            } else if (code.equals(ErrorCodes.CODE_DEVICE_STATUS_ERROR)) {
                message = getString(StringIds2.DEVICE_STATUS_ERROR_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.DEVICE_STATUS_ERROR_MSG));
                }
                pendingStateFlag = true;
                return message;
            } else {
                message = getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG));
                }
            }
        }
        return message;
    }

    protected void handleStatusError(final String command, final int status, final String code) {
        // The message is built before showMessage, so state and pendingStateFlag are already set
        // by the time the dialog can be dismissed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String message = buildStatusErrorMessage(command, status, code);
                showMessage(message, new MessageCallback() {

                    @Override
                    public void onDismissed(int button) {
                        resolveNextStep();
                    }
                });
                dismissProgress();
            }
        });
    }

	/**
	 * Maps numeric results from registerOnServer or getDeviceInfo to a dialog. Example: -10 in
	 * mode 0 sets state 1 and retryPending and picks DELETE_APPLIANCE_FAIL_TWICE_MSG, and
	 * dismissing it reloads the page.
	 */
	protected void handleErrorCode(int errorCode) {
    	 state = 0;
         int resId;
         String errorCodeString;
         if (mode == 1) {
             resId = StringIds2.PAIRING_PAIR_FAIL_MSG;
             // The formatted code is only logged. "%04d" pads 3 to "0003".
             errorCodeString = String.format("%04d", errorCode);
             if (Logger.errorEnabled) {
                 Logger.error(getClass(),
                         getString(StringIds2.PAIRING_PAIR_FAIL_MSG) + "  getErrorCode:" + errorCodeString);
             }
         } else {
             state = 1;
             if ((errorCode == 1)
                     || (errorCode == 2)
                     || (errorCode == 3)
                     || (errorCode == -10)) {
                 if(errorCode == -10){
                    retryPending = true;
                 }
                // Codes 1, 2, 3 and -10 share one message; only -10 also arms the page reload.
                errorCodeString = String.format("%04d", errorCode);
                resId = StringIds2.DELETE_APPLIANCE_FAIL_TWICE_MSG;
                if (Logger.errorEnabled) {
                    Logger.error(getClass(),
                            getString(StringIds2.DELETE_APPLIANCE_FAIL_TWICE_MSG) + "  getErrorCode:" + errorCodeString);
                }
             } else if (errorCode == -2) {
                 resId = StringIds2.TIMEOUT_CLOSE_APPLIANCE_SIDE_MSG;
                 if (Logger.errorEnabled) {
                     Logger.error(getClass(), getString(StringIds2.TIMEOUT_CLOSE_APPLIANCE_SIDE_MSG));
                 }
             } else if (errorCode == -1) {
                 resId = StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG;
                 if (Logger.errorEnabled) {
                     Logger.error(getClass(), getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG));
                 }
             } else {                        
                 resId = StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG;
                 // Bit 16 is cleared before formatting: 0x10005 (65541) becomes 5 and logs as
                 // "0005".
                 errorCodeString = String.format("%04d", errorCode & ~0x10000);
                 if (Logger.errorEnabled) {
                     Logger.error(getClass(),
                             getString(StringIds2.DELETE_APPLIANCE_FAIL_OTHER_MSG) + "  getErrorCode:" + errorCodeString);
                 }
             }
         }
         MessageCallback cb = new MessageCallback() {

             @Override
             public void onDismissed(int button) {
                 onErrorDialogClosed(button);
             }
         };
         // Closing this dialog goes through onErrorDialogClosed into resolveNextStep.
         showMessage(getString(resId), cb);

         dismissProgress();
    }


    /**
     * Shown after the service registration reply. Outside mode 1 state becomes 2, so dismissing
     * the dialog starts device-status polling. In mode 1 state 1 leads to a reload or a return to
     * the list, depending on retryPending.
     */
    protected void showPairingFailure() {
            state = 1;

            int resId;

            if (mode == 1) {
                resId = StringIds2.PAIRING_REGISTER_MSG;
            } else {
                resId = StringIds2.ADD_APPLIANCE_MSG;
                state = 2;
            }

            MessageCallback cb = new MessageCallback() {

                @Override
                public void onDismissed(int button) {
                    resolveNextStep();
                }
            };
            showMessage(getString(resId), cb);
            dismissProgress();

    }


	/************************************************
    * 非同期通信
    ***********************************************/

    protected void requestTempAdapter() {
        // Without device info nothing is sent and no progress is shown.
        if (appliance.succeededData != null) {
            showProgress(getString((mode == 1) ?
                    StringIds2.SETTING_CONFIGS_PROGRESS
                    : StringIds2.GROUP_SEARCH_PROGRESS));

            try {
                JSONObject property = new JSONObject();
                // The adapter's MAC address, built from appliance.extra, identifies the monitoring
                // target.
                property.put("tempMonitoringId", MacAddress.fromBytes(appliance.extra));
                property.put("type", "adapter");

                // Only mode 1 binds the request to a box, using the appliance token value.
                if (mode == 1) {
                    property.put("boxId", appliance.token.getValue());
                }

                tempAdaptorRequester.registerTempBox(AppModel.getInstance().getAppInfo(),
                        property, new TempAdaptorListener());
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON build failure is reported as a tempBoxInfo parse error, so the
                // tempBoxInfo branch of buildStatusErrorMessage picks the message.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleStatusError("setting/tempBoxInfo", -1, ErrorCodes.CODE_PARSE_ERROR);
                    }
                });
            }
        }
    }

    private void startTimeoutTimer() {
        // After 180000 ms (3 minutes) the pairing thread is interrupted and the loop ends with
        // -10. If registerOnServer is running at that moment, the interrupt flag stays set and the
        // next sleep throws at once.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "Timer is up");
                }
                pairingThread.interrupt(); // スレッド中断
            }
        }, 180000);
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "Timer is start");
        }
    }

    private void cancelTimeoutTimer() {
        // Safe to call repeatedly, since it only acts while a timer exists. Callers hold lock.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Decides whether the pairing loop polls again. Results 0, 1, 3 and 4 stop it; 2 and every
     * other value repeat. Example: 2 returns true, so the loop sleeps 3 s and calls
     * registerOnServer again, while 4 stops it and reaches handleErrorCode(4).
     */
    private boolean isNeedRepeat2(int stat) {
        // 接続成功コールバック
        if (stat == 0) {
            // ペアリング成功
            if (Logger.debugEnabled) {
                Logger.debug(getClass(),
                        "isNeedRepeat():" + stat + ":ペアリング成功");
            }
            return false;
        } else {
            if (stat == 1) {
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "isNeedRepeat:" + stat
                            + ":家電アダプタからの中断要求");
                }
                return false;
            } else if (stat == 3) {
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(),
                            "isNeedRepeat():" + stat + ":クラウドサーバとの通信エラー");
                }
                return false;
            } else if (stat == 2) {
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "isNeedRepeat():" + stat
                            + ":家電アダプタがクラウド登録モードになっていない");
                }
                return true;
            } else if (stat == 4) {
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "isNeedRepeat():" + stat
                            + ":クラウドサーバから登録を拒否された");
                }
                return false;
            } else {
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "isNeedRepeat():" + stat
                            + ":その他、内部エラー");
                }
                return true;
            }
        }
    }

    private String buildPairingUrl() {
        // The URL carries the model code, the adapter device name, a category value chosen by
        // appliance type, the fixed language ja, and the appliance property string.
        String deviceType = appliance.succeededData.getDeviceName();
        // "AIR_CON" appliances send "0130"; every other type sends "0135".
        String category = appliance.applianceType.equals("AIR_CON") ? "0130" : "0135";
        String modelCode = appliance.modelCode;
        String property = appliance.readProperty();
		// The page lives under the account repository's base URL at terms/air/.
		String baseUrl = new AccountRepositoryFactory().createRepository().getBaseUrl() + "terms/air/";
        String url = baseUrl + "indexPairing.html?model=" + modelCode + "&adp=" + deviceType + "&eoj=" + category + "&la=ja&sp=" + property;
        if(Logger.debugEnabled) {
            Log.d(LOG_TAG, url);
        }
        return url;
    }

    private void loadPairingPage() {
        webView.loadUrl(buildPairingUrl());
    }

    private void setTitleText(final String title) {
        TextView titleText = (TextView)findViewById(ViewIds.TITLE_TEXT);
        titleText.setText(title);
    }

    public void initWebView() {

        // Built in code and added to WEB_FRAME to fill it, so onDestroy has to remove and destroy
        // it explicitly.
        webView = new WebView(this);

        LinearLayout webFrame = (LinearLayout)findViewById(ViewIds.WEB_FRAME);
        webFrame.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                // A title containing "http" is treated as a URL rather than a page title, and the
                // fixed pairing title is used instead.
                if (!webview.getTitle().contains("http")) {
                    setTitleText(webview.getTitle());
                } else {
                    setTitleText(getString(StringIds2.PAIRING_TITLE));
                }

            }
        });

        // The application context is passed in, but the bridge calls the activity's own
        // startActivity and flashing methods.
        JsBridge bridge = new JsBridge(getApplicationContext());
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for the page to call the bridge registered under the name
        // airMessage.
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(bridge, "airMessage");
        // LOAD_NO_CACHE fetches the guide page from the network on every load, including the
        // reload on retry.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Called from onCreate on the UI thread, so runOnUiThread runs the load immediately.
        runOnUiThread(() -> loadPairingPage());
    }

    /*************************************
     * PairingCallback implementation
     *************************************/

    @Override
    public void onSuccess() {
        // Called by TerminalPairing after the terminal step. It registers the appliance using the
        // account address, the terminal id stored for the account serial, and the appliance token,
        // and the reply goes to the register listener below.
        AppModel model = AppModel.getInstance();
		int terminalId = PrefStore.getTerminalId(this, model.getAccountInfo().getSerial());
        model.getServiceHelper().registerCocoroAppliance(model.getAccountInfo().getAddress(), String.valueOf(terminalId),
		        appliance.token.getValue(), new CocoroRegisterListener());
    }

    @Override
    public void onFailure(final String path, final int status, final String code) {
            // Failures reported by TerminalPairing go through the same message mapping as API
            // errors, posted to the UI thread.
            handleStatusError(path, status, code); // ここで通知される
    }


    /**
     * Its methods are called by the page's script and run on a WebView background thread, so view
     * changes inside them go through runOnUiThread.
     */
    private class JsBridge {
        Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openSupportPage(String htmlUrl) {

            if(Logger.debugEnabled) {
                Log.d(LOG_TAG, htmlUrl);
            }
            // Opens the link given by the page in an external viewer through the standard VIEW
            // action.
            Intent intent  = new Intent("android.intent.action.VIEW", Uri.parse(htmlUrl));
            startActivity(intent);
        }

        @JavascriptInterface
        public void pairingFlashLed() {
            if(Logger.debugEnabled) {
                Log.d(LOG_TAG, "NEXT BUTTON");
            }
            // Back is blocked from here until a retry reload, because the flashing and pairing
            // threads are running.
            backEnabled = false;
            requestFlashLedForAppliance();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                nextButton.setVisibility(View.INVISIBLE);
                }
            });
        }

    }


    /**
     * Handles the reply to the appliance registration. An error response and a parsed response
     * both end in the completion dialog. A reply that cannot be parsed goes to onFailure instead.
     */
    private class CocoroRegisterListener implements SmartLinkClient.ApiCallback {

        @Override
        public void onError3(final String path, final int status, final String code) {
            if (Logger.errorEnabled) {
                Logger.debug(getClass(), "RegisterCocoroApplianceCompleteListener : onError : "
                        + path + ", state=" + status + ", code=");
            }
            postPairingError();
        }

        @Override
        public void onComplete(final String path, JSONObject json) {

            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "RegisterCocoroApplianceCompleteListener : onComplete");
            }

            try {
                JSONArray arr = (JSONArray) json.get("appliances");
                // Only the first entry of "appliances" is read. Its integer id is turned into a
                // string here and parsed back to an int when stored.
                String applianceID = ((JSONObject)arr.get(0)).getInt("appliance_id")+"";
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "applianceID:" + applianceID);
                }
                // The id is stored against appliance.index in preferences.
                PrefStore.saveApplianceId(PairingConfirmActivity.this, appliance.index, Integer.parseInt(applianceID));
                postPairingError();

            } catch (JSONException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reported with status -1, so the message mapping uses its no-status
                        // branch for this path.
                        onFailure(path, -1, ErrorCodes.CODE_PARSE_ERROR);
                    }
                });
            }
        }
    }

    /**
     * Receives the temp box registration reply. An error goes to the status message mapping, and
     * success starts the pairing loop and its timeout.
     */
    private class TempAdaptorListener implements HttpApiClient.ResponseCallback {

        @Override
        public void onError3(final String path, final int state, final String code) {
            if(Logger.errorEnabled) {
                Logger.debug(getClass(), "TempAdaptorResultListener : onError : "
                        + path + ", state=" + state + ", code=");
            }
            // handleStatusError also posts to handler, so the dialog appears after two hops on the
            // UI queue.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleStatusError(path, state, code);
                }
            });
        }

        @Override
        public void onComplete(String path, JSONObject body) {

            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "TempAdaptorResultListener : onComplete");
            }
            dismissProgress();
            // Polls registerOnServer until isNeedRepeat2 says stop, pairingRunning is cleared, or
            // an interrupt arrives. Results other than 0 are reported through handleErrorCode.
            pairingThread = new Thread() {

                private void reportError(int errorCode) {
                    handleErrorCode(errorCode);
                }

                @Override
                public void run() {
                    int stat;
                    // スレッド起動時に中断要求があるか
                    if (pairingRunning == false) {
                        // スレッド中止
                        if (Logger.warnEnabled) {
                            Logger.warn(getClass(), "Pairing pair Task is stopped!");
                        }
                        synchronized (lock) {
                            // タイマーキャンセル 1
                            if (Logger.debugEnabled) {
                                Logger.debug(getClass(), "Timer cancel 1");
                            }
                            cancelTimeoutTimer();
                        }
                        return;
                    }

                    // Example: results 2, 2, 0 mean three 3 s sleeps, about 9 s plus call time,
                    // ending with stat 0.
                    do {
                        try {
                            // 3秒間隔でリトライする
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt from the timeout timer or the home item ends the loop
                            // with -10, which handleErrorCode turns into a retry dialog.
                            synchronized (lock) {
                                // タイマーキャンセル 2
                                if (Logger.debugEnabled) {
                                    Logger.debug(getClass(), "Timer cancel 2");
                                }
                                cancelTimeoutTimer();
                                pairingRunning = false;
                                stat = -10;
                            }
                            break;

                        }
                        
								stat = appliance.succeededData.registerOnServer();
                        
                    } while (isNeedRepeat2(stat) && (pairingRunning));

                    // Clearing the flag and the timer under lock stops the timer from interrupting
                    // a thread that has already finished.
                    synchronized (lock) {
                        // タイムアウトのタイマーを停止
                        pairingRunning = false;
                        // タイマーキャンセル 3
                        if (Logger.debugEnabled) {
                            Logger.debug(getClass(), "Timer cancel 3");
                        }

                        cancelTimeoutTimer();
                    }
                    // Success moves on to device info and terminal pairing outside mode 1; in mode
                    // 1 nothing further starts here.
                    if (stat == 0) {
                        if (mode != 1) {
                            startRegistration();
                        }
                    } else {
                        final int errorCode = stat;
                        // Posted so the dialog is built on the UI thread.
                        handler.post(() -> reportError(errorCode));
                    }
                }
            };
            // The flag is set before start so the thread's first check passes. The timer starts
            // right after, covering the whole loop.
            synchronized (lock) {
                pairingRunning = true;

            }
            pairingThread.start();
            startTimeoutTimer();
        }

    }

    private void startRegistration() {
        // getDeviceInfo blocks, so it runs on its own thread. A 0 result passes the filled
        // DeviceInfo to TerminalPairing with this activity as callback, which later reaches
        // onSuccess or onFailure. Any other result is posted to handleErrorCode.
        new Thread() {
            public void run() {
				DeviceInfo dev = new DeviceInfo();
                final int stat = appliance.succeededData.getDeviceInfo(dev);
                if (stat == 0) {
                    TerminalPairing pairing = new TerminalPairing(PairingConfirmActivity.this, appliance, applRegistered, PairingConfirmActivity.this);
                    pairing.onTerminalNameReceived(dev);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleErrorCode(stat);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Each poll uses a new listener, but retryCount and retryTimer belong to the activity, so the
     * count and the timer carry across polls.
     */
    private class DeviceStatusListener implements HttpApiClient.ResponseCallback {

        /**
         * Shared exit after a status error or after the last retry: clears progress, opens the
         * appliance list and closes this screen.
         */
        private void finishPairing() {
            dismissProgress();
            ScreenNavigator.getInstance().openApplianceListMode2(null);
            PairingConfirmActivity.this.finish();
        }

        @Override
        public void onError3(String path, int state, String code) {
            if (Logger.errorEnabled) {
                Logger.debug(getClass(), "GetDeviceStatusCompleteListener : onError : " + path + ", state=" + state
                        + ", code=");
            }
            finishPairing();
        }

        @Override
        public void onComplete(String path, JSONObject status) {
            Logger.debug(getClass(), "GetDeviceStatusCompleteListener : onComplete");
            // The server counts as ready only when DeviceStatusHelper.hasProperty80 finds that
            // property in the status response.
            boolean isServerPrepared = DeviceStatusHelper.hasProperty80(status);
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "isServerPrepared = " + isServerPrepared);
            }
            if (isServerPrepared) {
                if (retryTimer != null) {
                    retryTimer.cancel();
                    retryTimer = null;
                }
                // 画面遷移
                String recipe;
                boolean hasCloudService;
                // Air conditioners check a flag in their property string. When it is set they go
                // to the cloud-service setting screen; otherwise manufacture year and state pick
                // the next screen.
                if (appliance.applianceType.equals("AIR_CON")) {
                    recipe = appliance.readProperty();
                    hasCloudService = FrameParser.hasLegacyFlag(recipe);
                    if (Logger.debugEnabled) {
                        Logger.debug(getClass(), "hasCocoroAir = " + hasCloudService);
                    }

                    dismissProgress();
                    if (hasCloudService) {
                        ScreenNavigator.getInstance().openCocoroAirSetting(PairingConfirmActivity.this, appliance, true, 1);
                    } else {
                        // Example: a manufacture year of "20" gives 20 < 21, so the notification
                        // setting screen opens. Year 21 or later with state 0 opens the pet list.
                        if (Integer.parseInt(appliance.resolveManufactureYear()) < 21 || appliance.getState() != 0) {
                            ScreenNavigator.getInstance().openNotificationSetting(PairingConfirmActivity.this, appliance, true);
                        } else {
                            ScreenNavigator.getInstance().openPetList(PairingConfirmActivity.this, appliance, true);
                        }
                    }
                } else {

                    // Other types decode the property string. Cloud service needs getValueC() of
                    // at least 4 and flag A2. Example: valueC 3 gives false even when A2 is set.
                    DeviceStatusResponse features = DeviceStatusResponse.fromString(appliance.readProperty());
                    boolean connectionStatus = features.isFlagA2();
                hasCloudService = features.getValueC() >= 4 && features.isFlagA2();
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "hasCloudService = " + hasCloudService);
                }
                if (hasCloudService) {
                    ScreenNavigator.getInstance().openCocoroAirSetting(PairingConfirmActivity.this, appliance, connectionStatus, 1);
                } else {
                    // A nonzero state, or the single model code named here, leads to notification
                    // setting; otherwise the pet list opens.
                    if (appliance.getState() != 0 || "KIM851".equals(appliance.modelCode)) {
                        ScreenNavigator.getInstance().openNotificationSetting(PairingConfirmActivity.this, appliance, true);
                    } else {
                        ScreenNavigator.getInstance().openPetList(PairingConfirmActivity.this, appliance, true);
                    }
                }
              }
               // Every ready path closes this screen after starting the next one.
               PairingConfirmActivity.this.finish();

            } else if (retryCount < 10) {
                // サーバー側の準備ができていなければ、機器情報を再取得
                retryCount++;
                // The progress toast is shown only when debug logging is on, because it sits
                // inside that check.
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "retry count : " + retryCount + "/10");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PairingConfirmActivity.this, "サーバーに機器登録中…。", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // The next poll is sent from the timer thread 3 s later with a fresh listener. Ten
                // retries mean at least 30 s of waiting.
                retryTimer = new Timer();
                retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (Logger.debugEnabled) {
                            Logger.debug(getClass(), "Timer is up");
                        }

                        AppModel model = AppModel.getInstance();
                        model.getMasterData().getStatus(appliance.token, model.getAppInfo(), appliance.groupId, appliance.deviceId,
                                new DeviceStatusListener());
                    }
                }, 3000);
            } else {
                // After ten not-ready answers polling stops and the user returns to the appliance
                // list.
                retryTimer = null;
                // リトライしてもダメだった場合、機器一覧に戻す
                finishPairing();
            }
        }
    }

    /************************************************
     * メニュー・キーイベント
     ***********************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (Logger.debugEnabled) {
            Logger.debug(getClass(), "item is "
                    + item.getItemId());
        }
        switch (item.getItemId()) {
            // Home cancels the timeout timer and interrupts the pairing thread under lock. If that
            // thread is sleeping it ends with -10 and posts a retry dialog.
            case android.R.id.home: {
                // タイマーキャンセル 4
                if (timeoutTimer != null) {
                    synchronized (lock) {
                        if (Logger.debugEnabled) {
                            Logger.debug(getClass(), "Timer cancel 4");
                        }
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }
                }
                if (pairingThread != null) {
                    synchronized (lock) {
                        pairingThread.interrupt();
                        pairingThread = null;
                    }
                }
                synchronized (lock) {
                    pairingRunning = true;
                }

                // The dismissing flag keeps finish from running twice.
                if (!isDismissing()) {
                    setDismissing(true);
                    finish();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed with a toast while pairing runs; otherwise the default handling
            // applies.
            if(!backEnabled) {
                Toast.makeText(getSelf(), getString(StringIds2.PAIRING_BACK_DISABLE), Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


}
