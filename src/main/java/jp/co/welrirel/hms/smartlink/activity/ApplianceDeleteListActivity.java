/*
 * Lists the user's registered appliances so that one can be picked for deletion. After creation,
 * and again on each new intent, dispatchMoveType uses moveType to decide whether to close, load
 * the box list from the server, or open the user policy screen. The box-info response comes in
 * through onComplete and is replayed on the handler. There it is parsed into Appliance objects,
 * sorted into groups and inflated into rows, and tapping a row hands that appliance to the delete
 * screen. Request failures go through handleRequestError and parse failures through handleError,
 * and both report them in a message dialog.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.sytalin.BoxStatus;
import app.sytalin.HttpApiClient;
import app.sytalin.SettingApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ModelCatalog;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.TokenHolder;
import smartlink.appliance.ViewIds;

public class ApplianceDeleteListActivity extends BaseActivity
        implements HttpApiClient.ResponseCallback, SmartLinkClient.ApiCallback {
    private final int requestCode = 204;
    private boolean cooperationFetched = false;
    /**
     * Monitor held by onComplete, so overlapping responses are handled one at a time.
     */
    private final Object lock = new Object();
    private List applianceList = new ArrayList();
    private ModelCatalog applianceUtil;
    private Handler handler = null;
    /**
     * Saved and restored under "modeList"; fetchBoxInfo resets it to 4 on every call.
     */
    public int listMode = 4;
    /**
     * Read by dispatchMoveType: 0 closes the screen, 2 (the default) loads the box list, 3 opens
     * the user policy screen and closes; any other value does nothing.
     */
    protected int moveType = 2;
    private int retryCount = 0;


    @Override
    public void onComplete(String request, JSONObject object) {
        synchronized (lock) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), ">>onComplete<<");
            }
            handleResponse(request, object);
        }
    }

    @Override
    public void onError3(final String request, final int errorCode, final String detail) {
        if (Logger.errorEnabled) {
            Logger.error(getClass(), String.format("【ERROR】 %d:%s", errorCode, detail));
        }

        // The handler was built in onCreate on the main thread, so posting here moves the dialog
        // work onto the UI thread whatever thread reports the error.
        handler.post(new Runnable() {
            public void run() {
                dismissProgress();
                handleRequestError(request, errorCode, detail);
            }
        });
    }

    /**
     * Only errorCode -1 looks at detail. Any other code gives the general message unless it is
     * CODE_COOPERATION_LIMIT on a request named exactly "cooperations". For example, that code on
     * "cooperations_get" picks the general message, and then no dialog is shown because that
     * request is silent.
     */
    protected void handleRequestError(String request, int errorCode, String detail) {
        String message;
        if (errorCode == -1) {
            if (detail.equals(ErrorCodes.DETAIL_COOPERATION)) {
                message = getString(StringIds2.error_cooperation);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.error_cooperation));
                }
            } else if (detail.equals(ErrorCodes.DETAIL_CONNECTION)) {
                message = getString(StringIds2.error_connection);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.error_connection));
                }
            } else if (detail.equals(ErrorCodes.DETAIL_TERMS_AGREEMENT)) {
                message = getString(StringIds2.error_terms_agreement);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.error_terms_agreement));
                }
                // Makes the dialog's dismissal leave through finishWithResult instead of
                // refreshing the list.
                pendingStateFlag = true;
            } else {
                message = getString(StringIds2.error_general);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.error_general));
                }
            }
        } else if (errorCode != ErrorCodes.CODE_COOPERATION_LIMIT || request.compareTo("cooperations") != 0) {
            message = getString(StringIds2.error_general);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.error_general) + "  getErrorCode:" + errorCode);
            }
        } else {
            message = getString(StringIds2.error_cooperation_limit);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.error_cooperation_limit));
            }
        }

        // These requests fail silently without a message dialog
        if (!request.equals("cooperations_get") && !request.equals("terminal_update")) {

            // On dismissal the flag is cleared before navigating, so a later error dialog
            // refreshes the list again.
            this.showMessage(message, new BaseActivity.MessageCallback() {
                public void onDismissed(int mode) {
                    if (detail.equals(ErrorCodes.DETAIL_COOPERATION) && !cooperationFetched) {
                        cooperationFetched = true;
                    }

                    if (pendingStateFlag) {
                        pendingStateFlag = false;
                        finishWithResult();
                    } else {
                        refreshApplianceList();
                    }
                }
            });
        }
    }

    private void handleResponse(String request, final JSONObject object) {
        // Only "setting/boxInfo" responses are acted on; any other request name is dropped.
        // Parsing is posted so the list views are touched on the UI thread.
        if (request.compareTo("setting/boxInfo") == 0) {
            handler.post(new Runnable() {
                public void run() {
                    if (Logger.debugEnabled) {
                        Logger.debug(getClass(), "機器情報一覧取得結果");
                    }
                    if (Logger.traceEnabled) {
                        Logger.verbose(getClass(), object.toString());
                    }
                    processBoxInfo(object, null);
                }
            });
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }
        super.onCreate(savedInstanceState);
        if (isRedirected()) {
            return;
        }

        this.setContentView(LayoutIds2.activity_appliance_delete_list);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        getSupportActionBar().setTitle(StringIds2.title_appliance_delete);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        applianceUtil = new ModelCatalog();
        handler = new Handler();
        // moveType is forced to 2 here, but onRestoreInstanceState runs before onPostCreate and
        // overwrites both values with the saved ones, so dispatchMoveType sees the saved moveType.
        if (savedInstanceState != null) {
            listMode = savedInstanceState.getInt("modeList");
            moveType = 2;
        }
        else {
            Intent intent = getIntent();
            if (intent != null) {
                listMode = intent.getIntExtra("modeList", 4);
                moveType = intent.getIntExtra("moveType", 2);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (isRedirected()) {
            return null;
        }
        return super.onCreateDialog(id, args);
    }

    protected void onDestroy() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onDestroy <<");
        }
        super.onDestroy();
    }

    protected void onNewIntent(Intent newIntent) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onNewIntent <<");
        }
        super.onNewIntent(newIntent);
        // Registers this reused instance as the current screen again before the new extras are
        // applied.
        ScreenNavigator.getInstance().setCurrentActivity(this);
        if (newIntent != null) {
            // Missing extras fall back to 4 and 2, so a bare intent reloads the box list.
            listMode = newIntent.getIntExtra("modeList", 4);
            moveType = newIntent.getIntExtra("moveType", 2);
        }

        dispatchMoveType();
    }

    protected void onPause() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onPause <<");
        }
        super.onPause();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isRedirected()) {
            return;
        }

        dispatchMoveType();
    }

    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (isRedirected()) {
            return;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    protected void onRestoreInstanceState(Bundle state) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        }
        // Removing the framework's saved-dialog entry before super restores keeps dialogs that
        // were open at save time from being rebuilt.
        state.remove("android:savedDialogs");
        super.onRestoreInstanceState(state);
        listMode = state.getInt("modeList");
        // Bundle.getInt yields 0 when the key is absent, and a moveType of 0 makes
        // dispatchMoveType finish the screen.
        moveType = state.getInt("moveType");
    }

    protected void onResume() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onResume <<");
        }
        super.onResume();
    }

    protected void onSaveInstanceState(Bundle state) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(state);
        state.putInt("modeList", listMode);
        state.putInt("moveType", moveType);
    }

    public void onUserInteraction() {
        super.onUserInteraction();
    }

    protected void fetchBoxInfo(String tag, HttpApiClient.ResponseCallback callback) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "==doGetBoxInfo==");
        }
        // Set before the guard below, so it changes even when no request is sent.
        listMode = 4;

        // The progress dialog doubles as the in-flight marker: a second call while it is showing
        // sends no request.
        if (isProgressShowing()) {
            return;
        }
        showProgress(getString(StringIds2.msg_loading));

        // Emptied before the request, so findApplianceById cannot match stale rows while loading.
        applianceList.clear();
        AppModel.getInstance().getSpecRepository().getBoxInfo(AppModel.getInstance().getAppInfo(), tag, callback);
    }

    protected void dispatchMoveType() {
        switch (moveType) {
            case 0:
                finish();
                break;
            case 2:
                fetchBoxInfo("other", this);
                break;
            case 3:
                finishWithResult();
                break;
            default:
                break;
        }
    }

    private void processBoxInfo(JSONObject object, ArrayList permissions) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "==onGetBoxInfo==");
        }

        buildApplianceList(object);
        refreshApplianceList();
    }

    /**
     * Returns the number of boxes parsed, or -1 after posting an error dialog when there is no
     * account info or the JSON fails to parse. On success the progress dialog is dismissed here;
     * on failure handleError dismisses it.
     */
    private int buildApplianceList(JSONObject object) {

        ApplianceInfo accountInfo = AppModel.getInstance().getAccountInfo();
        if (accountInfo == null) {
            if (Logger.warnEnabled) {
                Logger.warn(getClass(), "onGetBoxInfo  AccountInfo is null!");
            }
            // Reason 1 matches neither branch in handleError's dismissal callback, so the dialog
            // just closes and the screen stays.
            postErrorDialog(-1, 1);
            return -1;
        }

        String serviceUrl = accountInfo.getModel();
        ArrayList boxList;

        try {
            boxList = SettingApi.parseBoxList(object);
        } catch (JSONException e) {
            e.printStackTrace();
            postErrorDialog(-1, 1);

            return -1;
        }

        ArrayList tokens = new ArrayList();
        int count = boxList.size();

        for (int i = 0; i < count; i++) {
            TokenHolder token = new TokenHolder();
            token.setToken(((BoxStatus) boxList.get(i)).boxId.getValue());
            token.setName(serviceUrl);
            tokens.add(token);
        }

        // Replaces the whole list with the one built by ApplianceListActivity from the parsed
        // boxes.
        applianceList = ApplianceListActivity.buildApplianceList(this, boxList, null);

        dismissProgress();
        return count;
    }

    private void postErrorDialog(final int code, final int reason) {
        handler.post(new Runnable() {
            public void run() {
                handleError(code, -1, reason);
            }
        });
    }

    // Orders appliances by sort group: group 4 first, then 1, 2 and 3
    private List sortAppliances(List list) {
        // getSortGroup returns only 1 to 4, so each appliance lands in exactly one bucket, and
        // each bucket keeps the input order. For example, [A group 1, B group 4, C group 2]
        // becomes [B, A, C].
        List noInter = new ArrayList();
        List waitAuth = new ArrayList();
        List authFailed = new ArrayList();
        List acctErr = new ArrayList();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Appliance appliance = (Appliance) list.get(i);
            switch (getSortGroup(appliance)) {
                case 1:
                    noInter.add(appliance);
                    break;
                case 2:
                    waitAuth.add(appliance);
                    break;
                case 3:
                    authFailed.add(appliance);
                    break;
                case 4:
                    acctErr.add(appliance);
                    break;
            }
        }

        List sorted = new ArrayList();
        sorted.addAll(acctErr);
        sorted.addAll(noInter);
        sorted.addAll(waitAuth);
        sorted.addAll(authFailed);
        return sorted;
    }

    /**
     * The checks run in order, so a valid appliance is group 1 whatever its other flags are.
     * Otherwise a missing identity gives 4, a token gives 2, and anything else 3.
     */
    private int getSortGroup(Appliance appliance) {

        boolean isValid = appliance.isValid();
        if (isValid) {
            return 1;
        }
        if (appliance.isIdentityMissing()) {
            return 4;
        }
        if (appliance.hasTokenValue()) {
            return 2;
        }

        return 3;
    }

    /**
     * Rows are rebuilt from scratch on each call, and removeAllViews runs first so that refreshes
     * after a configuration change or an error dialog don't duplicate rows. Appliances whose
     * display mode is 0 get no row.
     */
    private void refreshApplianceList() {
        LinearLayout container = findViewById(ViewIds.appliance_list);
        List sorted = sortAppliances(applianceList);
        container.removeAllViews();
        for (Iterator it = sorted.iterator(); it.hasNext(); ) {
            Appliance app = (Appliance) it.next();
            int mode = getDisplayMode(app);

            if (mode != 0) {
                container.addView(createApplianceView(container, app, mode));
            }
        }

    }

    // Returns 0 for appliances that are not shown in the list
    private int getDisplayMode(Appliance appliance) {
        if (appliance.isValid()) {
            return 1;
        }
        if (appliance.isIdentityMissing()) {
            return 4;
        }
        // An appliance in sort group 3 (not valid, identity present, no token) always ends with 0
        // here, so that group never appears on screen. An appliance with a token is still hidden
        // when either unsupported check matches.
        if (ModelCatalog.isUnsupported(appliance)) {
            return 0;
        }
        if (appliance.isUnsupportedModel()) {
            return 0;
        }
        if (appliance.hasTokenValue()) {
            return 2;
        }

        return 0;
    }

    /**
     * mode is only logged; every mode inflates the same row layout.
     */
    private View createApplianceView(ViewGroup parent, Appliance appliance, int mode) {

        if (Logger.traceEnabled) {
            Logger.verbose(getClass(), "mode = " + mode);
        }

        View view = getLayoutInflater().inflate(LayoutIds2.item_appliance_delete, parent, false);

        ImageView icon = view.findViewById(ViewIds.appliance_icon);
        String type = appliance.applianceType;
        // "AIR_CON" gets the air conditioner icon, any other non-null type the generic icon, and a
        // null type hides the icon.
        if (type != null) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(type.equals("AIR_CON") ?
                    ImageIds.ic_air_con : ImageIds.ic_appliance);
        } else {
            icon.setVisibility(View.GONE);
        }

        TextView label = view.findViewById(ViewIds.appliance_name);
        label.setText(appliance.unit);

        // The tag carries the appliance to the listener, which looks its key up again in the
        // current applianceList.
        view.setTag(appliance);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Appliance clicked = (Appliance) v.getTag();
                onApplianceClicked(clicked.getKey());
            }
        });

        return view;
    }

    private void onApplianceClicked(String key) {
        // Blocks double taps and taps that race the home button. The flag is set before the
        // lookup and cleared again when no appliance matches.
        if (isDismissing()) {
            return;
        }
        setDismissing(true);

        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onClickAppliance>>");
        }
        Appliance appliance = findApplianceById(key);

        if (appliance == null) {
            setDismissing(false);
            return;
        }
        deleteAppliance(appliance);
    }

    private void deleteAppliance(Appliance appliance) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "deleteAdapter");
        }

        // Navigates only while the activity is resumed; otherwise it returns without opening the
        // delete screen.
        if (!isResumed()) {
            return;
        }

        ScreenNavigator.getInstance().openApplianceDelete(this, appliance);
    }

    /**
     * Linear search comparing keys with compareTo; the first match wins, and null comes back when
     * a fetch has cleared or replaced the list.
     */
    private Appliance findApplianceById(String unitId) {
        for (int i = 0; i < applianceList.size(); i++) {
            Appliance element = (Appliance) applianceList.get(i);
            if (element.getKey().compareTo(unitId) == 0) {
                return element;
            }
        }
        return null;
    }

    /**
     * Opens the user policy screen with mode 2, then closes this one. Used for moveType 3 and
     * after a terms-agreement error dialog.
     */
    private void finishWithResult() {
        ScreenNavigator.getInstance().openUserPolicy(this, 2, null);
        finish();
    }

    public void onConfigurationChanged(Configuration config) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onConfigurationChanged  config:" + config);
        }
        super.onConfigurationChanged(config);
        // Posted so the rows are rebuilt on a later pass of the UI thread's message loop, after
        // the configuration change has been applied.
        handler.post(new Runnable() {
            public void run() {
                refreshApplianceList();
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleHomeClick();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void handleHomeClick() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onClickHome() called!!");
        }

        // Shares the dismissing flag with onApplianceClicked, so a home tap and a row tap cannot
        // both navigate.
        if (isDismissing()) {
            return;
        }
        setDismissing(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ScreenNavigator.getInstance().openApplianceListMode2(null);
            }
        });

    }

    /**
     * code picks the message: -2 means connection, the three codes parsed from ErrorCodes strings
     * get their own messages, and anything else gets the general one. subCode is only logged.
     */
    private void handleError(int code, int subCode, final int reason) {
        if (Logger.errorEnabled) {
            Logger.error(getClass(), "Fatal Error!!  errorCode:" + code
                    + ", subCode:" + subCode + ", moveType:" + reason);
        }

        String message;
        if (code == -2) {
            message = getString(StringIds2.error_connection);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.error_connection));
            }
        } else if (code == Integer.parseInt(ErrorCodes.CODE_SERVER)) {
            message = getString(StringIds2.error_server);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.error_server));
            }
        } else if (code == Integer.parseInt(ErrorCodes.CODE_MAINTENANCE)) {
            message = getString(StringIds2.error_maintenance);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.error_maintenance));
            }
        } else if (code == Integer.parseInt(ErrorCodes.CODE_AUTH)) {
            message = getString(StringIds2.error_auth);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.error_auth));
            }
        } else {
            message = getString(StringIds2.error_general);
            if (code == -1) {
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.error_general));
                }
            } else if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.error_general) + "  getErrorCode:" + code);
            }
        }

        // Dismissed before the dialog appears, which also clears the in-flight marker that
        // fetchBoxInfo checks.
        dismissProgress();

        // reason 0 closes the screen, reason 4 goes back
        showMessage(message, new BaseActivity.MessageCallback() {
            public void onDismissed(int mode) {
                if (reason == 0) {
                    finish();
                } else if (reason == 4) {
                    onBackPressed();
                }
            }
        });
    }
}
