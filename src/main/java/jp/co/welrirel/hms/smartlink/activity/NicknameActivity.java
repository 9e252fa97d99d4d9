/*
 * Lets the user enter a nickname for this device and registers it with the server. onCreate picks
 * the initial or change layout from the "initial" extra, pre-fills the input field, and wires the
 * register button to validate the text and call registerNickname. The server reply arrives through
 * the HttpApiClient.ResponseCallback methods onComplete or onError3, which hand UI work to the
 * Handler created in onCreate. On success the nickname is stored in AppModel and the appliance
 * list opens with the scheme params carried in by createIntent. On error a message is shown, and
 * one error code also sends the user to the appliance list once the message is dismissed.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.sytalin.HttpApiClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;

import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.InputValidator;
import smartlink.appliance.IntegerIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import common.ViewIds;

public class NicknameActivity extends BaseActivity
    implements HttpApiClient.ResponseCallback {

    /**
     * Replaced in onCreate by the intent's "extra_scheme_params" extra, which is null when the
     * intent lacks it; the value is passed on unchanged to openApplianceListWithParams.
     */
    private Map extraParams = new HashMap();

    /**
     * Fills in and returns the caller's own intent rather than a new one; the map is cast to
     * Serializable, so a Map implementation that is not Serializable throws ClassCastException
     * here.
     */
    public static Intent createIntent(Intent intent, boolean isInitial, Map extraSchemeParams) {
        intent.setAction("jp.co.welrirel.hms.smartlink.NICKNAME");
        intent.putExtra("initial", isInitial);
        intent.putExtra("extra_scheme_params", (Serializable) extraSchemeParams);
        return intent;
    }

    /**
     * Created in onCreate on the UI thread, so posted runnables run there; it stays null if
     * onCreate returns early on a redirect.
     */
    private Handler handler = null;

    public void registerNickname(String paramString) {
        if (Logger.debugEnabled)
            Logger.debug(getClass(), "doRegist()");
        // The progress shown here is dismissed by onComplete or onError3.
        showProgress(getString(StringIds2.registeringMessage));
        AppModel model = AppModel.getInstance();
        String androidVersion = android.os.Build.VERSION.RELEASE;

        // Passes this activity as the response callback, so the result comes back through
        // onComplete or onError3.
        model.getSpecRepository().registerTerminal(model.getAppInfo(), paramString,
                "Android",
                androidVersion, PrefStore.getGcmId(this), null, null,
                this, true);
    }

    /**
     * Only errorCode -1 is resolved by the server's error string; any other code, for example 500,
     * gets the default message with the code appended to the log.
     */
    protected void handleRegistError(String key, int errorCode, String errorMessage) {
        String resultMessage;

        if (errorCode == -1) {
            if (errorMessage.equals(ErrorCodes.errorCodeF)) {
                resultMessage = getString(StringIds2.errorMessageF);
                if (Logger.errorEnabled)
                    Logger.error(getClass(), getString(StringIds2.errorMessageF));
            } else if (errorMessage.equals(ErrorCodes.errorCodeG)) {
                resultMessage = getString(StringIds2.errorMessageG);
                if (Logger.errorEnabled)
                    Logger.error(getClass(), getString(StringIds2.errorMessageG));
            } else if (errorMessage.equals(ErrorCodes.errorCodeI)) {
                resultMessage = getString(StringIds2.errorMessageI);
                if (Logger.errorEnabled)
                    Logger.error(getClass(), getString(StringIds2.errorMessageI));
                // Read in the dismissal callback below, so only this error sends the user to the
                // appliance list.
                this.pendingStateFlag = true;
            } else {
                resultMessage = getString(StringIds2.errorMessageDefault);
                if (Logger.errorEnabled)
                    Logger.error(getClass(), getString(StringIds2.errorMessageDefault));
            }
        } else {
            resultMessage = getString(StringIds2.errorMessageDefault);
            if (Logger.errorEnabled)
                Logger.error(getClass(), getString(StringIds2.errorMessageDefault) + "  getErrorCode:" + errorCode);
        }

        showMessage(resultMessage, new MessageCallback() {
            @Override
            public void onDismissed(int res) {
                if (pendingStateFlag) {
                    // Cleared before navigating so a later dismissed message does not reroute
                    // again.
                    pendingStateFlag = false;
                    ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
                    NicknameActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void onError3(final String bridgeHashKey, final int statusCode, final String elecName) {
        if (Logger.errorEnabled)
            Logger.error(getClass(), String.format("【ERROR】 %d:%s", statusCode, elecName));
        // Posted so that dismissing the progress and showing the message run on the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                handleRegistError(bridgeHashKey, statusCode, elecName);
            }
        });
    }

    @Override
    public void onComplete(final String bridgeHashKey, final JSONObject result) {
        AppModel model = AppModel.getInstance();
        // Reads the field's current text rather than the string that was sent in registerNickname.
        String nickname = ( (TextView) this.findViewById(ViewIds.fieldNicknameInput)).getText().toString();
        boolean completedFlag = model.changeNickname(nickname);
        // A failed local save only posts a message; navigation and finishing below still happen.
        if (! completedFlag)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMessage(getString(StringIds2.errorMessageDefault));
                }
            });
        // Called directly in the callback, not through the handler, with the scheme params taken
        // from the starting intent.
        ScreenNavigator.getInstance().openApplianceListWithParams(this, false, 0, "", null, 0, null, null, this.extraParams);
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        boolean isInitialBoolean;
        super.onCreate(paramBundle);


        // Returning here leaves the layout unset and the handler null.
        if (this.isRedirected())
            return;
        Intent intent = this.getIntent();
        // A missing extra counts as initial registration.
        isInitialBoolean = intent.getBooleanExtra("initial", true);
        this.extraParams = (Map) intent.getSerializableExtra("extra_scheme_params");
        this.setContentView(isInitialBoolean ? LayoutIds2.layoutInitial:LayoutIds2.layoutChange);
        Toolbar toolbar = (Toolbar)this.findViewById(ViewIds.toolbar);
        this.setSupportActionBar(toolbar);
        // Only the change layout gets the up arrow, which onOptionsItemSelected handles.
        if (isInitialBoolean) {
            this.getSupportActionBar().setTitle(this.getString(StringIds2.titleRegister));
        } else {
            this.getSupportActionBar().setTitle(this.getString(StringIds2.titleChange));
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        this.handler = new Handler();

        ( (Button) this.findViewById(ViewIds.registerButton))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        // Ignores taps while the activity is not resumed or a previous tap is
                        // already being handled.
                        if (!isResumed() || isDismissing()) return;

                        setDismissing(true);

                        String nickname = ( ( (TextView) findViewById(ViewIds.fieldNicknameInput))
                                .getText()).toString();

                        // An empty field shows a message built from the nickname label and sends
                        // no request.
                        if(nickname.isEmpty()) {
                            showMessage(getSelf().getString(StringIds2.emptyNicknameFormat, getString(StringIds2.nicknameLabel)));
                            if (Logger.errorEnabled)
                                Logger.error(getClass(), (getString(StringIds2.emptyNicknameFormat, getString(StringIds2.nicknameLabel))));
                            return;
                        }
                        // Text containing characters rejected by InputValidator also stops before
                        // any request is made.
                        if (InputValidator.containsRestrictedChars(nickname)) {
                            showMessage(getSelf().getString(StringIds2.invalidNicknameMessage));
                            if (Logger.errorEnabled)
                                Logger.error(getClass(), ((getString(StringIds2.invalidNicknameMessage))));
                            return;
                        }
                        registerNickname(nickname);
                    }
                });

        // Default to the device model name, cut to the maximum nickname length
        String defaultNickname = AppModel.getInstance().getNickname();
        if (defaultNickname.isEmpty()) {
            defaultNickname = android.os.Build.MODEL;
            int maxLength = getResources().getInteger(IntegerIds.maxNicknameLength);
            // With a maximum length of 10, a 12-character model name keeps its first 10
            // characters.
            if (defaultNickname.length() > maxLength) {
                defaultNickname = defaultNickname.substring(0, maxLength);
            }
        }
        ((TextView) this.findViewById(ViewIds.fieldNicknameInput))
                .setText(defaultNickname);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow is handled here; every other item goes to the base class.
        if (menuItem.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(menuItem);
        // Opens the appliance list without finishing this activity.
        ScreenNavigator.getInstance().openApplianceListMode2(this);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle) {
        if (Logger.debugEnabled)
            Logger.debug(this.getClass(), ">> onRestoreInstanceState <<");
        super.onRestoreInstanceState(paramBundle);
        // Recreates the handler if it was not set, so the callbacks' posts have a handler to use.
        if (this.handler == null)
            this.handler = new Handler();
    }

    @Override
    protected void onSaveInstanceState(Bundle paramBundle) {
        if (Logger.debugEnabled)
            Logger.debug(this.getClass(), ">> onSaveInstanceState <<");
        // Adds only logging; saving the state itself is left to the superclass.
        super.onSaveInstanceState(paramBundle);
    }
}
