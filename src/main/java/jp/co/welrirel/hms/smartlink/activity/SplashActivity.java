/*
 * Keeps a splash screen up until four separate tasks finish, then routes the user onward. The
 * tasks are the logo fade, the terms version fetch, the appliance spec refresh and the
 * notification permission answer. Each task sets its own slot in stepDone when it completes and
 * calls checkAllStepsDone, which does nothing until every slot is true. It then picks a
 * destination from the stored user id, account completeness and a terms-version comparison, and
 * passes the notification extras and URI query parameters on to the navigator. A failed terms
 * fetch shows a retry dialog that starts the fetch again.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.sytalin.TermsVersionChecker;

import permission.PermissionRequester;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SpecLoader;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;

import smartlink.appliance.Logger;
import smartlink.appliance.StyleIds;
import appliance.ViewIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ScreenNavigator;

public class SplashActivity extends BaseActivity implements SpecLoader.DownloadCallback {

  private TermsVersionChecker specDownloader = null;
  /**
   * Slot 0 is the fade animation ended, slot 1 is the terms version fetched, slot 2 is specs
   * refreshed or skipped, and slot 3 is the notification permission answered or not needed; they
   * may complete in any order.
   */
  private boolean[] stepDone = {false, false, false, false};
  /**
   * Passed to showDialog when the terms fetch fails and matched in onCreateDialog; as a final int
   * set from a constant it is allowed as a switch case label.
   */
  private final int errorDialogId = 201;
  View logoView;
  Animation fadeAnimation;

  private boolean launchFromNotif = false;
  private int applianceIdFromNotif = 0;
  private String toActivityFromNotif = "";
  protected NotificationAction.NotificationParams notificationParams;
  private int notificationLog = 0;
  private String notificationType = "";
  private String notificationSelectedArea = "";

  /**
   * Replaced in onCreate by the parsed query parameters and handed unchanged to the navigator.
   */
  private Map intentParams = new HashMap();

  /**
   * Intentからクエリパラメータを取り出し、HashMapへ流し込むメソッド
   * @param inIntent クエリパラメータを取り出すIntent
   * @return queryParams Intentから取り出したクエリパラメータを格納したHashMap
   */
  private HashMap parseQueryParams(Intent inIntent){
    HashMap<String,String> queryParams = new HashMap<String,String>();
    // Names come from this activity's own intent URI and values from inIntent's URI; the only
    // caller passes getIntent(), so both read the same URI. With no data URI the map stays empty.
    Uri data = getIntent().getData();
    if (data != null) {
      // For a name repeated in the query, getQueryParameter returns the first value, so one entry
      // per name is kept.
      for (String queryParam_key : data.getQueryParameterNames()) {
        queryParams.put(queryParam_key,inIntent.getData().getQueryParameter(queryParam_key));
      }
    }
    return queryParams;
  }

  /**
   * スペック情報ダウンロードを行う
   */
  private void startSpecDownload() {
    // On the first call from onCreate the animation has not ended, so no progress is shown; on a
    // retry after the splash animation the progress indicator covers the wait.
    if (stepDone[0]) { // アニメーション終了後の場合
      showProgress(getString(StringIds2.loading));
    }
    // Cleared so a retry cannot leave a stale true from an earlier state while the new fetch is
    // pending.
    stepDone[1] = false;

    // 2. 規約をダウンロード
    specDownloader = new TermsVersionChecker();
    specDownloader.fetchVersion(SplashActivity.this,
        new TermsVersionChecker.TermsVersionCallback() {
          @Override
          public void onSuccess() {
            if (Logger.debugEnabled) {
              Logger.debug(getClass(), "onCompleteDownload");
            }

            if (isDialogShowing()) {
              SplashActivity.this.dismissProgress();
            }
            stepDone[1] = true;
            // The completion check is posted to run on a later message loop turn rather than
            // inside the downloader's callback.
            new Handler().post(new Runnable() {
              @Override
              public void run() {
                checkAllStepsDone();
              }
            });
          }

          @Override
          public void onError(String version) {
            if (Logger.debugEnabled) {
              Logger.debug(getClass(), "onErrorDownload");
            }

            // Slot 1 stays false here, so startup stalls until the dialog's retry leads to a
            // successful fetch.
            new Handler().post(new Runnable() {
              @Override
              public void run() {
                showDialog(errorDialogId);
              }
            });
          }
        });
  }

  /**
   * Returns true when the stored terms major version is at least the server's, despite the method
   * name. For example, stored "3.1" gives tv 3: server major 2 yields true and server major 4
   * yields false. A null or non-numeric stored value is caught and yields false.
   */
  private boolean isVersionTooOld() {
    // 保存済みの規約バージョンがサーバー側の規約バージョン以上かを返す
    String termsVersion = PrefStore.getVermsVersion(this);
    int tv = 0;
    try {
      String[] versions = termsVersion.split("\\.");
      tv = Integer.parseInt(versions[0]);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    // Only reached from checkAllStepsDone, which requires slot 1; that slot is set only in the
    // fetch's onSuccess, so the version info comes from a completed fetch.
    return (tv >= specDownloader.getVersionInfo().getMajor());
  }

  /**
   * Stores the running app version name when it differs from the saved one and reports whether it
   * changed; its only caller ignores the result.
   */
  private boolean updateVersionIfChanged() {
    String versionName = AppModel.getInstance().getAppVersionName();
    String oldVersionName = PrefStore.getCurrentVersionName(this);
    if (Logger.debugEnabled)
      Logger.debug(getClass(), "versionName:" + versionName + ", currentVersionName:" + oldVersionName);

    if (!versionName.equals(oldVersionName)) {
      PrefStore.saveCurrentVersionName(this, versionName);
      return true;
    }
    return false;
  }

  // すべてのステップが完了したかチェックするメソッド
  private void checkAllStepsDone(){
    // Every step callback ends here, so the step that completes last is the one that performs the
    // routing.
    if(stepDone[0] && stepDone[1] && stepDone[2] && stepDone[3]){
      // (1) バージョンアップ時処理
      updateVersionIfChanged();

      // ユーザー状態チェック
      String userId = PrefStore.getCurrentUserId(getApplicationContext());
      // A user id with a complete account goes to screen 1 when isVersionTooOld is false and to
      // screen 0 when it is true. Any other user goes to screen 2. For example, stored "2.0"
      // against server major 3 gives false, so the user goes to screen 1.
      if (!TextUtils.isEmpty(userId)
              && AppModel.getInstance().hasCompleteAccount(userId)) {
        if (!isVersionTooOld()) {
          navigateTo(1);
        } else {
          navigateTo(0);
        }
      } else {
        // 未登録であれば
        navigateTo(2);
      }

      // The navigator has already received the flag in navigateTo, so it is reset before this
      // activity closes.
      launchFromNotif = false;
      finish();
    }
  }

  private void navigateTo(int screenId) {
    // The server terms version is passed formatted, together with every notification extra and the
    // query parameter map.
    ScreenNavigator.getInstance().openUserPolicyWithParams(SplashActivity.this, screenId,
        specDownloader.getVersionInfo().format(), launchFromNotif, applianceIdFromNotif,
        toActivityFromNotif, notificationParams, notificationLog, notificationType, notificationSelectedArea,intentParams);
  }

  @Override
  public void onDownloadFinish(boolean success, String result) {
    // 成功したかどうかなどに応じて処理を分岐
    if (Logger.debugEnabled) {
      Logger.debug(SplashActivity.class,
          String.format(Locale.JAPAN, "onDownloadFinish success[%s] result[%s]",
              String.valueOf(success), result));
    }
    // A failed, null or empty version list still marks slot 2 done, so a spec problem never blocks
    // startup.
    if(success && result != null && !result.isEmpty()){
      Map spec_versions = SpecLoader.parseSpecVersions(result);

      // Keys are spec URLs and false means the download is pending; entries sharing a URL collapse
      // into one download.
      Map specs_map = new HashMap();
      Set<Map.Entry> entrySet = spec_versions.entrySet();
      for(Map.Entry entry : entrySet){
        SpecLoader.SpecVersion specVersion = (SpecLoader.SpecVersion)entry.getValue();
        String eoj = specVersion.eoj;

        int saved_version = PrefStore.getSpecVersion(getApplicationContext(), eoj);
        boolean isSpecSaved = PrefStore.isSpecSaved(getApplicationContext(), eoj);
        // Example: saved version 3 against server version 4 triggers a download. Version 4 against
        // 4 triggers one only when the saved flag is missing, and version 4 against 4 with the
        // flag set is skipped.
        if(specVersion.version > saved_version || !isSpecSaved){ // 保存済みのバージョンより新しい、または保存していないもの
          specs_map.put(specVersion.url, false);

          // 保存済みの場合は保存状態をクリア
          if (isSpecSaved) {
            PrefStore.clearSpecSaved(getApplicationContext(), eoj);
          }
        }
      }

      if(specs_map.size() > 0){
        Set<Map.Entry> tmpEntrySet = specs_map.entrySet();
        for(Map.Entry tmpEntry : tmpEntrySet){
          final String key = (String)tmpEntry.getKey();

          // One download per URL; each callback marks its own URL done and then scans the map, so
          // only the callback finishing last sets slot 2.
          SpecLoader.loadSpec(key, new SpecLoader.DownloadCallback() {
            @Override
            public void onDownloadFinish(boolean success, String result) {
              if (Logger.debugEnabled) {
                Logger.debug(SplashActivity.class,
                    String.format(Locale.JAPAN, "readSpec success[%s] result[%s]",
                        String.valueOf(success), result));
              }
              // The result is parsed and saved whatever the success flag says.
              Map specs = SpecLoader.parseSpecs(result);

              PrefStore.saveSpecProperties(getApplicationContext(), specs);

              if (specs_map.containsKey(key)) {
                specs_map.put(key, true);
              }
              boolean allDone = true;
              Set<Map.Entry> tmpEntrySet  = specs_map.entrySet();
              for(Map.Entry tmpEntry : tmpEntrySet){
                boolean done = (boolean)tmpEntry.getValue();
                if(done == false){
                  allDone = false;
                  break;
                }
              }

              if(allDone){
                stepDone[2] = true;
                new Handler().post(new Runnable() {
                  @Override
                  public void run() {
                    checkAllStepsDone();
                  }
                });
              }
            }
          });
        }
      }
      else {
        stepDone[2] = true;
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            checkAllStepsDone();
          }
        });
      }

      // Versions are recorded right after the downloads start, not after they finish.
      PrefStore.saveSpecVersions(getApplicationContext(), spec_versions); // localのバージョンも最新化する。
    }
    else {
      stepDone[2] = true;
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          checkAllStepsDone();
        }
      });
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppModel.getInstance().markSplashShown();
    setContentView(LayoutIds2.activitySplash);

    logoView = findViewById(ViewIds.logo);
    // The rotation starts now; the fade is only loaded here and started after the delay below.
    Animation clockwiseAnimation = AnimationUtils.loadAnimation(this,StyleIds.styleIdFour);
    logoView.startAnimation(clockwiseAnimation);
    fadeAnimation = AnimationUtils.loadAnimation(this,StyleIds.styleIdThree);

    Intent intent = getIntent();
    if (intent != null) {
      launchFromNotif = intent.getBooleanExtra("extra_launch_from_notif", false);
      applianceIdFromNotif = intent.getIntExtra("extra_applianceid_from_notif", 0);
      String toActivity = intent.getStringExtra("extra_to_activity_from_notif");
      if (toActivity != null) {
        toActivityFromNotif = toActivity;
      }

      // Unlike toActivity, these values are assigned directly, so the two string fields become
      // null when their extras are absent.
      notificationParams = intent.getParcelableExtra("extra_notification_params");
      notificationLog = intent.getIntExtra("extra_notification_log", 0);
      notificationType = intent.getStringExtra("extra_notification_type");
      notificationSelectedArea = intent.getStringExtra("extra_notification_selected_area");

      // Notification Clear
      if (launchFromNotif) {
        final int id = intent.getIntExtra("NOTIFICATION_NOTIFICATION_ID", 0);
        final String tag = intent.getStringExtra("NOTIFICATION_NOTIFICATION_TAG");
        Context context = getApplicationContext();
        NotificationManager notifiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification that launched this screen by tag and id; a missing id defaults
        // to 0 and a missing tag is null.
        notifiManager.cancel(tag, id);
      }
    }

    // Intentのクエリパラメータを HashMap へ格納
    intentParams = parseQueryParams(getIntent());

    // The terms fetch and the spec version list download run in parallel; the spec list reports
    // back through this activity's onDownloadFinish.
    startSpecDownload();
    SpecLoader.loadSpecVersions(this);

    if(Logger.debugEnabled){
      Logger.debug(getClass(), "==Splash==");
    }

    // After 1000 ms the fade replaces the rotation, and its end sets slot 0 directly and checks
    // for completion.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        logoView.startAnimation(fadeAnimation);

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            stepDone[0] = false;
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            stepDone[0] = true;
            checkAllStepsDone();
          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }
        });

      }
    }, 1000);
  }

  /**
   * Creates dialog.
   *
   * @param id the id
   * @return the dialog
   */
  @Override
  protected Dialog onCreateDialog(final int id, Bundle bundle) {
    // Returns no dialog when isRedirected reports true.
    if (isRedirected()) return null;

    Dialog dialog = null;
    switch (id) {
    case errorDialogId:
      AlertDialog.Builder errorBuilder = new AlertDialog.Builder(SplashActivity.this,
          AlertDialog.THEME_HOLO_LIGHT);
      errorBuilder.setMessage(StringIds2.downloadError);
      errorBuilder.setPositiveButton(StringIds2.retry,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                final int which) {
              startSpecDownload();
            }
          });
      dialog = errorBuilder.create();
      // Not cancelable by back or outside touch, so retry is the only way out of the dialog.
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          setDismissing(false);
        }
      });
      break;

    default:
      dialog = super.onCreateDialog(id, bundle);
      break;
    }
    return dialog;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), "[PERMISSION]requestCode = " + requestCode);
    }
    // Only logs each result; both arrays are read at the same index.
    for (int i = 0; i < grantResults.length; i++) {
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "[PERMISSION]permission = " + permissions[i] + ", grants = " + grantResults[i]);
      }
    }
    stepDone[3] = true;
    checkAllStepsDone();
  }

  PermissionRequester permissionRequester;

  @Override
  protected void onStart() {
    super.onStart();

    // POST_NOTIFICATIONS is a runtime permission from API 33. On older versions slot 3 is set at
    // once; on API 33 and later it is set only in onRequestPermissionsResult. This runs on every
    // onStart.
    if (Build.VERSION.SDK_INT >= 33) {
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "[PERMISSION]over 33");
      }
      permissionRequester = new PermissionRequester(this, Manifest.permission.POST_NOTIFICATIONS, new PermissionCallback());
      permissionRequester.checkAndRequest();
    } else {
      stepDone[3] = true;
    }
  }

  /**
   * Both callback paths request the permission through the same requester, passing 0 after a
   * rationale and 1 otherwise.
   */
  private class PermissionCallback implements PermissionRequester.RequestCallback {

    @Override
    public void onShowRationale() {
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "[PERMISSION]shouldShowRequestPermissionRationaleResult");
      }
      permissionRequester.requestPermission(0);
    }

    @Override
    public void onRequestPermission() {
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "[PERMISSION]doRequestPermission");
      }
      permissionRequester.requestPermission(1);
    }
  }
}
