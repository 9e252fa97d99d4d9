/*
 * Drives a demo air-conditioner control screen. It reads an AirconState from ApplianceRepository
 * and paints it into header texts and status icons in refreshView. Three tab fragments sit in a
 * non-swipeable ViewPager that slides in as a panel, and tab clicks and page selections share
 * panelOpen and currentTab. When a fragment submits a setting through sendSettings, the
 * confirmation dialog writes the code, value and mode into the AirconState, recomputes powerSaving
 * through DeviceStatusHelper, refreshes the views and closes the panel. onCreate must run first,
 * since it binds every widget field and builds the tab adapter that the other methods use.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import aircon.frame.AirconState;
import aircon.frame.DeviceStatusHelper;

import app.aircon.BaseFragment;
import app.aircon.ControlPanelFragment;
import app.aircon.TabPagerAdapter;
import app.device.adapter.VendorDeviceState;
import app.device.adapter.TimerListFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.hms.smartlink.UnSwipeableViewPager;
import jp.co.welrirel.hms.smartlink.activity.AirConControlActivity;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;
import jp.co.welrirel.hms.smartlink.activity.PairingInputActivity;

import res.AnimIds;
import smartlink.appliance.ImageIds;
import res.LayoutIds;
import smartlink.appliance.LayoutIds2;
import res.MenuIds;
import res.StringIds;
import appliance.ViewIds;

/**
 * Serves as screen host, control host and user-action callback for the BaseFragment tabs, and as
 * host callback for the demo settings fragment. The interface methods below either read the
 * AirconState from the repository or do nothing in this demo.
 */
public class DemoAirConControlActivity extends AppCompatActivity implements BaseFragment.ScreenHost, BaseFragment.ControlHost, BaseFragment.UserActionCallback, jp.co.welrirel.hms.smartlink.demo.ControlPanelFragment.HostCallback {
    //Widget
    protected TextView titleText;
    protected TextView timeText;
    protected TextView modelText;
    protected TextView serialText;
    protected TextView sessionText;
    protected TextView subText;
    protected ImageView readyIcon;
    protected ImageView timerIcon;
    protected ImageView modeIcon;
    protected ImageView visibleIcon;
    protected ImageView debugIcon;
    protected ImageView labelIcon;
    protected ImageView powerIconView;
    protected ImageView statusIconView;
    protected ImageView fanSpeedIconView;
    protected ImageButton confirmButton;
    /**
     * Indexed as [row][column] by updateFanIcon, where the row comes from the model value and the
     * column (0 to 3) from the serial number.
     */
    public static final int[][] ICON_TABLE = AirConControlActivity.fanLevelIcons;
    ImageView imageView;
    TextView textView;
    /**
     * True while the pager panel is shown. onTabClicked and onPageSelected set it, onBackRequested
     * clears it, and refreshView only pushes state to a fragment while it is true.
     */
    protected boolean panelOpen = false;
    /**
     * Adapter index of the last selected page. refreshView uses it to decide which fragment gets
     * onSettingsLoaded.
     */
    protected int currentTab = 0;
    TabPagerAdapter tabPagerAdapter;
    BaseFragment controlFragment;
    BaseFragment demoFragment;
    BaseFragment timerFragment;
    protected Animation showAnimation;
    protected Animation hideAnimation;
    /**
     * Last confirmed code, value and mode from the sendSettings dialog, written together by
     * setPendingValues.
     */
    int pendingCode;
    float pendingValue;
    int pendingMode;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. showCenteredToast posts through it.
     */
    Handler handler = new Handler();
    // Background image per room name
    public final HashMap roomBackgrounds = new HashMap() {
        {
            // Keys come from PairingInputActivity.roomNames, so that array needs at least 20
            // entries or building this map throws ArrayIndexOutOfBoundsException. Several names
            // share one image: indexes 11 to 13 map to bg_room_11, 14 to 16 to bg_room_14, and 17
            // to 19 to bg_room_1.
            String[] roomNames = PairingInputActivity.roomNames;
            put(roomNames[0], Integer.valueOf(ImageIds.bg_room_0));
            put(roomNames[1], Integer.valueOf(ImageIds.bg_room_1));
            put(roomNames[2], Integer.valueOf(ImageIds.bg_room_2));
            put(roomNames[3], Integer.valueOf(ImageIds.bg_room_3));
            put(roomNames[4], Integer.valueOf(ImageIds.bg_room_4));
            put(roomNames[5], Integer.valueOf(ImageIds.bg_room_5));
            put(roomNames[6], Integer.valueOf(ImageIds.bg_room_6));
            put(roomNames[7], Integer.valueOf(ImageIds.bg_room_7));
            put(roomNames[8], Integer.valueOf(ImageIds.bg_room_8));
            put(roomNames[9], Integer.valueOf(ImageIds.bg_room_9));
            put(roomNames[10], Integer.valueOf(ImageIds.bg_room_10));
            put(roomNames[11], Integer.valueOf(ImageIds.bg_room_11));
            put(roomNames[12], Integer.valueOf(ImageIds.bg_room_11));
            put(roomNames[13], Integer.valueOf(ImageIds.bg_room_11));
            put(roomNames[14], Integer.valueOf(ImageIds.bg_room_14));
            put(roomNames[15], Integer.valueOf(ImageIds.bg_room_14));
            put(roomNames[16], Integer.valueOf(ImageIds.bg_room_14));
            put(roomNames[17], Integer.valueOf(ImageIds.bg_room_1));
            put(roomNames[18], Integer.valueOf(ImageIds.bg_room_1));
            put(roomNames[19], Integer.valueOf(ImageIds.bg_room_1));
        }
    };

    /**
     * Builds the query that DeviceStatusHelper.isAvailable checks. majorCode is "30" when the
     * state is initialized and "31" otherwise, minorCode is the location, and dataCode is
     * retryCount zero-padded to two digits, so retryCount 3 becomes "03".
     */
    static DeviceStatusHelper.StatusFields toRequest(AirconState airconState) {
        DeviceStatusHelper.StatusFields statusFields = new DeviceStatusHelper.StatusFields();
        statusFields.majorCode = airconState.initialized ? "30" : "31";
        statusFields.minorCode = airconState.location;
        statusFields.dataCode = String.format("%02d", airconState.retryCount);
        return statusFields;
    }

    /**
     * Every read goes through the repository singleton. The dialog handlers below change fields on
     * the returned object, and refreshView then reads it back through this method.
     */
    @Override
    public AirconState getSettings() {
        return ApplianceRepository.getInstance().getAirConState();
    }

    protected void setPendingValues(int value1, float value2, int value3) {
        this.pendingCode = value1;
        this.pendingValue = value2;
        this.pendingMode = value3;
    }

    /**
     * Maps a setting code and mode to the string resource that later serves as the format for
     * sessionId. Codes 65 to 69 are 0x41 to 0x45, which is why sendSettings stores location as
     * their hex text. Example: code 66 with mode 2 or 3 gives setting_42_mode23, mode 1 gives
     * setting_42_mode1, and any other mode gives setting_42. Unknown codes fall back to
     * setting_default.
     */
    protected int getMessageResId(int value1, float value2, int value3) {
        switch (value1) {
            case 65:
                return StringIds.setting_41;
            case 66:
                if (value3 == 1) {
                    return StringIds.setting_42_mode1;
                } else if (value3 == 2 || 3 == value3) {
                    return StringIds.setting_42_mode23;
                } else {
                    return StringIds.setting_42;
                }
            case 67:
                if (value3 == 1)
                    return StringIds.setting_43_mode1;
                else {
                    return StringIds.setting_43;
                }
            case 68:
                return StringIds.setting_44;
            case 69:
                return StringIds.setting_45;
        }
        return StringIds.setting_default;
    }

    /**
     * When the index differs from the current page, ViewPager calls the onPageSelected listener
     * from onCreate synchronously. That listener marks the tab selected, pushes state to the
     * fragment, and sets panelOpen and currentTab.
     */
    protected void selectTab(int index, boolean animated) {
        ((ViewPager) findViewById(ViewIds.pager)).setCurrentItem(index, animated);
    }

    /**
     * Starts the slide-in animation on the pager, then makes its container visible.
     * onBackRequested reverses both steps.
     */
    protected void showPager() {
        ((ViewPager) findViewById(ViewIds.pager)).startAnimation(this.showAnimation);
        findViewById(ViewIds.pagerContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Wires the header action button to a dialog that toggles between clearing and restoring the
     * active setting. isEditing picks both the prompt and the branch run on OK. Cancel passes a
     * null listener, so it only dismisses the dialog and changes nothing.
     */
    protected void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AirconState airconState = getSettings();
                String message = isEditing() ?
                        getString(StringIds.msg_cancel_setting, airconState.label) : getString(StringIds.msg_restore_setting, airconState.label);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(DemoAirConControlActivity.this);
                builder.setCancelable(false);
                builder.setMessage(message);
                builder.setPositiveButton(StringIds.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Requires the repository's appliance list to be non-empty, with a
                        // VendorDeviceState first, or this cast and get(0) throw.
                        VendorDeviceState vendorDeviceState = (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(0);
                        // Clearing parks targetTemperature and location in the appliance's
                        // deviceMode and firmwareVersion. The restore branch copies them back, so
                        // the two fields swap between the state and the appliance on each toggle.
                        if (isEditing()) {
                            airconState.initialized = false;
                            vendorDeviceState.deviceMode = airconState.targetTemperature;
                            vendorDeviceState.firmwareVersion = airconState.location;
                            // sessionId becomes the label_no_setting text, which is exactly what
                            // isEditing compares against. After this, isEditing returns false and
                            // the next press offers restore.
                            airconState.targetTemperature = StringIds.label_no_setting;
                            airconState.sessionId = getString(airconState.targetTemperature);
                        } else {
                            airconState.initialized = true;
                            airconState.targetTemperature = vendorDeviceState.deviceMode;
                            airconState.location = vendorDeviceState.firmwareVersion;
                            // targetTemperature holds a string resource id here, formatted with
                            // protocolVersion to rebuild the session text that sendSettings
                            // produced.
                            airconState.sessionId = getString(airconState.targetTemperature, airconState.protocolVersion);
                        }
                        // Availability is recomputed from the updated initialized, location and
                        // retryCount. refreshView uses the result to gate the power, alert and fan
                        // icons and the settings tab.
                        airconState.powerSaving = DeviceStatusHelper.isAvailable(vendorDeviceState, toRequest(airconState));
                        refreshView();
                    }
                });
                builder.setNegativeButton(StringIds.btn_cancel, null);
                builder.create().show();
            }
        });
    }

    /**
     * Posting through the handler defers the toast until the current click callback, such as
     * dialog dismissal, has returned. Duration 1 is Toast.LENGTH_LONG and gravity 17 is
     * Gravity.CENTER.
     */
    protected void showCenteredToast() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast makeText = Toast.makeText(DemoAirConControlActivity.this, DemoAirConControlActivity.this.getText(StringIds.toast_setting_sent), 1);
                makeText.setGravity(17, 0, 0);
                makeText.show();
            }
        });
    }

    /**
     * refreshView calls this after making its own visibility choices for these three icons, so
     * this call decides their final visibility. GONE also removes their layout space.
     */
    protected void setIconsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        readyIcon.setVisibility(visibility);
        timerIcon.setVisibility(visibility);
        labelIcon.setVisibility(visibility);
    }

    /**
     * A setting counts as active whenever sessionId differs from the label_no_setting text.
     * setupConfirmButton writes exactly that text when it clears a setting.
     */
    public boolean isEditing() {
        return !getSettings().sessionId.equals(getString(StringIds.label_no_setting));
    }

    /**
     * Builds the value text that buildDialogMessage inserts into the confirmation prompt. Example:
     * code 66, mode 1, time 26.5 gives value_label_42 + "26.5" + value_unit + "(" + mode-1 note +
     * ")". Modes other than 1, 2 and 3 put the number and unit in the parentheses instead of a
     * note. String.format uses the default locale, so the decimal separator can be a comma.
     * Unknown codes give an empty string.
     */
    protected String formatValueText(int temp, float time, int i) {
        String format;
        switch (temp) {
            case 65:
                return getString(StringIds.setting_41);
            case 66:
                if (i == 1) {
                    format = String.format("%.1f", Float.valueOf(time));
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(getString(StringIds.value_label_42));
                    stringBuilder.append(format);
                    stringBuilder.append(getString(StringIds.value_unit));
                    stringBuilder.append("(");
                    stringBuilder.append(getString(StringIds.value_mode1_note));
                    stringBuilder.append(")");
                    return stringBuilder.toString();
                } else if (i == 2 || i == 3) {
                    format = String.format("%.1f", Float.valueOf(time));
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append(getString(StringIds.value_label_42));
                    stringBuilder2.append(format);
                    stringBuilder2.append(getString(StringIds.value_unit));
                    stringBuilder2.append("(");
                    stringBuilder2.append(getString(StringIds.value_mode23_note));
                    stringBuilder2.append(")");
                    return stringBuilder2.toString();
                } else {
                    format = String.format("%.1f", Float.valueOf(time));
                    StringBuilder stringBuilder3 = new StringBuilder();
                    stringBuilder3.append(getString(StringIds.value_label_42));
                    stringBuilder3.append("(");
                    stringBuilder3.append(format);
                    stringBuilder3.append(getString(StringIds.value_unit));
                    stringBuilder3.append(")");
                    return stringBuilder3.toString();
                }
            case 67:
                if (i == 1) {
                    format = String.format("%.1f", Float.valueOf(time));
                    StringBuilder stringBuilder4 = new StringBuilder();
                    stringBuilder4.append(getString(StringIds.value_label_43));
                    stringBuilder4.append(format);
                    stringBuilder4.append(getString(StringIds.value_unit));
                    stringBuilder4.append("(");
                    stringBuilder4.append(getString(StringIds.value_mode1_note));
                    stringBuilder4.append(")");
                    return stringBuilder4.toString();
                } else {
                    format = String.format("%.1f", Float.valueOf(time));
                    StringBuilder stringBuilder5 = new StringBuilder();
                    stringBuilder5.append(getString(StringIds.value_label_43));
                    stringBuilder5.append("(");
                    stringBuilder5.append(format);
                    stringBuilder5.append(getString(StringIds.value_unit));
                    stringBuilder5.append(")");
                    return stringBuilder5.toString();
                }
            case 68:
                return getString(StringIds.setting_44);
            case 69:
                return getString(StringIds.value_label_45);
            default:
                return "";
        }
    }

    /**
     * Chooses the prompt for sendSettings from the code and mode. Code 49 (0x31) is the one
     * sendSettings treats as not initialized. It gets the alternate cancel message when sessionId
     * equals any of the five alternate status strings. Code 69 with mode 10000 gets the limit
     * message, and code 66 with mode 2 or 3 gets its own message. Everything else uses the generic
     * message with label and value text.
     */
    protected String buildDialogMessage(int temp, String time, int i) {
        AirconState airconState = getSettings();
        if (temp == 49) {
            if (airconState.sessionId.equals(getString(StringIds.alt_cancel_status_first)) || airconState.sessionId.equals(getString(StringIds.alt_cancel_status_second)) || airconState.sessionId.equals(getString(StringIds.alt_cancel_status_third)) || airconState.sessionId.equals(getString(StringIds.alt_cancel_status_fourth)) || airconState.sessionId.equals(getString(StringIds.alt_cancel_status_fifth))) {
                return getString(StringIds.msg_cancel_setting_alt, airconState.label);
            }
            return getString(StringIds.msg_cancel_setting, airconState.label);
        } else if (temp == 69) {
            if (i == 10000) {
                return getString(StringIds.msg_send_45_limit, airconState.label);
            }
            return getString(StringIds.msg_send_setting, airconState.label, time);
        } else if (temp == 66) {
            if (i == 2 || i == 3) {
                return getString(StringIds.msg_send_42_mode23, airconState.label, time);
            }
        }
        return getString(StringIds.msg_send_setting, airconState.label, time);
    }

    /**
     * The tag is the adapter index stored by setupTabs. Selection is cleared first, so re-clicking
     * an open tab closes the panel with nothing left highlighted.
     */
    protected void onTabClicked(View view) {
        AirconState airconState = getSettings();
        clearTabSelection();
        int intValue = ((Integer) view.getTag()).intValue();
        // Clicking the current tab while closed reopens it directly. selectTab alone would not
        // fire onPageSelected because the page does not change.
        if (currentTab == intValue) {
            if (panelOpen) {
                onBackRequested();
                return;
            }
            ((BaseFragment) tabPagerAdapter.getEntry(intValue).getFragment()).onSettingsLoaded(airconState);
            // The entry's page-index view is looked up inside the clicked tab view, not in the
            // whole activity.
            view.findViewById(tabPagerAdapter.getEntry(intValue).getPageIndex()).setSelected(true);
            panelOpen = true;
            currentTab = intValue;
            selectTab(intValue, false);
        } else {
            // panelOpen is captured before selectTab, because the synchronous onPageSelected sets
            // it to true. Without this, a closed panel would never run showPager.
            boolean z = this.panelOpen;
            selectTab(intValue, false);
            if (z) {
                return;
            }
        }
        showPager();
    }

    /**
     * Passes the first appliance from the repository, through getDeviceInfo, into the eco graph
     * intent.
     */
    protected void openEcoGraph() {
        startActivity(DemoEcoGraphActivity.createIntent(new Intent(this, DemoEcoGraphActivity.class), getDeviceInfo()));
    }

    /**
     * Must run after every TabEntry has been added, because each tab view receives its adapter
     * index as a tag for onTabClicked.
     */
    protected void setupTabs() {
        for (int i = 0; i < tabPagerAdapter.getCount(); i++) {
            View findViewById = findViewById(tabPagerAdapter.getEntry(i).getItemId());
            findViewById.setTag(Integer.valueOf(i));
            findViewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTabClicked(view);
                }
            });
        }
    }

    /**
     * getEntries is cast unchecked to a list of TabEntry. Every entry's page-index view is
     * deselected, whichever tab was active.
     */
    protected void clearTabSelection() {
        for (TabPagerAdapter.TabEntry tabEntry : (List<TabPagerAdapter.TabEntry>) tabPagerAdapter.getEntries()) {
            findViewById(tabEntry.getPageIndex()).setSelected(false);
        }
    }

    protected void refreshView() {
        AirconState airconState = getSettings();
        // A room name missing from roomBackgrounds, null included, falls back to bg_room_0.
        if (roomBackgrounds.containsKey(airconState.extraText)) {
            findViewById(ViewIds.background).setBackgroundResource(((Integer) roomBackgrounds.get(airconState.extraText)).intValue());
        } else {
            findViewById(ViewIds.background).setBackgroundResource(ImageIds.bg_room_0);
        }

        getSupportActionBar().setTitle(StringIds.title_aircon_control);
        titleText.setText(airconState.extraText);
        Calendar instance = Calendar.getInstance();
        // The clock text is taken once per refresh and is not updated until the next refreshView.
        timeText.setText(new SimpleDateFormat("HH:mm").format(instance.getTime()) + getString(StringIds.time_suffix));
        String str;
        // Models "129" and "125" get dedicated texts. Any other value is inserted into
        // model_text_format.
        switch (airconState.model) {
            case "129":
                str = getString(StringIds.model_text_129);
                break;
            case "125":
                str = getString(StringIds.model_text_125);
                break;
            default:
                str = getString(StringIds.model_text_format, airconState.model);
                break;
        }

        modelText.setText(str);
        ImageView imageView = (ImageView) findViewById(ViewIds.humidityIcon);
        // Both views are made visible before the switch, so a refresh with a non-empty serial
        // undoes an earlier empty-serial hide.
        imageView.setVisibility(View.VISIBLE);
        serialText.setVisibility(View.VISIBLE);
        switch (airconState.serialNumber) {
            case "":
                imageView.setVisibility(View.GONE);
                serialText.setVisibility(View.GONE);
                break;
            case "0":
                serialText.setText(getString(StringIds.serial_text_0));
                break;
            case "253":
                serialText.setText(getString(StringIds.serial_text_253));
                break;
            case "100":
                serialText.setText(getString(StringIds.serial_text_100));
                break;
            default:
                serialText.setText(getString(StringIds.serial_text_format, airconState.serialNumber));
                break;
        }
        updateFanIcon(airconState.model, airconState.serialNumber);
        if ("1".equals(airconState.displayLabel)) {
            labelIcon.setVisibility(View.VISIBLE);
        } else {
            labelIcon.setVisibility(View.GONE);
        }
        // The timer icon appears only when the state is paired and lastValue is "01". It is
        // enabled only when lastResponse is also "00".
        if (airconState.paired && "01".equals(airconState.lastValue)) {
            timerIcon.setVisibility(View.VISIBLE);
            if ("00".equals(airconState.lastResponse)) {
                timerIcon.setEnabled(true);
            } else {
                timerIcon.setEnabled(false);
            }
        } else {
            timerIcon.setVisibility(View.GONE);
        }
        if (airconState.ready) {
            readyIcon.setEnabled(true);
        } else {
            readyIcon.setEnabled(false);
        }
        if (airconState.enabled) {
            modeIcon.setVisibility(View.VISIBLE);
            // statusCode is parsed as hexadecimal, so "0A" gives 10 and enables the icon, while
            // "00" disables it. Text that is not hex throws NumberFormatException.
            if (Integer.parseInt(airconState.statusCode, 16) > 0) {
                modeIcon.setEnabled(true);
            } else {
                modeIcon.setEnabled(false);
            }
        } else {
            modeIcon.setVisibility(View.GONE);
        }

        setIconsVisible(isEditing());

        sessionText.setText(airconState.sessionId);

        int powerIcon = getPowerIcon(airconState.userToken);
        // INVISIBLE keeps the icon's layout space. The icon is hidden when userToken has no mapped
        // image, operationCode is "00", or the setting is unavailable.
        if (powerIcon == 0 || airconState.operationCode.equals("00") || !airconState.powerSaving) {
            powerIconView.setVisibility(View.INVISIBLE);
        } else {
            powerIconView.setVisibility(View.VISIBLE);
            powerIconView.setImageResource(powerIcon);
        }

        // Location "44", the hex form of code 68 stored by sendSettings, hides the power icon even
        // when the checks above showed it.
        if (airconState.location.equals("44")) {
            powerIconView.setVisibility(View.INVISIBLE);
        }

        // The second flag is passed as false, so here only availability and the codes decide the
        // alert icon.
        updateErrorIcon(airconState, airconState.powerSaving, false);

        int statusIcon = getFanSpeedIcon(airconState.country);
        // Same rule as the power icon, keyed on country and flagCodeB.
        if (statusIcon == 0 || airconState.flagCodeB.equals("00") || !airconState.powerSaving) {
            fanSpeedIconView.setVisibility(View.INVISIBLE);
        } else {
            fanSpeedIconView.setVisibility(View.VISIBLE);
            fanSpeedIconView.setImageResource(statusIcon);
        }

        // Availability also gates the settings tab, so an unavailable setting cannot be opened
        // from the tab bar.
        if (airconState.powerSaving) {
            findViewById(ViewIds.settingsTabIcon).setEnabled(true);
            findViewById(ViewIds.settingsTab).setClickable(true);
        } else {
            findViewById(ViewIds.settingsTabIcon).setEnabled(false);
            findViewById(ViewIds.settingsTab).setClickable(false);
        }

        // These two icons are only ever switched on here. A false value leaves whatever visibility
        // the layout or an earlier refresh gave them.
        if (airconState.visible) {
            visibleIcon.setVisibility(View.VISIBLE);
        }
        if (airconState.debugEnabled) {
            debugIcon.setVisibility(View.VISIBLE);
        }

        // Keeps the open fragment in step with the state that was just drawn.
        if (panelOpen) {
            ((BaseFragment) tabPagerAdapter.getEntry(currentTab).getFragment()).onSettingsLoaded(airconState);
        }
    }

    /**
     * Shows or hides the alert icon. flagCodeA "02" with location "43" or "41" and region "05"
     * forces ic_status_04 visible, ignoring both flags. For example, sendSettings with code 67 and
     * mode 3 produces location "43" and region "05". Otherwise the icon follows region, and it is
     * hidden when there is no image, flagCodeA is "00", enabled is false or enabled2 is true.
     */
    void updateErrorIcon(AirconState airconState, boolean enabled, boolean enabled2) {
        if (airconState.flagCodeA.equals("02") && (airconState.location.equals("43") || airconState.location.equals("41")) && "05".equals(airconState.region)) {

            int statusIcon = ImageIds.ic_status_04;

            statusIconView.setVisibility(View.VISIBLE);
            statusIconView.setImageResource(statusIcon);
        } else {
            int statusIcon = getStatusIcon(airconState.region);
            if (statusIcon == 0 || airconState.flagCodeA.equals("00") || !enabled || enabled2) {
                statusIconView.setVisibility(View.INVISIBLE);
            } else {
                statusIconView.setVisibility(View.VISIBLE);
                statusIconView.setImageResource(statusIcon);
            }
        }
    }

    /**
     * Returns 0 for unmapped codes, and callers take 0 to mean that the power icon is hidden.
     */
    protected int getPowerIcon(String temp) {
        switch (temp) {
            case "31":
                return ImageIds.ic_power_31;
            case "33":
                return ImageIds.ic_power_33;
            case "35":
                return ImageIds.ic_power_35;
            case "37":
                return ImageIds.ic_power_37;
            case "38":
                return ImageIds.ic_power_38;
            case "41":
                return ImageIds.ic_power_41;
            default:
                return 0;
        }
    }

    /**
     * "FF" and any unlisted region, including "06", return 0, so the alert icon is hidden for
     * them.
     */
    protected int getStatusIcon(String temp) {
        switch (temp) {
            case "00":
                return ImageIds.ic_status_00;
            case "01":
                return ImageIds.ic_status_01;
            case "02":
                return ImageIds.ic_status_02;
            case "03":
                return ImageIds.ic_status_03;
            case "04":
                return ImageIds.ic_status_04;
            case "05":
                return ImageIds.ic_status_05;
            case "07":
                return ImageIds.ic_status_07;
            case "FF":
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Codes are matched as exact uppercase text, so "0a" or "0f" return 0 and hide the fan speed
     * icon.
     */
    protected int getFanSpeedIcon(String temp) {
        switch (temp) {
            case "0A":
                return ImageIds.ic_fan_speed_0a;
            case "01":
                return ImageIds.ic_fan_speed_01;
            case "02":
                return ImageIds.ic_fan_speed_02;
            case "03":
                return ImageIds.ic_fan_speed_03;
            case "07":
                return ImageIds.ic_fan_speed_07;
            case "08":
                return ImageIds.ic_fan_speed_08;
            case "0F":
                return ImageIds.ic_fan_speed_0f;
            case "FF":
                return 0;
            default:
                return 0;
        }
    }

    protected void showToast() {
        Toast.makeText(this, getString(StringIds.toast_demo), Toast.LENGTH_SHORT).show();
    }

    @Override
    public VendorDeviceState getDeviceInfo() {
        return (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(0);
    }

    /**
     * Returns the fixed "26.0" whatever type and value are passed.
     */
    @Override
    public String getDefaultValue(int type, int value) {
        return "26.0";
    }

    /**
     * Kept as a field so the OK and Cancel handlers can dismiss the dialog. Both set it back to
     * null afterwards.
     */
    AlertDialog errorDialog;

    /**
     * Confirmation dialog for a setting submitted by a fragment. The message combines
     * buildDialogMessage with the formatted value. The back key cancels into an empty listener,
     * but outside touches are ignored. All state changes happen only in the OK handler.
     */
    @Override
    public void sendSettings(final int btValue, final float pwrSaveCount, final int actTimerH) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        LinearLayout errorDialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(LayoutIds2.confirmDialog, null);
        builder.setView(errorDialogLayout);
        builder.setMessage(buildDialogMessage(btValue, formatValueText(btValue, pwrSaveCount, actTimerH), actTimerH));
        errorDialog = builder.create();
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });
        ((Button) errorDialogLayout.findViewById(ViewIds.confirmOkButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPendingValues(btValue, pwrSaveCount, actTimerH);
                AirconState airconState = getSettings();
                // Only code 0x31 (49) leaves the state uninitialized, which makes toRequest send
                // majorCode "31".
                airconState.initialized = btValue != Integer.parseInt("31", 16);
                // targetTemperature holds the resource id of the session format. location becomes
                // two-digit lowercase hex, so 66 gives "42", and protocolVersion is the float's
                // text, so 26.5 gives "26.5". sessionId is then that format applied to "26.5".
                airconState.targetTemperature = getMessageResId(btValue, pwrSaveCount, actTimerH);
                airconState.location = String.format("%02x", btValue);
                airconState.protocolVersion = String.valueOf(pwrSaveCount);
                airconState.sessionId = getString(airconState.targetTemperature, airconState.protocolVersion);
                airconState.retryCount = actTimerH;
                // toRequest reads only initialized, location and retryCount, so availability can
                // be computed before the mode presets below change region, country and userToken.
                airconState.powerSaving = DeviceStatusHelper.isAvailable(getDeviceInfo(), toRequest(airconState));
                // Modes 1 to 3 preset region, country and userToken, which drive the alert, fan
                // and power icons and the getSaved*Code answers. Mode 3 sets region "05", which
                // can trigger the forced alert icon in updateErrorIcon. Any other mode keeps the
                // previous values.
                if (airconState.retryCount == 1) {
                    airconState.region = "00";
                    airconState.country = "01";
                    airconState.userToken = "41";
                } else if (airconState.retryCount == 2) {
                    airconState.region = "01";
                    airconState.country = "01";
                    airconState.userToken = "31";
                } else if (airconState.retryCount == 3) {
                    airconState.region = "05";
                    airconState.country = "01";
                    airconState.userToken = "31";
                }
                // Integer.toHexString gives lowercase hex without padding. Code 66 becomes "42",
                // so its value lands in macAddress, and code 67 becomes "43", so its value lands
                // in ipAddress.
                airconState.firmwareVersion = Integer.toHexString(btValue);

                if (airconState.firmwareVersion.equals("42")) {
                    airconState.macAddress = String.valueOf(pwrSaveCount);
                }
                if (airconState.firmwareVersion.equals("43")) {
                    airconState.ipAddress = String.valueOf(pwrSaveCount);
                }

                // The order is: redraw with the new state, close the dialog, slide the panel away,
                // then post the toast so it shows after this click returns.
                refreshView();
                errorDialog.dismiss();
                errorDialog = null;
                onBackRequested();
                showCenteredToast();
            }
        });

        ((Button) errorDialogLayout.findViewById(ViewIds.confirmCancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                errorDialog = null;
            }
        });
        errorDialog.show();
    }

    @Override
    public void onBackRequested() {
        clearTabSelection();
        findViewById(ViewIds.pager).startAnimation(this.hideAnimation);
        findViewById(ViewIds.pagerContainer).setVisibility(View.INVISIBLE);
        panelOpen = false;
    }

    /**
     * The progress and message hooks from the host interfaces do nothing here, so fragments that
     * call them get no progress or message UI.
     */
    @Override
    public void showProgress(String str) {
    }

    @Override
    public void dismissProgress() {
    }

    @Override
    public void showMessage(String str, BaseActivity.MessageCallback messageCallback) {
    }

    @Override
    public View findButton(int id) {
        return findViewById(id);
    }

    // Row is picked from the first value, column from the second
    protected void updateFanIcon(String model, String serialNumber) {
        // Column from the serial number: empty gives 2, up to 20 gives 0, 21 to 40 gives 1, 41 to
        // 70 gives 2, and above 70 gives 3. Text that is not a number throws
        // NumberFormatException.
        boolean equals = serialNumber.equals("");
        int row = 1;
        int column = 2;
        if (!equals) {
            int parseInt = Integer.parseInt(serialNumber);
            if (parseInt <= 20) {
                column = 0;
            } else if (parseInt <= 40) {
                column = 1;
            } else if (parseInt > 70) {
                column = 3;
            }
        }
        // Row from the model: "129" or up to 11 gives 0, and 12 to 15 keeps 1. Example: model "25"
        // with serial "55" gives row 10 and column 2.
        if (!model.equals("129")) {
            int parseInt = Integer.parseInt(model);
            if (parseInt > 11) {
                if (parseInt > 15) {
                    // Models 16 to 21 map to rows 2 to 7. From 22 on the ranges collapse: 22 to 23
                    // give 8, 25 to 26 give 10, and 28 to 30 give 12. Anything above 39 gives 40.
                    row = parseInt <= 21 ? parseInt - 14
                            : parseInt <= 23 ? 8
                            : parseInt <= 24 ? 9
                            : parseInt <= 26 ? 10
                            : parseInt <= 27 ? 11
                            : parseInt <= 30 ? 12
                            : parseInt <= 31 ? 13
                            : parseInt <= 32 ? 14
                            : parseInt <= 35 ? 15 : parseInt <= 36 ? 16 : parseInt <= 38 ? 17 : parseInt <= 39 ? 18 : 40;
                }
            } else {
                row = 0;
            }
        } else {
            row = 0;
        }
        ((ImageView) findViewById(ViewIds.statusIcon)).setImageResource(ICON_TABLE[row][column]);
    }

    /**
     * Protected so that a subclass can supply another layout. onCreate calls it before any
     * findViewById.
     */
    protected void setLayout() {
        setContentView(LayoutIds.activity_aircon_control);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the widget lookups. The widgets must be bound before
        // setupConfirmButton and refreshView use them.
        super.onCreate(savedInstanceState);
        setLayout();

        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(ViewIds.weatherArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast();
            }
        });

        titleText = (TextView) findViewById(ViewIds.titleText);
        timeText = (TextView) findViewById(ViewIds.timeText);
        modelText = (TextView) findViewById(ViewIds.tempText);
        serialText = (TextView) findViewById(ViewIds.subText);
        sessionText = (TextView) findViewById(ViewIds.modeText);
        subText = (TextView) findViewById(ViewIds.extraText);

        readyIcon = (ImageView) findViewById(ViewIds.filterIcon);
        // The filter icon opens the demo consumables screen of the air conditioner.
        readyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DemoAirConControlActivity.this, DemoConsumeAirConActivity.class));
            }
        });
        timerIcon = (ImageView) findViewById(ViewIds.sideIcon);
        modeIcon = (ImageView) findViewById(ViewIds.humidifierIcon);
        visibleIcon = (ImageView) findViewById(ViewIds.dogIcon);
        debugIcon = (ImageView) findViewById(ViewIds.catIcon);
        labelIcon = (ImageView) findViewById(ViewIds.ecoIcon);

        powerIconView = (ImageView) findViewById(ViewIds.operationIcon);
        statusIconView = (ImageView) findViewById(ViewIds.alertIcon);
        fanSpeedIconView = (ImageView) findViewById(ViewIds.fanSpeedIcon);
        imageView = (ImageView) findViewById(ViewIds.timerIcon);

        textView = (TextView) findViewById(ViewIds.timerText);

        confirmButton = (ImageButton) findViewById(ViewIds.actionButton);
        setupConfirmButton();


        // The insertion order fixes the adapter indexes: 0 control, 1 settings, 2 timer. setupTabs
        // and the tab tags depend on this order.
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        controlFragment = ControlPanelFragment.newInstance(LayoutIds2.controlPanelFragment);
        tabPagerAdapter.addEntry(new TabPagerAdapter.TabEntry(controlFragment, ControlPanelFragment.TAG, ViewIds.controlTab, ViewIds.controlTabIcon));

        demoFragment = jp.co.welrirel.hms.smartlink.demo.ControlPanelFragment.newInstance2(LayoutIds2.settingFragment);
        tabPagerAdapter.addEntry(new TabPagerAdapter.TabEntry(demoFragment, jp.co.welrirel.hms.smartlink.demo.ControlPanelFragment.TAG, ViewIds.settingsTab, ViewIds.settingsTabIcon));

        findViewById(ViewIds.settingsTab).setVisibility(View.VISIBLE);
        timerFragment = TimerListFragment.newInstance(LayoutIds2.timerListFragment);
        tabPagerAdapter.addEntry(new TabPagerAdapter.TabEntry(timerFragment, TimerListFragment.TAG, ViewIds.timerTab, ViewIds.timerTabIcon));

        findViewById(ViewIds.timerTab).setVisibility(View.VISIBLE);

        // Runs only after all three entries exist, since it loops over getCount.
        setupTabs();

        ViewPager viewPager = (UnSwipeableViewPager) findViewById(ViewIds.pager);
        // An offscreen limit equal to the page count keeps every fragment alive, so
        // onSettingsLoaded can reach any tab.
        viewPager.setOffscreenPageLimit(tabPagerAdapter.getCount());
        viewPager.setAdapter(this.tabPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int num1, float num2, int num3) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                AirconState airconState = getSettings();
                // A null state skips every update, so a page change then leaves the tab highlight
                // and panelOpen as they were.
                if (airconState != null) {
                    clearTabSelection();
                    View findViewById = findViewById(tabPagerAdapter.getEntry(i).getPageIndex());
                    findViewById.setSelected(true);
                    ((BaseFragment) tabPagerAdapter.getEntry(i).getFragment()).onSettingsLoaded(airconState);
                    panelOpen = true;
                    currentTab = i;
                }
            }
        });
        // Loaded here and used later by showPager and onBackRequested. Tab clicks can only arrive
        // after onCreate returns.
        this.showAnimation = AnimationUtils.loadAnimation(this, AnimIds.panel_show);
        this.hideAnimation = AnimationUtils.loadAnimation(this, AnimIds.panel_hide);

        // Fixed sample values shown in demo mode
        ((TextView) findViewById(ViewIds.observatoryArea)).setText("\u6771\u4eac");
        ((TextView) findViewById(ViewIds.pointTemperature)).setText("22");
        ((TextView) findViewById(ViewIds.pointHumidity)).setText("58");
        // The timer badge and time are fixed demo values, independent of the state.
        imageView.setVisibility(View.VISIBLE);
        imageView.setSelected(true);
        textView.setVisibility(View.VISIBLE);
        textView.setText("7:00");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the repository each time the screen returns to the front, for example after
        // the consumables or eco graph screens.
        this.refreshView();
    }


    //menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In the inflated menu, only the demo toast item is enabled and eight items are disabled.
        // The eco graph item is left in its inflated state.
        getMenuInflater().inflate(MenuIds.menu_aircon_control, menu);
        menu.findItem(res.ViewIds.menu_demo_toast).setEnabled(true);
        menu.findItem(res.ViewIds.menu_disabled_1).setEnabled(false);
        menu.findItem(res.ViewIds.menu_disabled_2).setEnabled(false);
        menu.findItem(res.ViewIds.menu_disabled_3).setEnabled(false);
        menu.findItem(res.ViewIds.menu_disabled_4).setEnabled(false);
        menu.findItem(res.ViewIds.menu_disabled_5).setEnabled(false);
        menu.findItem(res.ViewIds.menu_disabled_6).setEnabled(false);
        menu.findItem(res.ViewIds.menu_disabled_7).setEnabled(false);
        menu.findItem(res.ViewIds.menu_disabled_8).setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home finishes the activity, and the disabled items are consumed without action.
        // menu_disabled_5 has no branch and reaches the superclass.
        int itemId = menuItem.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == res.ViewIds.menu_demo_toast) {
            showToast();
            return true;
        } else if (itemId == res.ViewIds.menu_disabled_1) {
            return true;
        } else if (itemId == res.ViewIds.menu_disabled_2) {
            return true;
        } else if (itemId == res.ViewIds.menu_eco_graph) {
            openEcoGraph();
            return true;
        } else if (itemId == res.ViewIds.menu_disabled_3) {
            return true;
        } else if (itemId == res.ViewIds.menu_disabled_4) {
            return true;
        } else if (itemId == res.ViewIds.menu_disabled_6) {
            return true;
        } else if (itemId == res.ViewIds.menu_disabled_7) {
            return true;
        } else if (itemId == res.ViewIds.menu_disabled_8) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public String getSavedSwingCode() {
        return getSettings().country;
    }

    @Override
    public String getSavedFanCode() {
        return getSettings().region;
    }

    @Override
    public void onUserAction() {
    }

    /**
     * Called by a fragment to finish an edit. It closes the panel, redraws, then posts the
     * centered toast.
     */
    @Override
    public void saveSettings() {
        onBackRequested();
        refreshView();
        showCenteredToast();
    }

    @Override
    public String getSavedModeCode() {
        return getSettings().userToken;
    }

}
