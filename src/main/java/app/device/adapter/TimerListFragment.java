/*
 * Shows a list of timer schedules for one air conditioner, handles taps on rows and on their
 * on/off switches, and takes the results of timer commands through the API callback methods. The
 * list is rebuilt from three fixed schedules each time onSettingsLoaded runs. That happens when
 * settings are loaded, after a successful timer_update, after an error message for any command
 * other than timer_get is dismissed, and when a switch confirmation is cancelled. The host
 * activity supplies device info, progress and message display through the ControlHost cast in
 * onViewReady, so onViewReady must run before any callback. UI changes from callbacks are posted
 * to uiHandler, which is created on the thread that runs onViewReady.
 */
package app.device.adapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import org.json.JSONObject;

import aircon.frame.AirconState;

import obrano.TimerListAdapter;
import obrano.TimerSchedule;

import app.aircon.BaseFragment;

import smartlink.appliance.ExpiringBase;
import smartlink.appliance.Logger;
import smartlink.appliance.ViewIds;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ScreenNavigator;

public class TimerListFragment extends BaseFragment implements SmartLinkClient.ApiCallback {

    public static final String TAG = "c";
    /**
     * Last settings object passed to onSettingsLoaded; it is handed to the timer setting screen
     * and fed back into onSettingsLoaded whenever the list is reset.
     */
    private AirconState currentItem;
    private TimerListFragment self;
    /**
     * Set in onViewReady; refreshItems and the callbacks post to it, so they need onViewReady to
     * have run first.
     */
    private Handler uiHandler = null;
    private boolean isBusy = false;
    /**
     * Created together with delayHandler in onSettingsLoaded, so whenever this is non-null
     * delayHandler is too, which the removeCallbacks guards rely on.
     */
    private Runnable timeoutRunnable;
    private Handler delayHandler;
    private ControlHost callbacks;

    private ListView listView;
    private ArrayAdapter adapter;
    /**
     * Replaced by a fresh list in onViewReady before the adapter is built; after that refreshItems
     * clears and refills that same list object, so the adapter sees the new rows once notified.
     */
    private List items = new ArrayList<TimerSchedule>();
    private boolean pending = false;

    /**
     * タイマー設定を更新する。
     */
    private void refreshItems() {
        // Fills in a fixed order: overnight (id 103), then weekday (100), then all-week (101), so
        // row positions 0, 1 and 2 map to those ids. Any change made to the earlier objects, such
        // as a toggled enabled flag, is dropped.
        items.clear();
        items.add(createOvernightTimer());
        items.add(createWeekdayTimer());
        items.add(createAllWeekTimer());

        // Posted rather than called directly because onSettingsLoaded can be reached from API
        // callbacks, so the adapter is notified on the uiHandler thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }



    /**
     * 平日 07:00 のタイマーを作成する。
     */
    private TimerSchedule createWeekdayTimer() {
        TimerSchedule sched;
        sched = new TimerSchedule();
        sched.setTimerId(100);
        sched.setEnabled(true);
        sched.setTime("07:00");
        sched.setRepeatable(true);

        ArrayList<String> dayOfWeek = new ArrayList<String>();
        dayOfWeek.add("月");
        dayOfWeek.add("火");
        dayOfWeek.add("水");
        dayOfWeek.add("木");
        dayOfWeek.add("金");
        sched.setWeekdays(dayOfWeek);

        // Power on, unlike the 11:00 all-week schedule, which sets power off.
        sched.setPowerOn(true);
        sched.setMode("冷房");
        sched.setTemperature("28.0");
        // The three wind values are parsed from hex strings: "41" gives 65, "00" gives 0 and "01"
        // gives 1. All three factories use the same values.
        sched.setAirFlow(Integer.parseInt("41", 16));
        sched.setWindVertical(Integer.parseInt("00", 16));
        sched.setWindHorizontal(Integer.parseInt("01", 16));

        return sched;
    }

    /**
     * 毎日 11:00 のタイマーを作成する。
     */
    private TimerSchedule createAllWeekTimer() {

        TimerSchedule sched;
        sched = new TimerSchedule();
        sched.setAdvance(false);
        sched.setTimerId(101);
        sched.setEnabled(true);
        sched.setTime("11:00");
        sched.setRepeatable(true);

        ArrayList<String> dayOfWeek = new ArrayList<String>();
        dayOfWeek.add("日");
        dayOfWeek.add("月");
        dayOfWeek.add("火");
        dayOfWeek.add("水");
        dayOfWeek.add("木");
        dayOfWeek.add("金");
        dayOfWeek.add("土");

        sched.setWeekdays(dayOfWeek);

        sched.setPowerOn(false);
        sched.setMode("冷房");
        sched.setTemperature("28.0");
        sched.setAirFlow(Integer.parseInt("41", 16));
        sched.setWindVertical(Integer.parseInt("00", 16));
        sched.setWindHorizontal(Integer.parseInt("01", 16));
        
        return sched;
    }

    /**
     * 平日 23:00〜06:00 のタイマーを作成する。
     */
    private TimerSchedule createOvernightTimer() {

        TimerSchedule sched;
        sched = new TimerSchedule();
        sched.setPowerOn(true);
        sched.setAdvance(false);
        // A sleep schedule carries both a start time (23:00) and an end time (06:00), so its span
        // crosses midnight.
        sched.setSleep(true);
        sched.setEndTime("06:00");
        sched.setTimerId(103);
        sched.setEnabled(true);
        sched.setTime("23:00");
        sched.setRepeatable(true);


        ArrayList<String> dayOfWeek = new ArrayList<String>();
        dayOfWeek.add("月");
        dayOfWeek.add("火");
        dayOfWeek.add("水");
        dayOfWeek.add("木");
        dayOfWeek.add("金");

        sched.setWeekdays(dayOfWeek);

        sched.setMode("冷房");
        sched.setTemperature("28.0");
        sched.setAirFlow(Integer.parseInt("41", 16));
        sched.setWindVertical(Integer.parseInt("00", 16));
        sched.setWindHorizontal(Integer.parseInt("01", 16));

        return sched;
    }


    public static TimerListFragment newInstance(int aircon_id) {
        TimerListFragment fragment = new TimerListFragment();
        Bundle bundle = new Bundle();
        // The id is kept in the fragment arguments under "resId", which the framework retains when
        // it recreates the fragment.
        bundle.putInt("resId", aircon_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewReady(View view) {
        self = this;

        // Throws ClassCastException if the host activity does not implement ControlHost.
        callbacks = (ControlHost) getActivity();
        // A Handler built with no arguments binds to the current thread's Looper, so later posts
        // run on the thread that set up the view.
        uiHandler = new Handler();

        // 追加ボタン
        ImageButton btnAdd = (ImageButton) view.findViewById(ViewIds.addTimerButton);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With ten or more rows the limit dialog is shown. Otherwise the setting screen
                // opens with a null schedule and this screen asks the host to go back.
                if (items.size() >= 10) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(StringIds2.timerLimitMessage)
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    ScreenNavigator.getInstance().openDemoTimerSetting(getActivity(), null, callbacks.getDeviceInfo(), currentItem);
                    callbacks.onBackRequested();
                }
            }
        });

        // リストビューのインスタンスを取得
        listView = (ListView) view.findViewById(ViewIds.timerListView);
        // リストビューのアダプターを生成
        items = new ArrayList<>();
        adapter = new TimerListAdapter(items, getActivity(), callbacks.getDeviceInfo());
        // リストビューにアダプターをセット
        listView.setAdapter(adapter);
        // リストビューのアイテムをクリックイベントを受け取れるようにする
        listView.setClickable(true);

        // リストビューのアイテムがクリックされた時
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                if (Logger.debugEnabled) {
                    Logger.debug(this.getClass(), String.format("onItemClick:" + view.getId()));
                }

                // The clicked view's id picks the action. A row body opens the setting screen for
                // the schedule at position i, and a switch copies its checked state into that
                // schedule's enabled flag.
                if (view.getId() == ViewIds.timerItem) {
                    ScreenNavigator.getInstance().openDemoTimerSetting(getActivity(), (TimerSchedule) items.get(i), callbacks.getDeviceInfo(), currentItem);
                    callbacks.onBackRequested();
                } else if (view.getId() == ViewIds.timerSwitch) {
                    TimerSchedule sched = (TimerSchedule) items.get(i);
                    SwitchCompat checkbox = (SwitchCompat) view;
                    // Only the in-memory schedule changes here. If the dialog is cancelled,
                    // onSettingsLoaded rebuilds the list from the factories, which all set enabled
                    // to true, so a switch turned off comes back on.
                    sched.setEnabled(checkbox.isChecked());
                    sched.toJson();

                    PrefStore.getApplianceId(getActivity(), callbacks.getDeviceInfo().index);
                    AppModel.getInstance();

                    // The two dialogs differ only in their message. Neither can be dismissed
                    // without a choice: positive shows progress, and negative resets the list
                    // through onSettingsLoaded.
                    if (checkbox.isChecked()) {
                        new AlertDialog.Builder(requireContext())
                                .setCancelable(false)
                                .setMessage(getString(StringIds2.timerEnabledMessage))
                                .setPositiveButton(StringIds2.positiveButtonLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        callbacks.showProgress(getString(StringIds2.progressMessage));
                                    }
                                })
                                .setNegativeButton(StringIds2.negativeButtonLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        onSettingsLoaded(currentItem);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        new AlertDialog.Builder(requireContext())
                                .setCancelable(false)
                                .setMessage(getString(StringIds2.timerDisabledMessage))
                                .setPositiveButton(StringIds2.positiveButtonLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        callbacks.showProgress(getString(StringIds2.progressMessage));
                                    }
                                })
                                .setNegativeButton(StringIds2.negativeButtonLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        onSettingsLoaded(currentItem);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            }
        });
    }

    @Override
    public void onSettingsLoaded(ExpiringBase settings) {
        // Throws ClassCastException for anything other than an AirconState; null passes the cast
        // and is stored.
        currentItem = (AirconState) settings;

        refreshItems();

        // Cancels the previous timeout task on the previous handler before both are replaced; on
        // the first call both are null and this step is skipped.
        if (timeoutRunnable != null) {
            delayHandler.removeCallbacks(timeoutRunnable);
        }

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                callbacks.showProgress(getString(StringIds2.delayedProgressMessage));
            }
        };

        delayHandler = new Handler();

    }

    protected void onCommandFinished() {

    }

    /**
     * Picks the message text by command. timer_get gets the fetch error; timer_update gets the
     * conflict text when code equals ErrorCodes.CONFLICT and the general update error otherwise;
     * any other command leaves text empty.
     */
    protected void handleCommandResult(final String command, final int code, final String message) {
        String text = "";

        if (command.compareTo("timer_get") == 0) {
            text = getString(StringIds2.timerGetError);
            if (Logger.errorEnabled)
                Logger.error(getClass(), getString(StringIds2.timerGetError));
        } else if (command.compareTo("timer_update") == 0) {
            if (code == ErrorCodes.CONFLICT) {
                text = getString(StringIds2.timerConflictError);
                if (Logger.errorEnabled)
                    Logger.error(getClass(), getString(StringIds2.timerConflictError));
            } else {
                text = getString(StringIds2.timerUpdateError);
            }
            if (Logger.errorEnabled)
                Logger.error(getClass(), getString(StringIds2.timerUpdateError));
        }
        // When the user dismisses the message, every command except timer_get resets the list
        // through onSettingsLoaded, then onCommandFinished runs. dismissProgress is called at
        // once, without waiting for the dismissal.
        callbacks.showMessage(text, new BaseActivity.MessageCallback() {
            @Override
            public void onDismissed(int i) {
                if (!"timer_get".equals(command)) {
                    onSettingsLoaded(currentItem);
                }

                onCommandFinished();
            }
        });
        callbacks.dismissProgress();
    }

    @Override
    public void onError3(final String command, final int code, final String message) {
        // Both onError3 and onComplete stop the timeout task before handling the result.
        if (timeoutRunnable != null) {
            delayHandler.removeCallbacks(timeoutRunnable);
        }

        if (Logger.errorEnabled) {
            Logger.error(this.getClass(), String.format("%d:%s", code, message));
        }

        // Looked up before posting so the runnable captures it; a null result is tolerated by the
        // check below.
        final View progress = callbacks.findButton(ViewIds.progressView);
        if (command.compareTo("timer_get") == 0) {
            // Both runnables go to the same uiHandler, so for timer_get the progress view is
            // hidden before the error message is shown.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                }
            });
        } else if (command.compareTo("timer_update") == 0) {
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCommandResult(command, code, message);
            }
        });
    }

    @Override
    public void onComplete(final String command, final JSONObject payload) {
        if (timeoutRunnable != null) {
            delayHandler.removeCallbacks(timeoutRunnable);
        }

        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), String.format("OnComplete"));
        }

        final View progress = callbacks.findButton(ViewIds.progressView);

        if (command.compareTo("timer_get") == 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The inner post queues the hiding of the progress view behind anything
                    // already queued, so dismissProgress on the line after it runs first.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.setVisibility(View.GONE);
                            }
                        }
                    });
                    callbacks.dismissProgress();
                }
            });
        } else if (command.compareTo("timer_update") == 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.dismissProgress();
                    // Rebuilds the list from the current settings. The cast below requires the
                    // host activity to implement RefreshCallback, or it throws ClassCastException.
                    onSettingsLoaded(currentItem);

                    Toast.makeText(requireContext(), getString(StringIds2.timerUpdatedMessage), Toast.LENGTH_SHORT).show();
                    ((RefreshCallback) getActivity()).onRefresh();
                }
            });
        }
    }

}
