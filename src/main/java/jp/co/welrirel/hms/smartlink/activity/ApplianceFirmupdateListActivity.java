/*
 * Lists the appliances found on the local network so the user can pick one and check it for
 * firmware updates. After creation, onPostCreate applies the requested return behaviour and asks a
 * FirmwareUpdater for the firmware setting file. The file's entries arrive in accept, which stores
 * them and starts appliance detection. Each onDetect merges the appliance into the AppModel and
 * redraws the sorted list on the handler's thread, and onDetectFinished ends the busy state.
 * Tapping a row picks the best-matching firmware entry, collects every item whose installed
 * version is reported older, and opens the update-confirmation screen with that list.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.sytalin.ListResultListener;

import app.discovery.ApplianceDetector;
import app.discovery.DetectListener;
import app.discovery.FirmwareUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.AppModel;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceHelper;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.FirmwareInfo;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LabeledAppliance;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import appliance.MenuIds;
import smartlink.appliance.ModelCatalog;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import appliance.ViewIds;

/**
 * Both listener interfaces point back into this activity: accept receives the setting-file result,
 * and the DetectListener methods receive detection events. The events can arrive off the UI
 * thread, so UI work is posted through handler.
 */
public class ApplianceFirmupdateListActivity extends BaseActivity implements DetectListener, ListResultListener {

  // ファームウェア更新で表示に使用するデータ
  private static final String bodyLabels[] = new String[] { "室内機ファームウェア", "室内機データロム", "室外機ファームウェア", "室外機データロム" };

  /**
   * Ids of dialogs that onPrepareDialog knows how to fill before they are shown.
   */
  private final int editDialogId = 202;
  private final int infoDialogId = 203;
  private final int confirmDialogId2 = 204;

  // フラグ
  private boolean firmwareUpdated = false;
  private Map statusMap = new HashMap();
  /**
   * Best entry chosen by findMatchingFirmware for the tapped appliance; showFirmwareItems and
   * startFirmwareUpdate read it afterwards.
   */
  private FirmwareInfo firmwareInfo;
  /** ハンドラ */
  private Handler handler = null;
  /**
   * Created on the first detection pass and reused by later passes.
   */
  private ApplianceDetector firmwareDetector = null;
  public int moveTypeMode = 2;
  /**
   * Decides what handleMoveType does: 0 finishes this screen, 3 opens login and finishes, and any
   * other value leaves the screen open.
   */
  protected int moveType = 1;

  // FirmwareUpdateで使用するフラグ
  private int detectError = 0;
  /**
   * True from the start of a detection pass in runDetect until onDetectError runs, so a second
   * pass cannot start while one is running.
   */
  private boolean detecting = false;
  /**
   * Replaced on every startFirmwareDownload; hasNewerFirmware later points it at a downloaded file
   * to read that file's version.
   */
  private FirmwareUpdater firmwareChecker = null;
  /**
   * Stays null until accept receives a successful result; until then both lookup methods return
   * null.
   */
  private ArrayList firmwareInfoList = null;
  private Appliance selectedAppliance = null;
  private ModelCatalog detectHelper;
  private int detectCount = 0;
  private int pendingCount = 0;

  /** 検出した機器のリスト */
  List applianceList = new ArrayList();

  public ApplianceFirmupdateListActivity() {
  }

  @Override
  public void onBackPressed() {
    // Back always navigates to the appliance list in mode 2 instead of popping the activity stack.
    ScreenNavigator.getInstance().openApplianceListMode2(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), "onConfigurationChanged " + " config:" + newConfig);
    }
    super.onConfigurationChanged(newConfig);

    // 画面のリストを再描画
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Copies the list so the delayed redraw sorts a snapshot and is not affected if detection
        // adds entries meanwhile.
        List applianceList2 = new ArrayList(applianceList);
        refreshApplianceList(applianceList2);
      }
    };

    // The redraw waits 500 ms after the configuration change.
    this.handler.postDelayed(runnable, 500);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onCreate <<");
    }

    super.onCreate(savedInstanceState);
    // When BaseActivity reports a redirect, setup stops here, so handler and the views are never
    // initialised; the other overrides check the same flag.
    if (isRedirected()) {
      return;
    }

    detectHelper = new ModelCatalog();

    // ハンドラ生成
    this.handler = new Handler();

    // 戻り先取得
    if (savedInstanceState != null) {
      // A restored activity starts with moveType 2, but onRestoreInstanceState runs later and
      // replaces it with the saved value.
      moveType = 2;
    } else {
      Intent intentTmp = getIntent();
      if (intentTmp != null) {
        moveType = intentTmp.getIntExtra("moveType", 1);
      }
    }

    ScreenNavigator.getInstance();

    setContentView(LayoutIds2.activityFirmupdateList);

    // Toolbarの設定
    Toolbar mToolbar = (Toolbar) findViewById(ViewIds.toolbar);
    setSupportActionBar(mToolbar);
    // Returning true consumes every touch that lands on this view, so nothing underneath it
    // receives taps while it is visible.
    findViewById(ViewIds.touchBlocker).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    // Toolbar setting
    setupToolbar();
    SpannableStringBuilder ssb = new SpannableStringBuilder();
    // The single space is drawn as the guide icon through the ImageSpan, placing the icon between
    // the prefix and suffix strings.
    ssb.append(getString(StringIds2.guidePrefix)).append(" ", new ImageSpan(this, ImageIds.guideIcon), 0).append(getString(StringIds2.guideSuffix));
    TextView tv = (TextView) findViewById(ViewIds.guideText);
    tv.setText(ssb);
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    // No dialog is built while redirecting.
    if (isRedirected()) {
      return null;
    }

    return super.onCreateDialog(id, args);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(MenuIds.firmupdateList, menu);

    return true;
  }

  @Override
  protected void onDestroy() {

    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onDestroy <<");
    }

    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onNewIntent <<");
    }

    super.onNewIntent(intent);

    // Registers this instance with the navigator again, because the activity is reused rather than
    // recreated.
    ScreenNavigator.getInstance().setCurrentActivity(this);

    if (intent != null) {
      // A missing extra gives 1, which makes handleMoveType do nothing.
      moveType = intent.getIntExtra("moveType", 1);
    }

    // 戻り先に従って動作（一致すれば処理を実行）
    handleMoveType();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      onBackPressed();
      return true;
    }
    // The update menu item reruns the whole chain: download the setting file, then detect again
    // once accept succeeds.
    if (itemId == ViewIds.menuUpdate) {
      startFirmwareDownload();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    // The framework calls onRestoreInstanceState before this method, so handleMoveType sees the
    // restored moveType. The setting-file download starts after it even if the screen is being
    // finished.
    super.onPostCreate(savedInstanceState);
    if (isRedirected()) {
      return;
    }

    // 戻り先に従って動作（一致すれば処理を実行）
    handleMoveType();

    // 設定ファイルのダウンロード
    startFirmwareDownload();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    if (isRedirected()) {
      return;
    }
    switch (id) {
      // The edit dialog's text is cleared every time it is shown.
      case editDialogId:
        ((EditText) dialog.findViewById(ViewIds.dialogEditText)).setText("");
        break;
      case infoDialogId:
        TextView tvORM = (TextView) dialog.findViewById(ViewIds.dialogModelCode);
        TextView tvMemo = (TextView) dialog.findViewById(ViewIds.dialogMemo);
        // If no appliance is selected, the info dialog keeps whatever text it showed last.
        if (selectedAppliance != null) {
          tvORM.setText(selectedAppliance.modelCode);
          tvMemo.setText(selectedAppliance.memo);
        }

        break;
      default:
        super.onPrepareDialog(id, dialog, args);
        break;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onRestoreInstanceState <<");
    }

    // Removes the framework's saved managed-dialog state before restoring, so those dialogs are
    // not recreated automatically.
    savedInstanceState.remove("android:savedDialogs");
    super.onRestoreInstanceState(savedInstanceState);
    moveTypeMode = 2;
    // If the key is missing, getInt returns 0, which makes handleMoveType finish the screen.
    this.moveType = savedInstanceState.getInt("moveType");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onSaveInstanceState <<");
    }

    super.onSaveInstanceState(outState);
    outState.putInt("moveType", this.moveType);
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
  }

  /** Progress indicator(Loading)を消す */
  private void hideLoadingView() {
    // The loading view is hidden only if it exists and is currently visible.
    View loadingLayout = findViewById(ViewIds.loadingLayout);
    if (loadingLayout != null) {
      int loadingVisible = loadingLayout.getVisibility();
      if (loadingVisible == View.VISIBLE) {
        loadingLayout.setVisibility(View.GONE);
      }
    }
  }

  protected void handleMoveType() {
    // Called from both onPostCreate and onNewIntent; values other than 0 and 3 keep the screen
    // open.
    switch (this.moveType) {
      case 0: {
        finish();
        break;
      }
      case 3: {

        finishWithResult();
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void onDetectFinished() {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), "-> onFinish()");
    }

    // Moves the end-of-detection handling onto the handler's thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        onDetectError();
      }
    });
  }

  /**
   * Only the first failure status of a pass is kept; runDetect resets it to 0 before each pass.
   */
  @Override
  public void onDetectFailed(int status) {
    if (Logger.errorEnabled) {
      Logger.error(getClass(), String.format("-> onError(%d)", status));
    }

    // 先勝ち優先
    if (detectError == 0)
      detectError = status;
  }

  /**
   * Scores each catalogue entry whose model code equals model. An entry with empty EOJ and empty
   * year scores 1. An entry whose EOJ equals version and whose year is empty scores 2. If the EOJ
   * and the year (compared with index) both match, that entry is returned at once. For example,
   * with model "X", version "ABCDJP" and index "Y1", entries {X,"",""} and {X,"ABCDJP",""} give
   * level 2 for the second. An entry {X,"ABCDJP","Y1"} would be returned immediately. With no
   * match at all the result is null.
   */
  public FirmwareInfo findMatchingFirmware(String model, String version, String index) {
    if (model == null || firmwareInfoList == null)
      return null;

    int maxMatchLv = 0;
    FirmwareInfo ret = null;
    for (FirmwareInfo fi : (ArrayList<FirmwareInfo>) firmwareInfoList) {
      // Labeled entries carry per-item versions and are used only through findFirmwareByModel.
      if (fi instanceof LabeledAppliance)
        continue;
      // An entry that names a year but no EOJ can never match here.
      if (TextUtils.isEmpty(fi.getEoj()) && !TextUtils.isEmpty(fi.getModelYear()))
        continue;

      int matchLv = 0;
      // 機種コード・EOJ一致
      if (model.equals(fi.getModelCode())) {
        if (TextUtils.isEmpty(fi.getEoj()) && TextUtils.isEmpty(fi.getModelYear())) {
          matchLv = 1; // 01
        }
        if (fi.getEoj().equals(version)) { // 02（ＹＥＡＲ指定なし）, 03（YEAR指定あり）
          if (fi.getModelYear().equals(index)) {
            // Found: 最優先
            matchLv = 3;
            if (Logger.debugEnabled) {
              Logger.debug(getClass(), "matchLv=" + matchLv + ", eoj=" + fi.getEoj()
                  + ", year=" + fi.getModelYear() +
                  ", model=" + fi.getModelCode() + ", version=" + fi.getVersionName());
            }
            return fi;
          }
          if (TextUtils.isEmpty(fi.getModelYear()))
            matchLv = 2;
          else
            matchLv = 0;
        }
      }

      // Only a strictly higher score replaces the current pick, so among equal scores the earliest
      // entry in the list wins.
      if (matchLv > maxMatchLv) {
        maxMatchLv = matchLv;
        ret = fi;
        if (Logger.debugEnabled) {
          Logger.debug(getClass(), "matchLv=" + matchLv + ", eoj=" + fi.getEoj()
              + ", year=" + fi.getModelYear() +
              ", model=" + fi.getModelCode() + ", version=" + fi.getVersionName());
        }
      }
    }
    return ret;
  }

  /**
   * Returns the first entry with this model code, labeled or not, or null when the list is not
   * loaded or has no such entry.
   */
  public FirmwareInfo findFirmwareByModel(String model) {
    if (model == null || firmwareInfoList == null)
      return null;

    for (FirmwareInfo fi : (ArrayList<FirmwareInfo>) firmwareInfoList) {
      if (model.equals(fi.getModelCode()))
        return fi;
    }
    return null;
  }

  /**
   * エラーメッセージを表示する(UIスレッドを利用する）
   * @param strMessage String
   */
  protected void showErrorMessage(final String strMessage) {
    // Lets background callbacks show a message by posting it to the handler's thread.
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        showMessage(strMessage);
      }
    });
  }

  /**
   * Turns a command, error code and key into a user message. Code -1 looks the key up among the
   * ErrorCodes keys, so key must be non-null in that case and in the dismiss callback. A session
   * error also sets pendingStateFlag, so dismissing the message sends the user to login instead of
   * only hiding the loading view.
   */
  protected void handleApiError(final String command, int errorCode, final String key) {
    String strMessage = "";
    if (errorCode == -1) {

      if (key.equals(ErrorCodes.ERROR_UPDATED)) {
        strMessage = getString(StringIds2.errorUpdated);
        if (Logger.errorEnabled) {
          Logger.error(getClass(), getString(StringIds2.errorUpdated));
        }
      } else if (key.equals(ErrorCodes.ERROR_UNAVAILABLE)) {
        strMessage = getString(StringIds2.errorUnavailable);
        if (Logger.errorEnabled) {
          Logger.error(getClass(), getString(StringIds2.errorUnavailable));
        }
      } else if (key.equals(ErrorCodes.ERROR_SESSION)) {
        strMessage = getString(StringIds2.errorSession);
        if (Logger.errorEnabled) {
          Logger.error(getClass(), getString(StringIds2.errorSession));
        }
        pendingStateFlag = true;
      } else {
        strMessage = getString(StringIds2.errorGeneral);
        if (Logger.errorEnabled) {
          Logger.error(getClass(), getString(StringIds2.errorGeneral));
        }
      }

    } else if (errorCode == ErrorCodes.ERROR_COOPERATION && command.compareTo("cooperations") == 0) {

      // The cooperation message is used only when that code comes with the "cooperations" command;
      // any other code falls through to the general message.
      strMessage = getString(StringIds2.errorCooperation);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), getString(StringIds2.errorCooperation));
      }
    } else {
      strMessage = getString(StringIds2.errorGeneral);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), getString(StringIds2.errorGeneral) + "  getErrorCode:" + errorCode);
      }
    }

    // For these two commands the message is only logged and never shown, so the dismiss callback
    // never runs.
    if (!command.equals("cooperations_get") && !command.equals("terminal_update")) {

      showMessage(strMessage, new MessageCallback() {
        @Override
        public void onDismissed(int errorCode) {
          // The dismiss callback runs only when the key is the "updated" error; it sets
          // firmwareUpdated.
          if (key.equals(ErrorCodes.ERROR_UPDATED)) {
            if (firmwareUpdated == false) {
              firmwareUpdated = true;
            }
          }
          if (ApplianceFirmupdateListActivity.this.pendingStateFlag) {
            ApplianceFirmupdateListActivity.this.pendingStateFlag = false;
            finishWithResult();
          } else {
            // Relating LoadingView
            hideLoadingView();
          }
        }// onDismissed
      });// showmessage
    }
  }

  @Override
  public void accept(ArrayList receivedData, final String requestType) {
    // Result of the setting-file download. Either success code together with non-null data stores
    // the firmware list and starts detection directly on the calling thread. Any other result is
    // posted and reported through handleApiError with code -1, using requestType as the error key.
    if ((requestType.equals("000")
        || requestType.equals(String.valueOf(ErrorCodes.RESULT_ACCEPTED)))
        && receivedData != null) {
      // 完了
      firmwareInfoList = receivedData;
      dismissProgress();
      startDetect();

    } else {
      handler.post(new Runnable() {
        @Override
        public void run() {
          dismissProgress();
          handleApiError("setting/firmwareUpdate/", -1, requestType);
        }

      });
    }
  }

  /**
   * DetectListenerの実装. 検出された機器をモデル情報に反映する
   *
   * @param discoveryData
   *          デバイス情報
   */
  @Override
  public void onDetect(Appliance discoveryData) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), "onDetect()" + " called!!");
    }

    if (Logger.traceEnabled) {
      Logger.verbose(getClass(), "----- name before = " + discoveryData.unit);
    }
    if (Logger.traceEnabled) {
      Logger.verbose(getClass(), "----- echoNode = " + discoveryData.groupId);
    }
    if (Logger.traceEnabled) {
      Logger.verbose(getClass(), "----- echoObject = " + discoveryData.deviceId);
    }
    if (Logger.traceEnabled) {
      Logger.verbose(getClass(), "----- boxId = " + discoveryData.token);
    }
    if (Logger.traceEnabled) {
      Logger.verbose(getClass(), "----- adaptor = " + discoveryData.succeededData);
    }
    if (Logger.traceEnabled) {
      Logger.verbose(getClass(), "----- monitoringId = " + discoveryData.name);
    }

    // Looks the detected appliance up in the AppModel by key. New appliances get a display name
    // and are registered. Known ones take over the freshly detected fields in place, so the list
    // shows the model's object.
    Appliance modelDevice =
        AppModel.getInstance().findDevice(discoveryData.getKey());
    if (modelDevice == null) {
      // モデル情報に未登録の場合は新規追加
      updateApplianceName(discoveryData);
      AppModel.getInstance().addDevice(discoveryData);
      applianceList.add(discoveryData);
      if (Logger.traceEnabled) {
        Logger.verbose(getClass(), "----- name after = " + discoveryData.unit);
      }

    } else {
      // モデル情報に登録済みの場合は更新
      modelDevice.succeededData = discoveryData.succeededData;
      // Only these fields are taken from the detection; the stored object keeps its name and other
      // data.
      modelDevice.extra = discoveryData.extra;
      modelDevice.tag = discoveryData.tag;
      modelDevice.description = discoveryData.description;
      modelDevice.flags = discoveryData.flags;
      modelDevice.slots = discoveryData.slots;
      // 登録済みで以前BoxID存在（変更終端の場合）
      if (modelDevice.token != null && !TextUtils.isEmpty(modelDevice.token.getValue()) && discoveryData.token == null) {
        // The name is rebuilt only when the stored appliance had a non-empty token and the new
        // detection carries no token.
        updateApplianceName(modelDevice);
      }

      applianceList.add(modelDevice);
      if (Logger.traceEnabled) {
        Logger.verbose(getClass(), "----- name after2= " + modelDevice.unit);
      }
    }

    // 画面のリストを再描画
    final List list = new ArrayList(applianceList);
    // A snapshot goes to the posted redraw, so later onDetect calls that append to applianceList
    // do not change a redraw that is already queued.
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        refreshApplianceList(list);
      }
    });
  }

  /**
   * 機器の種類に応じて表示名を設定する
   * 
   * @param modelDevice 機器
   */
  private void updateApplianceName(Appliance modelDevice) {
    // Air conditioners and air cleaners are named as their type label followed by the model code
    // in parentheses; any other type gets a name from acquireSlotName. runDetect calls
    // clearSlotUsage on the model at the start of each pass, before any name is assigned here.
    String name;
    if (modelDevice.applianceType.equals("AIR_CON")) {
      name = getString(StringIds2.airConName) + "(" + modelDevice.modelCode + ")";
    } else if (modelDevice.applianceType.equals("AIR_CLEANER")) {
      name = getString(StringIds2.airCleanerName) + "(" + modelDevice.modelCode + ")";
    } else {
      name = AppModel.getInstance().acquireSlotName();
    }
    modelDevice.unit = name;
  }

  private void setupToolbar() {
    String title = getString(StringIds2.titleFirmupdateList);
    // Title and up arrow are set only when an action bar exists.
    if (getSupportActionBar() != null) {
      Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
      getSupportActionBar().setTitle(title);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      setSupportActionBar(toolbar);
    }
  }

  /**
   * Runs at the end of every detection pass, not only on failure: it clears the counters and the
   * detecting flag, hides the progress view and redraws from a snapshot. detectError is logged,
   * not shown.
   */
  private void onDetectError() {

    if (Logger.errorEnabled) {
      Logger.error(getClass(), "Error!! mAdaptorDetectError" + detectError);
    }

    detectCount = 0;
    dismissProgress();
    detecting = false;

    // 画面のリストを再描画
    List list = new ArrayList(applianceList);
    refreshApplianceList(list);

  }

  // 検出
  private void startDetect() {

    if (Logger.debugEnabled) {
      Logger.debug(getClass(), "doDetect()" + " called!!");
    }

    // While the dismissing flag is set, new detection requests are ignored; this method sets the
    // flag before posting runDetect.
    if (isDismissing()) {
      return;
    }

    setDismissing(true);

    this.handler.post(new Runnable() {
      @Override
      public void run() {
        runDetect();
      }
    });
  }

  private void runDetect() {

    // Each pass starts from an empty list and an empty layout, so rows appear again one by one as
    // onDetect reports them.
    applianceList.clear();
    // リストを初期化
    final LinearLayout layout = (LinearLayout) findViewById(ViewIds.applianceListLayout);
    layout.removeAllViews();

    detectError = 0;
    AppModel model = AppModel.getInstance();
    model.clearSlotUsage();

    // 未接続なら処理に入らず終了
    if (!ApplianceHelper.isWifiConnected(this)) {
      // Without Wi-Fi only a message is shown, and detecting, the progress view and the detector
      // are left untouched.
      showMessage(getString(StringIds2.errorNotConnected));
      // ログ出力
      if (Logger.errorEnabled) {
        Logger.error(getClass(), getString(StringIds2.errorNotConnected));
      }

    } else {
      // Guards against starting the detector twice.
      if (!detecting) {
        // 検出開始前に未接続機器を削除
        removeUnavailableAppliances();
        // 検出中でなければ検出開始
        detecting = true;
        showProgress(getString(StringIds2.progressDetecting));
        if (firmwareDetector == null) {
          firmwareDetector = new ApplianceDetector();
        }
        firmwareDetector.start(ApplianceFirmupdateListActivity.this);
      }
    }

  }

  /** 未接続機器を削除する */
  private void removeUnavailableAppliances() {
    // Prunes the AppModel's registered devices by status: status 3 entries are removed through the
    // iterator. Status 2 entries lose succeededData, which makes getApplianceStatus return 0 and
    // hides them until they are detected again.
    List devices = AppModel.getInstance().getRegisteredDevices();
    for (Iterator iter = devices.iterator(); iter.hasNext();) {
      Appliance device = (Appliance) iter.next();
      int status = getApplianceStatus(device);
      if (status == 3) {
        iter.remove();
      } else if (status == 2) {
        device.succeededData = null;
      }
    }
  }

  /**
   * Decides the mode passed to the confirmation screen. It needs succeededData, a loaded catalogue
   * and a firmwareChecker from startFirmwareDownload.
   */
  private boolean hasNewerFirmware(Appliance modelDevice) {
    // 提供ファイルとの版数をチェック
    String targetModelCode = modelDevice.succeededData.getDeviceName();

    if (targetModelCode == null) {
      return false;
    }

    if (firmwareInfoList != null) {

      FirmwareInfo fi = findFirmwareByModel(targetModelCode);
      if (fi != null) {
        String updateFileName = fi.getFileName(); // 適用ファイル
        // The downloaded file is looked for in the app's private files directory under the
        // catalogue's file name.
        String updateFilePath = getFilesDir().getAbsolutePath() + "/" + updateFileName;
        firmwareChecker.setFilePath(updateFilePath);
        String targetVersion = firmwareChecker.getUpdateFirmwareVersion();
        // The result is true only when the file yields a version and isNewerVersion(file version,
        // catalogue version) is false. In every other case where an entry was found, the file is
        // deleted with deleteFile.
        if (targetVersion != null && ApplianceHelper.isNewerVersion(targetVersion, fi.getVersionName()) == false) {
          // ローカルの版数の方が新しい
          return true;
        } else {
          // 書き込み対象ファイルは削除
          deleteFile(updateFileName);
        }
      }
    }
    return false;
  }

  /**
   * Group used only for ordering rows. The checks run in order, so a valid appliance is group 1
   * even if its identity is also missing.
   */
  private int getApplianceGroup(Appliance modelDevice) {
    if (modelDevice.isValid()) {
      // 対応機器かつダウンロード済み
      return 1;
    }
    if (modelDevice.isIdentityMissing()) {
      // 接続され有効象が取得できなかった機種
      return 4;
    }
    if (ModelCatalog.isUnsupported(modelDevice)) {
      // 非対応機器
      return 0;
    }
    if (modelDevice.hasTokenValue()) {
      // 対応する未接続機器
      return 2;
    }
    // 未接続機器
    return 3;
  }

  /**
   * Row status: 0 hides the row, 1 is valid, 2 has a token value, 3 is everything else. A missing
   * succeededData is checked first, so it always gives 0.
   */
  private int getApplianceStatus(Appliance device) {
    if (device.succeededData == null) {
      // 未接続機器（未サイトダウンロード）
      return 0;
    }
    if (device.isValid()) {
      // 対応機器かつダウンロード済み
      return 1;
    }
    if (device.isUnsupportedModel()) {
      // 非対応機器
      return 0;
    }
    if (device.succeededData == null) {
      return 0; // 未接続機器（対応機種・未サイトダウンロード）
    }
    if (device.hasTokenValue()) {
      return 2;
    }
    // 未接続機器
    return 3;
  }

  // Gets firmware version
  private void checkFirmwareVersion(Appliance modelDevice) {

    // The match key uses the adaptor's device name as model, a four-character prefix of deviceId
    // plus "JP" as EOJ, and description as year.
    String modelCode = modelDevice.succeededData.getDeviceName();
    String tag = modelDevice.description;
    // deviceId must hold at least four characters; for "ABCD01" the EOJ is "ABCDJP".
    String eoj = modelDevice.deviceId.substring(0, 4) + "JP";

    firmwareInfo = findMatchingFirmware(modelCode, eoj, tag);
    // Without a matching entry, the dismissing flag is cleared so another row can be tapped.
    if (firmwareInfo == null) {
      showErrorMessage(getString(StringIds2.errorGeneral));
      setDismissing(false);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), "getFirmwareVersion"
            + "  Target model was not found in FirmwareInfoList.  model:" + modelCode);
      }
      return;
    }

    showFirmwareItems(modelDevice);
  }

  private void onClickAppliance(String model) {

    if (Logger.debugEnabled) {
      Logger.debug(getClass(), "onClickAppliance>>");
    }

    // model is the appliance key taken from the tapped row; a key unknown to the AppModel is
    // ignored.
    Appliance modelDevice =
        AppModel.getInstance().findDevice(model);
    if (modelDevice == null) {
      // KEYが抜き出せない
      return;
    }

    checkFirmwareVersion(modelDevice);
  }

  // 機器の行Viewを生成
  private View createApplianceView(ViewGroup parent, Appliance modelDevice, final int status) {
    if (Logger.traceEnabled) {
      Logger.verbose(getClass(), "mode = " + status);
    }

    LayoutInflater inflater = getLayoutInflater();
    // The row is inflated unattached; refreshApplianceList adds it to the layout.
    View convertView = inflater.inflate(LayoutIds2.applianceRow,
        parent, false);

    // 本体画像アイコン
    ImageView mHeadImage = (ImageView) convertView
        .findViewById(ViewIds.applianceIcon);
    int modelImageId = -1;
    // Air conditioners get their own icon and every other known type a shared one; without a type
    // the icon is hidden.
    if (modelDevice.applianceType != null) {
      mHeadImage.setVisibility(View.VISIBLE);
      if (modelDevice.applianceType.equals("AIR_CON")) {
        modelImageId = ImageIds.iconAirCon;
      } else {
        modelImageId = ImageIds.iconApplianceOther;
      }
      mHeadImage.setImageResource(modelImageId);
    } else {
      mHeadImage.setVisibility(View.GONE);
    }

    TextView textViewModelName = (TextView) convertView
        .findViewById(ViewIds.applianceName);
    textViewModelName.setText(modelDevice.unit);
    // The tag carries the appliance so the click listener can read its key.
    convertView.setTag(modelDevice);

    // Whatever the status, every branch installs a listener that passes the tagged appliance's key
    // to selectAppliance.
    View.OnClickListener appliancelistener;
    if (status == 3) {
      appliancelistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Appliance modelDevice = (Appliance) v.getTag();

          selectAppliance(modelDevice.getKey());
        }
      };
    } else if (status != 2 && status != 4) {
      appliancelistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Appliance modelDevice = (Appliance) v.getTag();

          selectAppliance(modelDevice.getKey());
        }
      };
    } else {
      appliancelistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Appliance modelDevice = (Appliance) v.getTag();

          selectAppliance(modelDevice.getKey());
        }
      };
    }
    convertView.setOnClickListener(appliancelistener);

    return convertView;
  }

  // 選択された機器を処理の対象にする
  private void selectAppliance(String deviceKey) {

    // While the dismissing flag is set, taps are ignored. Setting it here blocks further taps
    // until checkFirmwareVersion clears it when no firmware matches.
    if (isDismissing()) {
      return;
    }

    setDismissing(true);

    onClickAppliance(deviceKey);

  }

  private void finishWithResult() {
    // Opens the login screen with mode 1 and closes this one.
    ScreenNavigator.getInstance().openLogin(this, 1, null);
    this.finish();
  }

  private void startFirmwareUpdate(Appliance modelDevice, List adaptorResult, String modelCode) {
    // Confirmation mode 1 is used when the local file check succeeds or the model is type B;
    // otherwise mode 0.
    if (hasNewerFirmware(modelDevice) || FirmwareUpdater.isModelB(modelCode)) {
      ScreenNavigator.getInstance().openFirmUpdateConfirm(this,
          1, modelDevice, firmwareInfo, adaptorResult);
    } else {

      ScreenNavigator.getInstance().openFirmUpdateConfirm(this,
          0, modelDevice, firmwareInfo, adaptorResult);
    }
  }

  /**
   * Redraws the layout from the given list in sorted order; rows with status 0 are skipped.
   */
  private void refreshApplianceList(List applianceList) {
    List list = sortAppliances(applianceList);
    final LinearLayout layout = (LinearLayout) findViewById(ViewIds.applianceListLayout);
    layout.removeAllViews();
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      Appliance modelDevice = (Appliance) iter.next();
      int mode = getApplianceStatus(modelDevice);
      if (mode == 0) {
        continue;
      }
      // 機器の行を追加
      View dialog = createApplianceView(layout, modelDevice, mode);
      layout.addView(dialog);
    }

  }

  /**
   * Stable grouping: within each group the input order is kept. Groups are joined as 4, 2, 3, 1
   * and group 0 is dropped. For example, [valid A, token B, identity-missing C] becomes [C, B, A].
   */
  private List sortAppliances(List applianceList) {
    List groupOne = new ArrayList(); // 対応機器＆ダウンロード済み
    List groupNoError = new ArrayList(); // 未接続機器で終端でID取得可能で機種対応済み
    List groupError = new ArrayList(); // 未接続機器
    List groupErrorID = new ArrayList(); // 未接続機器（対応機種）
    for (int i = 0, size = applianceList.size(); i < size; i++) {
      Appliance device = (Appliance) applianceList.get(i);
      int group = getApplianceGroup(device);

      switch (group) {
        case 3: // 未接続機器
          groupError.add(device);
          break;

        case 2: // 未接続機器で終端でID取得可能で機種対応済み
          groupNoError.add(device);
          break;

        case 1: // 対応機器＆ダウンロード済み
          groupOne.add(device);
          break;

        case 0: // 非対応機器
          break;

        case 4: // 接続され有効象が取得できなかった機種 未接続機器
          groupErrorID.add(device);
          break;
        default:
          break;
      }
    }
    List list = new ArrayList();
    list.addAll(groupErrorID);
    list.addAll(groupNoError);
    list.addAll(groupError);
    list.addAll(groupOne);
    return list;
  }

  public void startFirmwareDownload() {
    // The activity is passed in as context and listener, and the outcome comes back through
    // accept. Each call replaces the updater that hasNewerFirmware uses.
    firmwareChecker = new FirmwareUpdater(this, this, null);

    // 設定ファイル
    firmwareChecker.downloadSettingFile();

  }

  /**
   * Builds the list of items to offer. The adaptor is added when isNewerVersion(device tag,
   * matched version) is true. For type-B models, each body item i below flags whose installed slot
   * version is non-zero and reported older than label i is also added. With none found a "no
   * update" message is shown; otherwise the confirmation screen opens.
   */
  private void showFirmwareItems(Appliance modelDevice) {
    List adaptorResult = new ArrayList();

    boolean isAvailable = false;
    String targetModelCode = modelDevice.succeededData.getDeviceName();

    // アダプタ
    String currentVersion = modelDevice.tag;
    if (ApplianceHelper.isNewerVersion(currentVersion, firmwareInfo.getVersionName())) {
      FirmwareUpdater.UpdateParams param = new FirmwareUpdater.UpdateParams(targetModelCode,
          getString(StringIds2.adaptorLabel),
          "adaptor",
          currentVersion,
          firmwareInfo.getVersionName(),
          5);
      adaptorResult.add(param);
      isAvailable = true;
    }

    // This lookup is by the appliance's own modelCode and takes the first entry, unlike the scored
    // match above.
    FirmwareInfo info = findFirmwareByModel(modelDevice.modelCode);

    // 対象機種がB型のみ対象
    if (info != null && FirmwareUpdater.isModelB(targetModelCode)) {
      // Labels, levels and slots are read by the same index i up to flags, so each array must hold
      // at least flags entries.
      LabeledAppliance item = (LabeledAppliance) info;

      String[] labels = item.getLabels();
      int[] levels = item.getLevels();

      int itemCount = modelDevice.flags;
      String[] availableVersions = modelDevice.slots;

      if (modelDevice.applianceType.equals("AIR_CON")) {
        if (availableVersions != null) {
          for (int i = 0; i < itemCount; i++) {

            String newVersion = labels[i];

            if (newVersion != "" && newVersion != null &&
                !ApplianceHelper.isZeroVersion(availableVersions[i]) &&
                ApplianceHelper.isNewerVersion(availableVersions[i], labels[i])) {

              int level = levels[i];
              // A level of 0 becomes 5, the same level the adaptor entry uses.
              if (level == 0) {
                // 0の場合は5を使用
                level = 5;
              }
              // Air-conditioner items are named from bodyLabels by index, which holds four names.
              FirmwareUpdater.UpdateParams param2 = new FirmwareUpdater.UpdateParams(targetModelCode,
                  bodyLabels[i], "body", availableVersions[i],
                  labels[i], level);
              adaptorResult.add(param2);
              isAvailable = true;
            }
          }
        }
      } else {
        for (int i = 0; availableVersions != null && i < itemCount; i++) {
          String newVersion = labels[i];
          if (newVersion != "" && newVersion != null &&
              !ApplianceHelper.isZeroVersion(availableVersions[i]) &&
              ApplianceHelper.isNewerVersion(availableVersions[i], labels[i])) {

            // Other appliance types name each item by its index and always use level 10.
            FirmwareUpdater.UpdateParams param = new FirmwareUpdater.UpdateParams(targetModelCode,
                String.valueOf(i), "body",
                availableVersions[i], labels[i], 10);
            adaptorResult.add(param);
            isAvailable = true;
          }
        }
      }
    }
    if (isAvailable == false) {
      String errMessage = "";
      if (modelDevice.applianceType.equals("AIR_CON")) {
        // For air conditioners the message includes the device tag, the same value compared as the
        // adaptor's current version.
        errMessage = getString(StringIds2.noUpdateWithVersion, modelDevice.tag);
      } else {
        errMessage = getString(StringIds2.noUpdate);
      }
      showErrorMessage(errMessage);
    } else {
      startFirmwareUpdate(modelDevice, adaptorResult, targetModelCode);
    }
  }
}
