/*
 * Shows and controls a single air cleaner appliance on one screen. onCreate resolves the appliance
 * from saved state or intent extras, binds placeholder header views, and builds a three-page pager
 * of control fragments with tab buttons. onResume asks the server for the owner's pet info. The
 * result arrives through onComplete or onError3, sets the dog and cat flags, and currentStatus
 * copies those flags into every status it returns. updateStatusView is the central redraw: it
 * turns an AirCleanerState into header text, icons, notices and tab enablement, and pushes the
 * state to the fragments while a tab panel is open. Fragment commands go through sendCommand,
 * which refuses new work while a progress indicator is showing.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SensorRegistrar;
import jp.co.welrirel.hms.smartlink.UnSwipeableViewPager;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;
import jp.co.welrirel.hms.smartlink.web.CocoroHomeWebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appliance.AnimIds;
import smartlink.appliance.ApplianceHelper;
import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import appliance.ArrayIds;
import smartlink.appliance.ExpiringBase;
import smartlink.appliance.ImageIds;
import appliance.LayoutIds;
import smartlink.appliance.Logger;
import appliance.MenuIds;
import smartlink.appliance.ModelCatalog;
import smartlink.appliance.ScreenNavigator;
import appliance.StringIds;
import appliance.ViewIds;

import app.apdu.AirCleanerState;
import app.apdu.DeviceStatus;
import app.apdu.DeviceStatusResponse;
import app.apdu.StatusUtils;

import app.sytalin.ModeLabels;
import app.sytalin.PropertyRequest;

import app.aircon.BaseFragment;
import app.aircon.OperationGridFragment;
import app.aircon.PowerSwitchFragment;
import app.aircon.PowerSwitchFragment2;
import app.aircon.TabPagerAdapter;

import dialogs.DialogUtils;

/**
 * Acts as the CommandSender for its fragments, so they route property changes to sendCommand. As
 * the ApiCallback, it receives server results tagged by request id; only the "pet_info_get" id is
 * handled. As the ResultListener, its onDialogResult is a no-op.
 */
public class AirCleanerControlActivity extends ApplianceControlBaseActivity implements BaseFragment.CommandSender, DialogUtils.ResultListener, SmartLinkClient.ApiCallback {
    private TextView mTitle;

    /**
     * Bound to the same view id as the air level icon. setHeaderBackground hides it when status is
     * empty or stale, and setAirLevelIcon makes it visible again on a normal redraw.
     */
    private ImageView mAirStatus;

    private TextView mTime;

    private TextView mTxtSubTitle1;

    private TextView mTxtSubTitle2;

    /**
     * Main status line. It shows a communication-error string until a usable status arrives, then
     * the label resolved from the mode fields.
     */
    private TextView mTxtMsg;

    private ImageView mExpHumidity;

    private ImageView mExpLightAnim;

    private ImageView mBtnOperationMode;

    private ImageView mBtnPower;

    private ImageView mExpTimerActive;

    private ImageView mExpConsumeEnergy;

    private ImageView mExpDogSetting;

    private ImageView mExpFelineSetting;

    /**
     * Notice line under the status. setAlertSettingMessage and its helpers either fill it or hide
     * it with GONE.
     */
    private TextView mNoticeMsg;

    /**
     * Sub panel container. It is visible only when the two-character status code is outside the
     * special list and both detail flags of the state are true.
     */
    private FrameLayout mRlSubWrapper;

    private TabPagerAdapter mTabPagerAdapter;

    private OperationGridFragment mOperationGridFragment;

    private PowerSwitchFragment mPowswitchFragment;

    private PowerSwitchFragment2 mPowswitchFragment2;

    /**
     * Stays null until onCreateOptionsMenu runs, so setMenuState checks for null before enabling
     * or disabling it.
     */
    private MenuItem mMnuSetting;

    /**
     * Fade-in and fade-out animations loaded in onCreate. setChildView plays the first when a tab
     * panel opens, and onBackRequested plays the second when it closes.
     */
    private Animation mAnimFadein;

    private Animation mAnimFadeout;

    /**
     * Created at the end of onCreate and read by onCreateOptionsMenu to decide whether the
     * location-center item stays visible.
     */
    private ModelCatalog mModelStore;

    private boolean mStartup = false;

    /**
     * True while a tab's settings panel is open. While it is set, updateStatusView pushes every
     * new state to all pager fragments. onTabClicked and onPageSelected set it, and
     * onBackRequested clears it.
     */
    private boolean mSetMode = false;

    /**
     * Index of the last selected pager page. onTabClicked compares it with the tapped tab to
     * decide whether a tap toggles the panel closed or switches pages.
     */
    private int mSetTab = 0;

    /**
     * Pet flags filled from the pet info response. Both reset to false on a parse or request
     * failure, and they drive the visibility of the dog and cat icons.
     */
    protected boolean mOwnsDog = false;

    protected boolean mOwnsCat = false;

    private boolean mChangeMode = false;

    /**
     * Dialog ids handled by onCreateDialog. Id 203 is handled there too, but has no named
     * constant.
     */
    protected final int DLG_DOG_SETING = 2;

    protected final int DLG_CAT_SETING = 3;

    protected final int DLG_SUPPORT = 6;

    /**
     * Set to true just before the pet list screen is opened for a result.
     */
    private boolean mObsMode = false;

    /**
     * Asks the user to confirm the humidity registration in an AlertDialog. On the positive button
     * it shows progress and starts the registration through the controller. The controller must
     * implement SensorRegistrar, otherwise the cast throws ClassCastException. Request errors are
     * forwarded to this activity's onError with the code and error text.
     */
    private void registerHummitController()
    {
        DeviceController.ControlListener lsn = new DeviceController.ControlListener() {

            @Override
            public void onError(int reason, String detail)
            {
                AirCleanerControlActivity.super.onError(reason, detail);
            }

            @Override
            public void onRetryRequested()
            {
            }

            @Override
            public void onFailed(int reason, String detail)
            {
                AirCleanerControlActivity.super.onFailed(reason, detail);
            }

            @Override
            public void onStatusUpdated(boolean success)
            {
                // Posts the redraw through handler instead of touching views inside the listener
                // callback. It then rebuilds the status view from the current buffer, hides
                // progress, and shows the success message.
                AirCleanerControlActivity.this.handler.post(new Runnable() {
                    public void run()
                    {
                        AirCleanerState state = currentStatus();
                        updateStatusView(state);
                        dismissProgress();
                        showMessageById(StringIds.string_reg_success);
                    }
                });
            }
        };

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(StringIds.dog_humidity_setting_dialog);
        bld.setPositiveButton(getString(StringIds.dialog_positive_button), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Progress is shown before the request starts, so sendCommand and the reload menu
                // item refuse new work until something dismisses it.
                showProgress(getString(StringIds.progress_message_send_start));
                ((SensorRegistrar)controller).registerHumidMeasure(new SmartLinkClient.ApiCallback() {

                    @Override
                    public void onError3(String tag, int code, String errPart)
                    {
                        AirCleanerControlActivity.this.onError(code, errPart);
                    }

                    @Override
                    public void onComplete(String tag, JSONObject rsp)
                    {
                    }
                });
            }
        });

        // A null listener means the negative button only closes the dialog.
        bld.setNegativeButton(getString(StringIds.dialog_negative_button), null);
        bld.create().show();
    }

    /**
     * Sets the dismissing flag before navigating, so a second tap is ignored until a dialog
     * dismiss listener clears the flag. Passes the current state's air-setting value to the web
     * screen. This assumes a status has already been received.
     */
    private void openCocoroWeb()
    {
        if (!isDismissing()) {
            setDismissing(true);
            AirCleanerState state = currentStatus();
            ScreenNavigator.getInstance().openCocoroAirSetting(this, appliance, state.cocoroSetting, 0);
        }
    }

    /**
     * Checks the dismissing flag but does not set it, unlike openCocoroWeb and openEcoChart. The
     * web view intent carries the appliance, a zero index and an empty string.
     */
    private void openCocoroHomeWeb()
    {
        if (!isDismissing()) {
            startActivity(CocoroHomeWebViewActivity.createIntent(new Intent(AirCleanerControlActivity.this, CocoroHomeWebViewActivity.class), appliance, 0, ""));
        }
    }

    /**
     * Uses the current status label as the area argument; it is null when no status has arrived
     * yet.
     */
    private void openLocationServiceSetting()
    {
        if (!isDismissing()) {
            String area = getLabel();
            ScreenNavigator.getInstance().openLocationServiceSetting(this, appliance, area);
        }
    }

    /**
     * Sets the dismissing flag like openCocoroWeb, then opens the energy graph with the current
     * status label as the area.
     */
    private void openEcoChart()
    {
        if (!isDismissing()) {
            setDismissing(true);
            String area = getLabel();
            ScreenNavigator.getInstance().openEcoGraph(this, appliance, area);
        }
    }

    /**
     * The index selects which graph opens. Callers pass 0 from the history menu item, or one of
     * the graph_* resource ids from the sub-display click handlers.
     */
    private void openGraphChart(int index)
    {
        if (!isDismissing()) {
            getLabel();
            ScreenNavigator.getInstance().openApplianceGraph(this, appliance, index);
        }
    }

    /**
     * Passes the Appliance returned by getDeviceInfo, not the appliance field, to the info screen.
     */
    private void openAppliance()
    {
        if (!isDismissing()) {
            Appliance apl = getDeviceInfo();
            ScreenNavigator.getInstance().openApplianceInfo(this, apl);
        }
    }

    private void openModify()
    {
        if (!isDismissing()) {
            Appliance apl = getDeviceInfo();
            ScreenNavigator.getInstance().openApplianceModify(this, apl);
        }
    }

    private void openNoticeSetting()
    {
        if (!isDismissing()) {
            ScreenNavigator.getInstance().openNotificationSetting(this, appliance, false);
        }
    }

    /**
     * Sets mObsMode before opening the pet list for a result.
     */
    private void openOwnerSetting()
    {
        if (!isDismissing()) {
            Appliance apl = getDeviceInfo();
            mObsMode = true;
            ScreenNavigator.getInstance().openPetListForResult(this, apl);
        }
    }

    /**
     * Fills the extras that onCreate reads on a fresh launch: "appliance_id" is looked up through
     * AppModel.findDevice, and "from_list" becomes fromList. The shouldRetry argument is stored
     * under "no_update", which onCreate here does not read. The action string is set on the passed
     * intent, which is returned rather than copied.
     */
    public static Intent createIntent(Intent intent, Appliance appliance, boolean fromList, boolean shouldRetry)
    {
        intent.setAction("jp.co.welrirel.hms.smartlink.aircleaner_control");
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("from_list", fromList);
        intent.putExtra("no_update", shouldRetry);
        return intent;
    }

    /**
     * Returns null when the controller has no status buffer yet. Callers such as
     * openLocationServiceSetting pass that null on unchanged.
     */
    public String getLabel()
    {
        ExpiringBase lt = currentStatus();
        return (lt == null) ? null : lt.label;
    }

    public String getFirmware()
    {
        return (appliance == null) ? null : appliance.firmware;
    }

    /**
     * Comes from the status buffer, while getFirmware and getExtraInfo come from the appliance
     * record. The two sources can differ until a status arrives.
     */
    public String getExtraText()
    {
        ExpiringBase xt = currentStatus();
        return (xt == null) ? null : xt.extraText;
    }

    public String getExtraInfo()
    {
        return (appliance == null) ? null : appliance.extraInfo;
    }

    /**
     * Needs a non-null status: it sets the toolbar title from the label and the title text from
     * extraText. It then posts onRefreshFailure, because that method is just a redraw from the
     * current state, so success and failure share one view rebuild.
     */
    @Override
    protected void onRefreshSuccess()
    {
        ExpiringBase st = currentStatus();
        getSupportActionBar().setTitle(st.label);
        mTitle.setText(st.extraText);
        handler.post(new Runnable() {

            public void run()
            {
                onRefreshFailure();
            }
        });
    }

    /**
     * Only redraws from whatever status the controller currently holds; it shows no error message
     * itself.
     */
    @Override
    protected void onRefreshFailure()
    {
        AirCleanerState latest = currentStatus();
        updateStatusView(latest);
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data)
    {
    }

    private void showMessageById(int id)
    {
        DialogUtils.showMessage(this, -1, id);
    }

    /**
     * Ignores every id except "pet_info_get". A JSONException while parsing clears both pet flags,
     * so the pet icons hide on the next redraw instead of showing stale data.
     */
    @Override
    public void onComplete(String id, JSONObject json)
    {
        if (id.equals("pet_info_get")) {
            try {
                handlePetGet(json);
            } catch (JSONException e) {
                mOwnsCat = false;
                mOwnsDog = false;
            }
        }
    }

    /**
     * A failed pet info request clears both flags, the same as a parse failure in onComplete.
     */
    @Override
    public void onError3(String id, int code, String res)
    {
        if (id.equals("pet_info_get")) {
            mOwnsCat = false;
            mOwnsDog = false;
        }
    }

    /**
     * Resets both flags first, so an empty "pet_info" array leaves both false. A kind of "dog"
     * sets the dog flag, and any other kind sets the cat flag. For example,
     * [{"kind":"dog"},{"kind":"rabbit"}] gives both true. A missing "pet_info" array or "kind" key
     * throws, and onComplete then clears the flags. The icon update is posted through handler.
     */
    private void handlePetGet(JSONObject json) throws JSONException
    {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), String.format("petInfoGetCompleted"));
        }
        JSONArray petList = json.getJSONArray("pet_info");
        mOwnsDog = false;
        mOwnsCat = false;
        for (int j = 0; j < petList.length(); j++) {
            String kind = petList.getJSONObject(j).getString("kind");
            if (kind.compareTo("dog") == 0) {
                mOwnsDog = true;
            } else {
                mOwnsCat = true;
            }
        }
        handler.post(new Runnable() {

            public void run()
            {
                updatePetIcon();
            }
        });
    }

    /**
     * A fault or a non-controllable state hides the power button and returns. Otherwise the button
     * is shown, and the appliance property response decides enablement: when valueC is 4 or more,
     * it follows controlEnabled; below 4, it is always enabled. For example, valueC 3 with
     * controlEnabled false still leaves the button enabled.
     */
    private void setSingleControlVisibility(AirCleanerState state, boolean fault)
    {
        if (fault || !state.controllable) {
            mBtnPower.setVisibility(View.GONE);
            return;
        } else {
            mBtnPower.setVisibility(View.VISIBLE);
        }
        DeviceStatusResponse res = DeviceStatusResponse.fromString(appliance.readProperty());
        if (res.getValueC() >= 4) {
            mBtnPower.setEnabled(state.controlEnabled);
        } else {
            mBtnPower.setEnabled(true);
        }
    }

    /**
     * The settings item is enabled only when StatusUtils reports the state as supported. Nothing
     * changes before the menu exists.
     */
    private void setMenuState(AirCleanerState android)
    {
        boolean enable = false;
        if (StatusUtils.isSupported(android)) {
            enable = true;
        }

        if (mMnuSetting != null) {
            mMnuSetting.setEnabled(enable);
        }
    }

    /**
     * Maps the value from StatusUtils.resolveMode to the lamp icon: 0 hides it, 1 shows the static
     * lamp enabled, 3 shows it disabled, and 2 swaps in the animated drawable and starts it. Any
     * other value leaves the icon as it was.
     */
    private void setExpMode(AirCleanerState state, boolean fault)
    {
        DeviceStatusResponse res = DeviceStatusResponse.fromString(appliance.readProperty());
        int diff = StatusUtils.resolveMode(res, state, fault);
        switch (diff) {
        case 0:
            mExpLightAnim.setVisibility(View.GONE);
            break;
        case 1:
            mExpLightAnim.setVisibility(View.VISIBLE);
            mExpLightAnim.setImageResource(ImageIds.lamp_icon);
            mExpLightAnim.setEnabled(true);
            break;
        case 3:
            mExpLightAnim.setVisibility(View.VISIBLE);
            mExpLightAnim.setImageResource(ImageIds.lamp_icon);
            mExpLightAnim.setEnabled(false);
            break;
        case 2:
            mExpLightAnim.setVisibility(View.VISIBLE);
            mExpLightAnim.setImageResource(ImageIds.lamp_icon_anim);
            // The cast relies on lamp_icon_anim inflating to an AnimationDrawable. The animation
            // has to be started after setImageResource, because it belongs to the drawable just
            // set.
            AnimationDrawable antn = (AnimationDrawable)mExpLightAnim.getDrawable();
            antn.start();
            break;
        }
    }

    /**
     * Only a resolveFlag result of 1 shows the humidity icon and enables it. A result of 0, or any
     * other value, hides it.
     */
    private void setExpFlags(AirCleanerState state, boolean fault)
    {
        boolean vis = false;
        int diff = StatusUtils.resolveFlag(state, fault);
        switch (diff) {
        case 0:
            vis = false;
            break;
        case 1:
            vis = true;
            break;
        }

        if (vis) {
            mExpHumidity.setVisibility(View.VISIBLE);
            mExpHumidity.setEnabled(true);
        } else {
            mExpHumidity.setVisibility(View.GONE);
        }
    }

    /**
     * Routes a notification launch by the target string stored in onCreate. A graph target opens
     * the graph for the "view" parameter's sensor type, or a default graph when there are no
     * params. A consume target opens the consumption screen at the view's filter index, or at
     * index 0. An electricity target opens the energy graph. Other targets do nothing.
     * notifActivity must be non-null here, because equals is called on it.
     */
    @Override
    protected void onLaunchedFromNotif()
    {
        if (notifActivity.equals("extra_to_activity_graph")) {
            if (notificationParams != null) {
                String view = notificationParams.getValue("view");
                int graphType = notificationParams.getSensorType(view);
                ScreenNavigator.getInstance().openApplianceGraph(this, appliance, graphType);
            } else {
                ScreenNavigator.getInstance().openApplianceGraph(this, appliance, StringIds.default_graph);
            }
        } else if (notifActivity.equals("extra_to_activity_consume")) {
            if (notificationParams != null) {
                String view = notificationParams.getValue("view");
                int idx = notificationParams.getFilterIndex(view);
                ScreenNavigator.getInstance().openConsume(this, appliance, idx);
            } else {
                ScreenNavigator.getInstance().openConsume(this, appliance, 0);
            }
        } else if (notifActivity.equals("extra_to_activity_electricity")) {
            String label = getLabel();
            ScreenNavigator.getInstance().openEcoGraph(this, appliance, label);
        }
    }

    @Override
    public void onRetryRequested()
    {
    }

    /**
     * Rebuilds the whole screen from one state. The status counts as stale when both room values
     * are "--" or the state has expired for this appliance; the time then shows "--:--" and every
     * control icon and panel is hidden. Otherwise it fills the header, icons, notices and sub
     * panel, using placeholder texts when the model code is invalid. Tab enablement, fragment
     * refresh, pet icons and refresh-timer reset run in both cases.
     */
    protected void updateStatusView(AirCleanerState state)
    {
        boolean emptyModel = StatusUtils.isCodeInvalid(state);

        boolean noidle = state.roomTemperature.equals("--") && state.roomHumidity.equals("--");
        boolean trexp = state.isExpired(appliance);
        String chime = "--:--";
        // The deadline is formatted as HH:mm only when it exists and the data is fresh. For
        // example, a deadline of 14:05 shows "14:05" plus the time suffix, and any stale case
        // keeps "--:--".
        if ((state.deadline != null) && !noidle && !trexp) {
            SimpleDateFormat stam = new SimpleDateFormat("HH:mm");
            chime = stam.format(state.deadline.getTime());
        }

        mTime.setText(chime + getString(StringIds.time_suffix));
        // The stale path writes the "--:--" placeholder again, so a deadline formatted above never
        // shows for stale data. Hiding the sub panel and the notice prevents leftovers from the
        // last good status.
        if (noidle || trexp) {
            mTime.setText(("--:--") + getString(StringIds.time_suffix));
            setEmptyStatus(state);
            mExpLightAnim.setVisibility(View.GONE);
            mExpHumidity.setVisibility(View.GONE);
            mBtnOperationMode.setVisibility(View.GONE);
            mBtnPower.setVisibility(View.GONE);
            mExpConsumeEnergy.setVisibility(View.GONE);
            mExpTimerActive.setVisibility(View.GONE);
            mTxtMsg.setText(getString(StringIds.error_status_comm_error));
            mNoticeMsg.setVisibility(View.GONE);
            mRlSubWrapper.setVisibility(View.GONE);
        } else {
            // An invalid model code keeps placeholder texts and the offline header, but still runs
            // the icon and control rules below with fault set to true.
            if (emptyModel) {
                setEmptyStatus(state);
            } else {
                // Room temperature "99" and "-1" select their own resource strings instead of a
                // formatted value. Any other value is inserted into the temperature suffix format,
                // for example "22" becomes the suffix string with 22 filled in.
                if (state.roomTemperature.equals("99")) {
                    mTxtSubTitle1.setText(getString(StringIds.status_dialog_dc_icon));
                } else if (state.roomTemperature.equals("-1")) {
                    mTxtSubTitle1.setText(getString(StringIds.temp_dialog_refresh_icon));
                } else {
                    mTxtSubTitle1.setText(getString(StringIds.temp_suffix, state.roomTemperature));
                }
                // Humidity uses "99" and "6" as its special values; anything else is formatted
                // with the humidity suffix.
                if (state.roomHumidity.equals("99")) {
                    mTxtSubTitle2.setText(getString(StringIds.humidity_dialog_dc_icon));
                } else if (state.roomHumidity.equals("6")) {
                    mTxtSubTitle2.setText(getString(StringIds.humidity_dialog_refresh_icon));
                } else {
                    mTxtSubTitle2.setText(getString(StringIds.humidity_suffix, state.roomHumidity));
                }
                // The header background is looked up in primaryErrorMap by the state's extraText,
                // falling back to the default header image when there is no entry.
                if (primaryErrorMap.containsKey(state.extraText)) {
                    findViewById(ViewIds.RelativeLayout4).setBackgroundResource((Integer)primaryErrorMap.get(state.extraText));
                } else {
                    findViewById(ViewIds.RelativeLayout4).setBackgroundResource(ImageIds.header_bg_default);
                }
                setAirLevelIcon(state.airLevel);
                setShortModeText(state.shortModeCode, (TextView)findViewById(ViewIds.txt_subdisplay_mode));
                setLevelText(state.levelOneCode, state.levelOneText, (TextView)findViewById(ViewIds.txt_subdisplay_rh_level));
                setModeText(state.levelTwoCode, (TextView)findViewById(ViewIds.txt_subdisplay_mode_sub));
            }
            // The invalid-model flag is passed as the fault argument, so the lamp, humidity and
            // power helpers hide or limit their icons for such states.
            setExpMode(state, emptyModel);
            setExpFlags(state, emptyModel);
            if (state.timerAvailable) {
                mExpTimerActive.setVisibility(View.VISIBLE);
                mExpTimerActive.setEnabled(state.timerEnabled);
            } else {
                mExpTimerActive.setVisibility(View.GONE);
            }

            // The energy icon needs both hasEnergySave and energySaveShown; its enabled look then
            // follows energySaveEnabled.
            if (state.hasEnergySave && state.energySaveShown) {
                mExpConsumeEnergy.setVisibility(View.VISIBLE);
                mExpConsumeEnergy.setEnabled(state.energySaveEnabled);
            } else {
                mExpConsumeEnergy.setVisibility(View.GONE);
            }

            setSingleControlVisibility(state, emptyModel);
            if (emptyModel) {
                mBtnOperationMode.setVisibility(View.GONE);
            } else {
                mBtnOperationMode.setVisibility(View.VISIBLE);
                mBtnOperationMode.setEnabled(true);
            }
            setMenuState(state);
            String statusText = getString(DeviceStatus.resolveModeLabel(state.modeCode, state.cocoroSetting, state.flagTwo, state.rawStatus, state.subIndex));
            mTxtMsg.setText(statusText);
            // Takes characters 38 and 39 of the raw status as a two-character code. rawStatus must
            // be at least 40 characters long, or substring throws StringIndexOutOfBoundsException.
            // The same code drives the notice text and the sub panel rule below.
            final String code = state.rawStatus.substring(38, 40);
            setAlertSettingMessage(state, code);
            if (isNotInSpecialCodes(code) && state.detailVisible && state.detailEnabled) {
                mRlSubWrapper.setVisibility(View.VISIBLE);
            } else {
                mRlSubWrapper.setVisibility(View.GONE);
            }

            // Tab 3 gets the normal icon for mode "20", or for mode "40" with subModeFlag. In
            // every other mode, specialFlag picks the special icon.
            if (state.modeCode.equals("20") || (state.modeCode.equals("40") && state.subModeFlag)) {
                ((ImageView)findViewById(ViewIds.tab_icon_3)).setImageResource(ImageIds.mode_icon_normal);
            } else {
                if (!state.specialFlag) {
                    ((ImageView)findViewById(ViewIds.tab_icon_3)).setImageResource(ImageIds.mode_icon_normal);
                } else {
                    ((ImageView)findViewById(ViewIds.tab_icon_3)).setImageResource(ImageIds.mode_icon_special);
                }
            }
        }

        // Runs after both branches, so a stale status still recomputes which tab buttons can be
        // tapped from its mode code.
        updateFthTabState(state);
        updateSecondTabState(state);
        updateFirstTabState(state);
        // While a settings panel is open, every fragment receives the new state, not only the
        // visible one. This keeps off-screen pages current, since the pager keeps all of them
        // alive.
        if (mSetMode) {
            for (TabPagerAdapter.TabEntry entry : (List<TabPagerAdapter.TabEntry>)mTabPagerAdapter.getEntries()) {
                ((BaseFragment)entry.getFragment()).onSettingsLoaded(state);
            }
        }

        // Pet icons are refreshed on every redraw, because the pet info response may arrive before
        // or after the status.
        updatePetIcon();
        onUserAction();
        resetRefreshCheck();
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "updateStatusView : mLastIdleTime=" + lastRefreshTime);
        }

        if (Logger.traceEnabled) {
            Logger.verbose(getClass(), "updateStatusView:");
        }
    }

    /**
     * Shows a single-choice dialog of operation modes whose adapter disables rows based on the
     * current fan mode. The one-element list holds the chosen index, because the anonymous
     * listeners cannot reassign a local variable; it starts at 0 to match the initially checked
     * row.
     */
    private void setExpOperation(View view)
    {
        onUserAction();
        final AirCleanerState state = currentStatus();
        final List<Integer> mode = new ArrayList<Integer>();

        mode.add(0);
        AlertDialog.Builder bldSetOperationMode = new AlertDialog.Builder(view.getContext());

        bldSetOperationMode.setTitle(getString(StringIds.setting_operation));

        String strList[] = getResources().getStringArray(ArrayIds.modes);
        List<String> list = new ArrayList<String>(Arrays.asList(strList));

        bldSetOperationMode.setSingleChoiceItems(new ModeAdapter(view.getContext(), android.R.layout.simple_list_item_single_choice, list, state.fanMode), 0, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i)
            {
                mode.clear();
                mode.add(i);
            }
        });

        // Decides the request from the fan mode captured when the dialog opened and the chosen
        // row. With "01", only row 1 sends "00". With "FF", rows 2 or 3 send "00". With any other
        // mode, row 1 sends "FF" and rows 2 or 3 send "01". Row 0 never sends. For example, mode
        // "FF" with row 3 sends property 6 with "00".
        bldSetOperationMode.setPositiveButton(getString(StringIds.dialog_positive_button), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i)
            {
                AlertDialog ad = (AlertDialog)dialogInterface;
                ModeAdapter modeAdapter = (ModeAdapter)ad.getListView().getAdapter();
                String select = modeAdapter.getMode();
                if (!mode.isEmpty()) {
                    int current = mode.get(0);
                    if (select.equals("01")) {
                        if (current == 1) {
                            sendCommand(new PropertyRequest(6, "00", false, null, DeviceStatus.OnOffState.NONE));
                        }
                    } else if (select.equals("FF")) {
                        if (current == 2 || current == 3) {
                            sendCommand(new PropertyRequest(6, "00", false, null, DeviceStatus.OnOffState.NONE));
                        }
                    } else if (current == 1) {
                        sendCommand(new PropertyRequest(6, "FF", false, null, DeviceStatus.OnOffState.NONE));
                    } else if (current == 2 || current == 3) {
                        sendCommand(new PropertyRequest(6, "01", false, null, DeviceStatus.OnOffState.NONE));
                    }
                }
            }
        });

        bldSetOperationMode.setNegativeButton(getString(StringIds.dialog_negative_button), null);
        bldSetOperationMode.create().show();
    }

    /**
     * Drops the request while a progress indicator is showing, so each command waits for the
     * previous one to finish. Otherwise it replaces any indicator with style 1, sets
     * pendingFinish2, and hands the request to the controller as a batch.
     */
    @Override
    public void sendCommand(PropertyRequest request)
    {
        if (isProgressShowing()) {
            return;
        }

        dismissProgress();
        showProgress(1);

        pendingFinish2 = true;
        controller.sendCommandBatch(request);
    }

    /**
     * Despite its name, this sends the pet info request for the stored appliance id. The id comes
     * from PrefStore by the appliance index, and the request uses the account address. When there
     * is no account info, it returns without a request, so the pet flags keep their previous
     * values. The result arrives through this activity's onComplete or onError3.
     */
    public void requestApplianceStatus()
    {
        final AppModel model = AppModel.getInstance();
        int id = PrefStore.getApplianceId(AppModel.getInstance(), appliance.index);
        ApplianceInfo info = model.getAccountInfo();

        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "[test]applianceId = " + id);
        }

        if (info == null) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "account is null!!!!!!!");
            }
            return;
        }

        String address = model.getAccountInfo().getAddress();
        model.getServiceHelper().getPetInfo(address, String.valueOf(id), this);
    }

    // The sub panel stays hidden for these status codes
    private boolean isNotInSpecialCodes(String code)
    {
        return !(code.equals("81") || code.equals("82") ||
                 code.equals("83") || code.equals("84") ||
                 code.equals("07") || code.equals("08") ||
                 code.equals("09") || code.equals("0A") ||
                 code.equals("0B") || code.equals("0C") ||
                 code.equals("0D") || code.equals("10") || code.equals("11"));
    }

    /**
     * Fills the header from the appliance record before any status exists: the unit as the toolbar
     * title, the version as the title, placeholder temperature, humidity and time, and the
     * communication-error text. The background is looked up in secondaryErrorMap by version,
     * falling back to the offline image.
     */
    protected void bindApplianceHeader()
    {
        getSupportActionBar().setTitle(appliance.unit);
        mTitle.setText(appliance.version);
        mTime.setText(("--:--") + getString(StringIds.time_suffix));
        mTxtSubTitle1.setText(getString(StringIds.temp_suffix, getString(StringIds.temp_no_value)));
        mTxtSubTitle2.setText(getString(StringIds.humidity_suffix, getString(StringIds.humidity_no_value)));
        mTxtMsg.setText(getString(StringIds.error_status_comm_error));
        if (secondaryErrorMap.containsKey(appliance.version)) {
            findViewById(ViewIds.RelativeLayout4).setBackgroundResource((Integer)secondaryErrorMap.get(appliance.version));
        } else {
            findViewById(ViewIds.RelativeLayout4).setBackgroundResource(ImageIds.header_bg_offline);
        }
    }

    /**
     * Text comes from ModeLabels. Code 0 gives a blue background, 1 to 3 green, and 4 orange; any
     * other code keeps the blue default.
     */
    private void setModeText(int code, TextView view)
    {
        view.setText(ModeLabels.getModeSummary(this, code));

        int ui = ImageIds.item_blue_bg;
        switch (code) {
        case 0:
            ui = ImageIds.item_blue_bg;
            break;
        case 1:
            ui = ImageIds.item_green_bg;
            break;
        case 2:
            ui = ImageIds.item_green_bg;
            break;
        case 3:
            ui = ImageIds.item_green_bg;
            break;
        case 4:
            ui = ImageIds.item_orange_bg;
            break;
        }

        view.setBackgroundResource(ui);
    }

    /**
     * "Low" and the other fixed literal both get a blue background, and "High" gets orange; each
     * is shown as is. Any other text is shown above the humidity level suffix and colored by code:
     * 1 green, 2 to 4 orange, anything else blue. For example, "45" with code 2 becomes "45" plus
     * a newline and the suffix on orange. The switch on a String throws NullPointerException if
     * text is null.
     */
    private void setLevelText(int code, String text, TextView view)
    {
        int ui;
        switch (text) {
        case "Low":
        case "計算中":
            ui = ImageIds.item_blue_bg;
            break;
        case "High":
            ui = ImageIds.item_orange_bg;
            break;
        default:
            view.setText(text + "\n" + getString(StringIds.humidity_level_suffix));
            if (code == 1) {
                ui = ImageIds.item_green_bg;
            } else if (code == 2 || code == 3 || code == 4) {
                ui = ImageIds.item_orange_bg;
            } else {
                ui = ImageIds.item_blue_bg;
            }
            view.setBackgroundResource(ui);
            return;
        }

        view.setBackgroundResource(ui);
        view.setText(text);
    }

    /**
     * Code 0 gives blue, 1 and 2 green, and 3 orange; other codes keep blue. The short title
     * always comes from ModeLabels.
     */
    private void setShortModeText(int code, TextView txtsubdsp)
    {
        int ui = ImageIds.item_blue_bg;
        switch (code) {
        case 0:
            ui = ImageIds.item_blue_bg;
            break;
        case 1:
            ui = ImageIds.item_green_bg;
            break;
        case 2:
            ui = ImageIds.item_green_bg;
            break;
        case 3:
            ui = ImageIds.item_orange_bg;
            break;
        }

        txtsubdsp.setText(ModeLabels.getModeShortTitle(this, code));
        txtsubdsp.setBackgroundResource(ui);
    }

    /**
     * The default label is placed ahead of case 0, so any code outside 0 to 4 falls through to the
     * level-0 image. The icon is made visible first, because setHeaderBackground hides this same
     * view for empty states.
     */
    private void setAirLevelIcon(int code)
    {
        ImageView img = (ImageView)findViewById(ViewIds.icon_tempr);
        img.setVisibility(View.VISIBLE);
        int res = ImageIds.air_level_icon_0;
        switch (code) {
        default:
        case 0:
            res = ImageIds.air_level_icon_0;
            break;
        case 1:
            res = ImageIds.air_level_icon_1;
            break;
        case 2:
            res = ImageIds.air_level_icon_2;
            break;
        case 3:
            res = ImageIds.air_level_icon_3;
            break;
        case 4:
            res = ImageIds.air_level_icon_4;
            break;
        }

        img.setImageResource(res);
    }

    /**
     * A non-null bundle restores the appliance and fromList from "APPLIANCE" and "FROM_LIST". In
     * that case, the notification target and params are not read again, and the current device in
     * AppModel is not reset. A fresh launch looks up the device by the "appliance_id" extra and
     * records it as the current device. The controller is given the retry mode and the appliance
     * before any view setup.
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }
        super.onCreate(bundle);
        Intent intent = getIntent();
        if (bundle != null) {
            appliance = (Appliance)bundle.getParcelable("APPLIANCE");
            fromList = bundle.getBoolean("FROM_LIST");
        } else {
            String applianceId = intent.getStringExtra("appliance_id");
            appliance = AppModel.getInstance().findDevice(applianceId);
            AppModel.getInstance().setCurrentDevice(appliance);
            fromList = intent.getBooleanExtra("from_list", false);
            notifActivity = intent.getStringExtra("extra_to_activity_from_notif");
            notificationParams = (NotificationAction.NotificationParams)intent.getParcelableExtra("extra_notification_params");
        }
        controller.setRetryOnTimeout(fromList);
        controller.setDeviceInfo(appliance);
        setContentView(LayoutIds.activity_aircleaner_control);
        setSupportActionBar((Toolbar)findViewById(ViewIds.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The weather screen receives the texts currently shown in the observatory, temperature
        // and humidity views, plus the appliance's extra info as the zip code.
        findViewById(ViewIds.lyt_weather).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                Intent weatherIntent = new Intent(AirCleanerControlActivity.this, PinpointWeatherInformationActivity.class);
                weatherIntent.putExtra("zip_code", getExtraInfo());
                weatherIntent.putExtra("observatory_area", ((TextView)findViewById(ViewIds.txt_observatory_area)).getText().toString());
                weatherIntent.putExtra("point_temperature", ((TextView)findViewById(ViewIds.txt_point_temperature)).getText().toString());
                weatherIntent.putExtra("point_humidity", ((TextView)findViewById(ViewIds.txt_point_humidity)).getText().toString());
                startActivity(weatherIntent);
            }
        });
        PinpointWeatherInformationActivity.loadObservatoryArea(this, getExtraInfo());
        mTitle = (TextView)findViewById(ViewIds.txt_title);
        mAirStatus = (ImageView)findViewById(ViewIds.icon_tempr);
        mTime = (TextView)findViewById(ViewIds.txt_time);
        mTxtSubTitle1 = (TextView)findViewById(ViewIds.txt_sub_title_1);
        mTxtSubTitle2 = (TextView)findViewById(ViewIds.txt_sub_title_2);
        mTxtMsg = (TextView)findViewById(ViewIds.txt_status_message);
        mNoticeMsg = (TextView)findViewById(ViewIds.txt_notice_message);
        mExpHumidity = (ImageView)findViewById(ViewIds.img_humidity);
        mExpLightAnim = (ImageView)findViewById(ViewIds.img_light_anim);
        mBtnPower = (ImageView)findViewById(ViewIds.btn_power);
        mBtnOperationMode = (ImageView)findViewById(ViewIds.btn_operation_mode);
        mExpTimerActive = (ImageView)findViewById(ViewIds.img_timer);
        mExpConsumeEnergy = (ImageView)findViewById(ViewIds.img_consume_energy);
        mExpDogSetting = (ImageView)findViewById(ViewIds.img_dog_setting);
        mExpFelineSetting = (ImageView)findViewById(ViewIds.img_cat_setting);
        mRlSubWrapper = (FrameLayout)findViewById(ViewIds.lyt_sub_wrapper);
        ((ImageButton)findViewById(ViewIds.btn_fan_mode)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                setExpOperation(v);
            }
        });

        // Reuses fragments the FragmentManager restored under the pager's tags for positions 0, 1
        // and 2, and creates new ones only when none exist. This avoids duplicate fragments after
        // recreation. The entries must be added in the same order, so that each tag index matches
        // its page.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TabPagerAdapter.makeSwitcherTag(ViewIds.vwpTab, 0));
        mPowswitchFragment2 = fragment instanceof PowerSwitchFragment2 ? (PowerSwitchFragment2)fragment : PowerSwitchFragment2.newInstance(LayoutIds.fragment_power_switch_2);
        Fragment gridFragment = fragmentManager.findFragmentByTag(TabPagerAdapter.makeSwitcherTag(ViewIds.vwpTab, 1));
        mOperationGridFragment = gridFragment instanceof OperationGridFragment ? (OperationGridFragment)gridFragment : OperationGridFragment.newInstance(LayoutIds.fragment_operation_grid);
        Fragment switchFragment = fragmentManager.findFragmentByTag(TabPagerAdapter.makeSwitcherTag(ViewIds.vwpTab, 2));
        mPowswitchFragment = switchFragment instanceof PowerSwitchFragment ? (PowerSwitchFragment)switchFragment : PowerSwitchFragment.newInstance(LayoutIds.fragment_power_switch);
        mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mTabPagerAdapter.addEntry(new TabPagerAdapter.TabEntry(mPowswitchFragment2, PowerSwitchFragment2.TAG, ViewIds.tab_button_1, ViewIds.tab_icon_1));
        mTabPagerAdapter.addEntry(new TabPagerAdapter.TabEntry(mOperationGridFragment, OperationGridFragment.TAG, ViewIds.tab_button_2, ViewIds.tab_icon_2));
        mTabPagerAdapter.addEntry(new TabPagerAdapter.TabEntry(mPowswitchFragment, PowerSwitchFragment.TAG, ViewIds.tab_button_3, ViewIds.tab_icon_3));
        // Must run after all three entries are added, because it tags and wires one tab button per
        // adapter entry.
        setExtendedNavigation();
        ViewPager vpg = (UnSwipeableViewPager)findViewById(ViewIds.vwpTab);
        // An offscreen limit equal to the page count keeps every fragment alive, so
        // updateStatusView can push state to all of them.
        vpg.setOffscreenPageLimit(mTabPagerAdapter.getCount());
        vpg.setAdapter(mTabPagerAdapter);
        vpg.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int num, float bias, int pixels)
            {
            }

            public void onPageScrollStateChanged(int scr)
            {
            }

            // Only when a status buffer exists does a page change mark its tab selected, push the
            // state to that page's fragment, and open the panel. mSetTab follows the page in every
            // case, which onTabClicked relies on.
            public void onPageSelected(int pos)
            {
                AirCleanerState dev;
                if (controller.getStatusBuffer() != null) {
                    dev = currentStatus();
                } else {
                    dev = null;
                }
                if (dev != null) {
                    clearTabSelection();
                    int id = mTabPagerAdapter.getEntry(pos).getPageIndex();
                    findViewById(id).setSelected(true);
                    ((BaseFragment)mTabPagerAdapter.getEntry(pos).getFragment()).onSettingsLoaded(dev);
                    mSetMode = true;
                }

                mSetTab = pos;
            }
        });
        bindApplianceHeader();
        mAnimFadein = AnimationUtils.loadAnimation(this, AnimIds.fade_in_anim);
        mAnimFadeout = AnimationUtils.loadAnimation(this, AnimIds.fade_out_anim);
        // Optional sub displays are shown and linked to their graphs only when the property
        // response has flag N or flag O. The mode display is always clickable.
        DeviceStatusResponse response = DeviceStatusResponse.fromString(appliance.readProperty());
        if (response.isFlagN()) {
            ((ViewGroup)findViewById(ViewIds.lyt_subdisplay_mode_sub)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(ViewIds.txt_subdisplay_mode_sub)).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    openGraphChart(StringIds.graph_mode_sub);
                }
            });
        }
        if (response.isFlagO()) {
            ((ViewGroup)findViewById(ViewIds.lyt_subdisplay_rh_level)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(ViewIds.txt_subdisplay_rh_level)).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    openGraphChart(StringIds.graph_rh_level);
                }
            });
        }
        ((TextView)findViewById(ViewIds.txt_subdisplay_mode)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                openGraphChart(StringIds.graph_mode);
            }
        });
        mModelStore = new ModelCatalog();
    }

    @Override
    protected void onResume()
    {
        // Requests pet info on every resume, so pet icons reflect changes made on the pet list
        // screen.
        super.onResume();
        requestApplianceStatus();
    }

    /**
     * Builds the managed dialogs by id. The dog, cat and support dialogs share the same pattern:
     * full-width layout, no cancel on outside touch, dismiss clears the dialog-showing and
     * dismissing flags, and cancel or the cancel button calls onPanelClosed(0, null). Unknown ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        final Dialog dialog;
        Button bt;
        switch (id) {
        case DLG_DOG_SETING:
            dialog = new Dialog(this);
            dialog.setContentView(LayoutIds.aircleaner_dog_setting_activity);
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dialog.setTitle(StringIds.dog_setting_menu);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog)
                {
                    setDialogShowing(false);
                    setDismissing(false);
                }

            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dlg)
                {
                    AirCleanerControlActivity.this.onPanelClosed(0, null);
                }
            });
            // Each menu button opens its screen and then dismisses the dialog, which in turn
            // clears the dismissing flag through the dismiss listener.
            bt = (Button)dialog.findViewById(ViewIds.btn_user_settings);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    ScreenNavigator.getInstance().openAccountConfig(AirCleanerControlActivity.this);
                    dialog.dismiss();
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.btn_member_settings);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    // Family registration opens only when ApplianceHelper reports an active
                    // setting; otherwise a message with the account nickname is shown instead.
                    if (ApplianceHelper.hasActiveSetting()) {
                        ScreenNavigator.getInstance().openIclubRegisterFamily(AirCleanerControlActivity.this);
                    } else {
                        String name = AppModel.getInstance().getNickname();
                        showMessage(getResources().getString(StringIds.member_unavailable_message, name));
                    }
                    dialog.dismiss();
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.btn_home_settings);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    ScreenNavigator.getInstance().openNickname(AirCleanerControlActivity.this, false);
                    dialog.dismiss();
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.btn_information);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    ScreenNavigator.getInstance().openUserPolicy(AirCleanerControlActivity.this, 1, null);
                    dialog.dismiss();
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.cancel_btn);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    AirCleanerControlActivity.this.onPanelClosed(0, null);
                    dialog.dismiss();
                }
            });
            break;
        case DLG_CAT_SETING:
            dialog = new Dialog(this);
            dialog.setContentView(LayoutIds.aircleaner_cat_setting_activity);
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dialog.setTitle(StringIds.cat_setting_menu);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog)
                {
                    setDialogShowing(false);
                    setDismissing(false);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dlg)
                {
                    AirCleanerControlActivity.this.onPanelClosed(0, null);
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.cat_offset_setting_btn);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    // Copies label, firmware, extra text and extra info from this screen into
                    // AppModel's current device before opening the modify screen. Label and extra
                    // text come from the status buffer and are null when no status exists.
                    Appliance apl = AppModel.getInstance().getCurrentDevice();
                    apl.unit = getLabel();
                    apl.firmware = getFirmware();
                    apl.version = getExtraText();
                    apl.extraInfo = getExtraInfo();
                    ScreenNavigator.getInstance().openApplianceModify(AirCleanerControlActivity.this, apl);
                    dialog.dismiss();
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.setting_notify);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    Appliance apl = AppModel.getInstance().getCurrentDevice();
                    ScreenNavigator.getInstance().openNotificationSetting(AirCleanerControlActivity.this, apl, false);
                    dialog.dismiss();
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.setting_electric_unit_price);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    Appliance apl = AppModel.getInstance().getCurrentDevice();
                    ScreenNavigator.getInstance().openElectricityUnitPrice(AirCleanerControlActivity.this, apl);
                    dialog.dismiss();
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.cancel_btn);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    AirCleanerControlActivity.this.onPanelClosed(0, null);
                    dialog.dismiss();
                }
            });
            break;
        case DLG_SUPPORT:
            dialog = new Dialog(this);
            dialog.setContentView(LayoutIds.aircleaner_support_dialog);
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dialog.setTitle(StringIds.support_dialog_title);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog)
                {
                    setDialogShowing(false);
                    setDismissing(false);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dlg)
                {
                    AirCleanerControlActivity.this.onPanelClosed(0, null);
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.support_site);
            bt = (Button)dialog.findViewById(ViewIds.setting_info);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    Appliance app = AppModel.getInstance().getCurrentDevice();
                    String area = getLabel();
                    ScreenNavigator.getInstance().openLocationServiceSetting(AirCleanerControlActivity.this, app, area);
                    dialog.dismiss();
                }
            });
            bt = (Button)dialog.findViewById(ViewIds.support_cancel);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    AirCleanerControlActivity.this.onPanelClosed(0, null);
                    dialog.dismiss();
                }
            });
            break;
        case 203:
            dialog = new Dialog(this);
            dialog.setTitle(StringIds.support_page_dialog_title);
            dialog.setContentView(LayoutIds.support_page_dialog);
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            // Besides the shared flag resets, dismissing this dialog clears busy and restarts the
            // refresh check.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog)
                {
                    getSelf().setDismissing(false);
                    busy = false;
                    setDialogShowing(false);
                    refreshChecker.restartRefreshCheck();
                }

            });
            bt = (Button)dialog.findViewById(ViewIds.btn_close);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    dialog.dismiss();
                }

            });
            bt = (Button)dialog.findViewById(ViewIds.btn_open_support_page);
            bt.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    // Dismisses first, so the dismiss listener has restarted refresh checking
                    // before the support page opens.
                    dialog.dismiss();
                    ScreenNavigator.getInstance().openSupportPage(getSelf(), appliance.modelCode, "", appliance.groupId, "", true);
                }

            });
            break;
        default:
            return super.onCreateDialog(id, args);
        }

        return dialog;
    }

    /**
     * Each icon follows its flag directly, so a failed or empty pet response hides both.
     */
    private void updatePetIcon()
    {
        if (mOwnsDog) {
            mExpDogSetting.setVisibility(View.VISIBLE);
        } else {
            mExpDogSetting.setVisibility(View.GONE);
        }

        if (mOwnsCat) {
            mExpFelineSetting.setVisibility(View.VISIBLE);
        } else {
            mExpFelineSetting.setVisibility(View.GONE);
        }
    }

    /**
     * Item visibility is decided once, from the appliance property and model. Location center is
     * hidden unless the catalog finds the model eligible. The alert item needs flag A2. The
     * setting item needs valueC of at least 4 as well as A2; for example, valueC 5 with A2 shows
     * it, and valueC 3 hides it. One model code hides the items entry.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.aircleaner_option_menu, menu);
        mMnuSetting = menu.findItem(ViewIds.option_menu_setting);
        if (!mModelStore.isEligible(appliance)) {
            menu.findItem(ViewIds.option_menu_location_center).setVisible(false);
        }

        final DeviceStatusResponse response = DeviceStatusResponse.fromString(appliance.readProperty());
        if (!response.isFlagA2()) {
            menu.findItem(ViewIds.option_menu_cocoro_air_alart).setVisible(false);
        }

        if (response.getValueC() < 4 || !response.isFlagA2()) {
            menu.findItem(ViewIds.option_menu_setting).setVisible(false);
        }
        if ("KIM851".equals(appliance.modelCode)) {
            menu.findItem(ViewIds.option_menu_items).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case android.R.id.home:
            ScreenNavigator.getInstance().openApplianceListMode2(this);
            return true;
        case ViewIds.option_menu_reload:
            // Reload does nothing while progress is showing. Otherwise it shows style 2 if a
            // refresh is already running, or style 0, then requests a status update, pet info and
            // the weather area together.
            if (!isProgressShowing()) {
                if (refreshing) {
                    showProgress(2);
                } else {
                    showProgress(0);
                }
                controller.requestUpdate(false);
                requestApplianceStatus();
                PinpointWeatherInformationActivity.loadObservatoryArea(this, getExtraInfo());
            }
            return true;
        case ViewIds.option_menu_cocoro_home:
            openCocoroHomeWeb();
            return true;
        case ViewIds.option_menu_location_center:
            openLocationServiceSetting();
            return true;
        case ViewIds.option_menu_history:
            openGraphChart(0);
            return true;
        case ViewIds.option_menu_electricity_data:
            openEcoChart();
            return true;
        case ViewIds.option_menu_cocoro_air_alart:
            openCocoroWeb();
            return true;
        case ViewIds.option_menu_setting:
            registerHummitController();
            return true;
        case ViewIds.option_menu_mech:
            openModify();
            return true;
        case ViewIds.option_menu_items:
            openOwnerSetting();
            return true;
        case ViewIds.option_menu_user_set:
            openNoticeSetting();
            return true;
        case ViewIds.option_menu_mach:
            openAppliance();
            return true;
        case ViewIds.option_menu_support:
            openSupportSite();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores each tab button's page index as its tag, which onTabClicked reads back. Every tap
     * also counts as user activity before the tab logic runs.
     */
    private void setExtendedNavigation()
    {
        int i = 0;
        while (i < mTabPagerAdapter.getCount()) {
            View v = findViewById(mTabPagerAdapter.getEntry(i).getItemId());
            v.setTag(Integer.valueOf(i));
            v.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    onUserAction();
                    onTabClicked(v);
                }
            });
            ++i;
        }
    }

    /**
     * Clears the selected state of every tab icon, so the caller can mark exactly one.
     */
    private void clearTabSelection()
    {
        for (TabPagerAdapter.TabEntry entry : (List<TabPagerAdapter.TabEntry>)mTabPagerAdapter.getEntries()) {
            findViewById(entry.getPageIndex()).setSelected(false);
        }
    }

    /**
     * Controls tab 3. It is re-enabled first and then disabled when the state is inactive, when
     * the mode is one of the seven listed codes, or when the mode is "40" without subModeFlag.
     */
    private void updateFirstTabState(AirCleanerState state)
    {
        View chbox = findViewById(ViewIds.tab_button_3);
        View bt = findViewById(ViewIds.tab_icon_3);
        chbox.setClickable(true);
        bt.setEnabled(true);
        if (state.inactive) {
            chbox.setClickable(false);
            bt.setEnabled(false);
            return;
        } else if (state.modeCode.equals("00") || state.modeCode.equals("02") || state.modeCode.equals("80") || state.modeCode.equals("0E") || state.modeCode.equals("1E") || state.modeCode.equals("60") || state.modeCode.equals("0F")) {
            chbox.setClickable(false);
            bt.setEnabled(false);
        } else if (state.modeCode.equals("40")) {
            if (!state.subModeFlag) {
                chbox.setClickable(false);
                bt.setEnabled(false);
            }
        }
    }

    /**
     * Tab 2 is disabled for six mode codes. Unlike tab 3, mode "60" and the inactive flag leave it
     * enabled.
     */
    private void updateSecondTabState(AirCleanerState state)
    {
        View chbox = findViewById(ViewIds.tab_button_2);
        View btn = findViewById(ViewIds.tab_icon_2);
        chbox.setClickable(true);
        btn.setEnabled(true);
        if (state.modeCode.equals("00") || state.modeCode.equals("02") || state.modeCode.equals("80") || state.modeCode.equals("0E") || state.modeCode.equals("1E") || state.modeCode.equals("0F")) {
            chbox.setClickable(false);
            btn.setEnabled(false);
        }
    }

    /**
     * Tab 1 is disabled only for "02", "80" and "0F". For example, mode "00" leaves tab 1 usable
     * while tabs 2 and 3 are disabled.
     */
    private void updateFthTabState(AirCleanerState state)
    {
        View chbox = findViewById(ViewIds.tab_button_1);
        View btn = findViewById(ViewIds.tab_icon_1);
        chbox.setClickable(true);
        btn.setEnabled(true);
        if (state.modeCode.equals("02") || state.modeCode.equals("80") || state.modeCode.equals("0F")) {
            chbox.setClickable(false);
            btn.setEnabled(false);
        }
    }

    /**
     * In mode "20" with a controllable state, the two-character status code is used when valueC is
     * 4 or more, or when the code is not "00"; otherwise the timer code decides the notice. Mode
     * "02" always shows the off text, and any other mode hides the notice.
     */
    private void setAlertSettingMessage(AirCleanerState state, String code)
    {
        if (state.modeCode.equals("20") && state.controllable) {
            DeviceStatusResponse res = DeviceStatusResponse.fromString(appliance.readProperty());
            if (res.getValueC() >= 4 || !code.equals("00")) {
                showNoticeForCode(code);
            } else {
                showNoticeForTimer(state.timerCode);
            }
        } else if (state.modeCode.equals("02")) {
            String label = getString(StringIds.off_text);
            mNoticeMsg.setVisibility(View.VISIBLE);
            mNoticeMsg.setText(label);
        } else {
            mNoticeMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Each known status code maps to one message, and "01" and "02" share the cleaning warning. An
     * unknown code hides the notice and returns before any string lookup.
     */
    private void showNoticeForCode(String code)
    {
        int id = -1;
        if (code.equals("07")) {
            id = StringIds.cautionInspectionMsg;
        } else if (code.equals("08")) {
            id = StringIds.helpsignMsg;
        } else if (code.equals("09")) {
            id = StringIds.cautionMsg;
        } else if (code.equals("0A")) {
            id = StringIds.cautionMaintMsg;
        } else if (code.equals("0B")) {
            id = StringIds.cautionUseMsg;
        } else if (code.equals("01") || code.equals("02")) {
            id = StringIds.cleaningWarningMsg;
        } else if (code.equals("03")) {
            id = StringIds.cleaningwaterMsg;
        } else if (code.equals("04")) {
            id = StringIds.cleanfillwaterMsg;
        } else if (code.equals("40")) {
            id = StringIds.drugWarningMsg;
        } else if (code.equals("05")) {
            id = StringIds.drugConfirmMsg;
        } else if (code.equals("06")) {
            id = StringIds.drugCheckMsg;
        } else if (code.equals("0E")) {
            id = StringIds.cannotControlMsg;
        } else if (code.equals("0C")) {
            id = StringIds.indoorHumidityMsg;
        } else if (code.equals("10")) {
            id = StringIds.outdoorHumidityMsg;
        } else if (code.equals("11")) {
            id = StringIds.disinfectionEndMsg;
        } else {
            mNoticeMsg.setVisibility(View.GONE);
            return;
        }

        String shin = getString(id);
        mNoticeMsg.setVisibility(View.VISIBLE);
        mNoticeMsg.setText(shin);
    }

    /**
     * Matches six-character timer codes: "000001" gives the cleaning warning, "000010" and
     * "000011" the water message, and "000100" the fill message. Anything else hides the notice.
     */
    private void showNoticeForTimer(String code)
    {
        int wa = -1;
        if (code.equals("000001")) {
            wa = StringIds.cleaningWarningMsg;
        } else if (code.equals("000011") || code.equals("000010")) {
            wa = StringIds.cleaningwaterMsg;
        } else if (code.equals("000100")) {
            wa = StringIds.cleanfillwaterMsg;
        } else {
            mNoticeMsg.setVisibility(View.GONE);
            return;
        }

        String inpt = getString(wa);
        mNoticeMsg.setVisibility(View.VISIBLE);
        mNoticeMsg.setText(inpt);
    }

    /**
     * Without a status it shows a short toast and does nothing else. Tapping the current tab
     * closes an open panel, or opens it after loading the state into that fragment. Tapping
     * another tab switches pages; if a panel was already open it returns there, and the page
     * listener refreshes the new fragment. Otherwise it falls through to setChildView to reveal
     * the panel.
     */
    private void onTabClicked(View v)
    {
        final AirCleanerState st = currentStatus();
        if (st == null) {
            Toast.makeText(this, "インターネット接続を確認してください", Toast.LENGTH_SHORT).show();
            return;
        }

        clearTabSelection();
        int i = ((Integer)v.getTag()).intValue();
        if (mSetTab == i) {
            if (mSetMode) {
                onBackRequested();
                return;
            } else {
                ((BaseFragment)mTabPagerAdapter.getEntry(i).getFragment()).onSettingsLoaded(st);
                v.findViewById(mTabPagerAdapter.getEntry(i).getPageIndex()).setSelected(true);

                mSetMode = true;
                mSetTab = i;
                setCurrentTab(i, false);
            }
        } else {
            boolean warp = mSetMode;
            // The open flag is read before switching, because the page-change listener sets
            // mSetMode to true when a status exists.
            setCurrentTab(i, false);
            if (warp) {
                return;
            }
        }
        setChildView();
    }

    private void setCurrentTab(int index, boolean smooth)
    {
        ((ViewPager)findViewById(ViewIds.vwpTab)).setCurrentItem(index, smooth);
    }

    /**
     * Placeholder texts and blue backgrounds for all three sub displays. The header uses the
     * secondary map by extraText, which also hides the air level icon.
     */
    private void setEmptyStatus(ExpiringBase bse)
    {
        mTxtSubTitle1.setText(getString(StringIds.temp_suffix, getString(StringIds.temp_no_value)));
        mTxtSubTitle2.setText(getString(StringIds.humidity_suffix, getString(StringIds.humidity_no_value)));

        TextView tvSubModeDisplay = (TextView)findViewById(ViewIds.txt_subdisplay_mode);
        TextView tvRHLevelDisplay = (TextView)findViewById(ViewIds.txt_subdisplay_rh_level);
        TextView tvLevelDisplay = (TextView)findViewById(ViewIds.txt_subdisplay_mode_sub);

        setHeaderBackground(bse.extraText);
        tvSubModeDisplay.setText(getString(StringIds.default_level_short_text));
        tvSubModeDisplay.setBackgroundResource(ImageIds.item_blue_bg);
        tvRHLevelDisplay.setText(getString(StringIds.default_level_short_text));
        tvRHLevelDisplay.setBackgroundResource(ImageIds.item_blue_bg);
        tvLevelDisplay.setText(getString(StringIds.default_level_short_text));
        tvLevelDisplay.setBackgroundResource(ImageIds.item_blue_bg);
    }

    /**
     * Looks up the header image in secondaryErrorMap by extra text, falling back to the offline
     * image, and always hides the air level icon.
     */
    private void setHeaderBackground(String extraTxt)
    {
        if (secondaryErrorMap.containsKey(extraTxt)) {
            findViewById(ViewIds.RelativeLayout4).setBackgroundResource((Integer)secondaryErrorMap.get(extraTxt));
        } else {
            findViewById(ViewIds.RelativeLayout4).setBackgroundResource(ImageIds.header_bg_offline);
        }
        mAirStatus.setVisibility(View.GONE);
    }

    /**
     * Returns the controller's status buffer cast to AirCleanerState, or null when none exists
     * yet. Each call writes the current pet flags into that shared object, so fragments and
     * helpers reading it see the latest pet info.
     */
    private AirCleanerState currentStatus()
    {
        final AirCleanerState state = (AirCleanerState)controller.getStatusBuffer();
        if (state != null) {
            state.otherPet = mOwnsCat;
            state.dogPet = mOwnsDog;
        }
        return state;
    }

    /**
     * Plays the fade-in on the pager and makes the panel layout visible; onBackRequested reverses
     * both.
     */
    private void setChildView()
    {
        ((ViewPager)findViewById(ViewIds.vwpTab)).startAnimation(mAnimFadein);
        findViewById(ViewIds.rltLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the panel keeps its space while hidden. It clears
     * mSetMode so later status updates stop pushing state to the fragments.
     */
    @Override
    public void onBackRequested()
    {
        clearTabSelection();
        findViewById(ViewIds.vwpTab).startAnimation(mAnimFadeout);
        findViewById(ViewIds.rltLayout).setVisibility(View.INVISIBLE);
        mSetMode = false;
    }

    /**
     * Opens the fixed support page with an ACTION_VIEW intent, which Android hands to whatever app
     * handles web links.
     */
    private void openSupportSite()
    {
        final Intent supportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/support/air_purifier/cloud/index.html"));
        startActivity(supportIntent);
    }

    /**
     * Adapter for the operation-mode dialog that disables rows based on the fan mode captured at
     * construction. Mode "01" disables rows 2 and 3, and "FF" disables row 1. getMode returns the
     * same value for the dialog's positive button.
     */
    public class ModeAdapter extends ArrayAdapter {

        private int layoutResourceId;

        private List items;

        private String mode;

        public String getMode()
        {
            return mode;
        }

        private LayoutInflater inflater;

        public ModeAdapter(Context context, int layoutResourceId, List items, String mode)
        {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.items = items;
            this.mode = mode;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returning false makes the list ask isEnabled for each row, so disabled rows cannot be
         * chosen.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        /**
         * For example, mode "01" with row 2 returns false, and mode "FF" with row 1 returns false.
         * Any other mode and row pair returns true.
         */
        @Override
        public boolean isEnabled(int position)
        {
            if (mode.equals("01")) {
                if (position == 2 || position == 3) {
                    return false;
                }
            }
            return !mode.equals("FF") || position != 1;
        }

        /**
         * A recycled row is reset to enabled before the mode rules run again; otherwise a row
         * disabled earlier could stay grey at a new position. A new row is inflated without a
         * parent, and the text goes into the standard text1 view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (null == convertView) {
                convertView = inflater.inflate(layoutResourceId, null);
            }

            final String item = (String)items.get(position);
            final CheckedTextView listItem = (CheckedTextView)convertView.findViewById(android.R.id.text1);
            listItem.setText(item);
            convertView.setEnabled(true);
            if (mode.equals("01")) {
                if (position == 2 || position == 3) {
                    convertView.setEnabled(false);
                }
            }
            if (mode.equals("FF")) {
                if (position == 1) {
                    convertView.setEnabled(false);
                }
            }

            return convertView;
        }
    }
}
