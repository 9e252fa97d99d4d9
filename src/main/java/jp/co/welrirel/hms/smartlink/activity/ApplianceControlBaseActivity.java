/*
 * Base screen for controlling one appliance: it asks a DeviceController for status, shows progress
 * and error dialogs, and refreshes status when it goes stale. onCreate builds the controller, a
 * main-thread Handler, the dialog callback and a RefreshChecker, in that order, because the
 * checker posts to the handler as soon as it exists. Controller callbacks may arrive on any thread
 * and are moved to the handler before they touch the UI. A single-thread executor wakes every 120
 * s while the screen is resumed; it is started in onResume, stopped in onPause or when a dialog is
 * prepared, and shut down in onDestroy. An error's code picks a dialog mode, and the mode decides
 * what dismissing the dialog does: open the list, retry, or re-request status.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ImageIds;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import appliance.ViewIds;
import app.aircon.BaseFragment;
import app.sytalin.DeviceControlApi;
import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.SensorRegistrar;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;

public abstract class ApplianceControlBaseActivity extends BaseActivity implements DeviceController.ControlListener, BaseFragment.ScreenHost, BaseFragment.UserActionCallback {
  /**
   * The MODE_* values do two jobs: they are the dialog mode read by DialogActionHandler, and the
   * argument to showProgress(int), which picks the progress text.
   */
  protected final int MODE_NORMAL = 0;
  protected final int MODE_REFRESH = 1;
  protected final int MODE_OFFLINE = 2;
  /**
   * The dialog id that onPrepareDialog fills with the detail values.
   */
  protected final int DETAIL_DIALOG_ID = 203;

  /**
   * Created in onCreate as a SensorRegistrar; onPrepareDialog also reads its propertyMap directly.
   */
  public DeviceController controller = null;
  protected Handler handler = null;
  protected Appliance appliance = null;

  protected boolean fromList = false;

  protected boolean pendingFinish2 = false;
  protected boolean busy = false;
  /**
   * When set, isDismissing reports true even if the base class does not.
   */
  protected boolean reserved = false; 

  protected boolean launchedFromNotif = false;
  protected String notifActivity;
  protected NotificationAction.NotificationParams notificationParams;

  protected DialogActionHandler dialogHandler;
  protected AlertDialog errorDialog;
  
  /**
   * Keys are the first 20 entries of PairingInputActivity.roomNames, so that array needs at least
   * 20 entries or construction throws. Entries 11–13 share one image, as do 14–16, and 17–19 reuse
   * the image of entry 1. If two names were equal, the later put would win.
   */
  public final HashMap primaryErrorMap = new HashMap() {
    {
      String[] x = PairingInputActivity.roomNames;
      put(x[0], ImageIds.primaryRoom0);
      put(x[1], ImageIds.primaryRoom1);
      put(x[2], ImageIds.primaryRoom2);
      put(x[3], ImageIds.primaryRoom3);
      put(x[4], ImageIds.primaryRoom4);
      put(x[5], ImageIds.primaryRoom5);
      put(x[6], ImageIds.primaryRoom6);
      put(x[7], ImageIds.primaryRoom7);
      put(x[8], ImageIds.primaryRoom8);
      put(x[9], ImageIds.primaryRoom9);
      put(x[10], ImageIds.primaryRoom10);
      put(x[11], ImageIds.primaryRoom11);
      put(x[12], ImageIds.primaryRoom11);
      put(x[13], ImageIds.primaryRoom11);
      put(x[14], ImageIds.primaryRoom14);
      put(x[15], ImageIds.primaryRoom14);
      put(x[16], ImageIds.primaryRoom14);
      put(x[17], ImageIds.primaryRoom1);
      put(x[18], ImageIds.primaryRoom1);
      put(x[19], ImageIds.primaryRoom1);
    }
  };
  /**
   * The same key layout as primaryErrorMap, mapped to the secondary image set.
   */
  public final HashMap secondaryErrorMap = new HashMap() {
    {
      String[] x = PairingInputActivity.roomNames;
      put(x[0], ImageIds.secondaryRoom0);
      put(x[1], ImageIds.secondaryRoom1);
      put(x[2], ImageIds.secondaryRoom2);
      put(x[3], ImageIds.secondaryRoom3);
      put(x[4], ImageIds.secondaryRoom4);
      put(x[5], ImageIds.secondaryRoom5);
      put(x[6], ImageIds.secondaryRoom6);
      put(x[7], ImageIds.secondaryRoom7);
      put(x[8], ImageIds.secondaryRoom8);
      put(x[9], ImageIds.secondaryRoom9);
      put(x[10], ImageIds.secondaryRoom10);
      put(x[11], ImageIds.secondaryRoom11);
      put(x[12], ImageIds.secondaryRoom11);
      put(x[13], ImageIds.secondaryRoom11);
      put(x[14], ImageIds.secondaryRoom14);
      put(x[15], ImageIds.secondaryRoom14);
      put(x[16], ImageIds.secondaryRoom14);
      put(x[17], ImageIds.secondaryRoom1);
      put(x[18], ImageIds.secondaryRoom1);
      put(x[19], ImageIds.secondaryRoom1);
    }
  };

  protected boolean refreshing = false;
  /**
   * 最終リフレッシュ日時。
   */
  protected long lastRefreshTime = Calendar.getInstance().getTimeInMillis();
  protected RefreshChecker refreshChecker = null;

  protected abstract void onLaunchedFromNotif();
  protected abstract void onRefreshSuccess();
  protected abstract void onRefreshFailure();

  /**
   * Callback for error dialogs that must leave the screen. If pendingStateFlag is set (an
   * unregistered appliance), it clears the flag and opens the list in mode 3; otherwise it just
   * finishes the activity.
   */
  private void onDialogDone(int result) {
    if (pendingStateFlag) {
      pendingStateFlag = false;
      ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
    } else {
      finish();
    }
  }

  /**
   * ステータスを再要求
   */
  protected void refreshIfStale() {
    // Stale means more than 120 000 ms since lastRefreshTime. Example: last=0 and now=130000 gives
    // sec=130000, so a request is posted; at now=90000 nothing happens.
    long now = Calendar.getInstance().getTimeInMillis();
    long sec = now - lastRefreshTime;

    if (Logger.debugEnabled) {
      Logger.debug(getClass(), "refreshView : now=" + now + ", last=" + lastRefreshTime + ", sec=" + sec);
    }

    if (sec > 1000 * 120) {
      // Set before posting so that showError swallows an error from this background request
      // instead of showing a dialog.
      refreshing = true;
      handler.post(new Runnable() {
        @Override
        public void run() {
          // A request already in flight wins; this one is dropped.
          if (isProgressShowing())
            return;
          // refreshing is normally still true here, so MODE_OFFLINE is passed, which shows the
          // loading text.
          int refreshFlag = refreshing ? MODE_OFFLINE : MODE_NORMAL;
          showProgress(refreshFlag);
          controller.requestStatusUpdate();
        }
      });
    }
  }

  public void resetRefreshCheck() {
    // Has no effect unless a schedule has already existed; see restartRefreshCheck.
    refreshChecker.restartRefreshCheck();
  }

  /**
   * Turns a controller failure into a message dialog. state -1 means code names the error; any
   * other state shows a generic communication error with MODE_NORMAL. When state is -1, code must
   * be non-null, because equals is called on it. finish makes dismissal go to onDialogDone instead
   * of the mode-driven DialogActionHandler.
   */
  protected void showError(int state, String code, boolean finish) {

    if (Logger.debugEnabled) {
      Logger.error(getClass(), "state=" + state + ", code=" + code + ", isFinish=" + finish
          + ", mIsRefresh=" + refreshing);
    }
      String text = null;
      // リフレッシュでエラーの場合はエラー表示せず気にしない
      if (refreshing) {
        // 再取得チェック再開(もう一回)
        refreshing = false;
        // The swallowed error still rearms the periodic check, so the next stale tick can try
        // again.
        refreshChecker.restartRefreshCheck();

        return;
      }
     // 再取得チェック停止
      refreshChecker.stopRefreshCheck();

      int errorCode = state;
      boolean finishFlag = finish;
      // The default dismissal action is whichever mode the branches below set on the shared
      // dialogHandler.
      MessageCallback callback = dialogHandler;

      if (errorCode == -1) {
        if (code.equals(ErrorCodes.CONNECTION_FAILED)) {
          text = getString(StringIds2.errorConnectionFailed);
          if (Logger.errorEnabled) {
            Logger.error(getClass(), getString(StringIds2.errorConnectionFailed));
          }
          dialogHandler.setMode(MODE_REFRESH);
        } else if (code.equals(ErrorCodes.NO_RESPONSE)) {
          text = getString(StringIds2.errorOffline);
          if (Logger.errorEnabled) {
            Logger.error(getClass(), getString(StringIds2.errorOffline));
          }
          dialogHandler.setMode(MODE_REFRESH);
        } else if (code.equals(ErrorCodes.APPLIANCE_UNREGISTERED)) {
          text = getString(StringIds2.errorApplianceUnregistered);
          if (Logger.errorEnabled)
            Logger.error(getClass(), getString(StringIds2.errorApplianceUnregistered));

          // Unregistered is the one code that forces finishing even when the caller passed false.
          // The pending flag makes onDialogDone open the list rather than just finish, and
          // dialogHandler's mode is left as it was.
          pendingStateFlag = true;
          finishFlag = true;
        } else if (code.equals(ErrorCodes.OUT_OF_SERVICE_HOURS)) {
          text = getString(StringIds2.errorOutOfServiceHours);
          if (Logger.errorEnabled) {
            Logger.error(getClass(), getString(StringIds2.errorOutOfServiceHours));
          }
          // Out-of-service hours take the offline path: on dismissal the check is started and
          // reset, and requestStatus is called.
          dialogHandler.setMode(MODE_OFFLINE);
        } else if (code.equals(ErrorCodes.OFFLINE)) {
          text = getString(StringIds2.errorOffline);
          if (Logger.errorEnabled) {
            Logger.error(getClass(), getString(StringIds2.errorOffline));
          }
          dialogHandler.setMode(MODE_REFRESH);
        } else if (code.equals(ErrorCodes.TIMEOUT)) {
          text = getString(StringIds2.errorCommunication);
          if (Logger.errorEnabled) {
            Logger.error(getClass(), getString(StringIds2.errorCommunication));
          }
          // A timeout uses MODE_NORMAL, so dismissing the dialog returns to the appliance list
          // with no retry.
          dialogHandler.setMode(MODE_NORMAL);
        } else if (code.equals(ErrorCodes.DEVICE_TIMEOUT)) {
          text = getString(StringIds2.errorDeviceTimeout);

          if (Logger.errorEnabled) {
            Logger.error(getClass(), getString(StringIds2.errorDeviceTimeout));
          }
          dialogHandler.setMode(MODE_REFRESH);
        } else if (code.equals(ErrorCodes.API_TIMEOUT)) {
          text = getString(StringIds2.errorOffline);

          if (Logger.errorEnabled) {
            Logger.error(getClass(), getString(StringIds2.errorOffline));
          }
          dialogHandler.setMode(MODE_REFRESH);
        } else {
          text = getString(StringIds2.errorCommunication);

          if (Logger.errorEnabled) {
            Logger.error(getClass(), getString(StringIds2.errorCommunication));
          }
          dialogHandler.setMode(MODE_REFRESH);
        }
    } else {
      text = getString(StringIds2.errorCommunication);

      if (Logger.errorEnabled) {
        Logger.error(getClass(), getString(StringIds2.errorCommunication) + "  getErrorCode:" + state);
      }
      dialogHandler.setMode(MODE_NORMAL);
    }

    // Replacing the callback bypasses dialogHandler completely, so the mode set above is ignored
    // on this path.
    if (finishFlag) {
      callback = result -> onDialogDone(result);
    }

    showMessage(text, callback);
  }

  protected void showProgress(int mode) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), "showProgress mode=" + mode);
    }
    String message;
    // MODE_NORMAL and MODE_OFFLINE both show the loading text; MODE_REFRESH and any other value
    // show the updating text.
    switch (mode) {
      case MODE_NORMAL:
      case MODE_OFFLINE:
        message = getString(StringIds2.progressLoading);
        break;
      default:
        message = getString(StringIds2.progressUpdating);
        break;
    }
    showProgress(message);
  }

  /**
   * トーストを画面中央に表示
   */
  protected void showToastMessage() {
    // Posted to the handler so it runs on the main thread even when called from inside another
    // posted task.
    handler.post(new Runnable() {
      @Override
      public void run() {
        android.widget.Toast toast = android.widget.Toast.makeText(getSelf(), getText(StringIds2.toastReconnected),
            android.widget.Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
      }
    });
  }

  /**
   * リフレッシュチェッククラス
   */
  protected class RefreshChecker {
    /**
     * Cancelling keeps this reference. startRefreshCheck therefore tests isCancelled, not null, to
     * allow a fresh schedule.
     */
    private ScheduledFuture refreshFuture = null;
    private ScheduledThreadPoolExecutor refreshExecutor = null;

    public RefreshChecker() {
      // Only one thread is used, so ticks never overlap. Each tick does no work itself; it only
      // posts to the handler.
      refreshExecutor = new ScheduledThreadPoolExecutor(1);
      // Runs one staleness check right after construction, without waiting for the first 120 s
      // tick.
      handler.post(new Runnable() {
        @Override
        public void run() {
          refreshIfStale();
        }
      });
    }

    public void stopRefreshCheck() {
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "-- stop reflesh check --");
      }
      if (refreshFuture != null) {
        // cancel(true) may interrupt a tick in progress, but the UI work is already posted to the
        // handler, so an interrupt cannot cut it short.
        refreshFuture.cancel(true);
        if (Logger.debugEnabled) {
          Logger.debug(getClass(), "-- stop reflesh check  mFuture.cancel --");
        }
      }
    }

    public void restartRefreshCheck() {
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "-- reset reflesh check --");
      }
      // With no earlier schedule this does nothing. A restart only takes effect after
      // startRefreshCheck has run once.
      if (refreshFuture != null) {
        refreshFuture.cancel(true);
        if (Logger.debugEnabled) {
          Logger.debug(getClass(), "-- reset reflesh check  mFuture.cancel --");
        }
        startRefreshCheck();
      }
    }

    public void startRefreshCheck() {
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "-- start reflesh check --");
      }
      // A live future means a schedule is already running, so this guard keeps a second fixed-rate
      // task from being stacked.
      if (refreshFuture != null && !refreshFuture.isCancelled()) {
        if (Logger.debugEnabled) {
          Logger.debug(getClass(), "-- start reflesh check  Don't start! already started. --");
        }
        return;
      }
      // Never schedules while the activity is in the background; onResume calls this method again.
      if (ApplianceControlBaseActivity.this.isResumed() == false) {
        if (Logger.debugEnabled) {
          Logger.debug(getClass(), "-- start reflesh check  Don't start! background. --");
        }
        return;
      }
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "-- start reflesh check  Run New schedule. --");
      }
      // The first tick comes after 120 s and then every 120 s, matching the 120 s staleness limit
      // in refreshIfStale.
      refreshFuture = refreshExecutor.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Checked again on the main thread because the activity may have paused between the
              // tick and this post.
              if (ApplianceControlBaseActivity.this.isResumed()) {
                refreshIfStale();
              }
            }
          });
        }
      }, 120000, 120000, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void onFailed(final int state, final String code) {

    if (Logger.errorEnabled) {
      Logger.error(getClass(), "state=" + state + ", code=" + code);
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        // A failure cancels a pending reconnect, so onStatusUpdated will not show the reconnected
        // toast.
        pendingFinish2 = false;
        // 進捗インジケータ非表示
        dismissProgress();

        showError(state, code, false);
      }
    });
  }

  @Override
  public void onError(final int state, final String code) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        pendingFinish2 = false;
        // 進捗インジケータ非表示
        dismissProgress();

        showError(state, code, true);

      }
    });
  }

  @Override
  public void onStatusUpdated(final boolean success) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // 進捗インジケータ非表示
        dismissProgress();
        refreshing = false;

        // A pending reconnect ends here: the reconnected toast is shown and the periodic check is
        // rearmed.
        if (pendingFinish2) {
          pendingFinish2 = false;

          showToastMessage();
          
          resetRefreshCheck();
        }

        if (launchedFromNotif) {
          onLaunchedFromNotif();
        }
        // Cleared after the first status update, so the notification hook runs once per launch.
        launchedFromNotif = false;

        fromList = false;

        // Timeout retry is switched off on the controller after each status update.
        controller.setRetryOnTimeout(false);
      }
    });
    
    if (success) {
      onRefreshSuccess();
    } else {
      onRefreshFailure();
    }
  }

  @Override
  public boolean isDismissing() {
    return super.isDismissing() || reserved;
  }

  @Override
  public Appliance getDeviceInfo() {
    return appliance;
  }

  @Override
  public void onUserAction() {
    // Each user action resets staleness, so a refresh happens only after 120 s without
    // interaction.
    lastRefreshTime = Calendar.getInstance().getTimeInMillis();
  }

  /**
   * Dismissal callback for error dialogs; showError sets the mode before showing the message.
   * MODE_NORMAL opens the list in mode 2. MODE_REFRESH starts checks and calls refreshStatus.
   * MODE_OFFLINE starts and then resets checks before calling requestStatus.
   */
  protected class DialogActionHandler implements MessageCallback {
    protected Activity activity = null;
    protected int mode = MODE_NORMAL;

    public DialogActionHandler(Activity target) {
      activity = target;
    }

    public void setMode(int mode) {
      this.mode = mode;
    }

    @Override
    public void onDismissed(int result) {
      if (mode == MODE_NORMAL) {
        ScreenNavigator.getInstance().openApplianceListMode2(activity);
      } else if (mode == MODE_REFRESH) {
        refreshChecker.startRefreshCheck();
        showProgress(MODE_NORMAL);
        controller.refreshStatus();
      } else if (mode == MODE_OFFLINE) {
        refreshChecker.startRefreshCheck();
        // Right after the start above, this cancels and reschedules, which moves the next tick a
        // full 120 s from now.
        resetRefreshCheck();
        showProgress(MODE_NORMAL);
        controller.requestStatus();
      }
    }
  }

  @Override
  public void onPanelClosed(int featureId, Menu menu) {
    if (Logger.traceEnabled)
      Logger.verbose(getClass(), "onPanelClosed  featureId:" + featureId + ", menu:" + menu);
    // A null menu on the options panel marks the close of the menu dialog opened by the menu key,
    // so the check stopped in onPrepareDialog is resumed here.
    if (featureId == Window.FEATURE_OPTIONS_PANEL && menu == null)
      refreshChecker.startRefreshCheck();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> ApplianceControlActivity#onCreate <<");
    }

    super.onCreate(savedInstanceState);

    // The controller is created before handler and refreshChecker. Callbacks that arrive before
    // the handler is assigned would find it null.
    controller = new SensorRegistrar(this, false);
    handler = new Handler();
    dialogHandler = new DialogActionHandler(this);
    // Must follow the handler assignment, because the RefreshChecker constructor posts to it at
    // once.
    refreshChecker = new RefreshChecker();

    Intent intent = getIntent();

    // Extras are read only on a fresh launch. After recreation the notification fields keep their
    // defaults, so onLaunchedFromNotif is not repeated.
    if (savedInstanceState == null) {
      launchedFromNotif = intent.getBooleanExtra("extra_launch_from_notif", false);
      notifActivity = intent.getStringExtra("extra_to_activity_from_notif");
      notificationParams = (NotificationAction.NotificationParams) intent.getParcelableExtra("extra_notification_params");
    }
    
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> ApplianceControlActivity#onCreate << : appliance = " + this.appliance);
    }
  }

  @Override
  protected void onDestroy() {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onDestroy <<");
    }

    super.onDestroy();

    // shutdownNow stops any further ticks; cancelling the future alone would leave the executor
    // thread alive.
    if (refreshChecker != null)
      refreshChecker.refreshExecutor.shutdownNow();

    if (errorDialog != null) {
      errorDialog.dismiss();
      errorDialog = null;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg) {
    boolean result = false;

    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK: {
        // Back always opens the appliance list in mode 2 and consumes the key, instead of the
        // default behaviour of finishing the activity.
        ScreenNavigator.getInstance().openApplianceListMode2(this);

        result = true;
      }
        break;

      case KeyEvent.KEYCODE_MENU:
        // The menu key opens the screen's menu dialog (id 2), which reports its closing as the
        // options panel's.
        showDialog(2);
        result = true;
        break;

      default:
        result = super.onKeyDown(keyCode, msg);
    }

    return result;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The menu key goes to onKeyDown; the toolbar would otherwise take it for its overflow menu.
    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
      return event.getAction() != KeyEvent.ACTION_DOWN || onKeyDown(event.getKeyCode(), event);
    // All other keys keep normal dispatch.
    return super.dispatchKeyEvent(event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onNewIntent <<");
    }
    super.onNewIntent(intent);
    // Refreshes unless the new intent asks for no update. If progress is already showing, a
    // request is in flight and no second one is sent.
    if (intent.getBooleanExtra("no_update", false) == false) {
      if (isProgressShowing())
        return;
      if (refreshing) {
        showProgress(MODE_OFFLINE);
      } else {
        showProgress(MODE_NORMAL);
      }

      controller.requestPropertyRefresh();
    }
  }

  @Override
  protected void onPause() {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onPause <<");
    }

    super.onPause();

    if (refreshChecker != null)
      refreshChecker.stopRefreshCheck();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onPostCreate <<");
    }

    super.onPostCreate(savedInstanceState);

    // The first load happens here, after onCreate and any state restore, so appliance is already
    // set when the request starts.
    if (isProgressShowing()) return;
    if (refreshing) {
      showProgress(MODE_OFFLINE);
    } else {
      showProgress(MODE_NORMAL);
    }

    controller.requestPropertyRefresh();
  }

  @Override
  protected void onPrepareDialog(final int id, Dialog dialog, Bundle args) {
    TextView valueGGWFirmVersion = null;
    TextView valueGGWModelCd = null;
    TextView valueGGWAddrMemo = null;
    TextView labelGGWAddress = null;
    TextView valueGGWAddress = null;
    HashMap properties;
    String value86;
    String value87;
    int tempL;
    int tempK;

    // The check is stopped whenever any dialog is prepared. onResume skips restarting it while a
    // dialog is showing.
    refreshChecker.stopRefreshCheck();

      switch (id) {

        case DETAIL_DIALOG_ID:
          valueGGWFirmVersion = (TextView) dialog.findViewById(ViewIds.valueGgwFirmVersion);
          valueGGWModelCd = (TextView) dialog.findViewById(ViewIds.valueGgwModelCd);
          valueGGWAddrMemo = (TextView) dialog.findViewById(ViewIds.valueGgwAddrMemo);
          labelGGWAddress = (TextView) dialog.findViewById(ViewIds.labelGgwAddress);
          valueGGWAddress = (TextView) dialog.findViewById(ViewIds.valueGgwAddress);
          // Without properties the dialog stays as laid out and no error is raised.
          properties = (controller.propertyMap);
          if (properties == null)
            break;

          try {
            value86 = (((DeviceControlApi.PropertyStatus) properties.get("86"))).requireValue();
            // Takes two characters, at positions 8–9, of property 86 as a hex byte. A missing
            // property or a shorter string throws, and the catch below leaves the views unchanged.
            value87 = value86.substring(8, 10);
            if (Logger.debugEnabled)
              Logger.debug(getClass(), "value86:" + value87);

            // The three fixed cases match what the generic split would give (1C=28 gives 28-0,
            // 3C=60 gives 28-1, 15=21 gives 21-0); they differ from it only in the label chosen.
            if (value87.compareTo("1C") == 0) {
              // setText with an int uses it as a string resource id.
              valueGGWFirmVersion.setText(StringIds2.labelType28);
              value87 = "28-0";

            } else if (value87.compareTo("3C") == 0) {
              valueGGWFirmVersion.setText(StringIds2.labelType28);
              value87 = "28-1";
            } else if (value87.compareTo("15") == 0) {
              valueGGWFirmVersion.setText(StringIds2.labelType21);
              value87 = "21-0";
            } else {
              try {
                int ver = Integer.parseInt(value87, 16);
                tempL = ver;
                // Low 5 bits and the next 3 bits form the text. Example: 2A=42 gives 42&0x1F=10
                // and 42>>5=1, so the text is 10-1. Text that is not hex is shown as is.
                tempK = ver >> 5;
                value87 = String.format(Locale.getDefault(), "%d-%d", tempL & 0x1F, tempK & 0x07);
              } catch (NumberFormatException e) {
              }
              valueGGWFirmVersion.setText(StringIds2.labelTypeOther);
            }
            valueGGWAddress.setText(value87);
            valueGGWFirmVersion.setVisibility(View.VISIBLE);
            if (appliance != null) {
              valueGGWModelCd.setText(appliance.modelCode);
              valueGGWAddrMemo.setText(appliance.memo);
            }
            labelGGWAddress.setVisibility(View.VISIBLE);
            valueGGWAddress.setVisibility(View.VISIBLE);
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;

        default:

          super.onPrepareDialog(id, dialog, args);
      }

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onRestoreInstanceState <<");
    }
    // Removed before super so the framework does not recreate managed dialogs saved under that
    // key; error dialogs are not brought back after recreation.
    savedInstanceState.remove("android:savedDialogs");
    super.onRestoreInstanceState(savedInstanceState);

    // Keys must match those written in onSaveInstanceState.
    appliance = (Appliance) savedInstanceState.getParcelable("APPLIANCE");
    fromList = savedInstanceState.getBoolean("FROM_LIST");
  }

  @Override
  protected void onResume() {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onResume <<");
    }

    super.onResume();
    // While a dialog is showing, its dismissal or the panel-close callback restarts checks
    // instead.
    if (isDialogShowing() == false) {
      if (refreshChecker != null)
        refreshChecker.startRefreshCheck();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onSaveInstanceState <<");
    }

    super.onSaveInstanceState(savedInstanceState);

    savedInstanceState.putParcelable("APPLIANCE", appliance);
    savedInstanceState.putBoolean("FROM_LIST", fromList);
  }
}
