/*
 * Edits one timer schedule for an appliance and saves it to the server. onCreate takes the wind
 * capability codes, the TimerSchedule and the Appliance from the saved state or from the launching
 * intent. If no schedule arrives, it builds a default one, which notification parameters can
 * adjust. Each control, dialog and picker changes the shared timerSetting in place, and
 * refreshViews redraws the screen from it. Saving or deleting sends a request with this activity
 * as the SmartLinkClient.ApiCallback. onComplete and onError3 post their UI work to the handler
 * made in onCreate. The inner dialog limits minute picking to 10-minute steps.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import aircon.frame.AirconState;
import aircon.frame.FrameParser;
import app.ui.binding.TimerSettingBinding;
import smartlink.appliance.Appliance;
import core.ColorIds;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ImageIds;
import core.LayoutIds;
import smartlink.appliance.Logger;
import core.MenuIds;
import core.StringIds;
import core.ViewIds;
import app.sytalin.DeviceControlApi;
import dialogs.DialogUtils;
import obrano.AirFlowDialog;
import obrano.ModeTemperatureDialog;
import obrano.TimerSchedule;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TimerSettingActivity extends BaseActivity implements SmartLinkClient.ApiCallback {

    /**
     * Smallest allowed gap between start and end in seconds (10800), inclusive in isValidDuration.
     */
    private static int minGapSeconds = (3 * 60 * 60); // 3 hours
    /**
     * Largest allowed gap in seconds: 86400 - 600 = 85800, also inclusive, so an end exactly 10
     * minutes before the start is still accepted.
     */
    private static int maxGapSeconds = (24 * 60 * 60) - (10 * 60); // 24 hours minus 10 minutes

    /**
     * The three capability codes come from createIntent: windLand from flagCodeB, windPort from
     * flagCodeA, windVolume from operationCode. The value "00" hides the matching wind icon in
     * onCreate, and the codes are passed on to AirFlowDialog.
     */
    private String windLand;
    private String windPort;
    private String windVolume;

    /**
     * True while a new timer is being registered. It chooses the confirm text, postTimer rather
     * than putTimer, and whether the delete menu item shows.
     */
    private boolean newTimerFlag;

    private TextView timeText;

    private CheckBox repeatCheckBox;

    private RadioButton powerOnRadio;
    private RadioButton powerOffRadio;
    private RadioButton advanceRadio;

    private TextView modeText;
    private TextView temperatureText;


    /**
     * The schedule being edited. Every control writes into this object, refreshViews reads from
     * it, and toJson turns it into the request body when saving.
     */
    private TimerSchedule timerSetting;

    private Appliance appliance;

    /**
     * Filled only from a fresh intent, not from saved state, and read only while a default
     * schedule is being built in onCreate.
     */
    protected boolean launchedFromNotif = false;
    protected NotificationAction.NotificationParams notifParams;
    protected String notifToActivity;

    private TimerSettingBinding binding;


    /**
     * Fills the given intent with the action and the extras onCreate reads. The extra keys here
     * must stay the same as the keys read there. state must not be null, because its fields are
     * read directly.
     */
    public static Intent createIntent(Intent intent,TimerSchedule ts, Appliance a,AirconState state) {
        intent.setAction("jp.co.welrirel.hms.smartlink.TIMER_SETTING");
        intent.putExtra("wind_land", state.flagCodeB);
        intent.putExtra("wind_port", state.flagCodeA);
        intent.putExtra("wind_volume", state.operationCode);

        intent.putExtra("timer_setting", ts);
        intent.putExtra("appliance", a);

        return intent;
    }

    /**
     * Turns a notification mode key into the mode label that TimerSchedule stores and the rest of
     * this class compares against. An unknown key returns null, which onCreate treats as COOL; a
     * null name throws in the switch.
     */
    private String modeName(String name) {
        switch (name) {
            case "AUTO":
                return "自動";
            case "COOL":
                return "冷房";
            case "WARM":
            	return "暖房";
            case "DRY":
              	return "除湿";
            case "PCI":
              	return "プラズマクラスター";
         }
       	return null;
    }



    private void resetToCoolMode() {
        // Fall back to cooling at 28.0 unless the stored or the displayed
        // mode is already cooling or heating
        if ((timerSetting.getMode().compareTo("冷房")==0 ||
             modeText.getText().toString().compareTo("冷房")==0 ||
             timerSetting.getMode().compareTo("暖房")==0 ||
             modeText.getText().toString().compareTo("暖房")==0) ) {
            return;
        }
        // The same cooling label and 28.0 default that onCreate gives a new timer.
        String newTemp = "28.0";
        String newMode = "冷房";
        modeText.setText(newMode);
        temperatureText.setText(newTemp);
        // Stores the pair and redraws through refreshViews, so the schedule and the screen agree.
        setModeAndTemperature(newMode, newTemp);
    }

    /**
     * Used when a picked time breaks the gap rule; the picked value has already been dropped by
     * then.
     */
    private void showInvalidTimeMessage() {
        DialogUtils.showMessage(this, -1, StringIds.timer_invalid_duration);
    }

    /**
     * setSleep true edits the start time (getTime) and false edits the end time (getEndTime). The
     * stored value must be "HH:mm", because it is split on ':' and both parts are parsed as
     * integers to open the picker.
     */
    private void showTimePicker(final boolean setSleep) {
        String time;
        if (setSleep) {
            time = timerSetting.getTime();
        } else {
            time = timerSetting.getEndTime();
        }
        String[] hourMinute = time.split(":");
        // Both ends are turned into seconds since midnight, using the picked value for one end and
        // the stored value for the other. Example: start 23:00 = 82800 and end 07:00 = 25200 give
        // a wrapped gap of 25200 + 86400 - 82800 = 28800 (8 hours), which passes.
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                int startTime;
                int endTime;
                if (setSleep) {
                    String end = timerSetting.getEndTime();
                    String[] endTimes = end.split(":");
                    endTime = (Integer.parseInt(endTimes[0]) * 60 * 60) +
                            (Integer.parseInt(endTimes[1]) * 60);
                    startTime = (hourOfDay * 60 * 60) + (minute * 60);
                } else {
                    endTime = (hourOfDay * 60 * 60) + (minute * 60);
                    String start = timerSetting.getTime();
                    String[] startTimes = start.split(":");
                    startTime = (Integer.parseInt(startTimes[0]) * 60 * 60) +
                            (Integer.parseInt(startTimes[1]) * 60);
                }

                // A rejected choice changes neither timerSetting nor the text views.
                boolean valid = isValidDuration(startTime, endTime);
                if (! valid) {
                    showInvalidTimeMessage();
                    return;
                }

                // Zero-padded so that later splits and the time pickers can parse the value again,
                // e.g. 7 and 0 become "07:00".
                String timeText = String.format("%02d", hourOfDay) + ":" +
                        String.format("%02d", minute);
                TextView tv;
                if (setSleep) {
                    timerSetting.setTime(timeText);
                    tv = binding.sleepTimeText;
                } else {
                    timerSetting.setEndTime(timeText);
                    tv = binding.wakeupTimeText;
                }
                tv.setText(timeText);
            }
        };

        // Opens on the stored time; the dialog divides the minute by 10 itself, so 37 shows as 30.
        MinuteStepTimePickerDialog timePickerDialog = new MinuteStepTimePickerDialog(this, onTimeSetListener,
                        Integer.parseInt(hourMinute[0]), Integer.parseInt(hourMinute[1]), true);
        timePickerDialog.show();
    }

    /**
     * Marks each day button from the weekday labels in the schedule, the same text that the
     * buttons show. With no day selected, the repeat checkbox is unchecked and disabled and its
     * label greyed out. With a day selected, only the label color is changed, and the checkbox's
     * enabled state stays as it was.
     */
    private void updateDayButtons() {

        sundayView.setSelected(timerSetting.getWeekdays().contains("日"));
        mondayView.setSelected(timerSetting.getWeekdays().contains("月"));
        tuesdayView.setSelected(timerSetting.getWeekdays().contains("火"));
        wednesdayView.setSelected(timerSetting.getWeekdays().contains("水"));
        thursdayView.setSelected(timerSetting.getWeekdays().contains("木"));
        fridayView.setSelected(timerSetting.getWeekdays().contains("金"));
        saturdayView.setSelected(timerSetting.getWeekdays().contains("土"));

        if (sundayView.isSelected() || mondayView.isSelected() || tuesdayView.isSelected() || wednesdayView.isSelected()
            || thursdayView.isSelected() || fridayView.isSelected() || saturdayView.isSelected()) {
            repeatLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), ColorIds.text_enabled));
        } else {
            repeatCheckBox.setChecked(false);
            repeatCheckBox.setClickable(false);
            repeatCheckBox.setEnabled(false);
            repeatLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), ColorIds.text_disabled));
        }
    }

    /**
     * Takes seconds since midnight. When the end is earlier than the start, the gap wraps past
     * midnight by adding a day, and equal times always fail. Examples: 08:00 to 09:00 is 3600, too
     * short; 08:00 to 07:55 is 28500 + 86400 - 28800 = 86100, too long; 08:00 to 07:50 is exactly
     * 85800, accepted.
     */
    private boolean isValidDuration(int startTime, int endTime) {
        if (endTime > startTime) {
            int duration = (endTime - startTime);
            if (duration >= minGapSeconds && duration <= maxGapSeconds) {
                return true;
            }
        } else if (endTime < startTime) {
            int duration = (endTime + (24 * 60 * 60) - startTime);
            if (duration >= minGapSeconds && duration <= maxGapSeconds) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reflects newTimerFlag as set at the end of onCreate or by restored state.
     */
    public boolean isNewTimer() {
        return newTimerFlag;
    }

    /**
     * Each argument is a hex string; prefixing "0x" lets Integer.decode read it, and a non-hex
     * value throws NumberFormatException. airDirH goes to the vertical setter and airDirV to the
     * horizontal one, the same pairing refreshViews and the wind dialog arguments use.
     */
    public void applyWindSettings(String airFlow, String airDirH, String airDirV) {
        timerSetting.setAirFlow(Integer.decode("0x" + airFlow));
        timerSetting.setWindVertical(Integer.decode("0x" + airDirH));
        timerSetting.setWindHorizontal(Integer.decode("0x" + airDirV));
        refreshViews();
    }

    /**
     * Stores the pair and then redraws everything from timerSetting.
     */
    public void setModeAndTemperature(String mode, String temperature) {
        timerSetting.setMode(mode);
        timerSetting.setTemperature(temperature);
        refreshViews();
    }

    /**
     * Chooses a message by request name. A timer_update rejected with ErrorCodes.UPDATE_REJECTED
     * gets its own text, and an unknown name leaves the text empty. The onDismissed hook runs when
     * the message is closed. Called through the handler from onError3.
     */
    protected void handleResult(final String targetMethod, final int errorCode,
                                final String message) {
        String httpText = "";
        if (targetMethod.compareTo("timers") == 0) {
            httpText = getString(StringIds.timer_register_failed);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds.timer_register_failed));
            }
        } else if (targetMethod.compareTo("timer_update") == 0) {
            if (errorCode == ErrorCodes.UPDATE_REJECTED) {
                httpText = getString(StringIds.timer_update_error);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds.timer_update_error));
                }
            } else {
                httpText = getString(StringIds.timer_update_failed);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds.timer_update_failed));
                }
            }
        } else if (targetMethod.compareTo("timer_delete") == 0) {
            httpText = getString(StringIds.timer_delete_failed);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds.timer_delete_failed));
            }
        }
        showMessage(httpText, new MessageCallback() {
            @Override
            public void onDismissed(int which) {
                TimerSettingActivity.this.onDismissed();
            }
        });
        dismissProgress();
    }

    /**
     * Empty hook run after an error message is dismissed, for subclasses to override.
     */
    protected void onDismissed() {
    }
    /**
     * Redraws the whole screen from timerSetting. It also changes the schedule in one case: the
     * vertical wind code 05 is reset to 00 under the windPort rule below.
     */
    protected void refreshViews() {
        // Timer time
        timeText.setText(timerSetting.getTime());

        // one time / repeat
        repeatCheckBox.setChecked(timerSetting.isRepeatable());

        // Day
        updateDayButtons();

        // sleep / advance / power on / power off
        if (timerSetting.isSleep()) {
            // performClick runs the radio button's click handling as a tap would, so the section
            // visibility and flags that go with the stored kind are applied again.
            binding.sleepRadio.performClick();
        } else if (timerSetting.isAdvance()) {
            binding.advanceRadio.performClick();
        } else if (timerSetting.isPowerOn()) {
            binding.powerOnRadio.performClick();
        } else {
            binding.powerOffRadio.performClick();
        }

        // Mode & temperature
        String mode = timerSetting.getMode();
        // "%02x" gives two lower-case hex digits, e.g. 5 gives "05". Only digits are compared
        // here, so the case doesn't matter.
        String airDirH = String.format("%02x", timerSetting.getWindVertical());
        // When windPort is "02" and the mode is auto or heating, a stored vertical code of 05
        // becomes 00 before the icons are chosen below.
        if( "02".equals(windPort) && (mode.equals("自動") || mode.equals("暖房")) &&
                airDirH.equals("05") ){
            timerSetting.setWindVertical(Integer.parseInt("00", 16));
        }
        if (mode.equals("プラズマクラスター")) {
            // Only the shown text changes: one of two string resources, chosen by
            // FrameParser.hasBit7 of the appliance property. The stored mode label stays as it
            // was.
            mode = getString(FrameParser.hasBit7(appliance.readProperty()) ? StringIds.mode_air_cleaning : StringIds.mode_plasmacluster);
        }
        
        modeText.setText(mode);
        if (timerSetting.getMode().equals("除湿")) {
        	// The airflow switch below only sets images, so this GONE stays in place for the rest
        	// of this call.
        	airFlowIcon.setVisibility(View.GONE);
        } else {
        	airFlowIcon.setVisibility(View.VISIBLE);
        }
        
        if( timerSetting.getTemperature()!=null) {
	        // "0.0" means no temperature and shows the temperature_none text. A null temperature
	        // shows 20.0 for heating or 28.0 for cooling, but that default is not written back
	        // into the schedule.
	        if(timerSetting.getTemperature().equals("0.0")) {
	        	temperatureText.setText(StringIds.temperature_none);
	        } else {
	        	temperatureText.setText(timerSetting.getTemperature());
	        }    
        } else if( "暖房".equals(timerSetting.getMode())) {
            temperatureText.setText("20.0");  
        } else if( "冷房".equals(timerSetting.getMode())) {
            temperatureText.setText("28.0");  
        } else {
        	temperatureText.setText(StringIds.temperature_none);
        }
        
        // Temperature
        TextView textTitle5 = (TextView)findViewById(ViewIds.temperature_title);
        // Compares the shown mode string, which may be the resource text set at 322. In these
        // modes both the temperature value and its title are hidden.
        if( mode.equals("空気清浄") || mode.equals("プラズマクラスター") || mode.equals("除湿") || mode.equals("自動")){
            temperatureText.setVisibility(View.INVISIBLE);  
            textTitle5.setVisibility(View.INVISIBLE);
        }else{
            temperatureText.setVisibility(View.VISIBLE); 
            textTitle5.setVisibility(View.VISIBLE);
        }    
        	
        // Wind
        String airFlow = String.format("%02x", timerSetting.getAirFlow());
        airFlow = airFlow.toUpperCase();

        switch(airFlow) {
        	case "31":	   
	            airFlowIcon.setImageResource(ImageIds.air_flow_31);
	        	break;
        	case "33":	 
	            airFlowIcon.setImageResource(ImageIds.air_flow_33);
	        	break;
        	case "35":	 
	            airFlowIcon.setImageResource(ImageIds.air_flow_35);
	        	break;
        	case "37":	           	
	            airFlowIcon.setImageResource(ImageIds.air_flow_37);
	        	break;
        	case "38":	           	
	            airFlowIcon.setImageResource(ImageIds.air_flow_38);
	        	break;
        	case "41":	           	
	            airFlowIcon.setImageResource(ImageIds.air_flow_41);
	        	break;
	        default:
	            airFlowIcon.setVisibility(View.GONE);
        }
       

        // Read again because 319 may have changed the value. "FF" hides the icon; any other code
        // without a case leaves the icon as it was.
        airDirH = String.format("%02x", timerSetting.getWindVertical());
        airDirH = airDirH.toUpperCase();

        switch(airDirH) {
        	case "00":	           	
	            portraitIcon.setImageResource(ImageIds.portrait_00);
	        	break;
        	case "05":	           	
	            portraitIcon.setImageResource(ImageIds.portrait_05);
	        	break;
        	case "02":
	            portraitIcon.setImageResource(ImageIds.portrait_02);
	        	break;  
        	case "03":	           	
	            portraitIcon.setImageResource(ImageIds.portrait_03);
	        	break;
        	case "04":	           	
	            portraitIcon.setImageResource(ImageIds.portrait_04);
	        	break;
        	case "01":	           	
	            portraitIcon.setImageResource(ImageIds.portrait_01);
	        	break;
        	case "07":	           	
	            portraitIcon.setImageResource(ImageIds.portrait_07);
	        	break;
        	case "FF":	           	
	            portraitIcon.setVisibility(View.GONE);
	        	break;
        }    

        // Same pattern for the horizontal code, with "0A" and "0F" written upper-case to match
        // toUpperCase.
        String airDirV = String.format("%02x", timerSetting.getWindHorizontal());
        airDirV = airDirV.toUpperCase();

        switch(airDirV) {
        	case "01":	           	
        		landscapeIcon.setImageResource(ImageIds.landscape_01);
	        	break;
        	case "02":
        		landscapeIcon.setImageResource(ImageIds.landscape_02);
	        	break;  
        	case "03":	           	
        		landscapeIcon.setImageResource(ImageIds.landscape_03);
	        	break;
        	case "07":	           	
        		landscapeIcon.setImageResource(ImageIds.landscape_07);
	        	break;
        	case "08":	           	
        		landscapeIcon.setImageResource(ImageIds.landscape_08);
	        	break;
        	case "0A":	           	
        		landscapeIcon.setImageResource(ImageIds.landscape_0a);
	        	break;
        	case "0F":	           	
        		landscapeIcon.setImageResource(ImageIds.landscape_0f);
	        	break;
        	case "FF":	           	
        		landscapeIcon.setVisibility(View.GONE);
	        	break;
        }  
    }

    /**
     * Logs the error code and message, then posts handleResult to the handler, so the dialogs and
     * progress updates run on the thread that created the handler.
     */
    @Override
    public void onError3(final String targetMethod, final int errorCode,
                            final String message) {
        if (Logger.errorEnabled) {
            Logger.error(getClass(), String.format("%d:%s", errorCode, message));
        }
        if (targetMethod.compareTo("timers") == 0) {
        } else if (targetMethod.compareTo("timer_update") == 0) {
        } else if (targetMethod.compareTo("timer_delete") == 0) {
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
            handleResult(targetMethod, errorCode, message);
            }
        });
    }

    /**
     * For each of the three request names: closes the progress, shows a toast, sets result 0 and
     * finishes. Any other name is ignored. The work is posted through the handler.
     */
    @Override
    public void onComplete(String targetMethod, JSONObject json) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), String.format("OnComplete"));
        }
            
        // Handle the result on the main thread
        if (targetMethod.compareTo("timers") == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Toast.makeText(selfActivity, getString(StringIds.timer_registered), Toast.LENGTH_SHORT).show();
                    setResult(0);
                    finish();
                }
            });
        } else if (targetMethod.compareTo("timer_update") == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Toast.makeText(selfActivity, getString(StringIds.timer_updated), Toast.LENGTH_SHORT).show();
                    setResult(0);
                    finish();
                }
            });
        } else if (targetMethod.compareTo("timer_delete") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        Toast.makeText(selfActivity, getString(StringIds.timer_deleted), Toast.LENGTH_SHORT).show();
                        setResult(0);
                        finish();
                    }
                });
        }
        
    }

    /**
     * Created in onCreate, so it is null if onCreate returned early for a redirect.
     */
    private Handler handler = null;
    private ImageView airFlowIcon;
    private ImageView portraitIcon;
    private ImageView landscapeIcon;
    /**
     * Edits the start time, with the gap check against the end time.
     */
    public void onClickSleepingTime(View v) {
        showTimePicker(true);
    }

    /**
     * Edits the end time, with the gap check against the start time.
     */
    public void onClickWakeupTime(View v) {
        showTimePicker(false);
    }
    protected DeviceControlApi connectionManager;
    /**
     * Lets the anonymous listeners pass the activity itself as a Context or callback, where "this"
     * would mean the listener.
     */
    TimerSettingActivity selfActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }
        // On a redirect, onCreate returns before any view or field is set up, so later code in
        // this class must not run in that case.
        if (isRedirected()) {
            return;
        }
        selfActivity = this;
        // The binding gives the sleep views and the four section containers that
        // setVisibilityForMode switches.
        binding = DataBindingUtil.setContentView(this, LayoutIds.activity_timer_setting);

        ((ImageView) findViewById(ViewIds.help_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/support/air_con/cloud/cloud01_03_4.html"));
                startActivity(intent);
            }
        });

        Intent intent = getIntent();
        // Saved state comes first. The notification extras are read only on a fresh start, so
        // recreating the activity does not apply them again.
        if (savedInstanceState != null) {
            windLand = savedInstanceState.getString("wind_land");
            windPort = savedInstanceState.getString("wind_port");
            windVolume = savedInstanceState.getString("wind_volume");
            timerSetting = savedInstanceState.getParcelable("TIMERSETTING");
            appliance = savedInstanceState.getParcelable("APPLIANCE");
        } else {
            windLand = intent.getStringExtra("wind_land");
            windPort = intent.getStringExtra("wind_port");
            windVolume = intent.getStringExtra("wind_volume");
            timerSetting = intent.getParcelableExtra("timer_setting");
            appliance = intent.getParcelableExtra("appliance");

            launchedFromNotif = intent.getBooleanExtra("extra_launch_from_notif", false);
            notifToActivity = intent.getStringExtra("extra_to_activity_from_notif");
            notifParams = intent.getParcelableExtra("extra_notification_params");

        }
        // Bound to the looper of the thread running onCreate. Callbacks post UI work here.
        handler = new Handler();
        connectionManager = AppModel.getInstance().getMasterData();
        

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        timeText = (TextView) findViewById(ViewIds.time_text);
        LinearLayout timerLayout = (LinearLayout)this.findViewById(ViewIds.time_layout);
        // Sets the plain timer time straight from the picker, with no isValidDuration check,
        // unlike showTimePicker.
        timerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String time = timerSetting.getTime();
                String[] hourMinute = time.split(":");
                TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String selectedTime = String.format("%02d", hourOfDay) + ":" +
                                String.format("%02d", minute);

                        timeText.setText(selectedTime);

                        timerSetting.setTime(selectedTime);
                    }
                };

                MinuteStepTimePickerDialog timePickerDialog = new MinuteStepTimePickerDialog(selfActivity, onTimeSetListener,
                        Integer.parseInt(hourMinute[0]), Integer.parseInt(hourMinute[1]), true);
                timePickerDialog.show();
            }
        });
        // Each day button gets its own listener; the button's text is the value added to or
        // removed from the weekday list.
        sundayView = findViewById(ViewIds.sunday_button);
        sundayView.setOnClickListener(new WeekdayClickListener());

        mondayView = findViewById(ViewIds.monday_button);
        mondayView.setOnClickListener(new WeekdayClickListener());

        tuesdayView = findViewById(ViewIds.tuesday_button);
        tuesdayView.setOnClickListener(new WeekdayClickListener());

        wednesdayView = findViewById(ViewIds.wednesday_button);
        wednesdayView.setOnClickListener(new WeekdayClickListener());

        thursdayView = findViewById(ViewIds.thursday_button);
        thursdayView.setOnClickListener(new WeekdayClickListener());

        fridayView = findViewById(ViewIds.friday_button);
        fridayView.setOnClickListener(new WeekdayClickListener());

        saturdayView = findViewById(ViewIds.saturday_button);
        saturdayView.setOnClickListener(new WeekdayClickListener());

        repeatLabel = (TextView)findViewById(ViewIds.repeat_label);
        repeatCheckBox = (CheckBox)findViewById(ViewIds.repeat_check);
        // A click with no days chosen is undone: the box is unchecked and the schedule set to
        // non-repeating. With days chosen, the schedule follows the new checked state.
        repeatCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerSetting.getWeekdays().size() == 0) {
                    repeatCheckBox.setChecked(false);
                    timerSetting.setRepeatable(false);
                    repeatLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), ColorIds.text_disabled));
                } else {
                    boolean isRepeatable = ((CheckBox) v).isChecked();
                    timerSetting.setRepeatable(isRepeatable);
                }
            }
        });

        powerOnRadio = (RadioButton) findViewById(ViewIds.power_on_radio);

        powerOffRadio = (RadioButton) findViewById(ViewIds.power_off_radio);

        advanceRadio = (RadioButton) findViewById(ViewIds.advance_radio);

        LinearLayout temperatueLayout = (LinearLayout) this.findViewById(ViewIds.mode_layout);
        // Gives the mode dialog the current mode and temperature, plus limits read from the
        // appliance property through FrameParser. onlyCoolHeat is 1 for advance or sleep timers,
        // and hasAirCleaner uses the same bit test as refreshViews.
        temperatueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ModeTemperatureDialog temperatureDialog = new ModeTemperatureDialog();
                Bundle bundle = new Bundle();
                bundle.putString("mode", timerSetting.getMode());
                bundle.putString("temperature", timerSetting.getTemperature());

                bundle.putInt("max_temp", FrameParser.getFrameLength(appliance.readProperty()));
                bundle.putInt("min_cool_temp", FrameParser.getOffsetLength(appliance.readProperty()));
                bundle.putInt("min_heat_temp",FrameParser.getAltLength(appliance.readProperty()));
                bundle.putInt("onlyCoolHeat", timerSetting.isAdvance() || timerSetting.isSleep() ? 1 : 0);
                bundle.putInt("hasAirCleaner", FrameParser.hasBit7(appliance.readProperty()) ? 1 : 0);
                temperatureDialog.setArguments(bundle);
                temperatureDialog.show(getSupportFragmentManager(), "missiles");
            }
        });

        modeText = (TextView) findViewById(ViewIds.mode_text);
        temperatureText = (TextView) findViewById(ViewIds.temperature_text);

        final LinearLayout windLayout = (LinearLayout) this.findViewById(ViewIds.wind_layout);
        // Gives the wind dialog the mode, the three capability codes, and the current wind codes
        // as two-digit upper-case hex. controlAdvance is 1 for advance timers.
        windLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                airFlowFragment = new AirFlowDialog();
                Bundle bundle = new Bundle();
                bundle.putString("param_mode", timerSetting.getMode());
                bundle.putString("param_land", windLand);
                bundle.putString("param_port", windPort);
                bundle.putString("param_volume", windVolume);

                String airFlow = String.format("%02x", timerSetting.getAirFlow());
                airFlow = airFlow.toUpperCase();
                bundle.putString("airFlow", airFlow);

                String airDirH = String.format("%02x", timerSetting.getWindVertical());
                airDirH = airDirH.toUpperCase();
                bundle.putString("airDirectionPortrait", airDirH);

                String airDirV = String.format("%02x", timerSetting.getWindHorizontal());
                airDirV = airDirV.toUpperCase();
                bundle.putString("airDirectionLandscape", airDirV);

                bundle.putInt("controlAdvance", timerSetting.isAdvance() ? 1 : 0);

                airFlowFragment.setArguments(bundle);
                airFlowFragment.show(getSupportFragmentManager(), "missiles");
                
                // Posted so that readArguments runs in a later message than show(), whose fragment
                // transaction is committed asynchronously.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        airFlowFragment.readArguments();
                    }
                });
            }
        });
        airFlowIcon = (ImageView) findViewById(ViewIds.air_flow_icon);
        portraitIcon = (ImageView) findViewById(ViewIds.portrait_icon);
        landscapeIcon = (ImageView) findViewById(ViewIds.landscape_icon); 
        
        // A capability code of "00" hides that icon here, and nothing in this class shows it
        // again.
        if("00".equals(windVolume)) {
            airFlowIcon.setVisibility(View.GONE);  
        }

        if("00".equals(windPort)) {
            portraitIcon.setVisibility(View.GONE);  
        }

        if("00".equals(windLand)) {
            landscapeIcon.setVisibility(View.GONE);  
        }



        // The sleep choice is offered only when FrameParser.getCommandType of the appliance
        // property is at least 32.
        if( FrameParser.getCommandType(appliance.readProperty())<32) {
            binding.sleepRadio.setVisibility(View.GONE);
        } 

        // Save asks for confirmation first; only OK changes anything. For advance timers the wind
        // settings are then forced to fixed codes before the schedule is turned into JSON.
        ImageButton saveBtn = (ImageButton) findViewById(ViewIds.save_button);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(selfActivity);
                alertDialog.setCancelable(false); // 枠外タッチでキャンセルさせない

                if(newTimerFlag) {
                    alertDialog.setMessage(getString(StringIds.confirm_register));
                }else {
                    alertDialog.setMessage(getString(StringIds.confirm_update));
                }
                 
                alertDialog.setPositiveButton(StringIds.ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if( timerSetting.isAdvance()) {
                            // Airflow 0x41 and vertical 0x00. The horizontal code is 0xFF when
                            // windLand is "00", 0x0A when it is "01", and 0x01 otherwise. These
                            // fixed values overwrite whatever the wind dialog set.
                            timerSetting.setAirFlow(Integer.parseInt("41", 16));
                            String airDirH = "FF";
                            if ("00".equals(windLand)) {
                                airDirH = "FF";
                                timerSetting.setWindHorizontal(Integer.parseInt(airDirH, 16));
                            }
                            else if ("01".equals(windLand)) {
                                airDirH = "0A";
                                timerSetting.setWindHorizontal(Integer.parseInt(airDirH, 16));
                            }
                            else {
                                airDirH = "01";
                                timerSetting.setWindHorizontal(Integer.parseInt(airDirH, 16));
                            }
                            timerSetting.setWindVertical(Integer.parseInt("00", 16));
                        }

                        JSONObject json = timerSetting.toJson();
                        // The server id of the appliance is looked up from preferences by the
                        // appliance's index.
                        int applianceId = PrefStore.getApplianceId(selfActivity, appliance.index);
                        AppModel model = AppModel.getInstance();
                        // A new timer is posted; an existing one is put under its timer id. In
                        // both cases this activity receives onComplete or onError3.
                        if (newTimerFlag) {
                            // Register new timer
                            model.getServiceHelper().postTimer(model.getAccountInfo().getAddress(), String.valueOf(applianceId), json,
                                    selfActivity);
                        } else {
                            model.getServiceHelper().putTimer(model.getAccountInfo().getAddress(),
                                    String.valueOf(applianceId), String.valueOf(timerSetting.getTimerId()), json, selfActivity);
                        }

                        // Show progress until the request completes
                        showProgress(getString(StringIds.progress_sending));
                    }
                });

                alertDialog.setNegativeButton(StringIds.cancel,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.create().show();

            }
        });

        // A timer counts as new when none came from the intent or the saved state, or when the
        // saved state records it as new.
        boolean flag = savedInstanceState != null && savedInstanceState.getBoolean("NEW_TIMER_FLAG");
        // Starts from the saved flag; a missing schedule below forces it to true.
        newTimerFlag = flag;
        if (timerSetting == null) {
            flag = true;
            newTimerFlag = flag;

            timerSetting = new TimerSchedule();

            // Example: 14:37 gives a remainder of 7, is set to 14:30, then +20 gives 14:50; 14:32
            // becomes 14:30 + 10 = 14:40. At 23:55 the result is 00:10, because Calendar rolls
            // into the next day and only HH:mm is kept.
            Calendar rightNow = Calendar.getInstance();
            rightNow.setTime(new Date());

            int minutes = rightNow.get(Calendar.MINUTE);
            int remindar = minutes % 10;
            rightNow.set(Calendar.MINUTE, minutes - remindar);

            int addTime = remindar < 5 ? 10 : 20; 
            rightNow.add(Calendar.MINUTE, addTime);

            // Preset to the current time rounded down to 10 minutes, plus 10 or 20 minutes
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            String timeString = df.format(rightNow.getTime());
            timerSetting.setTime(timeString);

            // Defaults: one-shot, power-on advance timer, cooling at 28.0, airflow 0x41, vertical
            // 0x00. The horizontal code is 0xFF when windLand is "00" and 0x01 otherwise.
            timerSetting.setRepeatable(false);
            timerSetting.setPowerOn(true);
            timerSetting.setAdvance(true);
            
            timerSetting.setMode("冷房");
            timerSetting.setTemperature("28.0");

            timerSetting.setAirFlow(Integer.parseInt("41", 16));

            timerSetting.setWindVertical(Integer.parseInt("00", 16));

            String airDirH = "FF";
            if ("00".equals(windLand)) {
                airDirH = "FF";
                timerSetting.setWindHorizontal(Integer.parseInt(airDirH, 16));
            }
            else {
                airDirH = "01";
                timerSetting.setWindHorizontal(Integer.parseInt(airDirH, 16));
            }
            
            // notifParams must not be null when this flag is set. Temperature and the eco flag are
            // read only for COOL or WARM. Missing tmpr falls back to 28.0 or 20.0, and advance is
            // on only when eco is exactly "1".
            if (launchedFromNotif) {
                String mode = notifParams.getValue("mode");
                if (TextUtils.isEmpty(mode) || modeName(mode) == null) {
                    mode = "COOL";
                }
                // A missing mode, or a key that modeName does not know, means cooling.
                timerSetting.setMode(modeName(mode));

                if ( mode.compareTo("COOL") == 0 || mode.compareTo("WARM") == 0) {
                    String tmpr = notifParams.getValue("tmpr");
                    if (TextUtils.isEmpty(tmpr)) {
                        tmpr = (mode.equals("COOL") ? "28.0" : "20.0");
                    }
                    timerSetting.setTemperature(tmpr);

                    String eco = notifParams.getValue("eco");
                    if (eco != null && eco.compareTo("1") == 0) {
                        timerSetting.setAdvance(true);
                    } else {
                        timerSetting.setAdvance(false);
                    }
                }
                
                // Both h and m must be present to replace the rounded default time. Only m is
                // padded, e.g. h "7" and m "5" give "7:05"; parseInt still reads "7" when the
                // value is split later.
                String h = notifParams.getValue("h");
                String m = notifParams.getValue("m");
                if (h != null && m != null) {
                    if (m.length() < 2) m = "0" + m;
                    String tmStr = h + ":" + m;

                    timerSetting.setTime(tmStr);
                } else {
                    timerSetting.setTime(timeString);
                }
            }
            // Cleared after use; the flag is only read in this block.
            launchedFromNotif = false;
        }

        // Draws the screen from the schedule, whether it was restored, passed in or built here.
        refreshViews();
    }

    /**
     * New timers have nothing on the server to delete, so the delete item is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.timer_setting, menu);
        if (newTimerFlag) {
            MenuItem item = menu.findItem(ViewIds.menu_delete);
            item.setVisible(false);
        }
        return true;
    }

    /**
     * Home closes the screen without saving. Delete asks for confirmation, sends deleteTimer with
     * this activity as callback, and shows progress until onComplete or onError3.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == ViewIds.menu_delete) {
            // Also checked here, so delete is ignored for a new timer even if the item is shown.
            if (! isNewTimer()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(selfActivity);
                alertDialog.setCancelable(false); // 枠外タッチでキャンセルさせない
                alertDialog.setMessage(getString(StringIds.confirm_delete));
                alertDialog.setPositiveButton(StringIds.ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int applianceId = PrefStore.getApplianceId(selfActivity, appliance.index);
                        AppModel model = AppModel.getInstance();
                        model.getServiceHelper().deleteTimer(model.getAccountInfo().getAddress(), String.valueOf(applianceId), String.valueOf(timerSetting.getTimerId()), selfActivity);

                        showProgress(getString(StringIds.progress_sending));
                    }
                });

                alertDialog.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.create().show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Same redirect check as onCreate; nothing more runs here.
        super.onPostCreate(savedInstanceState);
        if (isRedirected()) {
            return;
        }
    }

    private View sundayView;
    private View mondayView;
    private View tuesdayView;
    private View wednesdayView;
    private View thursdayView;
    private View fridayView;
    private View saturdayView;
    private TextView repeatLabel;


    /**
     * Toggles the tapped day and edits the list returned by getWeekdays, then stores it back. A
     * label is added only when the button becomes selected, so the list stays free of duplicates
     * while it matches the buttons. An empty list turns repeating off and locks the checkbox; a
     * non-empty one unlocks it without checking it.
     */
    private class WeekdayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ArrayList<String> weekdays = timerSetting.getWeekdays();

            String weekday = ((TextView) v).getText().toString(); 

            v.setSelected(!v.isSelected()); 
            if (v.isSelected()) { 
                weekdays.add(weekday);
            } else {
                weekdays.remove(weekday);
            }

            if (weekdays.size() == 0) {
                timerSetting.setRepeatable(false);

                repeatCheckBox.setChecked(false);
                repeatCheckBox.setClickable(false);
                repeatCheckBox.setEnabled(false);
                
                repeatLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), ColorIds.text_disabled));
            } else {
                repeatCheckBox.setClickable(true);
                repeatCheckBox.setEnabled(true);
                repeatLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), ColorIds.text_enabled));
            }

            timerSetting.setWeekdays(weekdays);
        }
    }

    /**
     * Treats the four radio buttons as one group by unchecking the other three whenever one
     * becomes checked. Each kind sets the powerOn, advance and sleep flags and chooses the visible
     * sections. Advance and sleep also fall back to cooling mode through resetToCoolMode.
     * Unchecked clicks on those two, and clicks from any other id, return without changes.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        int[] radioButtons = new int[]{ ViewIds.advance_radio, ViewIds.power_on_radio, ViewIds.power_off_radio, ViewIds.sleep_radio };
        for (int id : radioButtons) {
            if (checked && id != view.getId()) {
                ((RadioButton) findViewById(id)).setChecked(false);
            }
        }

        int id = view.getId();
        if (id == ViewIds.power_on_radio) {
            if (checked) {
                timerSetting.setPowerOn(true);
                timerSetting.setAdvance(false);
                timerSetting.setSleep(false);
                // Power on shows mode, wind and time; power off, below, shows only time.
                setVisibilityForMode(true, true, true, false);
            }
        } else if (id == ViewIds.power_off_radio) {
            if (checked) {
                timerSetting.setPowerOn(false);
                timerSetting.setAdvance(false);
                timerSetting.setSleep(false);
                setVisibilityForMode(false, false, true, false);
            }
        } else {
            if (id == ViewIds.advance_radio) {
                if (!checked) {
                	return;
                }
                timerSetting.setAdvance(true);
                timerSetting.setPowerOn(true);
                timerSetting.setSleep(false);
                // Advance shows mode and time but hides wind, because saving sets fixed wind codes
                // for advance timers.
                setVisibilityForMode(true, false, true, false);
                modeText = (TextView) findViewById(ViewIds.mode_text);
                temperatureText = (TextView) findViewById(ViewIds.temperature_text);
                
            } else if (id == ViewIds.sleep_radio) {
    			if (! checked) {
    				return;
    			}
                timerSetting.setPowerOn(true);
                timerSetting.setAdvance(false);
                timerSetting.setSleep(true);
                // Fills both sleep times before the sleep section is shown, so it never shows old
                // text.
                binding.sleepTimeText.setText(timerSetting.getTime());
                binding.wakeupTimeText.setText(timerSetting.getEndTime());
                setVisibilityForMode(true, false, false, true);
            } else {
                return;
            }

            resetToCoolMode();
        }
    }

    /**
     * The four flags map one to one onto the binding's sections; false means GONE, so hidden
     * sections take no space.
     */
    private void setVisibilityForMode(boolean showMode, boolean showWind, boolean showTime, boolean showSleep) {
        binding.modeSection.setVisibility(showMode ? View.VISIBLE : View.GONE);
        binding.windSection.setVisibility(showWind ? View.VISIBLE : View.GONE);
        binding.timeSection.setVisibility(showTime ? View.VISIBLE : View.GONE);
        binding.sleepSection.setVisibility(showSleep ? View.VISIBLE : View.GONE);
    }


    /**
     * Save instance state to bundle
     *
     * @param outState the bundle to save into
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        outState.putString("wind_port", windPort);
        outState.putString("wind_land", windLand);
        outState.putString("wind_volume", windVolume);
        // The keys must match those read in onCreate and onRestoreInstanceState. NEW_TIMER_FLAG
        // keeps a new timer new after recreation.
        outState.putParcelable("TIMERSETTING", timerSetting);
        outState.putParcelable("APPLIANCE", appliance);
        outState.putBoolean("NEW_TIMER_FLAG", newTimerFlag);
    }

    /**
     * Restore instance state from a bundle
     *
     * @param savedInstanceState the bundle to restore
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and reads the same keys again. It does not call refreshViews, so the
        // views keep what onCreate drew.
        windPort = savedInstanceState.getString("wind_port");
        windLand = savedInstanceState.getString("wind_land");
        windVolume = savedInstanceState.getString("wind_volume");
        timerSetting = savedInstanceState.getParcelable("TIMERSETTING");
        appliance = savedInstanceState.getParcelable("APPLIANCE");
    }

    /**
     * Holds the last wind dialog, so the runnable posted after show() can call readArguments on
     * it.
     */
    AirFlowDialog airFlowFragment;


    /**
     * A time picker whose minute column has six entries, 00 to 50. Minutes are divided by 10 on
     * the way in and multiplied by 10 on the way out. Example: 14:37 opens on index 3 (shown as
     * "30"), and OK reports 14:30.
     */
    private class MinuteStepTimePickerDialog extends TimePickerDialog {
        private final OnTimeSetListener listener;
        private TimePicker picker;
        
        /**
         * Uses reflection on non-public TimePicker fields to swap a non-spinner delegate for a
         * TimePickerSpinnerDelegate. The new delegate is created with the given time and this
         * dialog as listener. Any reflection failure is rethrown as RuntimeException, which breaks
         * the dialog's constructor.
         */
        private void fixSpinnerDelegate(Context context, int hourOfDay, int minute, boolean showHour) {
            try {
                // Get the underlying TimePicker instance
                Field timePickerField = findField(TimePickerDialog.class, TimePicker.class, "mTimePicker");

                TimePicker timePicker = (TimePicker)timePickerField.get(this);

                // Get the real TimePickerDelegate
                Field delegateField = findField(
                        TimePicker.class,
                Class.forName("android.widget.TimePicker$TimePickerDelegate"),
                "mDelegate");
                Object timePickerDelegate = delegateField.get(timePicker);

                Class<?> spinnerTimePickerClass = Class.forName("android.widget.TimePickerSpinnerDelegate");

                if (timePickerDelegate.getClass() != spinnerTimePickerClass) {
                    // Set mDelegate to null in TimePicker instance (so setting a new mDelegate doesn't cause an error)
                    delegateField.set(timePicker, null);

                    // Remove all the views from the layout (so we get to gain the TimePicker layout, which is not
                    // part of the TimePickerSpinnerDelegate
                    timePicker.removeAllViews();

                    // Create TimePickerSpinnerInstance and assign it to mDelegate, initial data and setup event handler
                    Constructor<?> spinnerTimePickerConstructor = spinnerTimePickerClass
                            .getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
                    
                    spinnerTimePickerConstructor.setAccessible(true);

                    final int themeAttr = android.R.attr.timePickerStyle;

                    timePickerDelegate = spinnerTimePickerConstructor
                            .newInstance(timePicker, context, null, themeAttr, 0);

                    delegateField.set(timePicker, timePickerDelegate);


                    timePicker.setIs24HourView(showHour);
                    timePicker.setCurrentHour(Integer.valueOf(hourOfDay));
                    timePicker.setCurrentMinute(Integer.valueOf(minute));
                    timePicker.setOnTimeChangedListener(this);

                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Looks for the field by its expected name first, then takes the first declared field of
         * the wanted type. It returns null if neither is found, and the caller then fails with an
         * exception, which is wrapped and rethrown.
         */
        private Field findField(Class objectClass, Class fieldClass, String expectedName) {
            try {
                Field field = objectClass.getDeclaredField(expectedName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                
            }

            // Search for it if it wasn't found under the expected ivar name
            for (Field searchField : objectClass.getDeclaredFields()) {
                if (searchField.getType() == fieldClass) {
                    searchField.setAccessible(true);
                    return searchField;
                }
            }

            return null;
        }

        public MinuteStepTimePickerDialog(Context context, OnTimeSetListener listener,
                int hourOfDay, int minute, boolean is24HourView) {

            // A null listener goes to the superclass; this class keeps its own listener and calls
            // it from the onClick override with the minute scaled back up.
            super(context,3,null, hourOfDay, minute / 10, is24HourView);
            this.listener = listener;
            // On API 24 only, force the spinner-style delegate
            if (Build.VERSION.SDK_INT == 24) {
                fixSpinnerDelegate(context, hourOfDay, minute / 10, is24HourView);
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Found through framework resource ids once the dialog is attached. picker is null
            // until then, and onClick and updateTime depend on it.
            picker = findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
            NumberPicker minPicker = ((NumberPicker) picker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android")));
            minPicker.setMinValue(0);
            // The range 0..5 matches the six labels built below, so each index n stands for n * 10
            // minutes.
            minPicker.setMaxValue(5);            
            List<String> minutes = new ArrayList<>();
            for (int i = 0; i < 60; i += 10) {
                minutes.add(String.format("%02d", i));
            }
            String[] values = minutes.toArray(new String[minutes.size()]);
            minPicker.setDisplayedValues(values);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positive reports the hour and the minute index times 10, e.g. index 5 gives 50.
            // Negative cancels without calling the listener.
            if (which == BUTTON_NEGATIVE) {
                cancel();
            } else if (which == BUTTON_POSITIVE) {
                if (listener != null) {
                    listener.onTimeSet(picker, picker.getCurrentHour(),
                    picker.getCurrentMinute() * 10);
                }
            }
        }

        @Override
        public void updateTime(int hourOfDay, int minuteOfHour) {
            picker.setCurrentHour(hourOfDay);
            picker.setCurrentMinute(minuteOfHour / 10);
        }
       
    }

}
