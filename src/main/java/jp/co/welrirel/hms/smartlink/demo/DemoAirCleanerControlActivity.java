/*
 * Drives an air-cleaner control screen from the AirCleanerState and appliance entry held by
 * ApplianceRepository. onCreate binds the views, builds a three-tab pager of fragments, reads
 * option flags from the appliance property and then calls refreshUi, which repaints backgrounds,
 * labels, icons, notice text and tab enabling from that shared state. Tab clicks and page changes
 * slide a pager panel in and push the state into the chosen fragment through onSettingsLoaded,
 * while onBackRequested slides it out. Fragments send commands back through sendCommand, which
 * rewrites mode fields on the shared state and on the appliance at list index 1, collapses the
 * panel and repaints. tabsExpanded and currentTabIndex are the state the tab handlers share.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.hms.smartlink.UnSwipeableViewPager;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;
import jp.co.welrirel.hms.smartlink.activity.PairingInputActivity;
import jp.co.welrirel.hms.smartlink.web.CocoroHomeWebViewActivity;

import app.aircon.BaseFragment;
import app.aircon.OperationGridFragment;
import app.aircon.PowerSwitchFragment;
import app.aircon.PowerSwitchFragment2;
import app.aircon.TabPagerAdapter;
import app.apdu.AirCleanerState;
import app.apdu.DeviceStatus;
import app.apdu.DeviceStatusResponse;
import app.apdu.StatusUtils;
import app.device.adapter.VendorDeviceState;
import app.sytalin.ModeLabels;
import app.sytalin.PropertyRequest;
import smartlink.appliance.Appliance;
import smartlink.appliance.ImageIds;
import appliance.LayoutIds;
import smartlink.appliance.LayoutIds2;
import appliance.MenuIds;
import smartlink.appliance.StringIds2;
import smartlink.appliance.StyleIds;
import appliance.ViewIds;

public class DemoAirCleanerControlActivity extends BaseActivity implements BaseFragment.CommandSender,
    BaseFragment.UserActionCallback, BaseFragment.ScreenHost {
  /**
   * Set to this class's simple name by onOptionsItemSelected on every menu selection, including
   * the home button.
   */
  public static String currentScreen;
  private TextView deviceNameText;
  private TextView sensorTimeText;
  private TextView sensorTempText;
  private TextView sensorHumidityText;
  private TextView statusText;
  private TextView noticeText;
  private ImageView windowIcon;
  private ImageView airFlowIcon;
  private ImageView filterStatusIcon;
  private ImageView ionizerIcon;
  private ImageView powerStatusIcon;
  private ImageView airSwitchButton;
  private ImageView lockButton;
  private ImageView wifiStatusIcon;
  private FrameLayout windowFrame;
  private Animation panelInAnimation;
  private Animation panelOutAnimation;
  /**
   * True while the pager panel is shown. onTabClicked and onPageSelected set it, and
   * onBackRequested clears it. refreshUi pushes state into the fragments only while it is true.
   */
  private boolean tabsExpanded = false;
  /**
   * Adapter position of the last selected tab. onTabClicked compares it with the clicked tag to
   * tell a repeat click from a switch.
   */
  private int currentTabIndex = 0;
  private TabPagerAdapter tabPagerAdapter;
  private PowerSwitchFragment2 mainFragment;
  private OperationGridFragment ecoFragment;
  private PowerSwitchFragment graphFragment;
  /**
   * Maps each room name from PairingInputActivity.roomNames to a background drawable, and
   * refreshUi looks up the state's extraText in it. The initializer reads indexes 0 to 19, so a
   * shorter roomNames array throws ArrayIndexOutOfBoundsException while the activity is
   * constructed. Several names share one drawable. If two names are equal, the later put wins. The
   * map is raw, so readers must cast values to Integer.
   */
  public final HashMap modeIconMap = new HashMap() {
    {
      String[] deviceNames = PairingInputActivity.roomNames;
      put(deviceNames[0], ImageIds.defaultRoomBackground);
      put(deviceNames[1], ImageIds.roomBackground1);
      put(deviceNames[2], ImageIds.roomBackground2);
      put(deviceNames[3], ImageIds.roomBackground3);
      put(deviceNames[4], ImageIds.roomBackground4);
      put(deviceNames[5], ImageIds.roomBackground5);
      put(deviceNames[6], ImageIds.roomBackground6);
      put(deviceNames[7], ImageIds.roomBackground7);
      put(deviceNames[8], ImageIds.roomBackground8);
      put(deviceNames[9], ImageIds.roomBackground9);
      put(deviceNames[10], ImageIds.roomBackground10);
      put(deviceNames[11], ImageIds.roomBackground11);
      put(deviceNames[12], ImageIds.roomBackground11);
      put(deviceNames[13], ImageIds.roomBackground11);
      put(deviceNames[14], ImageIds.roomBackground14);
      put(deviceNames[15], ImageIds.roomBackground14);
      put(deviceNames[16], ImageIds.roomBackground14);
      put(deviceNames[17], ImageIds.roomBackground1);
      put(deviceNames[18], ImageIds.roomBackground1);
      put(deviceNames[19], ImageIds.roomBackground1);
    }
  };

  /**
   * Clears every highlight first. A click on the current tab toggles: if the panel is open it
   * collapses, and if it is closed the fragment is reloaded with the state, highlighted and shown.
   * A click on another tab only moves the pager, and the page listener then highlights, loads and
   * marks the panel expanded. showPager runs only when the panel was closed. Example: panel closed
   * on tab 0, click tab 2, so wasExpanded is false, the page moves to 2 and the panel animates in.
   */
  private void onTabClicked(View tabView) {
    AirCleanerState state = ApplianceRepository.getInstance().getAirCleanerState();
    clearTabSelection();
    // The tag is the Integer adapter position stored by setupTabClicks.
    int tabIndex = (Integer) tabView.getTag();
    if (currentTabIndex == tabIndex) {
      if (tabsExpanded) {
        onBackRequested();
        return;
      }
      else {
        BaseFragment tabFragment = (BaseFragment) tabPagerAdapter.getEntry(tabIndex).getFragment();
        tabFragment.onSettingsLoaded(state);
        // getPageIndex is used as a view id here. It is the icon id passed as the fourth TabEntry
        // argument in onCreate.
        tabView.findViewById(tabPagerAdapter.getEntry(tabIndex).getPageIndex()).setSelected(true);
        tabsExpanded = true;
        currentTabIndex = tabIndex;
        setCurrentPage(tabIndex, false);
      }
    }
    else {
      // Read before setCurrentPage, because the page listener sets tabsExpanded to true during the
      // page change.
      boolean wasExpanded = tabsExpanded;
      setCurrentPage(tabIndex, false);
      if (wasExpanded) {
        return;
      }
    }
    showPager();
  }

  /**
   * Gives each tab button its adapter position as a tag and routes clicks to onTabClicked. It must
   * run after the entries are added to tabPagerAdapter, or fewer buttons get listeners.
   */
  private void setupTabClicks() {
    for (int i = 0; i < tabPagerAdapter.getCount(); i++) {
      View tabButton = findViewById(tabPagerAdapter.getEntry(i).getItemId());
      tabButton.setTag(i);
      tabButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          onTabClicked(v);
        }
      });
    }
  }

  /**
   * Unhighlights the icon view of every entry, looked up across the whole activity layout.
   */
  private void clearTabSelection() {
    for (TabPagerAdapter.TabEntry entry : (List<TabPagerAdapter.TabEntry>) tabPagerAdapter.getEntries()) {
      (findViewById(entry.getPageIndex())).setSelected(false);
    }
  }

  /**
   * Enables the graph tab button and icon, then disables both when the state is inactive, when
   * modeCode is one of the listed codes, or when modeCode is "40" and subModeFlag is false.
   * Resetting to enabled first lets a later state turn the tab back on. Example: "40" with
   * subModeFlag true leaves it enabled.
   */
  private void updateFirstRowButtons(AirCleanerState airCleanerState) {
    View firstRowButton1 = findViewById(ViewIds.graphTabButton);
    View firstRowButton2 = findViewById(ViewIds.graphTabIcon);
    firstRowButton1.setClickable(true);
    firstRowButton2.setEnabled(true);
    if (airCleanerState.inactive || airCleanerState.modeCode.equals("00") || airCleanerState.modeCode.equals("02") || airCleanerState.modeCode.equals("80")
        || airCleanerState.modeCode.equals("0E")
        || airCleanerState.modeCode.equals("1E")
        || airCleanerState.modeCode.equals("60")
        || airCleanerState.modeCode.equals("0F")
        || (airCleanerState.modeCode.equals("40") && !airCleanerState.subModeFlag)) {
      firstRowButton1.setClickable(false);
      firstRowButton2.setEnabled(false);
    }
  }

  /**
   * Eco tab rule. It uses six of the graph tab's codes, ignores inactive, and has no "60" or "40"
   * case, so those modes leave this tab usable.
   */
  private void updateSecondRowButtons(AirCleanerState airCleanerState) {
    View secondRowButton1 = findViewById(ViewIds.ecoTabButton);
    View secondRowButton2 = findViewById(ViewIds.ecoTabIcon);
    secondRowButton1.setClickable(true);
    secondRowButton2.setEnabled(true);
    if (airCleanerState.modeCode.equals("00") || airCleanerState.modeCode.equals("02") || airCleanerState.modeCode.equals("80") || airCleanerState.modeCode.equals("0E") || airCleanerState.modeCode.equals("1E") || airCleanerState.modeCode.equals("0F")) {
      secondRowButton1.setClickable(false);
      secondRowButton2.setEnabled(false);
    }
  }

  /**
   * Main tab rule, which is the narrowest. Only "02", "80" and "0F" disable it. So "00", which
   * disables the graph and eco tabs, still leaves the main tab clickable.
   */
  private void updateThirdRowButtons(AirCleanerState airCleanerState) {
    View thirdRowButton1 = findViewById(ViewIds.mainTabButton);
    View thirdRowButton2 = findViewById(ViewIds.mainTabIcon);
    thirdRowButton1.setClickable(true);
    thirdRowButton2.setEnabled(true);
    if (airCleanerState.modeCode.equals("02") || airCleanerState.modeCode.equals("80") || airCleanerState.modeCode.equals("0F")) {
      thirdRowButton1.setClickable(false);
      thirdRowButton2.setEnabled(false);
    }
  }

  /**
   * Levels 1 to 4 pick their own icon, and any other value, including 0 or a negative, shows
   * levelIconNone. The view is made visible here because refreshUi hides it when the state is
   * invalid.
   */
  private void setLevelIcon(int levelId) {
    int iconResource;
    ImageView levelIcon = (ImageView) findViewById(ViewIds.levelIcon);
    levelIcon.setVisibility(View.VISIBLE);
    switch (levelId) {
      case 1:
        iconResource = ImageIds.levelIcon1;
        break;
      case 2:
        iconResource = ImageIds.levelIcon2;
        break;
      case 3:
        iconResource = ImageIds.levelIcon3;
        break;
      case 4:
        iconResource = ImageIds.levelIcon4;
        break;
      default:
        iconResource = ImageIds.levelIconNone;
    }
    levelIcon.setImageResource(iconResource);
  }

  /**
   * Text comes from ModeLabels. Codes 1 to 3 get the light background, 4 gets the heavy one, and
   * anything else gets neutral.
   */
  private void setModeText(int modeId, TextView modeTextView) {
    modeTextView.setText(ModeLabels.getModeSummary(this, modeId));
    switch (modeId) {
      case 1:
      case 2:
      case 3:
        modeTextView.setBackgroundResource(ImageIds.labelBackgroundLight);
        return;
      case 4:
        modeTextView.setBackgroundResource(ImageIds.labelBackgroundHeavy);
        return;
      default:
        modeTextView.setBackgroundResource(ImageIds.labelBackgroundNeutral);
    }
  }

  /**
   * Branches on the label text first, and a Java string switch throws NullPointerException on
   * null. The first literal and "Low" get neutral and "High" gets heavy, shown as is. Other text
   * gets a second line with the speed suffix, and its background follows modeId: 1 light, 2 to 4
   * heavy, else neutral. Example: text "5" with modeId 2 shows "5", a newline and the suffix on
   * the heavy background.
   */
  private void setSpeedText(int modeId, String text, TextView speedTextView) {
    int backgroundResource;
    switch (text) {
      case "\u8a08\u7b97\u4e2d":
      case "Low":
        speedTextView.setBackgroundResource(ImageIds.labelBackgroundNeutral);
        speedTextView.setText(text);
        return;
      case "High":
        speedTextView.setBackgroundResource(ImageIds.labelBackgroundHeavy);
        speedTextView.setText(text);
        return;
      default:
        speedTextView.setText(text + "\n" + getString(StringIds2.speedLabelSuffix));
        switch (modeId) {
          case 1:
            backgroundResource = ImageIds.labelBackgroundLight;
            break;
          case 2:
          case 3:
          case 4:
            backgroundResource = ImageIds.labelBackgroundHeavy;
            break;
          default:
            backgroundResource = ImageIds.labelBackgroundNeutral;
        }
        speedTextView.setBackgroundResource(backgroundResource);
    }
  }

  /**
   * Codes 1 and 2 are light, 3 is heavy, and others, including 0, are neutral.
   */
  private void setAirflowText(int modeId, TextView airflowTextView) {
    int backgroundResource;
    airflowTextView.setText(ModeLabels.getModeShortTitle(this, modeId));
    switch (modeId) {
      case 1:
      case 2:
        backgroundResource = ImageIds.labelBackgroundLight;
        break;
      case 3:
        backgroundResource = ImageIds.labelBackgroundHeavy;
        break;
      default:
        backgroundResource = ImageIds.labelBackgroundNeutral;
    }
    airflowTextView.setBackgroundResource(backgroundResource);
  }

  /**
   * The pager fires its page-change listener when the item changes, so callers get highlighting
   * and fragment loading from onPageSelected.
   */
  private void setCurrentPage(int pageIndex, boolean animate) {
    ((ViewPager) findViewById(ViewIds.controlPager)).setCurrentItem(pageIndex, animate);
  }

  private void openWebHome() {
    // Opens the web view with a null second argument, 1 and an empty string, passed through
    // createIntent.
    startActivity(CocoroHomeWebViewActivity.createIntent(new Intent(this, CocoroHomeWebViewActivity.class), null, 1, ""));
  }

  private void showNotReadyToast() {
    // A duration of 0 is Toast.LENGTH_SHORT.
    Toast.makeText(this, getString(StringIds2.notReadyMessage), 0).show();
  }

  private void openEcoGraph() {
    // Passes the same appliance entry that sendCommand mutates.
    startActivity(DemoEcoGraphActivity.createIntent(new Intent(this, DemoEcoGraphActivity.class), getDeviceInfo()));
  }

  /**
   * Starts the slide-in animation and then makes the panel visible. onBackRequested is the reverse
   * path.
   */
  private void showPager() {
    ViewPager viewPager = findViewById(ViewIds.controlPager);
    viewPager.startAnimation(panelInAnimation);
    findViewById(ViewIds.pagerPanel).setVisibility(View.VISIBLE);
  }

  // Demo mode: applies the command to the locally held state instead of a real appliance.
  @Override
  public void sendCommand(PropertyRequest request) {
    // The appliance at index 1 doubles as mode memory: modelName mirrors the current modeCode and
    // serialNumber keeps the code in force before the last change. Example: modeCode "20", then
    // mode 2 stores "20" in serialNumber and sets "00", and a later mode 1 restores "20" from
    // serialNumber.
    VendorDeviceState currentDevice = (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(1);
    AirCleanerState airCleanerState = ApplianceRepository.getInstance().getAirCleanerState();
    // Captured before any branch changes modeCode.
    String previousStatus = airCleanerState.modeCode;
    if (request.mode == 1) {
      airCleanerState.powerOn = true;
      airCleanerState.modeCode = currentDevice.serialNumber;
      currentDevice.modelName = airCleanerState.modeCode;
    }
    else if (request.mode == 2) {
      airCleanerState.powerOn = false;
      currentDevice.serialNumber = currentDevice.modelName;
      airCleanerState.modeCode = "00";
      currentDevice.modelName = "00";
    }
    else if (request.mode == 4) {
      // Mode 4 always sets specialFlag and operationCode "01". It switches modeCode to "10" only
      // from "20" or "40", also clearing detailEnabled so refreshUi hides windowFrame.
      airCleanerState.specialFlag = true;
      airCleanerState.operationCode = "01";
      airCleanerState.powerOn = true;
      // modeCode has not changed yet in this branch, so both tests read the same code, one against
      // "20" and one against "40".
      if (previousStatus.equals("20") || airCleanerState.modeCode.equals("40")) {
        currentDevice.serialNumber = currentDevice.modelName;
        airCleanerState.modeCode = "10";
        currentDevice.modelName = "10";
        airCleanerState.detailEnabled = false;
        airCleanerState.rawStatus = "000000002000000000000000000000000000000000000000000000";
      }
    }
    else if (request.mode == 5) {
      // Mode 5 reverses mode 4's flag and operationCode but leaves modeCode as it is.
      airCleanerState.operationCode = "00";
      airCleanerState.specialFlag = false;
      airCleanerState.powerOn = true;
    }
    else if (request.mode == 8) {
      String estimateRawCode;
      // Both value cases set modeCode "20" and differ only in the raw status string. refreshUi
      // compares rawStatus with these same two strings, so they must be kept identical in both
      // places.
      if (request.value.equals("82")) {
        airCleanerState.powerOn = true;
        currentDevice.serialNumber = currentDevice.modelName;
        airCleanerState.modeCode = "20";
        currentDevice.modelName = "20";
        estimateRawCode = "31B51F002000000088300000800004000193008244775360A40000";
      }
      else {
        airCleanerState.powerOn = true;
        currentDevice.serialNumber = currentDevice.modelName;
        airCleanerState.modeCode = "20";
        currentDevice.modelName = "20";
        estimateRawCode = "31B51F002000000087300000800004000193008444776570A40000";
      }
      airCleanerState.rawStatus = estimateRawCode;
    }
    else {
      // Any other mode takes request.value as the new modeCode and resets rawStatus.
      airCleanerState.powerOn = true;
      currentDevice.serialNumber = currentDevice.modelName;
      airCleanerState.modeCode = request.value;
      currentDevice.modelName = airCleanerState.modeCode;
      airCleanerState.rawStatus = "000000002000000000000000000000000000000000000000000000";
    }
    // Collapses before repainting, so tabsExpanded is false and refreshUi does not reload the
    // fragments. They get the new state on the next tab open.
    onBackRequested();
    refreshUi();
  }

  @Override
  public void onUserAction() {
  }

  /**
   * Repaints everything from the shared state on each call, so it is safe to call again.
   * cocoroSetting is forced true before it is passed to resolveModeLabel. When isCodeInvalid is
   * true, the room background, sensor values, labels and several icons switch to their no-data
   * forms.
   */
  protected void refreshUi() {
    AirCleanerState airCleanerState = ApplianceRepository.getInstance().getAirCleanerState();
    airCleanerState.cocoroSetting = true;
    boolean isRemote = StatusUtils.isCodeInvalid(airCleanerState);
    int roomIconId;
    if (isRemote) {
      roomIconId = ImageIds.unavailableRoomBackground;
      findViewById(ViewIds.roomBackground).setBackgroundResource(roomIconId);
    }
    else if (modeIconMap.containsKey(airCleanerState.extraText)) {
      // Cast is required because modeIconMap is a raw HashMap. containsKey above guarantees a
      // non-null value.
      roomIconId = ((Integer) modeIconMap.get(airCleanerState.extraText));
      findViewById(ViewIds.roomBackground).setBackgroundResource(roomIconId);
    }
    else {
      roomIconId = ImageIds.defaultRoomBackground;
      findViewById(ViewIds.roomBackground).setBackgroundResource(roomIconId);
    }
    // Sets the title from a string resource id, not from the device name.
    getSupportActionBar().setTitle(StringIds2.airCleanerTitle);
    deviceNameText.setText(airCleanerState.extraText);
    Calendar calendar = Calendar.getInstance();
    // The time shown is the phone's current clock in 24-hour form, such as 09:05, not a timestamp
    // from the state.
    DateFormat sdf = new SimpleDateFormat("HH:mm");
    sensorTimeText.setText((sdf.format(calendar.getTime())) + getString(StringIds2.sensorTimeSuffix));
    sensorTempText.setText(getString(StringIds2.temperatureFormat, isRemote ? "-" : airCleanerState.roomTemperature));
    sensorHumidityText.setText(getString(StringIds2.humidityFormat, isRemote ? "-" : airCleanerState.roomHumidity));
    if (isRemote) {
      ((TextView) findViewById(ViewIds.airflowLabel)).setText(getString(StringIds2.noDataLabel));
      ((TextView) findViewById(ViewIds.airflowLabel)).setBackgroundResource(ImageIds.labelBackgroundNeutral);
      ((TextView) findViewById(ViewIds.speedLabel)).setText(getString(StringIds2.noDataLabel));
      ((TextView) findViewById(ViewIds.speedLabel)).setBackgroundResource(ImageIds.labelBackgroundNeutral);
      ((TextView) findViewById(ViewIds.modeLabel)).setText(getString(StringIds2.noDataLabel));
      ((TextView) findViewById(ViewIds.modeLabel)).setBackgroundResource(ImageIds.labelBackgroundNeutral);
      findViewById(ViewIds.levelIcon).setVisibility(View.GONE);
    }
    else {
      // Each label helper is given its own code field from the state: airLevel, shortModeCode,
      // levelOneCode with levelOneText, and levelTwoCode.
      setLevelIcon(airCleanerState.airLevel);
      setAirflowText(airCleanerState.shortModeCode, (TextView) findViewById(ViewIds.airflowLabel));
      setSpeedText(airCleanerState.levelOneCode, airCleanerState.levelOneText, (TextView) findViewById(ViewIds.speedLabel));
      setModeText(airCleanerState.levelTwoCode, (TextView) findViewById(ViewIds.modeLabel));
    }
    if (isRemote) {
      airFlowIcon.setVisibility(View.GONE);
    }
    else {
      airFlowIcon.setVisibility(View.VISIBLE);
      // operationCode "01" shows the idle icon enabled, "10" starts the frame animation, and
      // others show it idle and disabled. sendCommand sets "01" for mode 4 and "00" for mode 5.
      String replacedDetailCode = airCleanerState.operationCode;
      if (replacedDetailCode.equals("01")) {
        airFlowIcon.setImageResource(ImageIds.airFlowIconIdle);
        airFlowIcon.setEnabled(true);
      }
      else if (replacedDetailCode.equals("10")) {
        airFlowIcon.setImageResource(ImageIds.airFlowIconAnimation);
        ((AnimationDrawable) airFlowIcon.getDrawable()).start();
      }
      else {
        airFlowIcon.setImageResource(ImageIds.airFlowIconIdle);
        airFlowIcon.setEnabled(false);
      }
    }
    // The window icon appears only when resolveFlag returns 1. Any other result hides it.
    int airflowIconType = StatusUtils.resolveFlag(airCleanerState, isRemote);
    if (airflowIconType != 0 && airflowIconType == 1) {
      windowIcon.setVisibility(View.VISIBLE);
      windowIcon.setEnabled(true);
    }
    else {
      windowIcon.setVisibility(View.GONE);
    }
    airCleanerState.controlEnabled = true;
    powerStatusIcon.setEnabled(true);
    // With no timer the switch button is hidden. Otherwise it stays in place and timerEnabled
    // decides whether it is enabled.
    if (!airCleanerState.timerAvailable) {
      airSwitchButton.setVisibility(View.GONE);
    }
    else {
      airSwitchButton.setEnabled(airCleanerState.timerEnabled);
    }
    // Invalid state hides both icons. With hasEnergySave, both follow controllable together.
    // Without it, the ionizer is hidden and the filter icon alone follows controllable.
    if (isRemote) {
      ionizerIcon.setVisibility(View.GONE);
      filterStatusIcon.setVisibility(View.GONE);
    }
    else {
      if (airCleanerState.hasEnergySave) {
        if (!airCleanerState.controllable) {
          ionizerIcon.setVisibility(View.GONE);
          filterStatusIcon.setVisibility(View.GONE);
        }
        else {
          ionizerIcon.setVisibility(View.VISIBLE);
          ionizerIcon.setEnabled(airCleanerState.controllable);
          filterStatusIcon.setVisibility(View.VISIBLE);
          filterStatusIcon.setEnabled(airCleanerState.controllable);
        }
      }
      else {
        ionizerIcon.setVisibility(View.GONE);
        if (!airCleanerState.controllable) {
          filterStatusIcon.setVisibility(View.GONE);
        }
        else {
          filterStatusIcon.setVisibility(View.VISIBLE);
          filterStatusIcon.setEnabled(airCleanerState.controllable);
        }
      }
    }
    // resolveModeLabel returns a string resource id built from the mode, the forced cocoroSetting
    // flag, flagTwo, rawStatus and subIndex.
    String deviceStatus = getString(DeviceStatus.resolveModeLabel(airCleanerState.modeCode, airCleanerState.cocoroSetting, airCleanerState.flagTwo, airCleanerState.rawStatus, airCleanerState.subIndex));
    statusText.setText(deviceStatus);
    int flg = 0;
    // flg marks the two raw status strings written by sendCommand for mode 8. Those states skip
    // the "20" notice below.
    if ("31B51F002000000088300000800004000193008244775360A40000".equals(airCleanerState.rawStatus) || "31B51F002000000087300000800004000193008444776570A40000".equals(airCleanerState.rawStatus)) {
      flg = 1;
    }
    // For modeCode "20" with controllable true and flg 0, timerCode is overwritten with "000001"
    // and the noticeBit0 text is shown. "02" has its own notice, and every other case hides it.
    if (airCleanerState.modeCode.equals("20") && airCleanerState.controllable && flg == 0) {
      airCleanerState.timerCode = "000001";
      if ("000001".equals("000001")) {
        noticeText.setVisibility(View.VISIBLE);
        noticeText.setText(getString(StringIds2.noticeBit0));
      }
      else if (airCleanerState.timerCode.equals("000011") || airCleanerState.timerCode.equals("000010")) {
        noticeText.setVisibility(View.VISIBLE);
        noticeText.setText(getString(StringIds2.noticeBit1));
      }
      else if (airCleanerState.timerCode.equals("000100")) {
        noticeText.setVisibility(View.VISIBLE);
        noticeText.setText(getString(StringIds2.noticeBit2));
      }
      else {
        noticeText.setVisibility(View.GONE);
      }
    }
    else if (airCleanerState.modeCode.equals("02")) {
      noticeText.setVisibility(View.VISIBLE);
      noticeText.setText(getString(StringIds2.noticeStatus02));
    }
    else {
      noticeText.setVisibility(View.GONE);
    }
    // windowFrame needs both flags. sendCommand's mode 4 clears detailEnabled when it moves to
    // "10".
    if (airCleanerState.detailVisible && airCleanerState.detailEnabled) {
      windowFrame.setVisibility(View.VISIBLE);
    }
    else {
      windowFrame.setVisibility(View.GONE);
    }
    int drawable;
    // Normal icon for "20", or for "40" with subModeFlag. Otherwise specialFlag picks the active
    // icon, which is what mode 4 sets and mode 5 clears.
    if (airCleanerState.modeCode.equals("20") || (airCleanerState.modeCode.equals("40") && airCleanerState.subModeFlag)) {
      drawable = ImageIds.graphTabIconNormal;
      ((ImageView) findViewById(ViewIds.graphTabIcon)).setImageResource(drawable);
    }
    else if (airCleanerState.specialFlag) {
      drawable = ImageIds.graphTabIconActive;
      ((ImageView) findViewById(ViewIds.graphTabIcon)).setImageResource(drawable);
    }
    else {
      drawable = ImageIds.graphTabIconNormal;
      ((ImageView) findViewById(ViewIds.graphTabIcon)).setImageResource(drawable);
    }
    // Tab enabling is recomputed last so it reflects the modeCode that sendCommand just wrote.
    updateThirdRowButtons(airCleanerState);
    updateSecondRowButtons(airCleanerState);
    updateFirstRowButtons(airCleanerState);
    lockButton.setVisibility(View.VISIBLE);
    wifiStatusIcon.setVisibility(View.VISIBLE);
    // Only an open panel gets fresh state. Closed panels are loaded on the next tab open in
    // onTabClicked or onPageSelected.
    if (tabsExpanded) {
      for (TabPagerAdapter.TabEntry entry : (List<TabPagerAdapter.TabEntry>) tabPagerAdapter.getEntries()) {
        BaseFragment fragment = (BaseFragment) entry.getFragment();
        fragment.onSettingsLoaded(airCleanerState);
      }
    }
  }

  @Override
  public Appliance getDeviceInfo() {
    // Index 1 of the repository list, cast to VendorDeviceState. This is the object sendCommand
    // uses as mode memory.
    return (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(1);
  }

  @Override
  public void onBackRequested() {
    clearTabSelection();
    findViewById(ViewIds.controlPager).startAnimation(panelOutAnimation);
    findViewById(ViewIds.pagerPanel).setVisibility(View.INVISIBLE);
    tabsExpanded = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Order matters: views are bound before refreshUi reads them, entries are added before
    // setupTabClicks tags the buttons, and animations load before any tab can be clicked.
    setContentView(LayoutIds2.demoAirCleanerControl);
    Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // This button only shows the not-ready toast.
    findViewById(ViewIds.notReadyButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showNotReadyToast();
      }
    });
    deviceNameText = (TextView) findViewById(ViewIds.deviceNameText);
    sensorTimeText = (TextView) findViewById(ViewIds.sensorTimeText);
    sensorTempText = (TextView) findViewById(ViewIds.sensorTempText);
    sensorHumidityText = (TextView) findViewById(ViewIds.sensorHumidityText);
    statusText = (TextView) findViewById(ViewIds.statusText);
    noticeText = (TextView) findViewById(ViewIds.noticeText);
    windowIcon = (ImageView) findViewById(ViewIds.windowIcon);
    airFlowIcon = (ImageView) findViewById(ViewIds.airFlowIcon);
    filterStatusIcon = (ImageView) findViewById(ViewIds.filterStatusIcon);
    // The filter icon opens the demo consumables screen, as the real screen opens ConsumeActivity.
    filterStatusIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(DemoAirCleanerControlActivity.this, DemoConsumeActivity.class));
      }
    });
    ionizerIcon = (ImageView) findViewById(ViewIds.ionizerIcon);
    powerStatusIcon = (ImageView) findViewById(ViewIds.powerStatusIcon);
    airSwitchButton = (ImageView) findViewById(ViewIds.airSwitchButton);
    lockButton = (ImageView) findViewById(ViewIds.lockButton);
    wifiStatusIcon = (ImageView) findViewById(ViewIds.wifiStatusIcon);
    windowFrame = (FrameLayout) findViewById(ViewIds.windowFrame);
    ImageButton imageButton = (ImageButton) findViewById(ViewIds.modeSelectButton);
    imageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The dialog builds its own fresh AirCleanerState, so the disabled rows follow that
        // object's fanMode, not the repository state.
        AirCleanerState airCleanerState = new AirCleanerState();
        // Holds the checked row, starting at 0 to match the initial check. A final list lets the
        // listener replace the value. OK only shows the not-ready toast.
        final List selectedIndices = new ArrayList();
        selectedIndices.add(0);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(view.getContext());
        alertBuilder.setTitle(getString(StringIds2.modeDialogTitle));
        String[] menuArray = getResources().getStringArray(appliance.ArrayIds.modes);
        ArrayList menuList = new ArrayList(Arrays.asList(menuArray));
        // Rows come from the modes string array, and ChoiceAdapter disables some of them according
        // to fanMode.
        ArrayAdapter adapter = new ChoiceAdapter(view.getContext(), android.R.layout.simple_list_item_single_choice, menuList, airCleanerState.fanMode);
        alertBuilder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            selectedIndices.clear();
            selectedIndices.add(which);
          }
        });
        alertBuilder.setPositiveButton(getString(StringIds2.dialogOk), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Toast.makeText(DemoAirCleanerControlActivity.this, getString(StringIds2.notReadyMessage), 0).show();
          }
        });
        alertBuilder.setNegativeButton(getString(StringIds2.dialogCancel), null);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
      }
    });
    // Entries are added as main, eco and graph, so those are positions 0, 1 and 2 for the tab
    // tags, the pager and the row-button helpers.
    mainFragment = PowerSwitchFragment2.newInstance(LayoutIds.fragment_power_switch_2);
    ecoFragment = OperationGridFragment.newInstance(LayoutIds.fragment_operation_grid);
    graphFragment = PowerSwitchFragment.newInstance(LayoutIds.fragment_power_switch);
    tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    TabPagerAdapter.TabEntry mainEntry = new TabPagerAdapter.TabEntry(mainFragment, PowerSwitchFragment2.TAG, ViewIds.mainTabButton, ViewIds.mainTabIcon);
    tabPagerAdapter.addEntry(mainEntry);
    TabPagerAdapter.TabEntry ecoEntry = new TabPagerAdapter.TabEntry(ecoFragment, OperationGridFragment.TAG, ViewIds.ecoTabButton, ViewIds.ecoTabIcon);
    tabPagerAdapter.addEntry(ecoEntry);
    TabPagerAdapter.TabEntry modeEntry = new TabPagerAdapter.TabEntry(graphFragment, PowerSwitchFragment.TAG, ViewIds.graphTabButton, ViewIds.graphTabIcon);
    tabPagerAdapter.addEntry(modeEntry);
    setupTabClicks();
    ViewPager airViewPager = (UnSwipeableViewPager) findViewById(ViewIds.controlPager);
    // A limit equal to the page count keeps every fragment alive, so refreshUi's loop and repeat
    // tab clicks reach views that already exist.
    airViewPager.setOffscreenPageLimit(tabPagerAdapter.getCount());
    airViewPager.setAdapter(tabPagerAdapter);
    ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrolled(int position, float offSet, int offSetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageSelected(int position) {
        // Skips everything when the repository has no state. Otherwise it highlights the icon,
        // loads the fragment, marks the panel expanded and records the position.
        AirCleanerState airCleanerState = ApplianceRepository.getInstance().getAirCleanerState();
        if (airCleanerState != null) {
          clearTabSelection();
          int pageId = tabPagerAdapter.getEntry(position).getPageIndex();
          (findViewById(pageId)).setSelected(true);
          BaseFragment fragment = (BaseFragment) tabPagerAdapter.getEntry(position).getFragment();
          fragment.onSettingsLoaded(airCleanerState);
          tabsExpanded = true;
          currentTabIndex = position;
        }
      }
    };
    airViewPager.addOnPageChangeListener(viewPagerListener);
    panelInAnimation = AnimationUtils.loadAnimation(this, StyleIds.panelIn);
    panelOutAnimation = AnimationUtils.loadAnimation(this, StyleIds.panelOut);
    Appliance applianceDetails = getDeviceInfo();
    // The appliance's property string is parsed once. Flags N and O reveal the option and outdoor
    // panels. Otherwise those panels keep the visibility set in the layout.
    DeviceStatusResponse deviceStatus = DeviceStatusResponse.fromString(applianceDetails.readProperty());
    if (deviceStatus.isFlagN()) {
      ((ViewGroup) findViewById(ViewIds.optionPanel)).setVisibility(View.VISIBLE);
    }
    if (deviceStatus.isFlagO()) {
      ((ViewGroup) findViewById(ViewIds.outdoorPanel)).setVisibility(View.VISIBLE);
    }
    ((TextView) findViewById(ViewIds.outdoorAreaText)).setText("\u6771\u4eac");
    ((TextView) findViewById(ViewIds.outdoorTempText)).setText("22");
    ((TextView) findViewById(ViewIds.outdoorHumidityText)).setText("58");
    // Called last, after every field it reads has been bound.
    refreshUi();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // One item is enabled and eight are disabled. onOptionsItemSelected handles the enabled item
    // and the web, graph and first five disabled ids.
    getMenuInflater().inflate(MenuIds.demoControl, menu);
    menu.findItem(ViewIds.notReadyItem).setEnabled(true);
    menu.findItem(ViewIds.firstDisabledItem).setEnabled(false);
    menu.findItem(ViewIds.secondDisabledItem).setEnabled(false);
    menu.findItem(ViewIds.thirdDisabledItem).setEnabled(false);
    menu.findItem(ViewIds.fourthDisabledItem).setEnabled(false);
    menu.findItem(ViewIds.fifthDisabledItem).setEnabled(false);
    menu.findItem(ViewIds.sixthDisabledItem).setEnabled(false);
    menu.findItem(ViewIds.seventhDisabledItem).setEnabled(false);
    menu.findItem(ViewIds.eighthDisabledItem).setEnabled(false);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Set before dispatch, so even the home button records it.
    currentScreen = "DemoAirCleanerControlActivity";
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      finish();
      return true;
    }
    if (itemId == ViewIds.notReadyItem) {
      showNotReadyToast();
      return true;
    }
    if (itemId == ViewIds.webHomeItem) {
      openWebHome();
      return true;
    }
    if (itemId == ViewIds.ecoGraphItem) {
      openEcoGraph();
      return true;
    }
    // These ids consume the event by returning true. The sixth to eighth disabled ids fall through
    // to the superclass.
    if (itemId == ViewIds.firstDisabledItem) {
      return true;
    }
    if (itemId == ViewIds.secondDisabledItem) {
      return true;
    }
    if (itemId == ViewIds.thirdDisabledItem) {
      return true;
    }
    if (itemId == ViewIds.fourthDisabledItem) {
      return true;
    }
    if (itemId == ViewIds.fifthDisabledItem) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Single-choice adapter whose rows are enabled according to mode: "01" disables positions 2 and
   * 3, "FF" disables position 1, and any other mode enables every row. getView and isEnabled must
   * apply the same rules.
   */
  public class ChoiceAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private int layout;
    private List list;
    private String mode;

    public ChoiceAdapter(Context context, int textViewResourceId, List objects, String mode) {
      super(context, textViewResourceId, objects);
      layout = textViewResourceId;
      list = objects;
      this.mode = mode;
      // The inflater comes from the given context's system service, and getView uses it for new
      // rows.
      inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean areAllItemsEnabled() {
      // Returning false makes the list ask isEnabled for each row, so disabled rows cannot be
      // picked.
      return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row is reused, and only a null convertView is inflated from the stored layout.
      if (null == convertView) {
        convertView = inflater.inflate(layout, null);
      }
      // Assumes every list item is a String. The text goes into the standard text1 view of the
      // single-choice layout.
      String text = (String) (list.get(position));
      CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
      textView.setText(text);
      // Reset to enabled first, because a recycled row may still be disabled from the position it
      // showed before.
      convertView.setEnabled(true);
      if (mode.equals("01") && (position == 2 || position == 3)) {
        convertView.setEnabled(false);
      }
      if (mode.equals("FF") && position == 1) {
        convertView.setEnabled(false);
      }
      return convertView;
    }

    @Override
    public boolean isEnabled(int pos) {
      // Mirrors getView's rules so the row's look and its clickability agree. A null mode would
      // throw here and in getView.
      if (mode.equals("01") && (pos == 2 || pos == 3)) {
        return false;
      }
      if (mode.equals("FF") && pos == 1) {
        return false;
      }
      return true;
    }
  }
}
