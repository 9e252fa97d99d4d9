/*
 * Shows and saves the push-notification settings for one appliance, an air conditioner or an air
 * cleaner, passed in by intent. onCreate shows, hides or relabels each settings row from the
 * appliance type, its property frame and its manufacture year. onPostCreate then starts two
 * independent reads: the appliance notice settings through the service helper, whose callback
 * fills the switches and temperature spinners, and the terminal settings through SettingApi, which
 * fill settingsList. Saving is a chain: putAppliance, then on success saveNotificationSettings
 * edits the first terminal entry and calls registerTerminal, whose completion shows a done message
 * or, in pairing mode, a completion dialog. Request errors go through onError3 to
 * handleCommandError on the main-thread handler.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.sytalin.HttpApiClient;
import app.sytalin.PushSettings;
import app.sytalin.SettingApi;

import smartlink.appliance.Appliance;
import common.ArrayIds;
import smartlink.appliance.CountedLabel;
import smartlink.appliance.ErrorCodes;
import common.LayoutIds;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import common.StringIds;
import smartlink.appliance.StringIds2;
import common.ViewIds;

import app.aircon.CompleteDialog;

import aircon.frame.FrameParser;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.apdu.DeviceStatusResponse;

/**
 * Acts as the ResponseCallback for its own SettingApi calls, so onComplete and onError3 receive
 * both the terminal read and the terminal registration, told apart by the command string.
 */
public class NotificationSettingActivity
        extends BaseActivity
        implements HttpApiClient.ResponseCallback {

    /**
     * Created in onCreate on the main thread; view updates from response callbacks are posted
     * through it.
     */
    private Handler handler = null;
    /**
     * Taken from AppModel in onCreate; used for reading and registering the terminal settings.
     */
    protected SettingApi settingApi;

    protected Appliance appliance = null;
    /**
     * True when FrameParser reports the appliance property as a status frame; gates the current
     * device row and the value stored for it on save.
     */
    private boolean statusFrame;
    /**
     * When true the screen is part of pairing: the back key is consumed, the cancel button is
     * hidden and a successful save ends in the completion dialog.
     */
    private boolean pairingDisplay;
    /**
     * Terminal settings parsed from the setting/terminal_GET response; only entry 0 is read and
     * edited. Null until that response arrives.
     */
    private ArrayList settingsList = null;

    private Spinner highSpinner;
    private Spinner lowSpinner;

    /**
     * Replaced with filtered adapters when the other spinner changes, so these may not hold the
     * full temperature list.
     */
    private ArrayAdapter highAdapter;
    private ArrayAdapter lowAdapter;
    
    /**
     * Loaded from the server by parseNoticeSettings and pushed onto the switches through the
     * handler.
     */
    private boolean watchEnabled = false;
    private boolean airCleanerNotify = false;
    private boolean humanNotify = false;
    private boolean airConNotify = false;
    private boolean weatherNotify = false;
    /**
     * 0 or 1 as last read from the server; saveSettings compares the advertising switch against
     * it.
     */
    private int advertisingFlag = 0;
    /**
     * Set at the end of onCreate; decides whether the advertising row is shown and is passed to
     * the appliance read.
     */
    private boolean featureEnabled = false;
    private boolean remoconNotify = false;

    /**
     * Server param for each temperature watch, or the no-settings text when the server sent an
     * empty param; sent back unchanged when the watch switch is off.
     */
    private String highParam = "";
    private String lowParam = "";

    /**
     * Each of the set...Checked helpers skips the update when the switch is not found in the
     * layout.
     */
    private void setAirCleanerNotifyChecked(boolean b) {
        SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.air_cleaner_notify_switch);
        if (sw != null) {
            sw.setChecked(b);
        }
    }

    /**
     * Second step of saving, run from WeatherSettingCallback after putAppliance succeeds.
     * settingsList must already hold the terminal list; entry 0 is edited in place from the
     * switches, with rows that don't apply to this appliance forced to false. Its JSON is then
     * split into the update object and the status-change array for registerTerminal, and passing
     * this as callback makes the result arrive in onComplete as setting/terminal.
     */
    private void saveNotificationSettings() {
        PushSettings setting = (PushSettings) settingsList.get(0);

        // The current device switch applies only to status-frame appliances; otherwise false is
        // stored whatever the switch shows.
        if(statusFrame){
            SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.current_device_switch);
            if (sw != null) {
                setting.setCurrentOnDevice(sw.isChecked());
            }
        }else{
            setting.setCurrentOnDevice(false);
        }

        // The off-device value comes from the remocon switch, which onCreate shows only for air
        // conditioners.
        if("AIR_CON".equals(appliance.applianceType)){
            SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.remocon_notify_switch);
            if (sw != null) {
                setting.setCurrentOffDevice(sw.isChecked());
            }
        }else{
            setting.setCurrentOffDevice(false);
        }

        SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.current_box_switch);
        if (sw != null) {
            setting.setCurrentBox(sw.isChecked());
        }

        // The changed-device value reads the weather switch only under the same check that makes
        // that row visible in onCreate.
        if(isAirConNoticeSupported()){
            sw = (SwitchCompat)findViewById(ViewIds.weather_notify_switch);
            if (sw != null) {
                setting.setCurrentChangedDevice(sw.isChecked());
            }
        }else{
            setting.setCurrentChangedDevice(false);
        }

        JSONObject updateNotification = new JSONObject();
        JSONObject registTime = new JSONObject();
        JSONArray changeNotification = new JSONArray();
        // A JSON failure reports PARSE_ERROR with -1, which handleCommandError shows as the
        // generic message, and registration is skipped.
        try {
            JSONObject json = setting.toJson();
            updateNotification = json.getJSONObject("notifySettingUpdate");
            changeNotification = json.getJSONArray("notifyStatusChange");
        } catch (JSONException e) {
            e.printStackTrace();
            onError3("setting/terminal", -1, ErrorCodes.PARSE_ERROR);
            return;
        }

        settingApi.registerTerminal(
                AppModel.getInstance().getAppInfo(),
                setting.getName(),
                setting.getOs(),
                setting.getOsVersion(),
                setting.getPushId(),
                updateNotification,
                changeNotification,
                this, true
        );
    }

    private void setAirConNotifyChecked(boolean b) {
        SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.air_con_notify_switch);
        if (sw != null) {
            sw.setChecked(b);
        }
    }

    private void setCurrentBoxChecked(boolean b) {
        SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.current_box_switch);
        if (sw != null) {
            sw.setChecked(b);
        }
    }

    private void setCurrentDeviceChecked(boolean b) {
        SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.current_device_switch);
        if (sw != null) {
            sw.setChecked(b);
        }
    }

    private void setHumanNotifyChecked(boolean b) {
        SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.human_notify_switch);
        if (sw != null) {
            sw.setChecked(b);
        }
    }

    private void setRemoconNotifyChecked(boolean b) {
        SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.remocon_notify_switch);
        if (sw != null) {
            sw.setChecked(b);
        }
    }

    /**
     * Enables both spinners only while the watch switch is on. Values are matched with the degree
     * mark appended because the spinner labels carry it, so a param of 25 is looked up as 25
     * followed by the mark. Nothing changes when the watch switch is not found.
     */
    private void setWatchSettings(boolean b, String high, String low) {
        SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.watch_switch);
        if (sw != null) {
            sw.setChecked(b);
            highSpinner.setEnabled(b);
            lowSpinner.setEnabled(b);
            
            int highIdx = highAdapter.getPosition(high + getString(StringIds.SK_MARK_DEGREE));
            int lowIdx = lowAdapter.getPosition(low + getString(StringIds.SK_MARK_DEGREE));
            highSpinner.setSelection(highIdx);
            lowSpinner.setSelection(lowIdx);
        }
    }

    private void setWeatherNotifyChecked(boolean b) {
        SwitchCompat sw = (SwitchCompat)findViewById(ViewIds.weather_notify_switch);
        if (sw != null) {
            sw.setChecked(b);
        }
    }

    /**
     * Used when no terminal id is stored; the screen is left once the message is dismissed.
     */
    private void showFailureMessage() {
        showMessage(
                getString(StringIds.SK_FAILURE_SAVE_MESSAGE),
                new MessageCallback() {
                    @Override
                    public void onDismissed(int which) {
                        exitScreen();
                    }
                }
        );

    }

    /**
     * Only the current device and box switches come from the terminal settings; the other switches
     * are filled from the appliance notice settings. Runs on the handler after settingsList is
     * parsed.
     */
    private void applySettingsToViews() {
        PushSettings setting = (PushSettings) settingsList.get(0);

        if(statusFrame){
            setCurrentDeviceChecked(setting.isEnabledForCurrentDevice());
        }
        setCurrentBoxChecked(setting.hasCurrentBox());
    }

    /**
     * Fills the caller's intent with the action and the extras that onCreate reads back, the
     * appliance parcel and the pairing flag, plus the appliance key.
     */
    public static Intent buildIntent(Intent intent, Appliance appliance, boolean pairingDisplay) {

        intent.setAction("jp.co.welrirel.hms.smartlink.NOTIFICATION_SETTING");
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("APPLIANCE", appliance);
        intent.putExtra("pairing_display", pairingDisplay);

        return intent;
    }

    /**
     * Rebuilds the low list so it cannot hold the temperature chosen as high. The high choice is
     * located in the full list; at position 0 the full list is kept, otherwise the list is the
     * no-settings entry followed by 40 down to 0 degrees, skipping the one whose counter equals
     * that position. For example, high at position 3: counter 1, 2, 3 meets 40, 39, 38, so 38 is
     * left out.
     */
    private void updateLowSpinner() {
        String currentLow = (String)lowSpinner.getSelectedItem();
        ArrayList items =  new ArrayList();
        
        
        lowAdapter = new ArrayAdapter(this, LayoutIds.app_row_spinner, getResources().getStringArray(ArrayIds.layoutIdFour));
        int selectedHigh = lowAdapter.getPosition((String)highSpinner.getSelectedItem());

        if (selectedHigh != 0){
            items.add(getString(StringIds.SK_NO_SETTINGS));

            int selectedHighOffset = 0;
            for(int i=40;i>=0;i--){
                selectedHighOffset++;
                if (selectedHighOffset != selectedHigh) {
                    items.add(String.valueOf(i) + getString(StringIds.SK_MARK_DEGREE));
                }
            }
            lowAdapter = new ArrayAdapter(this, LayoutIds.app_row_spinner, items);
        }
        
        // getPosition gives -1 when the previous low choice is no longer in the new list.
        int currentPosition = lowAdapter.getPosition(currentLow);
        
        lowSpinner = (Spinner) findViewById(ViewIds.low_temperature_spinner);
        lowSpinner.setAdapter(lowAdapter);
        lowSpinner.setSelection(currentPosition);
        // Setting the adapter makes the spinner fire onItemSelected afterwards; clearing focusable
        // makes that call only re-arm the listener instead of rebuilding the high list, which
        // would otherwise bounce back and forth between the two spinners.
        lowSpinner.setFocusable(false);
    }

    /**
     * Mirror of updateLowSpinner: removes the low choice from the high list with the same counter
     * rule.
     */
    private void updateHighSpinner() {

        String currentHigh = (String)highSpinner.getSelectedItem();
        ArrayList items =  new ArrayList();
                
        highAdapter = new ArrayAdapter(this, LayoutIds.app_row_spinner, getResources().getStringArray(ArrayIds.layoutIdFour));
        int selectedLow = highAdapter.getPosition((String) lowSpinner.getSelectedItem());

        if (selectedLow != 0) {
            items.add(getString(StringIds.SK_NO_SETTINGS));

            int selectedLowOffset = 0;
            for(int i=40;i>=0;i--){
                selectedLowOffset++;
                if (selectedLowOffset != selectedLow) {
                    items.add(String.valueOf(i) + getString(StringIds.SK_MARK_DEGREE));
                }
            }

            highAdapter = new ArrayAdapter(this, LayoutIds.app_row_spinner, items);
        }
        
        int currentPosition = highAdapter.getPosition(currentHigh);
        
        highSpinner = (Spinner) findViewById(ViewIds.high_temperature_spinner);
        highSpinner.setAdapter(highAdapter);
        highSpinner.setSelection(currentPosition);
        highSpinner.setFocusable(false);
    }

    /**
     * Turns a spinner label into the bare value sent to the server: null gives an empty string, an
     * empty string is returned as is, and the degree mark is removed, so 25 plus the mark becomes
     * 25.
     */
    private String stripUnit(String param) {
        if (param == null) return "";

        if (param.isEmpty()) {
            return param;
        }
        return param.replace(getString(StringIds.SK_MARK_DEGREE), "");
    }

    /**
     * spinnerVisible is the watch switch value from saveSettings. When it is 1, count is 1 and the
     * label is the selected temperature without its mark, or empty when the selection sits at
     * index 0 of the full list. Otherwise count is 0 and the stored server param is kept. The full
     * adapter is passed in so index 0 means the same entry whichever filtered list the spinner
     * shows.
     */
    private CountedLabel buildCountedLabel(ArrayAdapter adapter, Spinner spinner, String spinnerVisible, String setting) {
        CountedLabel label = new CountedLabel();
        String selectedTemperature = (String) spinner.getSelectedItem();

        int selectedTemperatureIndex = adapter.getPosition(selectedTemperature);

        if ("1".equals(spinnerVisible)) {
            label.count = 1;
            label.label = selectedTemperatureIndex == 0 ? "" : stripUnit(selectedTemperature);
        } else {
            label.count = 0;
            label.label = setting;
        }
        return label;
    }

    /**
     * Reads the appliance notice settings. The terminal id is stored per account serial and the
     * appliance id per appliance index; a terminal id of 0 is logged and no request is sent,
     * leaving the switches at their defaults. The answer goes to NoticeSettingCallback.
     */
    private void fetchApplianceInfo() {
        AppModel model = AppModel.getInstance();
        int terminalId = PrefStore.getTerminalId(this,model.getAccountInfo().getSerial());
        String accountId = model.getAccountInfo().getAddress();

        if (terminalId == 0) {
            if (Logger.errorEnabled)
            {
                Logger.error(getClass(), "terminalId: " + terminalId);
            }
            return;
        }

        int appId = PrefStore.getApplianceId(this, appliance.index);

        AppModel.getInstance().getServiceHelper().getAppliance(
                accountId,
                String.valueOf(terminalId),
                String.valueOf(appId),
                featureEnabled,
                new NoticeSettingCallback());
    }

    /**
     * Callback for putAppliance in saveSettings: success continues the save with
     * saveNotificationSettings, failure is logged and handed to the activity's onError3, which
     * dismisses progress and shows the error.
     */
    private class WeatherSettingCallback implements SmartLinkClient.ApiCallback {
        private final int terminalId;
        private final int deviceId;
        private final boolean flag;

        private WeatherSettingCallback(int terminalId, int deviceId, boolean flag) {
            this.terminalId = terminalId;
            this.deviceId = deviceId;
            this.flag = flag;
        }

        @Override
        public void onError3(String command, int errorCode, String errorType) {

            if (Logger.errorEnabled) {
                Logger.error(getClass(), "weather setting failed:" + command);
            }

            NotificationSettingActivity.this.onError3(command, errorCode, errorType);
        }

        @Override
        public void onComplete(String command, JSONObject json) {

            if (Logger.debugEnabled) {
                Logger.error(getClass(), "onComplete command : " + command);
                if(json != null) {
                    Logger.error(getClass(), "onComplete json : " + json.toString());
                }
            }

            // Terminal registration starts only after the appliance settings are stored, so a
            // failed first step never reaches registerTerminal.
            saveNotificationSettings();
        }
    }

    /**
     * Shows the progress dialog that onComplete or onError3 dismisses; the result returns to this
     * activity as setting/terminal_GET.
     */
    private void requestTerminalSettings() {
        if (Logger.debugEnabled) Logger.debug(getClass(), "おしらせ設定(端末情報)取得要求実行");
        showProgress(getString(StringIds.SK_MESSAGE_GET));
        settingApi.getTerminal(
                null, AppModel.getInstance().getAppInfo(), null, this);
    }

    /**
     * Air cleaners read the flag from the parsed DeviceStatusResponse; other types ask FrameParser
     * for the option flag in the same property string.
     */
    private boolean isFeatureEnabled() {
        if ("AIR_CLEANER".equals(appliance.applianceType)) {
            DeviceStatusResponse response = DeviceStatusResponse.fromString(appliance.readProperty());
            return response.isFlagD();
        } else {
            return FrameParser.hasOptionFlag(appliance.readProperty());
        }
    }
    /**
     * True only for air cleaners whose status response reports the flag; decides whether the human
     * row is shown for them.
     */
    private boolean isCleanerOptionEnabled(){
        DeviceStatusResponse response = DeviceStatusResponse.fromString(appliance.readProperty());
        return response.isFlagDFlag() && "AIR_CLEANER".equals(appliance.applianceType);
    }

    /**
     * Requires both command type 0x17 in the property frame and the air conditioner type; guards
     * the weather row when building the screen, when loading and in both save steps.
     */
    private boolean isAirConNoticeSupported(){
        return FrameParser.getCommandType(appliance.readProperty()) == 0x17
                && "AIR_CON".equals(appliance.applianceType);
    }

    /**
     * Receives the appliance read started by fetchApplianceInfo and copies its values into the
     * activity fields, then onto the views.
     */
    private class NoticeSettingCallback implements SmartLinkClient.ApiCallback {

        /**
         * Each notification_list entry maps a name to a switch field, value 1 meaning on; unknown
         * names are skipped, and names absent from the list leave their field unchanged.
         */
        private void parseNoticeSettings(JSONObject json) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), String.format("completeGetNotice json:" + json.toString()));
            }

            // NotificationList
            try {
                JSONArray notificationList = json.getJSONArray("notification_list");
                for (int i = 0; i < notificationList.length(); i++) {
                    JSONObject info = notificationList.getJSONObject(i);
                    boolean checked = info.getInt("value") == 1;
                    switch (info.getString("name")) {
                        case "air_cleaner":
                            airCleanerNotify = checked;
                            break;
                        case "human":
                            humanNotify = checked;
                            break;
                        case "air_conditioner":
                            airConNotify = checked;
                            break;
                        case "weather":
                            weatherNotify = checked;
                            break;
                        case "remocon":
                            remoconNotify = checked;
                            break;
                    }
                }
                // A missing advertising key counts as 0, so saveSettings treats a switch turned on
                // as a change.
                if (json.has("advertising")) {
                    advertisingFlag = (json.getInt("advertising") == 1) ? 1 : 0;
                } else {
                    advertisingFlag = 0;
                }

                // Watchlist
                if (json.has("watch_list")) {
                    // Reached only when watch_list exists; otherwise watchEnabled and both params
                    // keep their earlier values.
                    JSONArray watch_list = json.getJSONArray("watch_list");

                    boolean temperatureHigh = false;
                    boolean temperatureLow = false;

                    for (int i = 0; i < watch_list.length(); i++) {
                        JSONObject info = watch_list.getJSONObject(i);

                        switch (info.getString("name")) {
                            case "temperature_high":
                                temperatureHigh = Integer.parseInt(info.getString("value")) == 1;
                                highParam = "".equals(info.getString("param")) ? getString(StringIds.SK_NO_SETTINGS) : info.getString("param");
                                break;
                            case "temperature_low":
                                temperatureLow = Integer.parseInt(info.getString("value")) == 1;
                                lowParam = "".equals(info.getString("param")) ? getString(StringIds.SK_NO_SETTINGS) : info.getString("param");
                                break;
                        }
                    }
                    // The watch counts as on only when both high and low have value 1; one alone
                    // leaves the switch off.
                    if (temperatureHigh && temperatureLow) {
                        watchEnabled = true;
                    } else {
                        watchEnabled = false;
                    }
                }

                // View updates are posted to the handler; the weather switch is only set where its
                // row is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setWatchSettings(watchEnabled, highParam, lowParam);
                        setAirCleanerNotifyChecked(airCleanerNotify);
                        setHumanNotifyChecked(humanNotify);
                        setAirConNotifyChecked(airConNotify);
                        setRemoconNotifyChecked(remoconNotify);
                        if(isAirConNoticeSupported()){
                            setWeatherNotifyChecked(weatherNotify);
                        }
                        setAdvertisingChecked(advertisingFlag);
                    }
                });
            } catch (JSONException e) {
                // On a JSON error, fields already parsed keep their new values but nothing is
                // posted, so the views stay at their defaults and no message is shown.
                e.printStackTrace();
            }
        }

        @Override
        public void onError3(String command, int errorCode, String errorType) {
            if (Logger.errorEnabled) {
                Logger.error(getClass(), "notice setting failed:" + command);
            }

            NotificationSettingActivity.this.onError3(command, errorCode, errorType);
        }

        @Override
        public void onComplete(String command, JSONObject json) {
            // Only appliance_get is handled; any other command is just logged.
            if (command.equals("appliance_get")) {
                parseNoticeSettings(json);
            } else {
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), "Not support command:" + command);
                }
            }
        }
    }

    /**
     * Flag 1 turns the switch on, any other value turns it off.
     */
    private void setAdvertisingChecked(int flag) {
        SwitchCompat tv = (SwitchCompat) findViewById(ViewIds.advertising_switch);
        tv.setChecked((flag == 1) ? true : false);
    }

    /**
     * First step of saving, run from the save button after the progress dialog is shown. Values
     * for hidden rows are passed as null (advertising uses -1). Air cleaners send their switch
     * flag and, when it is on, a CountedLabel with count 1; other types send the air con switch
     * instead. The request goes to putAppliance with WeatherSettingCallback, which continues with
     * saveNotificationSettings.
     */
    private void saveSettings() {
        SwitchCompat watchSwitch = (SwitchCompat) findViewById(ViewIds.watch_switch);
        View watchLayout = findViewById(ViewIds.watch_layout);
        // 1 or 0 from the watch switch while the watch row is visible, else null;
        // buildCountedLabel also uses it to decide whether the spinner choices are sent.
        final String watchEnabledValue = ((watchLayout.getVisibility() == View.VISIBLE)) ? (watchSwitch.isChecked() ? "1" : "0") : null;

        SwitchCompat switchAirCon = (SwitchCompat) findViewById(ViewIds.air_con_notify_switch);
        SwitchCompat switchAirCleaner = (SwitchCompat) findViewById(ViewIds.air_cleaner_notify_switch);
        final String airConValue;
        final String airCleanerFlag;
        final CountedLabel airCleanerValue;



        if("AIR_CLEANER".equals(appliance.applianceType)) {
            airConValue = null;
            if (switchAirCleaner.isChecked()) {
                airCleanerValue = new CountedLabel();
                airCleanerValue.count = 1;
                airCleanerFlag = "1";
            } else {
                airCleanerFlag = "0";
                airCleanerValue = null;
            }
        } else {
            airCleanerFlag = null;
            airCleanerValue = null;
            airConValue = switchAirCon.isChecked() ? "1" : "0";
        }

        SwitchCompat SwitchHumanValue = (SwitchCompat) findViewById(ViewIds.human_notify_switch);
        final String humanValue = (findViewById(ViewIds.human_notify_layout).getVisibility() == View.VISIBLE) ?
                SwitchHumanValue.isChecked() ? "1" : "0" :
                null;
        SwitchCompat SwitchRemoconValue = (SwitchCompat) findViewById(ViewIds.remocon_notify_switch);
        final String remoconValue = (findViewById(ViewIds.remocon_notify_layout).getVisibility() == View.VISIBLE) ?
                SwitchRemoconValue.isChecked() ? "1" : "0" :
                null;

        int advertisingValue = -1;
        if ( featureEnabled ) {
            SwitchCompat switcAdvertising = (SwitchCompat) findViewById(ViewIds.advertising_switch);
            int advertisingTmp = switcAdvertising.isChecked() ? 1 : 0;

            if( advertisingTmp != advertisingFlag ) {
                //advertisingあり　且つ値が変わっている場合のみ設定する。advertisingなしは-1を保持。
                advertisingValue = advertisingTmp;

            }
        }
        // A fresh full-list adapter gives buildCountedLabel stable positions even when the
        // spinners hold filtered lists.
        ArrayAdapter defaultAdapter = new ArrayAdapter(this, LayoutIds.app_row_spinner, getResources().getStringArray(ArrayIds.layoutIdFour));
        final CountedLabel highLabel;
        final CountedLabel lowLabel;

        if (watchLayout.getVisibility() == View.VISIBLE) {
            highLabel = buildCountedLabel(defaultAdapter, highSpinner, watchEnabledValue, highParam);
            lowLabel = buildCountedLabel(defaultAdapter, lowSpinner, watchEnabledValue, lowParam);
        } else {
            highLabel = null;
            lowLabel = null;
        }


        final String airConOnTimerValue;
        if(isAirConNoticeSupported()){
            SwitchCompat SwitchAirConOnTimerValue = (SwitchCompat) findViewById(ViewIds.weather_notify_switch);
            // Falls back to 0 when the weather switch is not found in the layout.
            airConOnTimerValue = (SwitchAirConOnTimerValue != null)?  SwitchAirConOnTimerValue.isChecked() ? "1" : "0" : "0";
        }else{
            airConOnTimerValue = null;
        }



        AppModel model = AppModel.getInstance();
        int terminalId = PrefStore.getTerminalId(this,model.getAccountInfo().getSerial());
        String accountId = model.getAccountInfo().getAddress();
        // Without a stored terminal id nothing is sent; the progress dialog is closed and the
        // failure message leads out of the screen.
        if (terminalId == 0) {
            if (Logger.errorEnabled)
            {
                Logger.error(getClass(), "terminalId: " + terminalId);
            }
            dismissProgress();
            showFailureMessage();
            return;
        }

        int appId = PrefStore.getApplianceId(this, appliance.index);

        AppModel.getInstance().getServiceHelper().putAppliance(
                accountId,
                String.valueOf(terminalId),
                String.valueOf(appId),
                remoconValue,
                airConOnTimerValue,
                watchEnabledValue,
                airCleanerFlag,
                humanValue,
                airConValue,
                highLabel,
                lowLabel,
                airCleanerValue,
                advertisingValue,
                new WeatherSettingCallback(terminalId, appId, false)
        );
    }

    /**
     * The tag check keeps a second dialog from being added while one is already in the fragment
     * manager. The dialog cannot be cancelled, so it closes through its button, handled by
     * CompleteDialogHandler.
     */
    protected void showCompleteDialog() {
        final String title = getString(StringIds.SK_SETTINGS_DEFINED_SMARTPHONE);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("COMPLETE_DIALOG");
        if (fragment == null) {
            CompleteDialog.CompleteDialogBuilder builder = new CompleteDialog.CompleteDialogBuilder();

            builder.setCancelable(false)
                    .setTitle(title)
                    .setMessage(getString(StringIds.SK_SETTINGS_DEFINED_SMARTPHONE_MESSAGE))
                    .setPositiveButton(getString(StringIds.SK_FINISH));

            CompleteDialog dialog = builder.build(null, 1);
            dialog.setListener(new CompleteDialogHandler(dialog));

            dialog.show(getSupportFragmentManager(), "COMPLETE_DIALOG");
        }
    }

    /**
     * Listener for the pairing completion dialog; only the button click does anything.
     */
    private class CompleteDialogHandler
            implements CompleteDialog.Listener {

        CompleteDialog dialog;

        private CompleteDialogHandler(CompleteDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Clears the dialog reference so a repeated call dismisses only once, then finishes the
         * activity.
         */
        private void dismissAndFinish() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            finish();
        }

        @Override
        public void onShow(String tag) {
        }

        @Override
        public void onCancel(String tag) {
        }

        @Override
        public void onButtonClick(int result, String tag) {
            // Positive button: opens the appliance list, pauses 100 ms, then opens a support page
            // in a viewer chosen by appliance type. Any other button only opens the list. Both
            // paths then dismiss and finish.
            if (result == DialogInterface.BUTTON_POSITIVE) {
                ScreenNavigator.getInstance().openApplianceListMode2(null);

                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }

                Intent in = null;
                if ("AIR_CON".equals(appliance.applianceType)) {
                    in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/support/air_con/cloud/cloud01_02_2.html"));
                } else {
                    in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/support/air_purifier/cloud/cloud01_02_2.html"));
                }
                startActivity(in);
            } else {
                ScreenNavigator.getInstance().openApplianceListMode2(null);
            }
            dismissAndFinish();
        }

        @Override
        public void onDismiss(String tag) {
        }
    }

    /**
     * Final step of a successful save, posted from onComplete for setting/terminal.
     */
    private void onSettingSaved() {
        if (pairingDisplay) {
            showCompleteDialog();
        } else {
            showMessage(getString(StringIds2.settingCompleted), new MessageCallback() {
                @Override
                public void onDismissed(int which) {
                    exitScreen();
                }
            });
        }
    }

    /**
     * In pairing mode the appliance list is opened first; the activity finishes in both modes.
     */
    private void exitScreen() {
        if (pairingDisplay) {
            ScreenNavigator.getInstance().openApplianceListMode2(null);
        }
        finish();
    }

    /**
     * Picks the message from errorType only when error is -1; any other code gets the generic
     * message with the code logged. REPAIRING sets pendingStateFlag, so dismissing the message
     * clears the flag and opens the appliance list in mode 3; all other cases leave through
     * exitScreen. PARSE_ERROR falls into the generic branch.
     */
    protected void handleCommandError(final String command, int error, String errorType) {
        String message;
        if (error == -1) {
            if (errorType.equals(ErrorCodes.CONDITION_FAILED)) {
                message = getString(StringIds.SK_ERROR_CONDITION_FAILED_MESSAGE);
                if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds.SK_ERROR_CONDITION_FAILED_MESSAGE));
            } else if (errorType.equals(ErrorCodes.USER_NOT_FOUND)) {
                message = getString(StringIds.SK_ERROR_USER_NOTFOUND_MESSAGE);
                if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds.SK_ERROR_USER_NOTFOUND_MESSAGE));
            } else if (errorType.equals(ErrorCodes.REPAIRING)) {
                message = getString(StringIds.REPAIRING_MESSAGE2);
                if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds.REPAIRING_MESSAGE2));
                pendingStateFlag = true;
            } else {
                message = getString(StringIds.SK_ERROR_GENERIC_MESSAGE);
                if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds.SK_ERROR_GENERIC_MESSAGE));
            }
        } else {
            message = getString(StringIds.SK_ERROR_GENERIC_MESSAGE);
            if (Logger.errorEnabled)
                Logger.error(getClass(), getString(StringIds.SK_ERROR_GENERIC_MESSAGE) + "  getErrorCode:" + error);
        }
        showMessage(
                message,
                new MessageCallback() {
                    @Override
                    public void onDismissed(int i) {
                        if (pendingStateFlag) {
                            pendingStateFlag = false;
                            ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
                        } else {
                            exitScreen();
                        }
                    }
                });
    }

    /**
     * Posts to the handler so dismissing progress and showing the message run on the main thread
     * where the handler was created.
     */
    @Override
    public void onError3(final String command, final int error, final String errorType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                handleCommandError(command, error, errorType);
            }
        });
    }

    /**
     * Dismisses progress for any command, then dispatches: setting/terminal_GET parses the
     * terminal list and loads it into the switches, while setting/terminal means registration
     * finished and onSettingSaved runs. A compareTo result of 0 is a plain string equality test.
     */
    @Override
    public void onComplete(final String command, JSONObject jsonObject) {

        if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete");

        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });

        try {
            if (command.compareTo("setting/terminal_GET") == 0) {
                settingsList = SettingApi.parseTerminalList(jsonObject);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applySettingsToViews();
                    }
                });
            } else if (command.compareTo("setting/terminal") == 0) {
                handler.post(() -> onSettingSaved());
            } else {
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), "Not support command:" + command);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException from parsing the terminal list becomes PARSE_ERROR with -1, shown as
            // the generic message.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleCommandError(command, -1, ErrorCodes.PARSE_ERROR);
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While pairing, the back key press is consumed so back does not leave the screen; in
        // other modes it is passed on.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (pairingDisplay) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds the rows for this appliance; their values are filled later by the requests started in
     * onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onCreate <<");

        // When the base activity reports a redirect, the rest of setup is skipped; onPostCreate
        // checks the same flag and sends no requests.
        if (isRedirected()) {
            return;
        }

        setContentView(LayoutIds.app_activity_notification_setting);

        handler = new Handler();

        settingApi = AppModel.getInstance().getSpecRepository();

        Intent intent = getIntent();
        boolean exit;

        // After recreation the appliance and pairing flag come from the keys written by
        // onSaveInstanceState; on first launch they come from the extras set by buildIntent, and
        // only then is the appliance made the current device in AppModel.
        if( savedInstanceState != null ) {
            appliance = savedInstanceState.getParcelable("APPLIANCE");
            exit = savedInstanceState.getBoolean("PAIRING_DISPLAY");
        } else {
            intent.getStringExtra("appliance_id");
            appliance = intent.getParcelableExtra("APPLIANCE");
            AppModel.getInstance().setCurrentDevice(appliance);

            exit = intent.getBooleanExtra("pairing_display", false);
        }

        pairingDisplay = exit;
        statusFrame = FrameParser.isStatusFrame(appliance.readProperty());

        View airConTimerView = (View) findViewById(ViewIds.current_device_layout);


        // The current device row is for air conditioners with a status frame; extended data equal
        // to 1 swaps in the alternative title and description.
        if(statusFrame && "AIR_CON".equals(appliance.applianceType)){
            airConTimerView.setVisibility(View.VISIBLE);
            int extend = FrameParser.hasExtendedData(appliance.readProperty());
            if (extend == 1) {
                TextView tv = (TextView) findViewById(ViewIds.current_device_title);
                tv.setText(StringIds.SK_CURRENT_DEVICE_TITLE_ALT);
                TextView tvs = (TextView) findViewById(ViewIds.current_device_description);
                tvs.setText(StringIds.SK_CURRENT_DEVICE_DESCRIPTION_ALT);
            }

            SwitchCompat switchHuman = (SwitchCompat)findViewById(ViewIds.current_device_switch);
        }else {
            airConTimerView.setVisibility(View.GONE);
        }

        View viewId28 = (View)findViewById(ViewIds.air_cleaner_notify_layout);
        View viewId29 = (View)findViewById(ViewIds.air_con_notify_layout);

        // Exactly one of the air cleaner and air con switch rows is shown, matching the branch
        // saveSettings takes.
        if ("AIR_CLEANER".equals(appliance.applianceType)) {
            viewId28.setVisibility(View.VISIBLE);
            viewId29.setVisibility(View.GONE);
        } else {
            viewId28.setVisibility(View.GONE);
            viewId29.setVisibility(View.VISIBLE);
        }

        View remoconLayout = (View)findViewById(ViewIds.remocon_notify_layout);

        // Remocon row for air conditioners only; a manufacture year parsing to 18 or more swaps in
        // the new title and description.
        if ("AIR_CON".equals(appliance.applianceType)) {
            remoconLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView)findViewById(ViewIds.remocon_notify_title);
            TextView tv2 = (TextView)findViewById(ViewIds.remocon_notify_description);
            if (Integer.parseInt(appliance.resolveManufactureYear()) >= 18) {
                tv.setText(getString(StringIds.SK_REMOCON_NOTIFY_TITLE_NEW));
                tv2.setText(getString(StringIds.SK_REMOCON_NOTIFY_DESCRIPTION_NEW));
            }
            SwitchCompat remoconSwitch = (SwitchCompat) findViewById(ViewIds.remocon_notify_switch);
        } else {
            remoconLayout.setVisibility(View.GONE);
        }

        View watchLayout = (View)findViewById(ViewIds.watch_layout);

        // Both spinners start from the same full temperature list and share the dropdown row
        // layout.
        highAdapter = new ArrayAdapter(this, LayoutIds.app_row_spinner, getResources().getStringArray(ArrayIds.layoutIdFour));
        highAdapter.setDropDownViewResource(LayoutIds.app_row_spinner_dropdown);
        lowAdapter = new ArrayAdapter(this, LayoutIds.app_row_spinner, getResources().getStringArray(ArrayIds.layoutIdFour));
        lowAdapter.setDropDownViewResource(LayoutIds.app_row_spinner_dropdown);
        highSpinner = (Spinner) findViewById(ViewIds.high_temperature_spinner);
        highSpinner.setAdapter(highAdapter);
        lowSpinner = (Spinner) findViewById(ViewIds.low_temperature_spinner);
        lowSpinner.setAdapter(lowAdapter);
        TextView tv3 = (TextView) findViewById(ViewIds.watch_title);

        // Air cleaners always get the watch row with the count title; other types get it with the
        // operate title only for a manufacture year of 18 or more.
        if ("AIR_CLEANER".equals(appliance.applianceType)) {
            watchLayout.setVisibility(View.VISIBLE);
            tv3.setText(StringIds.SK_WATCH_COUNT_SETTING);
        } else {
            if (Integer.parseInt(appliance.resolveManufactureYear()) < 18) {
                watchLayout.setVisibility(View.GONE);
            } else {
                watchLayout.setVisibility(View.VISIBLE);
                tv3.setText(StringIds.SK_WATCH_OPERATE_SETTING);
            }
        }

        // Spinner and switch listeners are attached only when the watch row is shown.
        if(watchLayout.getVisibility() == View.VISIBLE){
            
            highSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                    if (!highSpinner.isFocusable()) {
                        highSpinner.setFocusable(true);
                    } else {
                        updateLowSpinner();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView adapterView) {

                }
            });
            // Starts non-focusable so the first onItemSelected after setAdapter only re-arms the
            // listener instead of rebuilding the low list.
            highSpinner.setFocusable(false);
    
            lowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                    if (!lowSpinner.isFocusable()) {
                        lowSpinner.setFocusable(true);
                    } else {
                        updateHighSpinner();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView adapterView) {

                }
            });
            lowSpinner.setFocusable(false);

            // The spinners start disabled until the switch is turned on or server values arrive.
            setWatchSettings(false, "", "");
            
            SwitchCompat watchSwitch = (SwitchCompat)findViewById(ViewIds.watch_switch);
            // Turning the switch on or off enables or disables both spinners through
            // setWatchSettings.
            watchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                    setWatchSettings(check, "", "");
                }
            });
        }

        View humanView = (View)findViewById(ViewIds.human_notify_layout);
        TextView tvh = (TextView) findViewById(ViewIds.human_notify_title);
        // Human row: air cleaners need the cleaner option flag; other types need a manufacture
        // year of 18 or more and hasBit7 true for the property frame.
        if ("AIR_CLEANER".equals(appliance.applianceType)) {
            if(!isCleanerOptionEnabled()){
                humanView.setVisibility(View.GONE);
            }else {
                humanView.setVisibility(View.VISIBLE);
                tvh.setText(StringIds.SK_HUMAN_NOTIFY_AIR_CLEANER);
            }
        } else {
            if (Integer.parseInt(appliance.resolveManufactureYear()) < 18
                    || !FrameParser.hasBit7(appliance.readProperty())) {
                humanView.setVisibility(View.GONE);
            } else {
                humanView.setVisibility(View.VISIBLE);
                tvh.setText(StringIds.SK_HUMAN_NOTIFY_AIR_CON);
            }
        }

        SwitchCompat currentBoxSwitch = (SwitchCompat) findViewById(ViewIds.current_box_switch);

        View airConTimerSettingView = (View)findViewById(ViewIds.weather_notify_layout);
        // The weather row is shown under the same check used when loading and saving it.
        if(isAirConNoticeSupported()){
            airConTimerSettingView.setVisibility(View.VISIBLE);
            SwitchCompat airconTimerSwitch = (SwitchCompat)findViewById(ViewIds.weather_notify_switch);
        }else{
            airConTimerSettingView.setVisibility(View.GONE);
        }

        Button exitButton = (Button) findViewById(ViewIds.cancel_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Cancel is hidden while pairing, matching the consumed back key.
        if (pairingDisplay) {
            exitButton.setVisibility(View.GONE);
        } else {
            exitButton.setVisibility(View.VISIBLE);
        }

        Button saveButton = (Button) findViewById(ViewIds.save_button);
        // The progress dialog shown here stays until the last step's onComplete or an error
        // dismisses it.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(getString(StringIds.SK_SETTINGS_DEFINE_SMARTPHONE_DONE));
                saveSettings();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);

        setSupportActionBar(toolbar);

        // The up arrow is shown only outside pairing mode; a navigation click routes to
        // onBackPressed.
        if (!pairingDisplay && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayout watchListLayout = (LinearLayout) findViewById(ViewIds.watch_list_layout);
        watchListLayout.setElevation(8.0F);

        // Must be set before onPostCreate passes it to the appliance read; when false the
        // advertising row is hidden.
        featureEnabled = isFeatureEnabled();

        if ( featureEnabled ) {
            TextView tv = (TextView) findViewById(ViewIds.advertising_title);
            tv.setText("AIR_CLEANER".equals(appliance.applianceType) ? StringIds.SK_ADVERTISING_NOTIFICATION : StringIds.SK_PURIFICATION_NOTIFICATION);
        } else {
            View vwId = (View) findViewById(ViewIds.advertising_layout);
            vwId.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after onCreate; the two reads start together and return independently, the terminal
     * read with a progress dialog.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isRedirected()) {
            return;
        }
        
        fetchApplianceInfo();
        
        requestTerminalSettings();
    }

    /**
     * Reads back the same keys written by onSaveInstanceState, after onCreate has already used
     * them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        super.onRestoreInstanceState(savedInstanceState);
        appliance = savedInstanceState.getParcelable("APPLIANCE");
        pairingDisplay = savedInstanceState.getBoolean("PAIRING_DISPLAY");
    }

    /**
     * Stores the appliance and pairing flag under the keys read by onCreate and
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onSaveInstanceState <<");
        super.onSaveInstanceState(outState);
        outState.putParcelable("APPLIANCE", appliance);
        outState.putBoolean("PAIRING_DISPLAY", pairingDisplay);
    }
}
