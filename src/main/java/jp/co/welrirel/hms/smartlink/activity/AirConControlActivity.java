/*
 * Runs the control screen for one air-conditioning appliance. onCreate binds the header views,
 * builds either one pager tab or, from manufacture year 18, three tabs, and wires the start/stop
 * button. Each status refresh lands in onRefreshSuccess or onRefreshFailure, which redraw every
 * reading and icon from the AirconState in the controller's status buffer and then, depending on
 * the manufacture year, request the timer list and pet info from the service. Fragments reach back
 * through ControlHost: sendSettings confirms a command, sends it and saves per-mode temperatures
 * in PrefStore under the appliance index, and getDefaultValue and the start button later read
 * those values back. Tab state lives in itemSelected and currentPage, and dialogs 2, 3, 6 and 203
 * are built in onCreateDialog, with 203 filled in onPrepareDialog.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.aircon.AirConSettingFragment;
import app.aircon.BaseFragment;
import app.aircon.ControlPanelFragment;
import app.aircon.TabPagerAdapter;
import app.aircon.TimerListFragment;
import smartlink.appliance.ApplianceHelper;
import smartlink.appliance.Appliance;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import appliance.MenuIds;
import smartlink.appliance.ModelCatalog;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.StyleIds;
import appliance.ViewIds;
import app.sytalin.DeviceControlApi;
import aircon.frame.AirconState;
import aircon.frame.CommandBuilder;
import aircon.frame.FrameParser;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SensorRegistrar;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.UnSwipeableViewPager;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;
import app.pet.Pet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own ApiCallback for the timer-list request, so onComplete and onError3 below
 * handle only timer results. Pet info uses the separate PetInfoCallback, and the deodorant
 * registration in sendSettings uses an anonymous callback.
 */
@SuppressLint({"SetJavaScriptEnabled"})
public class AirConControlActivity extends ApplianceControlBaseActivity implements BaseFragment.ControlHost, SmartLinkClient.ApiCallback, BaseFragment.RefreshCallback {
    // Icon table indexed by temperature step and humidity step.
    public static final int[][] fanLevelIcons = {new int[]{ImageIds.levelIcon1, ImageIds.levelIcon1, ImageIds.levelIcon1, ImageIds.levelIcon1}, new int[]{ImageIds.levelIcon2, ImageIds.levelIcon2, ImageIds.levelIcon2, ImageIds.levelIcon2}, new int[]{ImageIds.levelIcon2, ImageIds.levelIcon2, ImageIds.levelIcon3, ImageIds.levelIcon3}, new int[]{ImageIds.levelIcon2, ImageIds.levelIcon3, ImageIds.levelIcon3, ImageIds.levelIcon3}, new int[]{ImageIds.levelIcon3, ImageIds.levelIcon3, ImageIds.levelIcon3, ImageIds.levelIcon3}, new int[]{ImageIds.levelIcon3, ImageIds.levelIcon3, ImageIds.levelIcon3, ImageIds.levelIcon4}, new int[]{ImageIds.levelIcon3, ImageIds.levelIcon3, ImageIds.levelIcon4, ImageIds.levelIcon4}, new int[]{ImageIds.levelIcon3, ImageIds.levelIcon4, ImageIds.levelIcon4, ImageIds.levelIcon4}, new int[]{ImageIds.levelIcon4, ImageIds.levelIcon4, ImageIds.levelIcon4, ImageIds.levelIcon4}, new int[]{ImageIds.levelIcon4, ImageIds.levelIcon4, ImageIds.levelIcon4, ImageIds.levelIcon5}, new int[]{ImageIds.levelIcon4, ImageIds.levelIcon4, ImageIds.levelIcon5, ImageIds.levelIcon5}, new int[]{ImageIds.levelIcon4, ImageIds.levelIcon5, ImageIds.levelIcon5, ImageIds.levelIcon6}, new int[]{ImageIds.levelIcon5, ImageIds.levelIcon5, ImageIds.levelIcon6, ImageIds.levelIcon6}, new int[]{ImageIds.levelIcon5, ImageIds.levelIcon6, ImageIds.levelIcon6, ImageIds.levelIcon7}, new int[]{ImageIds.levelIcon5, ImageIds.levelIcon6, ImageIds.levelIcon7, ImageIds.levelIcon7}, new int[]{ImageIds.levelIcon6, ImageIds.levelIcon6, ImageIds.levelIcon7, ImageIds.levelIcon8}, new int[]{ImageIds.levelIcon6, ImageIds.levelIcon6, ImageIds.levelIcon7, ImageIds.levelIcon8}, new int[]{ImageIds.levelIcon6, ImageIds.levelIcon7, ImageIds.levelIcon8, ImageIds.levelIcon8}, new int[]{ImageIds.levelIcon7, ImageIds.levelIcon7, ImageIds.levelIcon8, ImageIds.levelIcon8}, new int[]{ImageIds.levelIcon8, ImageIds.levelIcon8, ImageIds.levelIcon8, ImageIds.levelIcon8}};
    // Set once in onCreate from FrameParser.hasLegacyFlag on the appliance property. When false,
    // the remote-control menu item stays as inflated, openRemoteControl does nothing, and dialog 6
    // hides its remote-control button.
    private boolean cloudEnabled;
    // Stays null until onCreateOptionsMenu runs, which can be after the first refresh, so
    // onRefreshSuccess checks it before touching the menu.
    private Menu optionsMenu;
    // Always the activity itself. The anonymous listeners use it for isProgressShowing and as the
    // dialog builder's context.
    private AirConControlActivity selfActivity;
    private ModelCatalog tracker;
    private TextView titleText = null;
    private ImageView statusIcon = null;
    private TextView timeText = null;
    private TextView tempText = null;
    private TextView subText = null;
    private TextView modeText = null;
    private TextView extraText = null;
    private ImageView filterIcon = null;
    private ImageView sideIcon = null;
    private ImageView humidifierIcon = null;
    private ImageView dogIcon = null;
    private ImageView catIcon = null;
    private ImageView ecoIcon = null;
    private ImageView operationIcon = null;
    private ImageView alertIcon = null;
    private ImageView fanSpeedIcon = null;
    private ImageButton actionButton = null;
    // Shown with the next timer's time by onComplete and hidden by onError3 or when there is no
    // next timer.
    ImageView timerIcon = null;
    TextView timerText = null;
    // Entry order is page order: 0 is the control panel, and 1 and 2 (settings, timer list) exist
    // only from manufacture year 18. Tab views carry this index as their tag.
    TabPagerAdapter pagerAdapter = null;
    BaseFragment firstFragment = null;
    BaseFragment secondFragment = null;
    BaseFragment thirdFragment = null;
    // Both are loaded at the end of onCreate and run on the pager when the panel opens
    // (showPageView) or closes (onBackRequested).
    private Animation showAnimation = null;
    private Animation hideAnimation = null;
    // These three are written together by storeCommand. fanLevelValue receives the command code,
    // e.g. 67 after a refresh whose location is "43".
    int fanLevelValue = 0;
    float commandTemperature = 0.0f;
    int commandType = 0;
    // Filled from the state's userToken, region and country on every non-blank refresh, and sent
    // unchanged by sendPendingCommand.
    String pendingCode = null;
    String pendingValue = null;
    String pendingExtra = null;
    private boolean hasPendingUpdate = false;
    private boolean hasPendingStop = false;
    private boolean hasPendingTimer = false;
    private boolean hasPendingMode = false;
    protected final int heatCode = 2;
    protected final int coolCode = 3;
    protected final int dryCode = 6;
    // True while the pager panel is open. onPageItemClicked uses it to decide between closing the
    // panel and opening it, and refreshes push new state into the open page only when it is true.
    private boolean itemSelected = false;
    // Index of the page last shown. It is updated by the page-change listener and when the
    // already-current tab is tapped.
    private int currentPage = 0;
    // Holds 14 until onCreate parses the appliance's value. Year 18 or later adds the settings and
    // timer tabs and timer requests; year 21 or later adds pet info, the reset menu item, the
    // soft-mode label layout and the saving of last per-mode temperatures.
    int manufactureYear = 14;
    // Set by handlePetInfo and copied into each AirconState read through getCurrentState, so
    // fragments handed that state see them too.
    protected boolean hasDog = false;
    protected boolean hasCat = false;
    // Fallbacks passed to PrefStore in getDefaultValue for modes 2 and 3. handlePetInfo replaces
    // them with String.valueOf of a double, so 25 from the service becomes "25.0".
    protected String defaultDogTemp = "26.0";
    protected String defaultCatTemp = "26.0";
    // Replaced as a whole by handlePetInfo. Only the kinds of its entries are used, to set hasDog
    // and hasCat.
    private List petInfoList = new ArrayList();

    // Both callers here pass false, so the page switches at once and the panel's show animation is
    // the only movement.
    private void setPage(int page, boolean smooth) {
        ((ViewPager) findViewById(ViewIds.pager)).setCurrentItem(page, smooth);
    }

    // The third parameter is used as the PrefStore key, and the caller in sendSettings passes the
    // appliance index. The command is saved as two lowercase hex digits: 66 becomes "42", which
    // the start button later reads back and sendAutoCommand parses back to 66. Temperatures use
    // Locale.US so the decimal point is always '.', e.g. 24.5f becomes "24.5", which
    // Float.parseFloat can read back in onRefreshFailure and sendAutoCommand.
    private void sendTemperatureCommand(int command, float temperature, int mode) {
        PrefStore.saveDriveModeDeviceId(this, String.format("%02x", Integer.valueOf(command)), mode);
        if (command == 66) {
            PrefStore.saveColdDefaultDeviceId(this, String.format(Locale.US, "%.1f", Float.valueOf(temperature)), mode);
        } else if (command == 67) {
            PrefStore.saveWarmDefaultDeviceId(this, String.format(Locale.US, "%.1f", Float.valueOf(temperature)), mode);
        }
    }

    // Stores the parts of the alternate command under the appliance index. "FF" as the second or
    // third part keeps the value stored before. getSavedModeCode, getSavedFanCode and
    // getSavedSwingCode read these three back.
    private void sendStateCommands(String cmd, String action, String flag) {
        // The first part is always overwritten, unlike the other two.
        PrefStore.saveWindVolumeDeviceId(this, cmd, this.appliance.index);
        if (!"FF".equals(action)) {
            PrefStore.saveWindPortDeviceId(this, action, this.appliance.index);
        }
        if (!"FF".equals(flag)) {
            PrefStore.saveWindLandDeviceId(this, flag, this.appliance.index);
        }
    }

    // z is the state's powerSaving flag and z2 is true when both readings are "--". The first
    // check is a fixed combination that forces modeIcon04 whatever z and z2 are.
    private void updateAlertIcon(AirconState airconState, boolean z, boolean z2) {
        if (airconState.flagCodeA.equals("02") && (airconState.location.equals("43") || airconState.location.equals("41"))) {
            if ("05".equals(airconState.region)) {
                int modeResource = ImageIds.modeIcon04;
                this.alertIcon.setVisibility(View.VISIBLE);
                this.alertIcon.setImageResource(modeResource);
                return;
            }
        }
        // getModeResource returns 0 for "FF" and for unknown codes, which hides the icon. It is
        // also hidden when flagCodeA is "00", when powerSaving is false, or when the readings are
        // blank.
        int modeResource2 = getModeResource(airconState.region);
        if (modeResource2 == 0 || airconState.flagCodeA.equals("00") || !z || z2) {
            this.alertIcon.setVisibility(View.INVISIBLE);
        } else {
            this.alertIcon.setVisibility(View.VISIBLE);
            this.alertIcon.setImageResource(modeResource2);
        }
    }

    // This helper and the other open helpers below do nothing while isDismissing() is true, so a
    // second tap cannot stack a screen on top of one being opened.
    private void openSetup() {
        if (!isDismissing()) {
            ScreenNavigator.getInstance().openApplianceInfo(this, getDeviceInfo());
        }
    }

    private void openSchedule() {
        if (!isDismissing()) {
            ScreenNavigator.getInstance().openApplianceModify(this, getDeviceInfo());
        }
    }

    private void openRemoteControl() {
        if (!isDismissing() && this.cloudEnabled) {
            ScreenNavigator.getInstance().openCocoroAirSetting(this, getDeviceInfo(), true, 0);
        }
    }

    // Unlike the other open helpers here, this one sets the dismissing flag before opening the eco
    // graph, so further open requests are ignored until a dialog handler or the start/stop dialog
    // clears it.
    private void requestRefresh() {
        if (!isDismissing()) {
            setDismissing(true);
            ScreenNavigator.getInstance().openEcoGraph(this, getDeviceInfo(), getCurrentId());
        }
    }

    // Hands a fixed support page address to whatever app handles ACTION_VIEW. No dismissing check
    // is made here.
    private void openCloudHelp() {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://maker.example/support/air_con/cloud/index.html")));
    }

    private void requestLock() {
        if (!isDismissing()) {
            ScreenNavigator.getInstance().openNotificationSetting(this, getDeviceInfo(), false);
        }
    }

    // The animation starts before the container becomes visible. onBackRequested does the reverse
    // and leaves the container INVISIBLE, so the layout keeps its space.
    private void showPageView() {
        ((ViewPager) findViewById(ViewIds.pager)).startAnimation(this.showAnimation);
        findViewById(ViewIds.pagerContainer).setVisibility(View.VISIBLE);
    }

    private void requestReset() {
        if (!isDismissing()) {
            ScreenNavigator.getInstance().openPetListForResult(this, getDeviceInfo());
        }
    }

    private void requestZoneSync() {
        if (!isDismissing()) {
            ScreenNavigator.getInstance().openLocationServiceSetting(this, getDeviceInfo(), getCurrentId());
        }
    }

    // Handles a tap on a tab view. Without a current state it only shows a fixed-text toast.
    // Tapping the current tab toggles the panel: it closes when open, and when closed it loads the
    // state into that page's fragment, highlights the tab icon and opens. Tapping another tab
    // switches pages and opens the panel if it was closed. The settings tab is refused with a
    // toast whenever powerSaving is false.
    private void onPageItemClicked(View view) {
        AirconState currentState = getCurrentState();
        Toast makeText;
        if (currentState != null) {
            // The highlight is cleared first, so after any branch at most the tab selected below
            // stays highlighted.
            clearItemSelection();
            // The tag is the page index set in setupItemClickListeners.
            int intValue = ((Integer) view.getTag()).intValue();
            if (this.currentPage == intValue) {
                if (this.itemSelected) {
                    onBackRequested();
                    return;
                }
                if (view.getId() != ViewIds.settingsTab || currentState.powerSaving) {
                    ((BaseFragment) this.pagerAdapter.getEntry(intValue).getFragment()).onSettingsLoaded(currentState);
                    // The icon is looked up inside the tapped tab view, so the view id returned by
                    // getPageIndex must be a child of that tab.
                    view.findViewById(this.pagerAdapter.getEntry(intValue).getPageIndex()).setSelected(true);
                    this.itemSelected = true;
                    this.currentPage = intValue;
                    setPage(intValue, false);
                    showPageView();
                    return;
                }
                makeText = Toast.makeText(this, StringIds2.settingsUnavailable, Toast.LENGTH_SHORT);
            } else {
                if (view.getId() != ViewIds.settingsTab || currentState.powerSaving) {
                    // itemSelected is read before setPage because changing the page fires the
                    // listener registered in onCreate, which sets itemSelected to true. Reading it
                    // afterwards would always skip showPageView.
                    boolean z = this.itemSelected;
                    setPage(intValue, false);
                    if (z) {
                        return;
                    }
                    showPageView();
                    return;
                }
                makeText = Toast.makeText(this, StringIds2.settingsUnavailable, Toast.LENGTH_SHORT);
            }
        } else {
            makeText = Toast.makeText(this, "インターネット接続を確認してください", Toast.LENGTH_SHORT);
        }
        makeText.show();
    }

    // Called after each non-blank refresh with values from the state, and after a confirmed
    // command with the values just sent, so the fields reflect whichever happened last.
    private void storeCommand(int i, float f, int i2) {
        this.fanLevelValue = i;
        this.commandTemperature = f;
        this.commandType = i2;
    }

    // 0 and 8 are View.VISIBLE and View.GONE.
    private void updateDogCatIcons() {
        this.dogIcon.setVisibility(this.hasDog ? 0 : 8);
        this.catIcon.setVisibility(!this.hasCat ? 8 : 0);
    }

    // Fills an intent for this screen. onCreate reads "appliance_id" to look up the appliance and
    // "from_list" to set the controller's timeout retry.
    public static Intent buildIntent(Intent intent, Appliance appliance, boolean fromList, boolean z) {
        intent.setAction("jp.co.welrirel.hms.smartlink.aircon_control");
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("from_list", fromList);
        intent.putExtra("no_update", z);
        return intent;
    }

    // Picks the confirmation text for sendSettings. Code 49 asks to stop, with the alternate
    // wording when sessionId matches any of the five altStopMode strings. Code 69 with mode 10000
    // asks about deodorant; otherwise, when bit 5 of the property is set, it uses confirmModeOnly
    // without the target. Code 66 with mode 2 or 3 uses the pet wording. All other cases use
    // confirmModeChange with targetId, the label from buildTemperatureLabel. The current state
    // must be non-null.
    private String buildConfirmMessage(int code, String targetId, int mode) {
        AirconState currentState = getCurrentState();
        return code == 49 ? (currentState.sessionId.equals(getString(StringIds2.altStopMode1)) || currentState.sessionId.equals(getString(StringIds2.altStopMode2)) || currentState.sessionId.equals(getString(StringIds2.altStopMode3)) || currentState.sessionId.equals(getString(StringIds2.altStopMode4)) || currentState.sessionId.equals(getString(StringIds2.altStopMode5))) ? getString(StringIds2.confirmStopAlt, currentState.label) : getString(StringIds2.confirmStop, currentState.label) : code == 69 ? FrameParser.isBit5Set(this.appliance.readProperty()) ? mode == 10000 ? getString(StringIds2.confirmDeodorant, currentState.label) : getString(StringIds2.confirmModeOnly, currentState.label) : mode == 10000 ? getString(StringIds2.confirmDeodorant, currentState.label) : getString(StringIds2.confirmModeChange, currentState.label, targetId) : code == 66 ? (mode == 2 || mode == 3) ? getString(StringIds2.confirmPetMode, currentState.label, targetId) : getString(StringIds2.confirmModeChange, currentState.label, targetId) : getString(StringIds2.confirmModeChange, currentState.label, targetId);
    }

    // Builds the target label for a command code, temperature and mode. Codes 65, 68 and 69 have
    // fixed labels and any other code gives "". Temperatures use the default locale here, unlike
    // the Locale.US used when saving. Example: code 66, 24.5 and mode 0 give mode42Label, then
    // "(24.5", degreeUnit and ")".
    private String buildTemperatureLabel(int i, float f, int i2) {
        StringBuilder sb;
        switch (i) {
            case 65:
                return getString(StringIds2.mode41Label);
            case 66:
                // Mode 1 from manufacture year 21 puts the temperature before softLabel in
                // brackets. Older appliances show only softLabel followed by the mode label, with
                // no temperature.
                if (i2 == 1) {
                    if (this.manufactureYear >= 21) {
                        sb = new StringBuilder();
                        sb.append(getString(StringIds2.mode42Label));
                        sb.append(String.format("%.1f", Float.valueOf(f)));
                        sb.append(getString(StringIds2.degreeUnit));
                        sb.append("(");
                        sb.append(getString(StringIds2.softLabel));
                        sb.append(")");
                        return sb.toString();
                    }
                    return getString(StringIds2.softLabel) + getString(StringIds2.mode42Label);
                }
                // Modes 2 and 3 share the petLabel suffix. Code 67 has no such branch, so mode 2
                // or 3 with code 67 falls to the plain bracketed temperature.
                if (i2 != 2 && i2 != 3) {
                    sb = new StringBuilder();
                    sb.append(getString(StringIds2.mode42Label));
                    sb.append("(");
                    sb.append(String.format("%.1f", Float.valueOf(f)));
                    sb.append(getString(StringIds2.degreeUnit));
                    sb.append(")");
                    return sb.toString();
                }
                sb = new StringBuilder();
                sb.append(getString(StringIds2.mode42Label));
                sb.append(String.format("%.1f", Float.valueOf(f)));
                sb.append(getString(StringIds2.degreeUnit));
                sb.append("(");
                sb.append(getString(StringIds2.petLabel));
                sb.append(")");
                return sb.toString();
            case 67:
                if (i2 == 1) {
                    if (this.manufactureYear >= 21) {
                        sb = new StringBuilder();
                        sb.append(getString(StringIds2.mode43Label));
                        sb.append(String.format("%.1f", Float.valueOf(f)));
                        sb.append(getString(StringIds2.degreeUnit));
                        sb.append("(");
                        sb.append(getString(StringIds2.softLabel));
                        sb.append(")");
                        return sb.toString();
                    }
                    return getString(StringIds2.softLabel) + getString(StringIds2.mode43Label);
                }
                sb = new StringBuilder();
                sb.append(getString(StringIds2.mode43Label));
                sb.append("(");
                sb.append(String.format("%.1f", Float.valueOf(f)));
                sb.append(getString(StringIds2.degreeUnit));
                sb.append(")");
                return sb.toString();
            case 68:
                return getString(StringIds2.mode44Label);
            case 69:
                return getString(StringIds2.mode45Label);
            default:
                return "";
        }
    }

    // Must run after all tabs are added, since it loops over getCount. Each tab view gets its page
    // index as tag, and a tap counts as user activity before being handled.
    private void setupItemClickListeners() {
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
            View viewFindViewById = findViewById(this.pagerAdapter.getEntry(i).getItemId());
            viewFindViewById.setTag(Integer.valueOf(i));
            viewFindViewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AirConControlActivity.this.onUserAction();
                    AirConControlActivity.this.onPageItemClicked(view);
                }
            });
        }
    }

    // Drops the highlight from every tab icon, whether or not it was set.
    private void clearItemSelection() {
        for (TabPagerAdapter.TabEntry tabEntry : (List<TabPagerAdapter.TabEntry>) this.pagerAdapter.getEntries()) {
            findViewById(tabEntry.getPageIndex()).setSelected(false);
        }
    }

    // Returns null until the controller has a status buffer; most callers below assume it is
    // non-null. The pet flags are copied in on each read, so a state read after handlePetInfo
    // carries the latest values.
    private AirconState getCurrentState() {
        AirconState airconState = (AirconState) this.controller.getStatusBuffer();
        if (airconState != null) {
            airconState.visible = this.hasDog;
            airconState.debugEnabled = this.hasCat;
        }
        return airconState;
    }

    // The applianceId stored for this appliance index and the account address identify the
    // request. The result goes to PetInfoCallback, which may run off the main thread, so icon
    // updates are posted to the handler.
    private void requestTimerInfo() {
        AppModel appModel = AppModel.getInstance();
        int applianceId = PrefStore.getApplianceId(AppModel.getInstance(), this.appliance.index);
        appModel.getServiceHelper().getPetInfo(appModel.getAccountInfo().getAddress(), String.valueOf(applianceId), new PetInfoCallback());
    }

    @Override
    public String getSavedSwingCode() {
        return PrefStore.getWindLandDeviceId(this, this.appliance.index);
    }

    @Override
    public String getDefaultValue(int i, int i2) {
        if (i2 != 1) {
            return i2 == 2 ? PrefStore.getLastColdDogDeviceId(this, this.appliance.index, this.defaultDogTemp) : i2 == 3 ? PrefStore.getLastColdCatDeviceId(this, this.appliance.index, this.defaultCatTemp) : i == 67 ? PrefStore.getWarmDefaultDeviceId(this, this.appliance.index) : PrefStore.getColdDefaultDeviceId(this, this.appliance.index);
        }
        if (i == 67) {
            // The soft-warm fallback comes from the property: a getAltLength of 22 gives "22.0".
            String str = FrameParser.getAltLength(this.appliance.readProperty()) + ".0";
            return PrefStore.getLastWarmSoftDeviceId(this, this.appliance.index, str);
        }
        return PrefStore.getLastColdSoftDeviceId(this, this.appliance.index);
    }

    @Override
    protected void onRefreshSuccess() {
        AirconState currentState = getCurrentState();
        View backgroundView;
        int backgroundResource;
        // primaryErrorMap is keyed by extraText and holds background resources. Any key not in it
        // gets the default background.
        if (this.primaryErrorMap.containsKey(currentState.extraText)) {
            backgroundView = findViewById(ViewIds.background);
            backgroundResource = (Integer) this.primaryErrorMap.get(currentState.extraText);
        } else {
            backgroundView = findViewById(ViewIds.background);
            backgroundResource = ImageIds.defaultBackground;
        }
        backgroundView.setBackgroundResource(backgroundResource);
        getSupportActionBar().setTitle(currentState.label);
        this.titleText.setText(currentState.extraText);
        if (this.cloudEnabled) {
            Menu menu = this.optionsMenu;
            if (menu != null) {
                menu.findItem(ViewIds.menuRemoteControl).setVisible(true);
            }
        }
        this.sideIcon.setImageResource(ImageIds.sideIconImage);
        onRefreshFailure();
    }

    @Override
    protected void onRefreshFailure() {
        AirconState airconState = getCurrentState();
        byte b2 = -1;
        byte b3 = -1;
        String str = airconState.model;
        // Special readings: "" and "126" show unavailable, "125" shows high and "-127" shows low.
        // Any other value is formatted into tempFormat.
        switch (str) {
            case "":
                b3 = 0;
                break;
            case "-127":
                b3 = 3;
                break;
            case "125":
                b3 = 1;
                break;
            case "126":
                b3 = 2;
                break;
        }
        switch (b3) {
            case 0:
            case 2:
                this.tempText.setText(getString(StringIds2.tempUnavailable));
                break;
            case 1:
                this.tempText.setText(getString(StringIds2.tempHigh));
                break;
            case 3:
                this.tempText.setText(getString(StringIds2.tempLow));
                break;
            default:
                this.tempText.setText(getString(StringIds2.tempFormat, airconState.model));
                break;
        }
        ImageView humidityIcon = (ImageView) findViewById(ViewIds.humidityIcon);
        humidityIcon.setVisibility(View.VISIBLE);
        this.subText.setVisibility(View.VISIBLE);
        // "" hides both the humidity icon and subText. "0", "100" and "253" map to the low, high
        // and unavailable texts, and other values go through humidityFormat. Both views are made
        // visible first so a reading returning after "" shows again.
        String str2 = airconState.serialNumber;
        switch (str2) {
            case "":
                b2 = 0;
                break;
            case "0":
                b2 = 1;
                break;
            case "100":
                b2 = 2;
                break;
            case "253":
                b2 = 3;
                break;
        }
        switch (b2) {
            case 0:
                humidityIcon.setVisibility(View.GONE);
                this.subText.setVisibility(View.GONE);
                break;
            case 1:
                this.subText.setText(getString(StringIds2.humidityLow));
                break;
            case 2:
                this.subText.setText(getString(StringIds2.humidityHigh));
                break;
            case 3:
                this.subText.setText(getString(StringIds2.humidityUnavailable));
                break;
            default:
                this.subText.setText(getString(StringIds2.humidityFormat, airconState.serialNumber));
                break;
        }
        // z means stopped, counting both statusStopped and statusInactive. zEquals2 singles out
        // altStopMode4, which hides the side and filter icons like a stop does.
        boolean zEquals = airconState.sessionId.equals(getString(StringIds2.statusInactive));
        boolean z = airconState.sessionId.equals(getString(StringIds2.statusStopped)) || zEquals;
        boolean zEquals2 = airconState.sessionId.equals(getString(StringIds2.altStopMode4));
        // z2 (blank) and zA (expired) together decide between the live branch and the placeholder
        // branch below.
        boolean z2 = airconState.model.equals("--") && airconState.serialNumber.equals("--");
        boolean zA = airconState.isExpired(this.appliance);
        String string;
        // HH:mm uses the default locale. Without a deadline, or with a blank or expired state, the
        // text is "--:--" followed by timeSuffix.
        if (airconState.deadline != null && !z2 && !zA) {
            string = new SimpleDateFormat("HH:mm").format(airconState.deadline.getTime());
        } else {
            string = "--:--";
        }
        this.timeText.setText(string + getString(StringIds2.timeSuffix));
        if (!z2 && !zA) {
            // A humidity of "253", an empty temperature or the inactive status drops the fan-level
            // icon and uses the secondary background. Otherwise the primary background is set and
            // the icon is picked from the two readings.
            if (!airconState.serialNumber.equals("253") && !airconState.model.equals("") && !zEquals) {
                if (this.primaryErrorMap.containsKey(airconState.extraText)) {
                    findViewById(ViewIds.background).setBackgroundResource((Integer) this.primaryErrorMap.get(airconState.extraText));
                } else {
                    findViewById(ViewIds.background).setBackgroundResource(ImageIds.defaultBackground);
                }
                updateFanLevelIcon(airconState.model, airconState.serialNumber);
                this.statusIcon.setVisibility(View.VISIBLE);
            } else {
                updateBackground(airconState.extraText);
            }
            // The side icon shows only for an alerted, running state whose lastValue is "01", and
            // it is enabled only when lastResponse is "00".
            if (z || zEquals2 || !airconState.alerted) {
                this.sideIcon.setVisibility(View.GONE);
            } else if ("01".equals(airconState.lastValue)) {
                this.sideIcon.setVisibility(View.VISIBLE);
                if ("00".equals(airconState.lastResponse)) {
                    this.sideIcon.setEnabled(true);
                } else {
                    this.sideIcon.setEnabled(false);
                }
            } else {
                this.sideIcon.setVisibility(View.GONE);
            }
            if ("1".equals(airconState.displayLabel) && !z) {
                this.ecoIcon.setVisibility(View.VISIBLE);
            } else {
                this.ecoIcon.setVisibility(View.GONE);
            }
            if (!z && !zEquals2 && airconState.demoMode && airconState.ready) {
                this.filterIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space in the layout here, while the blank branch
                // below uses GONE.
                this.filterIcon.setVisibility(View.INVISIBLE);
            }
            if (airconState.enabled) {
                this.humidifierIcon.setVisibility(View.VISIBLE);
                // statusCode is parsed as hex, so "0A" (10) enables the icon and "00" shows it
                // disabled.
                this.humidifierIcon.setEnabled(Integer.parseInt(airconState.statusCode, 16) > 0);
            } else {
                this.humidifierIcon.setVisibility(View.GONE);
            }
            // location is hex, so "43" gives 67 and selects the warm default temperature; any
            // other code uses the cold default. The saved text must parse as a float, which the
            // Locale.US formatting on save provides.
            int modeDeviceId = Integer.valueOf(airconState.location, 16).intValue();
            float defaultTemperature = Float.parseFloat(modeDeviceId == 67 ? PrefStore.getWarmDefaultDeviceId(this, this.appliance.index) : PrefStore.getColdDefaultDeviceId(this, this.appliance.index));
            storeCommand(modeDeviceId, defaultTemperature, airconState.retryCount);
            // Remembered so sendPendingCommand can send the current userToken, region and country
            // back as an alternate command.
            setPendingCommand(airconState.userToken, airconState.region, airconState.country);
            this.modeText.setText(airconState.sessionId);
            int swingResource = getSwingResource(airconState.userToken);
            // The swing-code icon shows only when its code is known, operationCode is not "00" and
            // powerSaving is true. Location "44" hides it regardless.
            if (swingResource == 0 || airconState.operationCode.equals("00") || !airconState.powerSaving) {
                this.operationIcon.setVisibility(View.INVISIBLE);
            } else {
                this.operationIcon.setVisibility(View.VISIBLE);
                this.operationIcon.setImageResource(swingResource);
            }
            if (airconState.location.equals("44")) {
                this.operationIcon.setVisibility(View.INVISIBLE);
            }
            updateAlertIcon(airconState, airconState.powerSaving, z2);
            int fanSpeedResource = getFanSpeedResource(airconState.country);
            // Same rule for the fan-speed icon from country, with flagCodeB as the "00" check.
            if (fanSpeedResource == 0 || airconState.flagCodeB.equals("00") || !airconState.powerSaving || z2) {
                this.fanSpeedIcon.setVisibility(View.INVISIBLE);
            } else {
                this.fanSpeedIcon.setVisibility(View.VISIBLE);
                this.fanSpeedIcon.setImageResource(fanSpeedResource);
            }
            // Keeps the settings tab icon in step with the gate in onPageItemClicked, which
            // refuses the settings tab while powerSaving is false.
            if (airconState.powerSaving) {
                findViewById(ViewIds.settingsTabIcon).setEnabled(true);
            } else {
                findViewById(ViewIds.settingsTabIcon).setEnabled(false);
            }
        } else {
            // Placeholder branch: every reading and status icon is reset, so nothing from an
            // earlier live state remains on screen.
            this.timeText.setText("--:--" + getString(StringIds2.timeSuffix));
            updateBackground(airconState.extraText);
            this.sideIcon.setVisibility(View.GONE);
            this.ecoIcon.setVisibility(View.GONE);
            this.filterIcon.setVisibility(View.GONE);
            this.humidifierIcon.setVisibility(View.GONE);
            this.modeText.setText(getString(StringIds2.modeNotAvailable));
            this.operationIcon.setVisibility(View.INVISIBLE);
            this.alertIcon.setVisibility(View.INVISIBLE);
            this.fanSpeedIcon.setVisibility(View.INVISIBLE);
            this.tempText.setText("--");
            this.subText.setText("--");
        }
        // An open page gets the new state right away. A closed panel gets it when next opened.
        if (this.itemSelected) {
            ((BaseFragment) this.pagerAdapter.getEntry(this.currentPage).getFragment()).onSettingsLoaded(airconState);
        }
        // Each redraw starts these network requests again, so the timer row and pet icons follow
        // every refresh. The timer request also needs the appliance to report a year, not only the
        // default 14.
        if (this.appliance.resolveManufactureYear() != null && this.manufactureYear >= 18) {
            requestTimerList();
        }
        if (this.manufactureYear >= 21) {
            requestTimerInfo();
        }
        onUserAction();
        resetRefreshCheck();
    }

    @Override
    public void onRetryRequested() {
        this.busy = true;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AirConControlActivity.this.refreshChecker.startRefreshCheck();
                AirConControlActivity.this.setDialogShowing(true);
                AirConControlActivity.this.showDialog(203);
            }
        }, 250L);
    }

    @Override
    public void onRefresh() {
        requestTimerList();
    }

    @Override
    public String getSavedFanCode() {
        return PrefStore.getWindPortDeviceId(this, this.appliance.index);
    }

    public void setPendingCommand(String pendingCode, String pendingValue, String pendingExtra) {
        this.pendingCode = pendingCode;
        this.pendingValue = pendingValue;
        this.pendingExtra = pendingExtra;
    }

    @Override
    public String getSavedModeCode() {
        return PrefStore.getWindVolumeDeviceId(this, this.appliance.index);
    }

    @Override
    public void onError3(String str, int statusCode, String responseBody) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                AirConControlActivity.this.timerIcon.setVisibility(View.GONE);
                AirConControlActivity.this.timerText.setVisibility(View.GONE);
                AirConControlActivity.this.timerText.setText("");
            }
        });
    }

    @Override
    public void onComplete(String str, JSONObject jSONObject) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), String.format("completeGetTimer json:" + jSONObject.toString(), new Object[0]));
        }
        try {
            int i = jSONObject.getInt("next_timer_id");
            int i2 = 0;
            String string = "";
            if (i != 0) {
                JSONArray jSONArray = jSONObject.getJSONArray("timers");
                for (int i3 = 0; i3 < jSONArray.length(); i3++) {
                    JSONObject jSONObject2 = jSONArray.getJSONObject(i3);
                    if (jSONObject2.getInt("timer_id") == i) {
                        string = jSONObject2.getString("time");
                        i2 = jSONObject2.getJSONObject("control").getInt("type");
                        break;
                    }
                }
            }
            final int i4 = i2;
            final String str2 = string;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Below manufacture year 18 the views are always hidden, even if a timer was
                    // found.
                    if (AirConControlActivity.this.manufactureYear >= 18) {
                        if (!str2.isEmpty()) {
                            AirConControlActivity.this.timerIcon.setVisibility(View.VISIBLE);
                            AirConControlActivity.this.timerText.setVisibility(View.VISIBLE);
                            AirConControlActivity.this.timerText.setText(str2);
                            ImageView imageView = AirConControlActivity.this.timerIcon;
                            boolean z = false;
                            if (i4 == 48) {
                                z = true;
                            }
                            imageView.setSelected(z);
                            return;
                        }
                    }
                    AirConControlActivity.this.timerIcon.setVisibility(View.GONE);
                    AirConControlActivity.this.timerText.setVisibility(View.GONE);
                    AirConControlActivity.this.timerText.setText("");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Null when there is no state yet. The label returned is passed as the id to the eco graph,
    // location settings and schedule screens.
    public String getCurrentId() {
        AirconState currentState = getCurrentState();
        if (currentState == null) {
            return null;
        }
        return currentState.label;
    }

    public String getApplianceKey() {
        Appliance appliance = this.appliance;
        if (appliance == null) {
            return null;
        }
        return appliance.firmware;
    }

    public String getCurrentTitle() {
        AirconState currentState = getCurrentState();
        if (currentState == null) {
            return null;
        }
        return currentState.extraText;
    }

    // Only the statusStopped text counts as not running; statusInactive counts as running here.
    // The state must be non-null.
    public boolean isRemoteAvailable() {
        return !getCurrentState().sessionId.equals(getString(StringIds2.statusStopped));
    }

    @Override
    public void onBackRequested() {
        clearItemSelection();
        findViewById(ViewIds.pager).startAnimation(this.hideAnimation);
        findViewById(ViewIds.pagerContainer).setVisibility(View.INVISIBLE);
        this.itemSelected = false;
    }

    @Override
    public View findButton(int id) {
        return findViewById(id);
    }

    // Null without an appliance. The value feeds the weather area in onCreate and the menu update.
    public String getZipCode() {
        Appliance appliance = this.appliance;
        if (appliance == null) {
            return null;
        }
        return appliance.extraInfo;
    }

    // Placeholders shown before the first refresh. The full-width digit string goes to titleText
    // and also serves as the key for the secondary background lookup.
    protected void setupViews() {
        getSupportActionBar().setTitle(this.appliance.unit);
        String fullWidthDigits = ApplianceHelper.toFullWidthDigits(this.appliance.version);
        this.titleText.setText(fullWidthDigits);
        this.timeText.setText("--:--" + getString(StringIds2.timeSuffix));
        this.tempText.setText(getString(StringIds2.tempFormat, getString(StringIds2.tempUnavailable)));
        this.subText.setText(getString(StringIds2.humidityFormat, getString(StringIds2.humidityUnavailable)));
        this.modeText.setText(getString(StringIds2.modeNotAvailable));
        updateBackground(fullWidthDigits);
    }

    // Ignored while a progress indicator is showing. command is a two-digit hex code as saved by
    // the save helpers: "42" (66) uses the saved cold default temperature, "43" (67) the warm one,
    // and any other code sends 0.0. Mode is always 0. Example: "43" with a saved "27.0" sends code
    // 67 and 27.0f.
    public void sendAutoCommand(String command) {
        if (isProgressShowing()) {
            return;
        }
        dismissProgress();
        showProgress(getString(StringIds2.progressSending));
        float modeTemp = 0.0f;
        if (command.equals("42")) {
            modeTemp = Float.parseFloat(PrefStore.getColdDefaultDeviceId(getApplicationContext(), this.appliance.index));
        } else if (command.equals("43")) {
            modeTemp = Float.parseFloat(PrefStore.getWarmDefaultDeviceId(getApplicationContext(), this.appliance.index));
        }
        int code = Integer.parseInt(command, 16);
        this.controller.sendControl(new CommandBuilder.CommandParams(code, modeTemp, 0));
    }

    public void requestTimerList() {
        int applianceId = PrefStore.getApplianceId(this, this.appliance.index);
        AppModel appModel = AppModel.getInstance();
        appModel.getServiceHelper().getTimers(appModel.getAccountInfo().getAddress(), String.valueOf(applianceId), this);
    }

    @Override
    public void sendSettings(final int code, final float value, final int mode) {
        if (this.errorDialog != null) {
            return;
        }
        this.refreshChecker.startRefreshCheck();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(LayoutIds2.confirmDialog, null);
        builder.setView(linearLayout);
        builder.setMessage(buildConfirmMessage(code, buildTemperatureLabel(code, value, mode), mode));
        this.errorDialog = builder.create();
        this.errorDialog.setCanceledOnTouchOutside(false);
        this.errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AirConControlActivity.this.setDialogShowing(false);
                AirConControlActivity.this.getSelf().setDismissing(false);
                AirConControlActivity.this.refreshChecker.stopRefreshCheck();
                AirConControlActivity.this.errorDialog = null;
            }
        });
        ((Button) linearLayout.findViewById(ViewIds.confirmOkButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AirConControlActivity.this.setDialogShowing(false);
                AirConControlActivity.this.refreshChecker.stopRefreshCheck();
                // Code 49 goes to sendEnergySave. Other codes send a control command, or with mode
                // 10000 register the deodorant setting, whose failure is routed to onFailed.
                if (code == 49) {
                    // If a progress indicator is already showing, the tap returns here, leaving
                    // the dialog open and errorDialog set.
                    if (AirConControlActivity.this.selfActivity.isProgressShowing()) {
                        return;
                    }
                    AirConControlActivity.this.dismissProgress();
                    AirConControlActivity.this.showProgress(1);
                    AirConControlActivity.this.pendingFinish2 = true;
                    AirConControlActivity.this.controller.sendEnergySave();
                } else {
                    if (AirConControlActivity.this.selfActivity.isProgressShowing()) {
                        return;
                    }
                    AirConControlActivity.this.dismissProgress();
                    AirConControlActivity.this.showProgress(1);
                    AirConControlActivity.this.pendingFinish2 = true;
                    if (mode == 10000) {
                        ((SensorRegistrar) AirConControlActivity.this.controller).registerDeodorant(new SmartLinkClient.ApiCallback() {
                            @Override
                            public void onComplete(String str, JSONObject jSONObject) {
                            }

                            @Override
                            public void onError3(String str, int i, String str2) {
                                AirConControlActivity.this.onFailed(i, str2);
                            }
                        });
                    } else {
                        AirConControlActivity.this.controller.sendControl(new CommandBuilder.CommandParams(code, value, mode));
                    }
                    // The saving helper follows the mode, matching what getDefaultValue reads: 1
                    // the soft temperature, 2 the dog temperature, 3 the cat temperature, and any
                    // other mode the default temperatures. The appliance index is passed as the
                    // key in each case.
                    if (mode == 1) {
                        AirConControlActivity.this.sendTemperatureOption(code, value, AirConControlActivity.this.appliance.index);
                    } else if (mode == 2) {
                        AirConControlActivity.this.sendSwingSetting(code, value, AirConControlActivity.this.appliance.index);
                    } else if (mode == 3) {
                        AirConControlActivity.this.sendFanLevel(code, value, AirConControlActivity.this.appliance.index);
                    } else {
                        AirConControlActivity.this.sendTemperatureCommand(code, value, AirConControlActivity.this.appliance.index);
                    }
                }
                // Reached for code 49 too, so the stop command is also recorded in the stored
                // command fields.
                AirConControlActivity.this.storeCommand(code, value, mode);
                AirConControlActivity.this.errorDialog.dismiss();
                AirConControlActivity.this.errorDialog = null;
            }
        });
        ((Button) linearLayout.findViewById(ViewIds.confirmCancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel and back-cancel both clear the dismissing flag and errorDialog, so
                // sendSettings accepts the next command.
                AirConControlActivity.this.setDialogShowing(false);
                AirConControlActivity.this.getSelf().setDismissing(false);
                AirConControlActivity.this.refreshChecker.stopRefreshCheck();
                AirConControlActivity.this.errorDialog.dismiss();
                AirConControlActivity.this.errorDialog = null;
            }
        });
        this.errorDialog.show();
        setDialogShowing(true);
    }

    // Sends back the codes remembered at the last refresh and stores them with sendStateCommands,
    // whose "FF" rule keeps earlier second and third parts.
    public void sendPendingCommand() {
        if (isProgressShowing()) {
            return;
        }
        dismissProgress();
        showProgress(getString(StringIds2.progressSending));
        this.pendingFinish2 = true;
        this.controller.sendAlternateControl(new CommandBuilder.CommandParams(this.pendingCode, this.pendingValue, this.pendingExtra));
        sendStateCommands(this.pendingCode, this.pendingValue, this.pendingExtra);
    }

    protected void setContentLayout() {
        setContentView(LayoutIds2.activityAirconControl);
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i2 == 0) {
            requestTimerList();
        }
        if (i == 1) {
            requestTimerInfo();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.selfActivity = this;
        this.tracker = new ModelCatalog();
        // On recreation only the appliance and fromList are restored; notifActivity and
        // notificationParams are read from the intent only on first creation.
        if (savedInstanceState != null) {
            this.appliance = (Appliance) savedInstanceState.getParcelable("APPLIANCE");
            this.fromList = savedInstanceState.getBoolean("FROM_LIST");
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), ">> AirconControlActivity#onCreate << : savedInstanceState isn't null. Appliance=" + this.appliance);
            }
        } else {
            this.appliance = AppModel.getInstance().findDevice(intent.getStringExtra("appliance_id"));
            AppModel.getInstance().setCurrentDevice(this.appliance);
            this.fromList = intent.getBooleanExtra("from_list", false);
            this.notifActivity = intent.getStringExtra("extra_to_activity_from_notif");
            this.notificationParams = (NotificationAction.NotificationParams) intent.getParcelableExtra("extra_notification_params");
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), ">> AirconControlActivity#onCreate << : savedInstanceState is null. Appliance=" + this.appliance);
            }
        }
        // fromList decides whether the controller retries on timeout.
        this.controller.setRetryOnTimeout(this.fromList);
        this.controller.setDeviceInfo(this.appliance);
        setContentLayout();
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(ViewIds.weatherArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(AirConControlActivity.this, PinpointWeatherInformationActivity.class);
                intent2.putExtra("zip_code", AirConControlActivity.this.getZipCode());
                intent2.putExtra("observatory_area", ((TextView) AirConControlActivity.this.findViewById(ViewIds.observatoryArea)).getText().toString());
                intent2.putExtra("point_temperature", ((TextView) AirConControlActivity.this.findViewById(ViewIds.pointTemperature)).getText().toString());
                intent2.putExtra("point_humidity", ((TextView) AirConControlActivity.this.findViewById(ViewIds.pointHumidity)).getText().toString());
                AirConControlActivity.this.startActivity(intent2);
            }
        });
        // Loads the weather area for the appliance's zip code. The same load runs again when the
        // update menu item is picked.
        PinpointWeatherInformationActivity.loadObservatoryArea(this, getZipCode());
        this.titleText = (TextView) findViewById(ViewIds.titleText);
        this.statusIcon = (ImageView) findViewById(ViewIds.statusIcon);
        this.timeText = (TextView) findViewById(ViewIds.timeText);
        this.tempText = (TextView) findViewById(ViewIds.tempText);
        this.subText = (TextView) findViewById(ViewIds.subText);
        this.modeText = (TextView) findViewById(ViewIds.modeText);
        this.extraText = (TextView) findViewById(ViewIds.extraText);
        this.filterIcon = (ImageView) findViewById(ViewIds.filterIcon);
        this.sideIcon = (ImageView) findViewById(ViewIds.sideIcon);
        this.humidifierIcon = (ImageView) findViewById(ViewIds.humidifierIcon);
        this.dogIcon = (ImageView) findViewById(ViewIds.dogIcon);
        this.catIcon = (ImageView) findViewById(ViewIds.catIcon);
        this.ecoIcon = (ImageView) findViewById(ViewIds.ecoIcon);
        this.ecoIcon.setEnabled(true);
        this.operationIcon = (ImageView) findViewById(ViewIds.operationIcon);
        this.alertIcon = (ImageView) findViewById(ViewIds.alertIcon);
        this.fanSpeedIcon = (ImageView) findViewById(ViewIds.fanSpeedIcon);
        this.timerIcon = (ImageView) findViewById(ViewIds.timerIcon);
        this.timerText = (TextView) findViewById(ViewIds.timerText);
        this.actionButton = (ImageButton) findViewById(ViewIds.actionButton);
        // One button for both directions: while running it confirms a stop, otherwise a start. The
        // dialog cannot be cancelled, and both buttons clear the dismissing flag.
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AirConControlActivity.this.onUserAction();
                String string;
                if (AirConControlActivity.this.isRemoteAvailable()) {
                    AirconState currentState = AirConControlActivity.this.getCurrentState();
                    int modeNameResId = currentState.targetTemperature;
                    // targetTemperature is compared with the altStopMode resource ids, and a match
                    // chooses the alternate stop wording.
                    string = modeNameResId != StringIds2.altStopMode1 && modeNameResId != StringIds2.altStopMode2 && modeNameResId != StringIds2.altStopMode3 && modeNameResId != StringIds2.altStopMode4 && modeNameResId != StringIds2.altStopMode5
                            ? AirConControlActivity.this.getString(StringIds2.confirmStop, currentState.label)
                            : AirConControlActivity.this.getString(StringIds2.confirmStopAlt, currentState.label);
                } else {
                    string = AirConControlActivity.this.getString(StringIds2.confirmStart, AirConControlActivity.this.appliance.unit);
                }
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(AirConControlActivity.this.selfActivity);
                builder.setCancelable(false);
                builder.setMessage(string);
                builder.setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AirConControlActivity.this.setDismissing(false);
                        // Running state is checked again when OK is pressed, so a refresh while
                        // the dialog was open changes the action. A start resends the last saved
                        // drive-mode code.
                        if (AirConControlActivity.this.isRemoteAvailable()) {
                            AirConControlActivity.this.requestStopOperation();
                        } else {
                            String driveModeDeviceId = PrefStore.getDriveModeDeviceId(AirConControlActivity.this.getApplicationContext(), AirConControlActivity.this.controller.getDeviceInfo().index);
                            AirConControlActivity.this.sendAutoCommand(driveModeDeviceId);
                        }
                    }
                });
                builder.setNegativeButton(StringIds2.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AirConControlActivity.this.setDismissing(false);
                    }
                });
                builder.create().show();
            }
        });
        this.tempText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AirConControlActivity.this.openTimerSettings();
            }
        });
        this.subText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AirConControlActivity.this.openTimerSettings();
            }
        });
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "manufactureYear : " + this.appliance.resolveManufactureYear());
        }
        // Without a reported year, "14" is used, which leaves out every feature gated at 18 and
        // 21.
        this.manufactureYear = Integer.parseInt(this.appliance.resolveManufactureYear() != null ? this.appliance.resolveManufactureYear() : "14");
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds fragments under the pager's switcher
        // tags, so they are reused instead of adding duplicates.
        Fragment fragmentFindFragmentByTag = supportFragmentManager.findFragmentByTag(TabPagerAdapter.makeSwitcherTag(ViewIds.pager, 0));
        if (fragmentFindFragmentByTag instanceof ControlPanelFragment) {
            this.firstFragment = (ControlPanelFragment) fragmentFindFragmentByTag;
        } else {
            this.firstFragment = ControlPanelFragment.newInstance(LayoutIds2.controlPanelFragment);
        }
        this.pagerAdapter.addEntry(new TabPagerAdapter.TabEntry(this.firstFragment, ControlPanelFragment.TAG, ViewIds.controlTab, ViewIds.controlTabIcon));
        if (this.manufactureYear >= 18) {
            Fragment fragmentFindFragmentByTag2 = supportFragmentManager.findFragmentByTag(TabPagerAdapter.makeSwitcherTag(ViewIds.pager, 1));
            if (fragmentFindFragmentByTag2 instanceof AirConSettingFragment) {
                this.secondFragment = (AirConSettingFragment) fragmentFindFragmentByTag2;
            } else {
                this.secondFragment = AirConSettingFragment.newInstance(LayoutIds2.settingFragment);
            }
            this.pagerAdapter.addEntry(new TabPagerAdapter.TabEntry(this.secondFragment, AirConSettingFragment.FRAGMENT_TAG, ViewIds.settingsTab, ViewIds.settingsTabIcon));
            findViewById(ViewIds.settingsTab).setVisibility(View.VISIBLE);
            Fragment fragmentFindFragmentByTag3 = supportFragmentManager.findFragmentByTag(TabPagerAdapter.makeSwitcherTag(ViewIds.pager, 2));
            if (fragmentFindFragmentByTag3 instanceof TimerListFragment) {
                this.thirdFragment = (TimerListFragment) fragmentFindFragmentByTag3;
            } else {
                this.thirdFragment = TimerListFragment.newInstance(LayoutIds2.timerListFragment);
            }
            this.pagerAdapter.addEntry(new TabPagerAdapter.TabEntry(this.thirdFragment, TimerListFragment.TAG, ViewIds.timerTab, ViewIds.timerTabIcon));
            findViewById(ViewIds.timerTab).setVisibility(View.VISIBLE);
        }
        setupItemClickListeners();
        ViewPager unSwipeableViewPager = (UnSwipeableViewPager) findViewById(ViewIds.pager);
        // The limit equals the page count, so every page stays alive and can receive
        // onSettingsLoaded at any time.
        unSwipeableViewPager.setOffscreenPageLimit(this.pagerAdapter.getCount());
        unSwipeableViewPager.setAdapter(this.pagerAdapter);
        unSwipeableViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float f, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Without a state only currentPage changes. With one, the new page's icon is
                // highlighted, its fragment gets the state and the panel counts as open.
                AirconState currentState = AirConControlActivity.this.getCurrentState();
                if (currentState != null) {
                    AirConControlActivity.this.clearItemSelection();
                    int pageIndex = AirConControlActivity.this.pagerAdapter.getEntry(i).getPageIndex();
                    AirConControlActivity.this.findViewById(pageIndex).setSelected(true);
                    ((BaseFragment) AirConControlActivity.this.pagerAdapter.getEntry(i).getFragment()).onSettingsLoaded(currentState);
                    AirConControlActivity.this.itemSelected = true;
                }
                AirConControlActivity.this.currentPage = i;
            }
        });
        // Set after the tabs and before setupViews. The menu and dialog 6 read it later.
        this.cloudEnabled = FrameParser.hasLegacyFlag(this.appliance.readProperty());
        setupViews();
        this.showAnimation = AnimationUtils.loadAnimation(this, StyleIds.showPage);
        this.hideAnimation = AnimationUtils.loadAnimation(this, StyleIds.hidePage);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        View.OnClickListener onClickListener;
        switch (id) {
            case 2:
                final Dialog dialog2 = new Dialog(this);
                dialog2.setContentView(LayoutIds2.menuDialog);
                dialog2.getWindow().setLayout(-1, -2);
                dialog2.setTitle(StringIds2.menuDialogTitle);
                dialog2.setCanceledOnTouchOutside(false);
                // Every way of closing clears the dialog and dismissing flags. Only back-cancel
                // and the close button also call onPanelClosed.
                dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        AirConControlActivity.this.setDialogShowing(false);
                        AirConControlActivity.this.setDismissing(false);
                    }
                });
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        AirConControlActivity.this.onPanelClosed(0, null);
                    }
                });
                ((Button) dialog2.findViewById(ViewIds.appSettingsButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScreenNavigator.getInstance().openHelp(AirConControlActivity.this, 2);
                        dialog2.dismiss();
                    }
                });
                ((Button) dialog2.findViewById(ViewIds.informationButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScreenNavigator.getInstance().openAccountConfig(AirConControlActivity.this);
                        dialog2.dismiss();
                    }
                });
                ((Button) dialog2.findViewById(ViewIds.sharingButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ApplianceHelper.hasActiveSetting()) {
                            ScreenNavigator.getInstance().openIclubRegisterFamily(AirConControlActivity.this);
                        } else {
                            String nickname = AppModel.getInstance().getNickname();
                            AirConControlActivity airConControlActivity = AirConControlActivity.this;
                            airConControlActivity.showMessage(airConControlActivity.getResources().getString(StringIds2.sharingUnavailable, nickname));
                        }
                        dialog2.dismiss();
                    }
                });
                ((Button) dialog2.findViewById(ViewIds.notificationsButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScreenNavigator.getInstance().openNickname(AirConControlActivity.this, false);
                        dialog2.dismiss();
                    }
                });
                ((Button) dialog2.findViewById(ViewIds.supportButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScreenNavigator.getInstance().openUserPolicy(AirConControlActivity.this, 1, null);
                        dialog2.dismiss();
                    }
                });
                Button button = (Button) dialog2.findViewById(ViewIds.closeButton);
                dialog = dialog2;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AirConControlActivity.this.onPanelClosed(0, null);
                        dialog2.dismiss();
                    }
                };
                button.setOnClickListener(onClickListener);
                return dialog;
            case 3:
                final Dialog dialog3 = new Dialog(this);
                dialog3.setContentView(LayoutIds2.settingsDialog);
                dialog3.getWindow().setLayout(-1, -2);
                dialog3.setTitle(StringIds2.settingsDialogTitle);
                dialog3.setCanceledOnTouchOutside(false);
                dialog3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        AirConControlActivity.this.setDialogShowing(false);
                        AirConControlActivity.this.setDismissing(false);
                    }
                });
                dialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        AirConControlActivity.this.onPanelClosed(0, null);
                    }
                });
                ((Button) dialog3.findViewById(ViewIds.scheduleButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Copies the screen's current label, key, title and zip code onto the
                        // shared current device before opening the modify screen, so that screen
                        // sees the latest values.
                        Appliance currentDevice = AppModel.getInstance().getCurrentDevice();
                        currentDevice.unit = AirConControlActivity.this.getCurrentId();
                        currentDevice.firmware = AirConControlActivity.this.getApplianceKey();
                        currentDevice.version = AirConControlActivity.this.getCurrentTitle();
                        currentDevice.extraInfo = AirConControlActivity.this.getZipCode();
                        ScreenNavigator.getInstance().openApplianceModify(AirConControlActivity.this, currentDevice);
                        dialog3.dismiss();
                    }
                });
                ((Button) dialog3.findViewById(ViewIds.lockButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Appliance currentDevice = AppModel.getInstance().getCurrentDevice();
                        ScreenNavigator.getInstance().openNotificationSetting(AirConControlActivity.this, currentDevice, false);
                        dialog3.dismiss();
                    }
                });
                ((Button) dialog3.findViewById(ViewIds.historyButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Appliance currentDevice = AppModel.getInstance().getCurrentDevice();
                        ScreenNavigator.getInstance().openElectricityUnitPrice(AirConControlActivity.this, currentDevice);
                        dialog3.dismiss();
                    }
                });
                Button button2 = (Button) dialog3.findViewById(ViewIds.closeButton);
                dialog = dialog3;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AirConControlActivity.this.onPanelClosed(0, null);
                        dialog3.dismiss();
                    }
                };
                button2.setOnClickListener(onClickListener);
                return dialog;
            case 6:
                final Dialog dialog4 = new Dialog(this);
                dialog4.setContentView(LayoutIds2.remoteDialog);
                dialog4.getWindow().setLayout(-1, -2);
                dialog4.setTitle(StringIds2.remoteDialogTitle);
                dialog4.setCanceledOnTouchOutside(false);
                dialog4.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        AirConControlActivity.this.setDialogShowing(false);
                        AirConControlActivity.this.setDismissing(false);
                    }
                });
                dialog4.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        AirConControlActivity.this.onPanelClosed(0, null);
                    }
                });
                Button button3 = (Button) dialog4.findViewById(ViewIds.remoteControlButton);
                // Without cloudEnabled the remote-control button gets no listener and is removed
                // from the layout.
                if (this.cloudEnabled) {
                    button3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Appliance currentDevice = AppModel.getInstance().getCurrentDevice();
                            ScreenNavigator.getInstance().openCocoroAirSetting(AirConControlActivity.this, currentDevice, true, 0);
                            dialog4.dismiss();
                        }
                    });
                } else {
                    button3.setVisibility(View.GONE);
                }
                ((Button) dialog4.findViewById(ViewIds.zoneSyncButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Appliance currentDevice = AppModel.getInstance().getCurrentDevice();
                        String currentId = AirConControlActivity.this.getCurrentId();
                        ScreenNavigator.getInstance().openLocationServiceSetting(AirConControlActivity.this, currentDevice, currentId);
                        dialog4.dismiss();
                    }
                });
                Button button4 = (Button) dialog4.findViewById(ViewIds.remoteCloseButton);
                dialog = dialog4;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AirConControlActivity.this.onPanelClosed(0, null);
                        dialog4.dismiss();
                    }
                };
                button4.setOnClickListener(onClickListener);
                return dialog;
            case 203:
                final Dialog dialog5 = new Dialog(this);
                dialog5.setTitle(StringIds2.errorDialogTitle);
                dialog5.setContentView(LayoutIds2.errorDialog);
                dialog5.getWindow().setLayout(-1, -2);
                dialog5.setCancelable(true);
                dialog5.setCanceledOnTouchOutside(false);
                // Closing this error dialog ends the state begun in onRetryRequested: busy is
                // cleared and the refresh check stops.
                dialog5.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        AirConControlActivity.this.getSelf().setDismissing(false);
                        AirConControlActivity.this.busy = false;
                        AirConControlActivity.this.setDialogShowing(false);
                        AirConControlActivity.this.refreshChecker.stopRefreshCheck();
                    }
                });
                ((Button) dialog5.findViewById(ViewIds.errorCloseButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog5.dismiss();
                    }
                });
                Button button5 = (Button) dialog5.findViewById(ViewIds.errorInquiryButton);
                dialog = dialog5;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog5.dismiss();
                        ScreenNavigator.getInstance().openSupportPage(AirConControlActivity.this.getSelf(), AirConControlActivity.this.appliance.modelCode, "", AirConControlActivity.this.appliance.groupId, "", true);
                    }
                };
                button5.setOnClickListener(onClickListener);
                return dialog;
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.airconControl, menu);
        this.optionsMenu = menu;
        if (this.manufactureYear < 21) {
            menu.findItem(ViewIds.menuReset).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            ScreenNavigator.getInstance().openApplianceListMode2(this);
            return true;
        }
        // Ignored while a progress indicator shows. Progress style 2 is used while a refresh is
        // running and 0 otherwise, then a status update and the weather area load both start.
        if (itemId == ViewIds.menuUpdate) {
            if (isProgressShowing()) {
                return true;
            }
            if (this.refreshing) {
                showProgress(2);
            } else {
                showProgress(0);
            }
            this.controller.requestUpdate(false);
            PinpointWeatherInformationActivity.loadObservatoryArea(this, getZipCode());
            return true;
        }
        if (itemId == ViewIds.menuZoneSync) {
            requestZoneSync();
            return true;
        }
        if (itemId == ViewIds.menuGraph) {
            openTimerSettings();
            return true;
        }
        if (itemId == ViewIds.menuElectricity) {
            requestRefresh();
            return true;
        }
        if (itemId == ViewIds.menuRemoteControl) {
            openRemoteControl();
            return true;
        }
        if (itemId == ViewIds.menuSchedule) {
            openSchedule();
            return true;
        }
        if (itemId == ViewIds.menuReset) {
            requestReset();
            return true;
        }
        if (itemId == ViewIds.menuLock) {
            requestLock();
            return true;
        }
        if (itemId == ViewIds.menuSetup) {
            openSetup();
            return true;
        }
        if (itemId == ViewIds.menuCloudHelp) {
            openCloudHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        this.refreshChecker.startRefreshCheck();
        if (id != 203) {
            super.onPrepareDialog(id, dialog, args);
            return;
        }
        TextView textView = (TextView) dialog.findViewById(ViewIds.errorTypeText);
        TextView textView2 = (TextView) dialog.findViewById(ViewIds.errorModelText);
        TextView textView3 = (TextView) dialog.findViewById(ViewIds.errorMemoText);
        TextView textView4 = (TextView) dialog.findViewById(ViewIds.errorCodeLabel);
        TextView textView5 = (TextView) dialog.findViewById(ViewIds.errorCodeText);
        HashMap map = this.controller.propertyMap;
        if (map != null) {
            try {
                // Characters 8 to 10 of property "86" are a two-digit hex code. A missing
                // property, a short value or any other failure is caught below, leaving the
                // dialog's fields as before.
                String valueSubStr = ((DeviceControlApi.PropertyStatus) map.get("86")).requireValue().substring(8, 10);
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), "value86:" + valueSubStr);
                }
                // Checks are case-sensitive. "1C", "3C" and "15" give the same numbers the general
                // rule would, but with a specific type text, so "1c" would fall to the general
                // rule with the other type text.
                if (valueSubStr.compareTo("1C") == 0) {
                    textView.setText(StringIds2.errorType28);
                    valueSubStr = "28-0";
                } else if (valueSubStr.compareTo("3C") == 0) {
                    textView.setText(StringIds2.errorType28);
                    valueSubStr = "28-1";
                } else if (valueSubStr.compareTo("15") == 0) {
                    textView.setText(StringIds2.errorType21);
                    valueSubStr = "21-0";
                } else {
                    try {
                        // Low five bits, then bits 5 to 7. Example: "2A" is 42, so 42 & 31 = 10
                        // and (42 & 224) >> 5 = 1, giving "10-1". A non-hex value is shown raw.
                        int i = Integer.parseInt(valueSubStr, 16);
                        valueSubStr = String.format(Locale.getDefault(), "%d-%d", Integer.valueOf(i & 31), Integer.valueOf((i & 224) >> 5));
                    } catch (NumberFormatException e) {
                        // keep the raw value
                    }
                    textView.setText(StringIds2.errorTypeOther);
                }
                textView5.setText(valueSubStr);
                textView.setVisibility(View.VISIBLE);
                if (this.appliance != null) {
                    textView2.setText(this.appliance.modelCode);
                    textView3.setText(this.appliance.memo);
                }
                textView4.setVisibility(View.VISIBLE);
                textView5.setVisibility(View.VISIBLE);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Either a failed request or an unparsable reply clears both pet flags. Neither path posts
    // refreshIcons, so the icons keep their last visibility until the next successful reply.
    private class PetInfoCallback implements SmartLinkClient.ApiCallback {
        @Override
        public void onError3(String str, int i, String str2) {
            AirConControlActivity.this.hasCat = false;
            AirConControlActivity.this.hasDog = false;
        }

        @Override
        public void onComplete(String str, JSONObject jSONObject) {
            try {
                AirConControlActivity.this.handlePetInfo(jSONObject);
            } catch (JSONException e) {
                AirConControlActivity.this.hasCat = false;
                AirConControlActivity.this.hasDog = false;
            }
        }
    }

    // Maps a region code to an icon. "FF" and any code not listed give 0, which updateAlertIcon
    // treats as hide.
    private int getModeResource(String str) {
        byte b = -1;
        switch (str) {
            case "00":
                b = 0;
                break;
            case "01":
                b = 1;
                break;
            case "02":
                b = 2;
                break;
            case "03":
                b = 3;
                break;
            case "04":
                b = 4;
                break;
            case "05":
                b = 5;
                break;
            case "07":
                b = 6;
                break;
            case "FF":
                break;
            default:
                b = 7;
                break;
        }
        switch (b) {
            case 0:
                return ImageIds.modeIcon00;
            case 1:
                return ImageIds.modeIcon01;
            case 2:
                return ImageIds.modeIcon02;
            case 3:
                return ImageIds.modeIcon03;
            case 4:
                return ImageIds.modeIcon04;
            case 5:
                return ImageIds.modeIcon05;
            case 6:
                return ImageIds.modeIcon07;
            default:
                return 0;
        }
    }

    // Six userToken codes have icons. Every other code gives 0, which hides the operation icon.
    private int getSwingResource(String str) {
        byte b = -1;
        switch (str) {
            case "31":
                b = 0;
                break;
            case "33":
                b = 1;
                break;
            case "35":
                b = 2;
                break;
            case "37":
                b = 3;
                break;
            case "38":
                b = 4;
                break;
            case "41":
                b = 5;
                break;
            default:
                b = 6;
                break;
        }
        switch (b) {
            case 0:
                return ImageIds.swingIcon31;
            case 1:
                return ImageIds.swingIcon33;
            case 2:
                return ImageIds.swingIcon35;
            case 3:
                return ImageIds.swingIcon37;
            case 4:
                return ImageIds.swingIcon38;
            case 5:
                return ImageIds.swingIcon41;
            default:
                return 0;
        }
    }

    // "FF" and any code not listed give 0, which hides the fan-speed icon.
    private int getFanSpeedResource(String str) {
        byte b = -1;
        switch (str) {
            case "01":
                b = 1;
                break;
            case "02":
                b = 2;
                break;
            case "03":
                b = 3;
                break;
            case "07":
                b = 4;
                break;
            case "08":
                b = 5;
                break;
            case "0A":
                b = 0;
                break;
            case "0F":
                b = 6;
                break;
            case "FF":
                b = 7;
                break;
        }
        switch (b) {
            case 0:
                return ImageIds.fanSpeedIcon0A;
            case 1:
                return ImageIds.fanSpeedIcon01;
            case 2:
                return ImageIds.fanSpeedIcon02;
            case 3:
                return ImageIds.fanSpeedIcon03;
            case 4:
                return ImageIds.fanSpeedIcon07;
            case 5:
                return ImageIds.fanSpeedIcon08;
            case 6:
                return ImageIds.fanSpeedIcon0F;
            default:
                return 0;
        }
    }

    private void refreshIcons() {
        updateDogCatIcons();
    }

    // Both flags are reset before the scan, so a reply without pets hides both icons. A kind of
    // "dog" sets hasDog and any other kind sets hasCat. The view change is posted to the handler,
    // since this runs in the service callback.
    private void handlePetInfo(JSONObject petList) throws JSONException {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), String.format("petInfoGetCompleted", new Object[0]));
        }
        this.petInfoList = Pet.parseList(petList);
        if (petList.has("default_temperature_info")) {
            JSONObject jSONObject = petList.getJSONObject("default_temperature_info");
            if (jSONObject.has("dog")) {
                this.defaultDogTemp = String.valueOf(jSONObject.getDouble("dog"));
            }
            if (jSONObject.has("cat")) {
                this.defaultCatTemp = String.valueOf(jSONObject.getDouble("cat"));
            }
        }
        this.hasDog = false;
        this.hasCat = false;
        Iterator<Pet> it = this.petInfoList.iterator();
        while (true) {
            if (it.hasNext()) {
                Pet pet = it.next();
                if ("dog".equals(pet.getKind())) {
                    this.hasDog = true;
                } else {
                    this.hasCat = true;
                }
            } else {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AirConControlActivity.this.refreshIcons();
                    }
                });
                return;
            }
        }
    }

    // Ignored while a progress indicator shows. Unlike the code 49 path in sendSettings, no
    // confirmation is asked here and pendingFinish2 is not set; the button's dialog has already
    // confirmed.
    private void requestStopOperation() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "requestStop: start");
        }
        if (isProgressShowing()) {
            return;
        }
        dismissProgress();
        showProgress(getString(StringIds2.progressSending));
        this.controller.sendEnergySave();
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "requestStop: end");
        }
    }

    // Saves the drive-mode code and, from manufacture year 21, the temperature as the cat value,
    // which getDefaultValue reads for mode 3. The third parameter is the PrefStore key, given the
    // appliance index by sendSettings.
    private void sendFanLevel(int command, float value, int mode) {
        PrefStore.saveDriveModeDeviceId(this, String.format("%02x", Integer.valueOf(command)), mode);
        if (this.manufactureYear >= 21) {
            PrefStore.saveLastColdCatDeviceId(this, String.format(Locale.US, "%.1f", Float.valueOf(value)), mode);
        }
    }

    // Same pattern for mode 2: the temperature becomes the dog value that getDefaultValue reads
    // for mode 2.
    private void sendSwingSetting(int command, float value, int mode) {
        PrefStore.saveDriveModeDeviceId(this, String.format("%02x", Integer.valueOf(command)), mode);
        if (this.manufactureYear >= 21) {
            PrefStore.saveLastColdDogDeviceId(this, String.format(Locale.US, "%.1f", Float.valueOf(value)), mode);
        }
    }

    // Mode 1: the soft value is saved per code, 66 as cold and 67 as warm, and other codes save
    // only the drive-mode code.
    private void sendTemperatureOption(int command, float value, int mode) {
        PrefStore.saveDriveModeDeviceId(this, String.format("%02x", Integer.valueOf(command)), mode);
        if (this.manufactureYear >= 21) {
            if (command == 66) {
                PrefStore.saveLastColdSoftDeviceId(this, String.format(Locale.US, "%.1f", Float.valueOf(value)), mode);
            } else if (command == 67) {
                PrefStore.saveLastWarmSoftDeviceId(this, String.format(Locale.US, "%.1f", Float.valueOf(value)), mode);
            }
        }
    }

    // Unknown keys fall back to the no-data background. The fan-level icon is always hidden here,
    // so a live reading needs updateFanLevelIcon to bring it back.
    private void updateBackground(String str) {
        if (this.secondaryErrorMap.containsKey(str)) {
            findViewById(ViewIds.background).setBackgroundResource((Integer) this.secondaryErrorMap.get(str));
        } else {
            findViewById(ViewIds.background).setBackgroundResource(ImageIds.noDataBackground);
        }
        this.statusIcon.setVisibility(View.GONE);
    }

    // Picks fanLevelIcons[row][column] from the temperature string (str) and the humidity string
    // (str2). Both must be integer text unless they match the special strings. Example: "28" and
    // "55" give row 12 and column 2, which is levelIcon6.
    private void updateFanLevelIcon(String str, String str2) {
        int i;
        int i2 = 1;
        // Humidity column: "0" gives 0, "100" gives 3, "" or "--" give 2, otherwise up to 20 gives
        // 0, up to 40 gives 1, up to 70 gives 2 and above that 3.
        if (!str2.equals("0")) {
            if (str2.equals("100")) {
                i = 3;
            } else if (str2.equals("") || str2.equals("--")) {
                i = 2;
            } else {
                int i3 = Integer.parseInt(str2);
                if (i3 <= 20) {
                    i = 0;
                } else if (i3 <= 40) {
                    i = 1;
                } else {
                    i = i3 <= 70 ? 2 : 3;
                }
            }
        } else {
            i = 0;
        }
        // Temperature row: "-127" gives 0, "125" gives 19 and "--" gives -1, which skips the
        // update. Otherwise up to 11 gives 0, 12 to 15 keep the starting 1, 16 to 21 give value
        // minus 14 (2 to 7), and higher values step through the bands up to 19 from 40.
        if (str.equals("-127")) {
            i2 = 0;
        } else if (str.equals("125")) {
            i2 = 19;
        } else if (str.equals("--")) {
            i2 = -1;
        } else {
            int i4 = Integer.parseInt(str);
            if (i4 <= 11) {
                i2 = 0;
            } else if (i4 > 15) {
                if (i4 <= 21) {
                    i2 = i4 - 14;
                } else if (i4 <= 23) {
                    i2 = 8;
                } else if (i4 <= 24) {
                    i2 = 9;
                } else if (i4 <= 26) {
                    i2 = 10;
                } else if (i4 <= 27) {
                    i2 = 11;
                } else if (i4 <= 30) {
                    i2 = 12;
                } else if (i4 <= 31) {
                    i2 = 13;
                } else if (i4 <= 32) {
                    i2 = 14;
                } else if (i4 <= 35) {
                    i2 = 15;
                } else if (i4 <= 36) {
                    i2 = 16;
                } else if (i4 <= 38) {
                    i2 = 17;
                } else if (i4 <= 39) {
                    i2 = 18;
                } else {
                    i2 = 19;
                }
            }
        }
        ImageView imageView = (ImageView) findViewById(ViewIds.statusIcon);
        // The column is never negative, so only a "--" temperature leaves the icon unchanged.
        if (i2 >= 0 && i >= 0) {
            imageView.setImageResource(fanLevelIcons[i2][i]);
        }
    }

    // Opens the appliance graph screen at position 0, guarded by the dismissing flag like the
    // other open helpers.
    protected void openTimerSettings() {
        if (!isDismissing()) {
            Appliance deviceInfo = getDeviceInfo();
            getCurrentId();
            ScreenNavigator.getInstance().openApplianceGraph(this, deviceInfo, 0);
        }
    }

    @Override
    protected void onLaunchedFromNotif() {
        // notifActivity selects the target screen. Notification params and the launch flag are
        // passed only when params are present, and "extra_to_activity_energy_saving" opens
        // the energy saving screen.
        if (this.notifActivity.equals("extra_to_activity_timer")) {
            // The timer screen gets the current state, which may be null when the screen is opened
            // before the first refresh.
            AirconState currentState = getCurrentState();
            ScreenNavigator.getInstance().openTimerSetting(this, null, getDeviceInfo(), currentState, this.notificationParams == null ? false : this.launchedFromNotif, this.notificationParams == null ? null : this.notifActivity, this.notificationParams == null ? null : this.notificationParams);
        } else if (this.notifActivity.equals("extra_to_activity_graph")) {
            ScreenNavigator.getInstance().openApplianceGraph(this, this.appliance, 0);
        } else if (this.notifActivity.equals("extra_to_activity_electricity")) {
            // The same label-based id that requestRefresh passes when it opens the eco graph.
            String currentId = getCurrentId();
            ScreenNavigator.getInstance().openEcoGraph(this, this.appliance, currentId);
        } else if (this.notifActivity.equals("extra_to_activity_energy_saving")) {
            ScreenNavigator.getInstance().openEnergySaving(this, this.appliance);
        } else if (this.notifActivity.equals("extra_to_activity_consume")) {
            // On its filter: getFilterIndex numbers the air cleaner's five consumables.
            ScreenNavigator.getInstance().openConsume(this, this.appliance, 0);
        }
    }
}
