/*
 * Lists the timer schedules stored for one appliance on a remote service and lets the user add,
 * open, enable or disable them. onSettingsLoaded keeps the device state, starts a background
 * fetch, and arms a five-second timer that shows a loading message. The service answers through
 * onComplete or onError3. Both cancel that timer and post their work to the main thread. A fetch
 * refills the timers list behind the adapter, while a finished update, or a failed one once its
 * message is dismissed, runs onSettingsLoaded again to reload. mainHandler, host and the list are
 * created in onViewReady, which must run before any load.
 */
package app.aircon;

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

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import aircon.frame.AirconState;
import obrano.TimerListAdapter;
import obrano.TimerSchedule;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ExpiringBase;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

/**
 * The host activity must implement UserActionCallback and ControlHost, and RefreshCallback for
 * successful updates, since getActivity() is cast to each of them.
 */
public class TimerListFragment extends BaseFragment implements SmartLinkClient.ApiCallback {
    public static final String TAG = "j";
    private UserActionCallback callback;
    private AirconState currentDevice;
    private ControlHost host;
    private ArrayAdapter adapter;
    private ListView listView;
    private boolean pendingRefresh = false;
    private boolean refreshing = false;
    /**
     * Backing list shared with the adapter. Only parseTimers changes it, from a runnable posted to
     * mainHandler, and the adapter is notified afterwards.
     */
    private ArrayList timers;
    /**
     * Always this fragment, set in onViewReady. It is passed as the service callback from inside
     * the dialog listeners.
     */
    private TimerListFragment listener;
    private Handler mainHandler = null;
    /**
     * Recreated on each load together with timeoutRunnable, so both are non-null once
     * onSettingsLoaded has run and a check on the runnable also guards the handler.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    /**
     * Replaces the list contents with the parsed "timers" array and notifies the adapter in every
     * case, an empty array included. If parsing fails partway, the entries added before the
     * failure stay in the list.
     */
    private void parseTimers(JSONObject result) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), String.format("completeGetTimer json:" + result.toString()));
        }
        this.timers.clear();
        try {
            JSONArray jsonTimers = result.getJSONArray("timers");
            Handler handler;
            Runnable runnable;
            if (jsonTimers.length() > 0) {
                for (int i = 0; i < jsonTimers.length(); i++) {
                    this.timers.add(TimerSchedule.fromJson(jsonTimers.getJSONObject(i)));
                }
                handler = this.mainHandler;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        TimerListFragment.this.adapter.notifyDataSetChanged();
                    }
                };
            } else {
                handler = this.mainHandler;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        TimerListFragment.this.adapter.notifyDataSetChanged();
                    }
                };
            }
            handler.post(runnable);
        } catch (JSONException e) {
            e.printStackTrace();
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TimerListFragment.this.adapter.notifyDataSetChanged();
                }
            });
        }
    }
    /**
     * Reads the appliance id and service objects on the calling thread. On a new thread it then
     * posts the progress view visible and calls getTimers with this fragment passed as the
     * ApiCallback for the answer.
     */
    private void fetchTimers() {
        final int applianceId = PrefStore.getApplianceId(getActivity(), this.host.getDeviceInfo().index);
        final AppModel appModel = AppModel.getInstance();
        final View progressView = this.host.findButton(ViewIds.progressView);
        new Thread() {
            @Override
            public void run() {
                TimerListFragment.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The host may have no progress view, so null is skipped.
                        if (progressView != null) {
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                appModel.getServiceHelper().getTimers(appModel.getAccountInfo().getAddress(), String.valueOf(applianceId), TimerListFragment.this);
            }
        }.start();
    }

    public static TimerListFragment newInstance(int deviceNameResId) {
        TimerListFragment f = new TimerListFragment();
        Bundle b = new Bundle();
        b.putInt("resId", deviceNameResId);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onViewReady(View contentView) {
        this.callback = (UserActionCallback) getActivity();
        this.listener = this;
        this.host = (ControlHost) getActivity();
        this.mainHandler = new Handler();
        ((ImageButton) contentView.findViewById(ViewIds.addTimerButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 10 or more timers a limit dialog appears and nothing opens. Otherwise the
                // setting screen opens with no schedule, and this screen is closed through
                // onBackRequested.
                TimerListFragment.this.callback.onUserAction();
                if (TimerListFragment.this.timers.size() >= 10) {
                    new AlertDialog.Builder(TimerListFragment.this.getActivity()).setTitle("").setMessage(StringIds2.timerLimitMessage).setPositiveButton("OK", null).show();
                    return;
                }
                ScreenNavigator.getInstance().openTimerSetting(TimerListFragment.this.getActivity(), null, TimerListFragment.this.host.getDeviceInfo(), TimerListFragment.this.currentDevice, false, null, null);
                TimerListFragment.this.host.onBackRequested();
            }
        });
        this.listView = (ListView) contentView.findViewById(ViewIds.timerListView);
        this.timers = new ArrayList();
        this.adapter = new TimerListAdapter(this.timers, getActivity(), this.host.getDeviceInfo());
        this.listView.setAdapter(this.adapter);
        this.listView.setClickable(true);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long arg3) {
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), String.format("onItemClick:" + view.getId()));
                }
                int viewId = view.getId();
                // The clicked view's id picks the action: the row opens the setting screen for
                // that schedule, and the switch asks to enable or disable it. Other ids do
                // nothing.
                if (viewId == ViewIds.timerItem) {
                    ScreenNavigator.getInstance().openTimerSetting(TimerListFragment.this.getActivity(), (TimerSchedule) TimerListFragment.this.timers.get(position), TimerListFragment.this.host.getDeviceInfo(), TimerListFragment.this.currentDevice, false, null, null);
                    TimerListFragment.this.host.onBackRequested();
                } else if (viewId == ViewIds.timerSwitch) {
                    final TimerSchedule schedule = (TimerSchedule) TimerListFragment.this.timers.get(position);
                    final SwitchCompat switchItem = (SwitchCompat) view;
                    // The enabled flag is set on the listed schedule before the user confirms.
                    // Cancel does not undo it directly; it reloads the list, which replaces the
                    // schedule objects once the fetch returns.
                    schedule.setEnabled(switchItem.isChecked());
                    final JSONObject sendParams = schedule.toJson();
                    final int applianceId = PrefStore.getApplianceId(TimerListFragment.this.getActivity(), TimerListFragment.this.host.getDeviceInfo().index);
                    final AppModel appModel = AppModel.getInstance();
                    AlertDialog.Builder builder;
                    if (switchItem.isChecked()) {
                        TimerListFragment.this.callback.onUserAction();
                        builder = new AlertDialog.Builder(TimerListFragment.this.getContext());
                        builder.setCancelable(false);
                        builder.setMessage(TimerListFragment.this.getString(StringIds2.timerEnableConfirmMessage));
                        builder.setPositiveButton(StringIds2.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress message shown next stays until an answer from the
                                // service dismisses it.
                                appModel.getServiceHelper().putTimer(appModel.getAccountInfo().getAddress(), String.valueOf(applianceId), String.valueOf(schedule.getTimerId()), sendParams, TimerListFragment.this.listener);
                                TimerListFragment.this.host.showProgress(TimerListFragment.this.getString(StringIds2.timerUpdatingMessage));
                            }
                        });
                        builder.setNegativeButton(StringIds2.buttonCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel reloads from the service to restore both the switch
                                // position and the schedule changed above.
                                TimerListFragment.this.onSettingsLoaded(TimerListFragment.this.currentDevice);
                            }
                        });
                        builder.create().show();
                        return;
                    }
                    // Disabling follows the same flow with the disable message, and OK sends the
                    // same putTimer request with the switch state already in sendParams.
                    TimerListFragment.this.callback.onUserAction();
                    builder = new AlertDialog.Builder(TimerListFragment.this.getContext());
                    builder.setCancelable(false);
                    builder.setMessage(TimerListFragment.this.getString(StringIds2.timerDisableConfirmMessage));
                    builder.setPositiveButton(StringIds2.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appModel.getServiceHelper().putTimer(appModel.getAccountInfo().getAddress(), String.valueOf(applianceId), String.valueOf(schedule.getTimerId()), sendParams, TimerListFragment.this.listener);
                            TimerListFragment.this.host.showProgress(TimerListFragment.this.getString(StringIds2.timerUpdatingMessage));
                        }
                    });
                    builder.setNegativeButton(StringIds2.buttonCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TimerListFragment.this.onSettingsLoaded(TimerListFragment.this.currentDevice);
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Every call starts a new fetch, so update results, dismissed update errors and cancelled
     * toggles all reload by calling this method.
     */
    @Override
    public void onSettingsLoaded(ExpiringBase settings) {
        this.currentDevice = (AirconState) settings;
        fetchTimers();
        // Cancels the previous pending timeout so that only the latest load can show the loading
        // message.
        if (this.timeoutRunnable != null) {
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        }
        // Shows a progress message if no response arrives within five seconds.
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Shown through the host rather than the list's progress view; dismissProgress in
                // onComplete or showResult removes it.
                TimerListFragment.this.host.showProgress(TimerListFragment.this.getString(StringIds2.timerLoadingMessage));
            }
        };
        this.timeoutHandler = new Handler();
        // The no-argument Handler binds to the calling thread's looper, so this method must be
        // called on a thread that has one, such as the main thread.
        this.timeoutHandler.postDelayed(this.timeoutRunnable, 5000);
    }

    /**
     * Empty hook run after an error message is dismissed; subclasses can override it.
     */
    protected void onRequestFinished() {
    }

    /**
     * Chooses the error text by method. "timer_get" gives the fetch error. "timer_update" gives
     * the rejected text when result equals ErrorCodes.UPDATE_REJECTED and the general update error
     * otherwise. Any other method gives empty text. Dismissing the message reloads unless the
     * fetch itself failed, so a failed fetch does not start another fetch.
     */
    protected void showResult(final String method, int result, String message) {
        String text = "";
        if (method.compareTo("timer_get") == 0) {
            text = getString(StringIds2.timerGetError);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.timerGetError));
            }
        } else if (method.compareTo("timer_update") == 0) {
            if (result == ErrorCodes.UPDATE_REJECTED) {
                text = getString(StringIds2.timerUpdateRejectedError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.timerUpdateRejectedError));
                }
            } else {
                text = getString(StringIds2.timerUpdateError);
            }
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.timerUpdateError));
            }
        }
        this.host.showMessage(text, new BaseActivity.MessageCallback() {
            @Override
            public void onDismissed(int requestCode) {
                if (!"timer_get".equals(method)) {
                    TimerListFragment.this.onSettingsLoaded(TimerListFragment.this.currentDevice);
                }
                TimerListFragment.this.onRequestFinished();
            }
        });
        // Progress is dismissed right away, without waiting for the user to dismiss the message.
        this.host.dismissProgress();
    }

    /**
     * The timeout is cancelled first so that the loading message cannot appear after the failure.
     * View work is posted to mainHandler so it runs on the main thread, whichever thread calls
     * back.
     */
    @Override
    public void onError3(final String method, final int result, final String message) {
        if (this.timeoutRunnable != null) {
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        }
        if (Logger.errorEnabled) {
            Logger.error(getClass(), String.format("%d:%s", new Object[]{Integer.valueOf(result), message}));
        }
        final View progressView = this.host.findButton(ViewIds.progressView);
        // Only a failed fetch hides the progress view here; every method then goes on to
        // showResult.
        if (method.compareTo("timer_get") == 0) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }
            });
        } else if (method.compareTo("timer_update") == 0) {
        }
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TimerListFragment.this.showResult(method, result, message);
            }
        });
    }

    @Override
    public void onComplete(final String method, final JSONObject result) {
        if (this.timeoutRunnable != null) {
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        }
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), String.format("OnComplete", new Object[0]));
        }
        final View progressView = this.host.findButton(ViewIds.progressView);
        // For a fetch, the progress view and any progress message are cleared, and then the list
        // is refilled in a separate post. The refill runs after the clearing because both go to
        // the same handler in order.
        if (method.compareTo("timer_get") == 0) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TimerListFragment.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressView != null) {
                                progressView.setVisibility(View.GONE);
                            }
                        }
                    });
                    TimerListFragment.this.host.dismissProgress();
                }
            });
            // Runs on the main thread, where the list is refilled and the adapter notified at once.
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TimerListFragment.this.parseTimers(result);
                    TimerListFragment.this.adapter.notifyDataSetChanged();
                }
            });
        } else if (method.compareTo("timer_update") == 0) {
            // For an update, progress is dismissed, the list is reloaded, a short toast is shown
            // (duration 0 is Toast.LENGTH_SHORT), and the activity is asked to refresh.
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TimerListFragment.this.host.dismissProgress();
                    TimerListFragment.this.onSettingsLoaded(TimerListFragment.this.currentDevice);
                    Toast.makeText(TimerListFragment.this.getContext(), TimerListFragment.this.getString(StringIds2.timerUpdatedMessage), 0).show();
                    ((RefreshCallback) TimerListFragment.this.getActivity()).onRefresh();
                }
            });
        }
    }
}
