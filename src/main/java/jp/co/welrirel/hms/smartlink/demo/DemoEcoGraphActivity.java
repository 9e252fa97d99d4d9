/*
 * Shows a demo energy-usage screen for one appliance: a WebView loads a bundled HTML page, and
 * graphs are drawn by calling its monthGraph or yearGraph functions through javascript: URLs built
 * from fixed sample series chosen by appliance type. The first daily graph needs two things: the
 * page has loaded (onPageFinished) and the WebView size has been measured (onGlobalLayout).
 * dailyGraphPending carries the request until both are true, and whichever of the two callbacks
 * comes last draws it. Energy API results arrive through the ResponseCallback methods: a daily
 * response is parsed and then triggers the monthly fetch, and a monthly response posts a redraw.
 * Any failure ends in a message whose dismissal either opens the appliance list or finishes the
 * activity.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.sytalin.EnergyApi;
import app.sytalin.HttpApiClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import common.ViewIds;

public class DemoEcoGraphActivity extends BaseActivity implements HttpApiClient.ResponseCallback {

  /**
   * 数値フォーマット文字列
   */
  private static String NUMBER_FORMAT_PATTERN = "#,###";

  /**
   * y軸の単位
   */
  private static final double DAILY_AXIS_STEPS[] = new double[] {100, 200, 500, 1000};

  /**
   * y軸の単位
   */
  private static final double MONTHLY_AXIS_STEPS[] = new double[] {1000, 2000, 5000, 10000};

  /**
   * グラフ表示モード
   */
  private static int MODE_NONE = 0;
  private static int MODE_DAILY = 1;
  private static int MODE_MONTHLY = 2;

  /**
   * 再表示遅延時間(ms)
   */
  private static int REDRAW_DELAY_MS = 500;

  /**
   * 本日の使用量
   */
  private double todayEnergy;

  /**
   * 今月の使用量
   */
  private double thisMonthEnergy;

  /**
   * Data service reference.
   */
  protected EnergyApi dataService;

  /**
   * 日使用量ロード
   */
  protected EnergyApi.DailyEnergy dailyLoader;

  /**
   * 前年月使用量ロード
   */
  protected EnergyApi.MonthlyEnergy prevYearMonthlyLoader;

  /**
   * 今年月使用量ロード
   */
  protected EnergyApi.MonthlyEnergy thisYearMonthlyLoader;

  /**
   * 機種情報
   */
  protected Appliance appliance;

  /**
   * レイアウト確定時にグラフサイズを取得するかどうか
   */
  private boolean needsLayoutSize = false;

  /**
   * グラフのレイアウト幅
   */
  private int graphWidth = 0;

  /**
   * グラフのレイアウト高さ
   */
  private int graphHeight = 0;

  private String lastErrorMessage = null;

  /**
   * Handler instance
   */
  private Handler uiHandler = null;

  /**
   * 日グラフ表示保留
   */
  private boolean dailyGraphPending = false;

  /**
   * 描画可能
   */
  private boolean pageLoaded = false;

  /**
   * Starts as MODE_DAILY, so the first onResume after onCreate already calls
   * showDailyGraph(false), possibly while graphWidth and graphHeight are still 0.
   */
  private int currentGraphMode = MODE_DAILY;

  /**
   * Create intent to launch activity.
   * 
   * @return Intent instance.
   */
  public static Intent createIntent(Intent intent, Appliance appliance) {
    // Fills the caller's intent and returns that same instance; onCreate reads the appliance back
    // under the same "appliance" key.
    intent.setAction("jp.co.welrirel.hms.smartlink.ECO");
    intent.putExtra("appliance", appliance);
    return intent;
  }

  /**
   * モードボタン設定
   * 
   * @param disableDaily
   */
  private void setModeButtonsEnabled(boolean disableDaily) {
    // Passing true disables the daily button and enables the monthly one, and false does the
    // reverse, so the button for the graph on screen is disabled; a disabled view does not call
    // its OnTouchListener, so pressing it cannot redraw.
    Button dailyButton = (Button) findViewById(ViewIds.dailyButton);
    Button monthlyButton = (Button) findViewById(ViewIds.monthlyButton);
    dailyButton.setEnabled(!disableDaily);
    monthlyButton.setEnabled(disableDaily);
  }

  /**
   * 【日使用量】通知成功
   * 
   * @param json
   * @throws JSONException
   */
  private void handleDailyResponse(JSONObject json) throws JSONException {

    // A new loader is made on every response. Only the first element of the "daily" array is
    // parsed, and a missing key throws JSONException, which onComplete turns into an
    // INVALID_RESPONSE error.
    dailyLoader = dataService.newDaily();

    // 本日のデータロード
    JSONArray dailyArray = json.getJSONArray("daily");
    JSONObject dailyResponse = dailyArray.getJSONObject(0);
    dailyLoader.parse(dailyResponse);
    // データ反映
    EnergyApi.EnergySensor sensor = dailyLoader.getSensor();
    if (sensor != null) {
      double datas[] = sensor.getData();
      int day = getCurrentDay();
      // Indexed by day of month, which is 1-based, so day 31 needs at least 32 entries; if the
      // array is shorter or null, todayEnergy keeps its previous value.
      if (datas != null && datas.length > day) {
        todayEnergy = datas[day];
      }
    }

    // The monthly request is only sent after the daily one parsed, so a daily failure means no
    // monthly fetch.
    this.dataService.fetchMonthly("powerBillEcho", this.appliance.token, String.valueOf(buildPeriodLabel()), AppModel
      .getInstance().getAppInfo(), this);
  }

  private String buildPeriodLabel() {
    // For current year N this returns N-1, the periodSeparator string, then N.
    String nowYearStr = new SimpleDateFormat("yyyy").format(new Date());
    int nowYear = Integer.parseInt(nowYearStr);
    int beforeYear = nowYear - 1;
    return beforeYear + this.getString(StringIds2.periodSeparator) + nowYear;
  }

  /**
   * 現在月を取得
   * 
   * @return
   */
  private int getCurrentMonth() {
    // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
    return Calendar.getInstance().get(Calendar.MONTH) + 1;
  }

  /***
   * 現在日を取得
   * 
   * @return
   */
  private int getCurrentDay() {
    return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
  }

  /**
   * 【月使用量】通知成功
   * 
   * @param json
   * @throws JSONException
   */
  private void handleMonthlyResponse(JSONObject json) throws JSONException {
    // The response must hold exactly two entries in "monthly": index 0 is parsed as the previous
    // year and index 1 as this year. Any other count throws JSONException and ends in the
    // invalid-response error.
    prevYearMonthlyLoader = dataService.newMonthly();
    thisYearMonthlyLoader = dataService.newMonthly();

    JSONArray monthlyArray = json.getJSONArray("monthly");
    if (monthlyArray.length() != 2) { // 前年と今年以前の期間に対応する為、2つ存在する想定
      throw new JSONException("An illegal parameter");
    }

    JSONObject prevYear = monthlyArray.getJSONObject(0);
    JSONObject thisYear = monthlyArray.getJSONObject(1);
    prevYearMonthlyLoader.parse(prevYear);
    thisYearMonthlyLoader.parse(thisYear);

    // データ反映
    EnergyApi.EnergySensor sensor = thisYearMonthlyLoader.getSensor();
    if (sensor != null) {
      double datas[] = sensor.getData();
      int month = this.getCurrentMonth();
      // The month is 1 to 12 and is used directly as the index, so month 12 needs 13 entries;
      // otherwise thisMonthEnergy is left unchanged.
      if (datas != null && datas.length > month) {
        thisMonthEnergy = datas[month];
      }
    }

    // Posted to uiHandler, which was created in onCreate on the main thread, so the readiness
    // check and the WebView call run there.
    uiHandler.post(new Runnable() {

      @Override
      public void run() {
        // If the size or the page is not ready yet, the draw is only flagged; onGlobalLayout or
        // onPageFinished performs it once the other condition is met.
        if (graphWidth == 0 || graphHeight == 0 || !pageLoaded) {
          dailyGraphPending = true;
          if (Logger.debugEnabled) {
            Logger.debug(getClass(), "monthlyDataLoaded  Not prepared to show dailyGraph.");
          }
        } else {
          redrawDailyGraph();
          if (Logger.debugEnabled) {
            Logger.debug(getClass(), "monthlyDataLoaded  show initial data.");
          }
        }
      }

    });

  }

  /**
   * 日グラフ表示
   */
  private void showDailyGraph(Boolean isResize) {
    if (Logger.traceEnabled) {
      Logger.verbose(getClass(), "showDailyGraph");
    }

    // Disables the daily button while the daily graph is shown.
    setModeButtonsEnabled(true);

    final WebView webView = (WebView) findViewById(ViewIds.graphWebView);

    String title = "8月度";
    String yellowData = "";
    double yAxisMax = 0.0;

    if ("AIR_CLEANER".equals(this.appliance.applianceType)) {
      // The series string is the title followed by comma-separated values, and yAxisMax sets the
      // top of the axis for that series.
      yellowData = title + ",4.0,5.0,6.0,5.0,7.0,6.0,6.0,16.0,7.0,6.0,7.0,5.0,6.0,5.0,6.0,5.0,5.0,8.0,7.0,5.0,5.0,5.0,6.0,6.0,7.0,7.0,7.0,8.0,6.0,5.0,5.0";
      yAxisMax = 90.0;
    } else {
      yellowData = title + ",52.0,54.0,48.0,24.0,78.0,70.0,51.0,38.0,46.0,40.0,32.0,116.0,73.0,54.0,57.0,51.0,49.0,51.0,65.0,76.0,35.0,49.0,51.0,57.0,46.0,24.0,16.0,51.0,41.0,46.0,46.0";
      yAxisMax = 180.0;
    }

    // Width and height are passed in dp. The series is placed inside a single-quoted JavaScript
    // literal, so it must not contain a quote character.
    final String UrlString = "javascript:monthGraph(" + this.graphWidth + "," + this.graphHeight + ",'"
      + yellowData + "'," + yAxisMax + ");";

    // The resize path waits REDRAW_DELAY_MS (500 ms) so that a size just set in onGlobalLayout can
    // apply before the page draws at the new size; button presses and onResume draw at once.
    if (isResize) {
      uiHandler.postDelayed(new Runnable() {
        public void run() {
          webView.loadUrl(UrlString);
        }
      }, REDRAW_DELAY_MS);
    } else {
      webView.loadUrl(UrlString);
    }
    // The mode is recorded right away, even when the actual load is still waiting on the handler.
    currentGraphMode = MODE_DAILY;
  }

  /**
   * サイズ変更後の日グラフを再表示
   */
  private void redrawDailyGraph() {
    // Always takes the delayed path, because it is only reached after a size change or the first
    // layout.
    showDailyGraph(true);
  }

  /**
   * 年グラフ表示
   */
  private void showMonthlyGraph() {
    // Shows two 12-value series, previous year and this year, against an axis that tops out at
    // 1800 for every appliance type, and draws without delay.
    if (Logger.traceEnabled) {
      Logger.verbose(getClass(), "showMonthlyGraph");
    }

    setModeButtonsEnabled(false);

    final WebView webView = (WebView) findViewById(ViewIds.graphWebView);

    final String previousYearTitle = "前年";
    String previousYearData = "";
    final String nowYearTitle = "今年";
    String nowYearData = "";
    double yAxisMax = 0.0;

    if ("AIR_CLEANER".equals(this.appliance.applianceType)) {
      previousYearData = previousYearTitle + ",298.0,312.0,210.0,211.0,150.0,311.0,208.0,288.0,195.0,190.0,197.0,349.0";
      nowYearData = nowYearTitle + ",250.0,278.0,207.0,198.0,167.0,125.0,208.0,194.0,0.0,0.0,0.0,0.0";
    } else {
      previousYearData = previousYearTitle + ",1465.0,1275.0,380.0,58.0,42.0,17.0,1096.0,1380.0,1250.0,110.0,643.0,980.0";
      nowYearData = nowYearTitle + ",1260.0,1180.0,470.0,45.0,38.0,40.0,1176.0,1587.0,0.0,0.0,0.0,0.0";
    }
    yAxisMax = 1800.0;

    final String UrlString = "javascript:yearGraph(" + this.graphWidth + "," + this.graphHeight + ",'"
      + previousYearData + "','" + nowYearData + "'," + yAxisMax + ");";

    currentGraphMode = MODE_MONTHLY;
    webView.loadUrl(UrlString);
  }

  /**
   * errorCode is only compared when statusCode is -1, and it must then be non-null. Every other
   * status gets the general message, with the status added to the log.
   */
  protected void handleError(final String command, final int statusCode, final String errorCode) {
    String message = null;
    if (statusCode == -1) {
      if (errorCode.equals(ErrorCodes.COMMUNICATION_ERROR)) {
        message = this.getString(StringIds2.communicationErrorMessage);
        if (Logger.errorEnabled) {
          Logger.error(getClass(), getString(StringIds2.communicationErrorMessage));
        }
      } else if (errorCode.equals(ErrorCodes.SERVER_ERROR)) {
        message = this.getString(StringIds2.serverErrorMessage);
        if (Logger.errorEnabled) {
          Logger.error(getClass(), getString(StringIds2.serverErrorMessage));
        }
      } else if (errorCode.equals(ErrorCodes.SESSION_ERROR)) {
        message = this.getString(StringIds2.sessionErrorMessage);
        if (Logger.errorEnabled) {
          Logger.error(getClass(), getString(StringIds2.sessionErrorMessage));
        }
        // The flag makes the dismissal callback open the appliance list instead of finishing this
        // screen.
        this.pendingStateFlag = true;
      } else {
        message = getString(StringIds2.generalErrorMessage);
        if (Logger.errorEnabled) {
          Logger.error(getClass(), getString(StringIds2.generalErrorMessage));
        }
      }

    } else {
      message = getString(StringIds2.generalErrorMessage);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), getString(StringIds2.generalErrorMessage) + "  getErrorCode:" + statusCode);
      }
    }

    // Give the user some kind of error message
    showMessage(message, new MessageCallback() {
      @Override
      public void onDismissed(int id) {
        // The flag is cleared before navigating so it does not affect a later error.
        if (DemoEcoGraphActivity.this.pendingStateFlag) {
          DemoEcoGraphActivity.this.pendingStateFlag = false;
          ScreenNavigator.getInstance().openApplianceListMode3(DemoEcoGraphActivity.this.getSelf());
        } else {
          DemoEcoGraphActivity.this.finish();
        }
      }
    });
  }

  /**
   * onError interface callback
   */
  @Override
  public void onError3(final String command, final int statusCode, final String errorCode) {
    // Logs on the calling thread, then moves the progress dismissal and the error dialog onto
    // uiHandler.
    if (Logger.errorEnabled) {
      Logger.error(getClass(), String.format("【ERROR】 %d:%s", statusCode, errorCode));
    }
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        dismissProgress();
        handleError(command, statusCode, errorCode);
      }
    });
  }

  /**
   * onComplete interface callback
   */
  @Override
  public void onComplete(final String command, final JSONObject result) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), "onComplete");
    }
    try {
      // Dispatches on the command name. An unknown command is only logged, and the progress
      // indicator is not dismissed for it.
      if (command.equals("daily")) {
        handleDailyResponse(result);
      } else if (command.equals("monthly")) {
        handleMonthlyResponse(result);
      } else {
        if (Logger.errorEnabled) {
          Logger.error(getClass(), "Not support command:" + command);
        }
      }
    } catch (JSONException jex) {
      jex.printStackTrace();
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          dismissProgress();
          // Passing -1 makes handleError compare INVALID_RESPONSE against its known error codes.
          handleError(command, -1, ErrorCodes.INVALID_RESPONSE);
        }
      });
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(LayoutIds2.demoEcoGraph);

    uiHandler = new Handler();

    // 前画面からのデータの引継ぎ
    Intent intent = getIntent();
    Parcelable appliance = null;
    if (savedInstanceState != null) {
      // Saved state uses the key "APPLIANCE", while the launching intent uses "appliance".
      appliance = savedInstanceState.getParcelable("APPLIANCE");
    } else {
      appliance = intent.getParcelableExtra("appliance");
    }

    this.appliance = (Appliance) appliance;

    this.dataService = AppModel.getInstance().getSettings();

    // Must come after this.appliance is set, because initToolBar reads applianceType.
    this.initToolBar();

    // グラフ
    final WebView webView = (WebView) findViewById(ViewIds.graphWebView);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    // SC-04E ではソフトウェア描画にする
    if (Build.MODEL.equals("SC-04E")) {
      // On the one device model matched here, the WebView is switched to a software layer.
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // レイアウト確定時にグラフサイズを取得する
    needsLayoutSize = true;

    // longClickをさせないようにする
    webView.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View v) {
        // Consumes long clicks so the WebView shows no selection or context menu.
        return true;
      }
    });
    webView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent ev) {
        // Consumes only move events, which stops scrolling and dragging of the page while taps
        // still reach it.
        return (ev.getAction() == MotionEvent.ACTION_MOVE);
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (Logger.debugEnabled) {
          Logger.debug(getClass(), "onPageFinished");
        }

        // Marks the page as able to run the graph functions, and draws a pending daily graph if
        // the size is already known.
        pageLoaded = true;
        if (dailyGraphPending && graphHeight != 0 && graphWidth != 0) {
          if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onPageFinished  show graph first.");
          }
          dailyGraphPending = false;
          redrawDailyGraph();
        }
      }
    });

    // 各ブラウザ固有の共通設定
    WebSettings settings;
    settings = webView.getSettings();
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);

    settings.setJavaScriptEnabled(true);

    // WebViewのレイアウトが確定した後に呼ばれる
    webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        if (Logger.debugEnabled) {
          Logger.debug(getClass(), "onGlobalLayout");
        }

        // The listener stays registered, and setLayoutParams below causes another layout pass.
        // Clearing the flag first makes that pass, and later ones, do nothing.
        if (needsLayoutSize) {
          needsLayoutSize = false;
          final WebView webView = (WebView) findViewById(ViewIds.graphWebView);
          float density = webView.getResources().getDisplayMetrics().density;
          // 確定したレイアウトサイズをグラフの描画サイズとする
          graphWidth = (int) (webView.getWidth() / density + 0.5f);
          graphHeight = (int) (webView.getHeight() / density + 0.5f);

          if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onGlobalLayout  WebView width:" + webView.getWidth() + ", WebView height:"
              + webView.getHeight());
          }
          if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onGlobalLayout  Graph width:" + graphWidth + ", Graph height:" + graphHeight);
          }

          // Graphの位置補正処理
          int modGraphWidth = graphWidth % 5;
          int modGraphHeight = graphHeight % 5;

          //ピクセルがずれる時
          //Modを考慮して補正                  
          graphWidth = graphWidth - modGraphWidth;
          graphHeight = graphHeight - modGraphHeight;

          //位置自体の調整とリサイズ
          ViewGroup.LayoutParams lp = webView.getLayoutParams();
          // Converts back to pixels slightly under the trimmed size: (360 - 0.5) × 3.0 = 1078.5,
          // which becomes 1078 px.
          lp.width = (int) ((graphWidth - 0.5f) * density);
          lp.height = (int) ((graphHeight - 0.5f) * density);
          webView.setLayoutParams(lp);


          if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onGlobalLayout resize  WebView width:" + webView.getWidth() + ", WebView height:"
              + webView.getHeight());
          }
          if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onGlobalLayout resize  Graph width:" + graphWidth + ", Graph height:"
              + graphHeight);
          }

          // リサイズ完了後に日グラフを描画
          if (dailyGraphPending && pageLoaded) {
            if (Logger.debugEnabled) {
              Logger.debug(getClass(), "onGlobalLayout  show graph first.");
            }
            dailyGraphPending = false;
            redrawDailyGraph();
          }

        } // End of if(needsLayoutSize).
      } // End of method onGlobalLayout().
    }); // End of new OnGlobalLayoutListener().

    // 日グラフ表示保留
    dailyGraphPending = true;

    // アセットにあるHTMLファイル読み込み
    webView.loadUrl("file:///android_asset/ecoGraph.html");

    Button dailyButton = (Button) findViewById(ViewIds.dailyButton);
    dailyButton.setOnTouchListener(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        // Switches on ACTION_DOWN and consumes that event, so the graph changes on press; other
        // actions fall through to return false.
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            showDailyGraph(false);
            return true;
          case MotionEvent.ACTION_MOVE:
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_OUTSIDE:
        }
        return false;
      }
    });

    Button monthlyButton = (Button) findViewById(ViewIds.monthlyButton);
    monthlyButton.setOnTouchListener(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        // Same press-to-switch handling as the daily button, for the yearly graph.
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            showMonthlyGraph();
            return true;
          case MotionEvent.ACTION_MOVE:
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_OUTSIDE:
        }
        return false;
      }
    });

    Button monthlyDisplayButton = (Button) findViewById(ViewIds.detailButton);
    monthlyDisplayButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Shows the not-available toast only while isDismissing() returns false.
        if (!isDismissing()) {
          Toast.makeText(DemoEcoGraphActivity.this, getString(StringIds2.demoNotAvailable), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onDestroy <<");
    }

    super.onDestroy();

    final WebView webView = (WebView) findViewById(ViewIds.graphWebView);

    //webViewのオブジェクトを削除する
    ViewGroup linearLayout = (LinearLayout) findViewById(ViewIds.graphContainer);
    // Detaches the WebView from its container before destroying it; both steps are skipped if the
    // lookup returns null.
    if (linearLayout != null)
      linearLayout.removeView(webView);

    if (webView != null) {
      webView.stopLoading();
      webView.setWebViewClient(null);
      webView.clearCache(false);
      webView.destroyDrawingCache();
      webView.destroy();

      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "onDestroy  webview is destroy!");
      }
    }

  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    isRedirected();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onRestoreInstanceState <<");
    }

    // Removes the framework's saved-dialog state before super restores, so earlier dialogs are not
    // rebuilt.
    savedInstanceState.remove("android:savedDialogs");
    super.onRestoreInstanceState(savedInstanceState);

    // Sets the appliance from the same key that onCreate already read.
    this.appliance = (Appliance) savedInstanceState.getParcelable("APPLIANCE");
  }

  @Override
  protected void onResume() {
    super.onResume();

    // 描画済み条件下で描画処理
    if (currentGraphMode == MODE_DAILY) {
      showDailyGraph(false);
    } else if (currentGraphMode == MODE_MONTHLY) {
      showMonthlyGraph();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onSaveInstanceState <<");
    }

    super.onSaveInstanceState(outState);
    // Saved under "APPLIANCE", the key onCreate and onRestoreInstanceState read back.
    outState.putParcelable("APPLIANCE", this.appliance);
  }

  /**
   * ツールバーの初期化
   */
  private void initToolBar() {
    // ツールバー設定
    Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
    this.setSupportActionBar(toolbar);

    // The title and up arrow are set only when an action bar was installed.
    if(this.getSupportActionBar() != null){
      this.getSupportActionBar().setTitle(StringIds2.ecoGraphTitle);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // タイトル
    TextView tv_title = (TextView) findViewById(ViewIds.graphTitle);
    if ("AIR_CLEANER".equals(this.appliance.applianceType)) {
      tv_title.setText(getString(StringIds2.airCleanerEnergyTitle));
    } else {
      tv_title.setText(getString(StringIds2.applianceEnergyTitle));
    }

    // 本日の使用量
    TextView tv_value = (TextView) findViewById(ViewIds.todayUsage);
    // Today's and this month's usage texts are fixed numbers per appliance type, like the graph
    // series.
    int value = 0;
    if ("AIR_CLEANER".equals(this.appliance.applianceType)) {
      value = 5;
    } else {
      value = 46;
    }
    tv_value.setText(value + getString(StringIds2.energyUnit));

    // 今月の使用量
    tv_value = (TextView) findViewById(ViewIds.monthUsage);
    if ("AIR_CLEANER".equals(this.appliance.applianceType)) {
      tv_value.setText(194 + getString(StringIds2.energyUnit));
    } else {
      tv_value.setText(1587 + getString(StringIds2.energyUnit));
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Handles the toolbar's up arrow as a back press before the default handling.
    onBackPressed();
    return super.onSupportNavigateUp();
  }
}
