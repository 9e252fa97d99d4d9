/*
 * Draws an appliance's energy use as graphs in a WebView page loaded from the app's assets. It
 * switches between a daily graph for the current month and a monthly graph comparing last year
 * with this year. Data arrives in a chain: onPostCreate requests the daily figures, the daily
 * reply sends the monthly request, and the monthly reply decides whether to draw. The first draw
 * needs the page loaded, the view size measured and both replies parsed, in any order. The flags
 * pageLoaded and showDailyWhenReady, with the measured graph size, let whichever event comes last
 * call showDailyGraphWithTotals. Each graph is drawn by running a JavaScript function of that page
 * with the size, a separator-joined label string and an axis maximum.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.sytalin.EnergyApi;
import app.sytalin.EnergyApi.DailyEnergy;
import app.sytalin.EnergyApi.EnergySensor;
import app.sytalin.EnergyApi.MonthlyEnergy;
import app.sytalin.HttpApiClient.ResponseCallback;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import common.ViewIds;

/**
* 省エネグラフ表示画面
*/
public class EcoGraphActivity extends BaseActivity implements ResponseCallback {

	/** 日次グラフの目盛り候補 */
	private static final double[] DAILY_SCALE = {100.0,200.0,500.0,1000.0};
	/** 年間グラフの目盛り候補 */
	private static final double[] YEARLY_SCALE = {1000.0,2000.0,5000.0,10000.0};
	/** 数字のフォーマット */
	private static String NUMBER_FORMAT_PATTERN = "#,###";

	/**
	 * extrasIntentの生成処理
	 *
	 * @param intent インテント
	 * @param appliance 対象機器
	 * @param applianceName 対象機器の名称
	 * @return 設定済みのインテント
	 */
	public static Intent putEcoExtras(Intent intent, Appliance appliance, String applianceName) {
		// Only the appliance key travels in the intent, and onCreate looks the appliance up again
		// from it.
		intent.setAction("jp.co.welrirel.hms.smartlink.ECO");
		intent.putExtra("appliance_id", appliance.getKey());
		intent.putExtra("appliance_name", applianceName);
		return intent;
	}

	/** 何も表示していない場合 */
	private static int MODE_NONE = 0;
	/** 日次グラフ表示 */
	private static int MODE_DAILY = 1;
	/** 年間グラフ表示（去年と今年） */
	private static int MODE_YEARLY = 2;
	/** 再描画の遅延時間 */
	private static int REDRAW_DELAY_MS = 500;

	/** 初回の画面幅取得後、Webの画面幅を決めるフラグ */
	private boolean layoutPending = false;
	/** グラフの幅 */
	private int graphWidth = 0;
	/** グラフの高さ */
	private int graphHeight = 0;

	/** 選択機器名 */
	private String applianceName = null;
	/**
	 * Created in onCreate, so posted runnables run on the thread that created the activity. The
	 * network callbacks post through it before they touch any view.
	 */
	private Handler handler = null;

	/** データマネージャ */
	protected EnergyApi dataManager;

	/**
	 * Restored from saved state or found by the id extra. Its token is sent with both data
	 * requests.
	 */
	protected Appliance appliance = null;

	/** 日次の消費エネルギー */
	protected DailyEnergy dailyData;
	/** 月次の消費エネルギー（去年） */
	protected MonthlyEnergy lastYearData;
	/** 月次の消費エネルギー（今年） */
	protected MonthlyEnergy thisYearData;

	/** 日次の合計消費エネルギー */
	private double dailyTotal = 0;
	/** 月次の合計消費エネルギー */
	private double monthlyTotal = 0;

	/** 初回表示フラグ：trueの場合データを受信したら日次情報グラフを表示する */
	private boolean showDailyWhenReady = false;
	/** ページ読み込み完了フラグ */
	private boolean pageLoaded = false;

	/** 現在のグラフ表示モード 日次/今年・去年*/
	private int currentGraphMode = MODE_NONE;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(LayoutIds2.activity_eco_graph);

		// 主要な変数の初期化
		this.handler = new Handler();
		this.dataManager = AppModel.getInstance().getSettings();

		// Extrasの受け取り
		Intent i = this.getIntent();
		// Saved state takes priority over the extras. Only the fresh-start path makes the
		// appliance the app's current device, which the unit price button reads back later.
		if(savedInstanceState != null){
			// 以前の状態を復元
			appliance = savedInstanceState.getParcelable("APPLIANCE");
			applianceName = savedInstanceState.getString("APPLIANCE_NAME");
		} else {
			// 新規に復元
			String id = i.getStringExtra("appliance_id");
			appliance = AppModel.getInstance().findDevice(id);
			AppModel.getInstance().setCurrentDevice(appliance);

			// 選択機器名
			applianceName = i.getStringExtra("appliance_name");
		}

		// ActionBarの設定
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null){
			actionBar.setTitle(StringIds2.eco_graph_title);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		TextView textTitle = (TextView) this.findViewById(ViewIds.text_title);
        int id = StringIds2.default_eco_label;
        // appliance must be non-null by this point. An air conditioner gets its own heading label,
        // and any other type gets the default one.
        if (appliance.applianceType.equals("AIR_CON")) {
			id = StringIds2.air_con_eco_label;
		}
		textTitle.setText(getString(id));

		// WebView初期化
		WebView web = (WebView) findViewById(ViewIds.eco_graph_web_view);
		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);
		// On this one device model the WebView is rendered with a software layer.
		if (Build.MODEL.equals("SC-04E")) {
			web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// 初回のレイアウトフラグを設定
		layoutPending = true;

		// 長押し無効（何も無処理）
		web.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true consumes the long press, so the WebView's default long-press handling
			// does not run.
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// グラフタッチ無効　ピンチイン不可
		web.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only drag moves are consumed, so the page cannot be scrolled or zoomed by
				// dragging, while taps and other events still reach the WebView.
				return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		// ページ読込完了後に今月の日次データを表示するためだけのコールバック
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (Logger.debugEnabled) Logger.debug(this.getClass(), "onPageFinished");
				// Marks the page as ready. A draw happens here only if the data has already
				// arrived and the size is known; otherwise the later of those two events draws.
				pageLoaded = true;

				if (showDailyWhenReady && (graphHeight != 0 && graphWidth != 0)) {
					if (Logger.debugEnabled) Logger.debug(this.getClass(),
							"onPageFinished" + "  show graph first.");
					// Clearing the flag before drawing keeps the first draw from running twice
					// when another callback also sees the flag.
					showDailyWhenReady = false;
					showDailyGraphWithTotals();
				}
			}
		});

		WebSettings webs = web.getSettings();
		webs.setUseWideViewPort(true);
		webs.setLoadWithOverviewMode(true);
		webs.setJavaScriptEnabled(true);

		// WebViewの画面サイズを取得（＝初回画面描画後）
		web.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (Logger.debugEnabled) Logger.debug(this.getClass(), "onGlobalLayout");

				// The global layout listener fires on every layout pass, including the one caused
				// by the resize below, so this flag limits the measuring to the first pass.
				if (layoutPending) {
					layoutPending = false;
					// 画面密度からグラフのサイズ(dp)を算出
					WebView webView = (WebView)findViewById(ViewIds.eco_graph_web_view);
					float dp = webView.getResources().getDisplayMetrics().density;
					// Converts pixels to dp, rounded to the nearest whole value. For example, a
					// 1000 px wide view at density 2.625 gives 380.95 + 0.5, which truncates to
					// 381.
					graphWidth = (int) ((float) webView.getWidth() / dp + 0.5f);
					graphHeight = (int) ((float) webView.getHeight() / dp + 0.5f);
					if (Logger.debugEnabled) Logger.debug(this.getClass(),
							"onGlobalLayout" + "  WebView width:" + webView.getWidth()
									+ ", WebView height:" + webView.getHeight());
					if (Logger.debugEnabled) Logger.debug(this.getClass(),
							"onGlobalLayout" + "  Graph width:" + graphWidth
									+ ", Graph height:" + graphHeight);

					// グラフサイズを5の倍数に切り下げ、WebViewをリサイズ
					int surplusWidth = graphWidth % 5;
					int surplusHeight = graphHeight % 5;
					// Rounds each size down to a multiple of 5. In the example, 381 % 5 is 1, so
					// graphWidth becomes 380.
					graphWidth -= surplusWidth;
					graphHeight -= surplusHeight;
					ViewGroup.LayoutParams params = webView.getLayoutParams();
					// Converts back to pixels just under the rounded size: (380 - 0.5) × 2.625 =
					// 996.19, which truncates to 996 px.
					params.width = (int)((graphWidth - 0.5f) * dp);
					params.height = (int)((graphHeight - 0.5f) * dp);
					webView.setLayoutParams(params);

					if (Logger.debugEnabled) Logger.debug(this.getClass(),
							"onGlobalLayout resize" +
									"  WebView width:" + webView.getWidth() +
									", WebView height:" + webView.getHeight());
					if (Logger.debugEnabled) Logger.debug(this.getClass(),
							"onGlobalLayout resize" +
									"  Graph width:" + graphWidth +
									", Graph height:" + graphHeight);

					// Width and height are available,
					// so we can show it if data is received.
					if (showDailyWhenReady && pageLoaded) {
						if (Logger.debugEnabled) Logger.debug(this.getClass(),
								"onGlobalLayout" + "  show graph first.");
						// This is the same hand-off as in onPageFinished. The size has just become
						// known, so the graph is drawn if the page and the data were already
						// ready.
						showDailyWhenReady = false;
						showDailyGraphWithTotals();
					}
				}
			}
		});

		// Loading runs asynchronously, and onPageFinished above reports when it completes.
		web.loadUrl("file:///android_asset/ecoGraph.html");

		// 日別ボタンがタッチされたら日別グラフを表示
		Button btnDays = (Button) findViewById(ViewIds.button_daily);
		btnDays.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Reacts on ACTION_DOWN rather than on a click, and redraws straight away from the
				// daily data already stored.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					showDailyGraph(false);
					return true;
				}
				return false;
			}
		});

		 //月単位ボタンがタッチされたら年単位グラフを表示
		Button btnMonths = (Button) findViewById(ViewIds.button_monthly);
		btnMonths.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					showYearlyGraph();
					return true;
				}
				return false;
			}
		});

		// 電力量単位ボタンタッチ-->電力量単価の設定画面を表示
		Button btnSettings = (Button) findViewById(ViewIds.button_unit_price_settings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the app model's current device, which onCreate sets only when the activity
				// starts without saved state.
				if (!isDismissing()) {
					Appliance appliance = AppModel.getInstance().getCurrentDevice();
					ScreenNavigator.getInstance().openElectricityUnitPrice(EcoGraphActivity.this, appliance);
				}
			}
		});
	}
	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Data is requested once creation is complete, unless the base class has redirected.
		if (isRedirected()) return;
		requestUsageData();
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		if (Logger.debugEnabled) Logger.debug(this.getClass(), ">> onRestoreInstanceState <<");
		// Removing the framework's saved-dialog entry before calling super stops dialogs from the
		// old instance from being recreated.
		savedInstanceState.remove("android:savedDialogs");
		super.onRestoreInstanceState(savedInstanceState);
		appliance = savedInstanceState.getParcelable("APPLIANCE");
		applianceName = savedInstanceState.getString("APPLIANCE_NAME");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws from the data already held, in the mode last shown. Before the first draw the
		// mode is MODE_NONE, so nothing happens.
		if (currentGraphMode == MODE_DAILY) {
			showDailyGraph(false);
		} else if (currentGraphMode == MODE_YEARLY) {
			showYearlyGraph();
		}
	}

	@Override
    protected void onDestroy() {
		if (Logger.debugEnabled) Logger.debug(this.getClass(), ">> onDestroy <<");
		super.onDestroy();

		WebView wv = (WebView) findViewById(ViewIds.eco_graph_web_view);
		LinearLayout llayout = (LinearLayout) findViewById(ViewIds.graph_layout);
		// The WebView is detached from its layout before it is stopped and destroyed. Clearing the
		// client keeps onPageFinished from running after this point.
		if (llayout != null) llayout.removeView(wv);

		if (wv != null) {
			wv.stopLoading();
			wv.setWebViewClient(null);
			wv.clearCache(false);
			wv.destroyDrawingCache();
			wv.destroy();
			if (Logger.debugEnabled) Logger.debug(this.getClass(), "onDestroy" + "  webview is destroy!");
		}
    }

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		if (Logger.debugEnabled) Logger.debug(this.getClass(), ">> onSaveInstanceState <<");
		super.onSaveInstanceState(outState);
		outState.putParcelable("APPLIANCE", appliance);
		outState.putString("APPLIANCE_NAME", applianceName);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Handles Up like the back key, then defers to the default handling.
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	/**
	 * グラフボタンの活性設定
	 * @param isDaily true:日次グラフ表示時（年単位ボタン有効）
	 *                false:年単位グラフ表示時（日次ボタン有効）
	 */
	private void setGraphButtonsEnabled(boolean isDaily) {
		// 日次/年間切替ボタン
		Button btnDaylyGraph = (Button)findViewById(ViewIds.button_daily);
		Button btnYearlyGraph = (Button)findViewById(ViewIds.button_monthly);
		// Only the button for the other mode stays enabled.
		btnDaylyGraph.setEnabled(!isDaily);
		btnYearlyGraph.setEnabled(isDaily);
	}

	/**
	 * 日次データを保存し、月次データの取得を要求する
	 * @param response APIからのJSONデータ
	 */
	private void handleDailyResponse(JSONObject response) throws JSONException {
		// 日次データ取得
		this.dailyData = this.dataManager.newDaily();
		// Only the first element of the daily array is parsed. The monthly request below is sent
		// only if parsing succeeds, and its reply comes back through onComplete.
		JSONObject obj = response.getJSONArray("daily").getJSONObject(0);
		this.dailyData.parse(obj);

		// 今日の日付位置の値を合計として取得
		EnergySensor sensor = this.dailyData.getSensor();
		if (sensor != null) {
			double[] data = sensor.getData();
			int currentDay = getCurrentDay();
			// The value at the index equal to today's day of the month is taken as today's total,
			// so index 0 is not a day. If the array is too short, the earlier total, initially 0,
			// stays.
			if (data != null && data.length > currentDay){
				dailyTotal = data[currentDay];
			}
		}

		// 去年・今年の月次データを要求
		this.dataManager.fetchMonthly(
				"powerBillEcho",
				this.appliance.token,
				String.valueOf(getYearRangeLabel()),
				AppModel.getInstance().getAppInfo(), this);
	}

	/**
	 * 現在の「YYYYMM」を返す
	 * @return 現在の「YYYYMM」
	 */
	private String getCurrentYearMonth() {
		// The year-month key for the daily request, taken from the device's current date.
		SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyyMM");
		return sdfFormat.format(new Date());
	}

	/**
	 * 「去年＋区切り文字＋今年」の形式で返す
	 * @return 去年から今年までの年の範囲
	 */
	private String getYearRangeLabel() {
		SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy");
		String year = sdfFormat.format(new Date());
		int int_year = Integer.parseInt(year);
		int start_year = int_year - 1;
		// For a current year Y this gives Y-1, the separator resource, then Y; this range is sent
		// with the monthly request.
		return String.valueOf(start_year) + getString(StringIds2.year_range_separator) + year;
	}

	/**
	 * 日次データから適切な目盛り最大値を算出する
	 *
	 * @param data 日次データ
	 * @param scale 目盛り設定
	 * @return 適切な目盛り
	 */
	private double pickMonthlyAxisMax(DailyEnergy data, double[] scale) {
		// Starts with the largest candidate, which is kept when there is no sensor or the peak
		// exceeds every candidate. Otherwise the smallest candidate at or above the peak wins; for
		// example, a daily peak of 350 gives 500. The peak search includes index 0, which the
		// labels skip.
		double max = scale[scale.length-1];
		EnergySensor sensor = data.getSensor();
		if (sensor != null) {
			double[] dataTmp = sensor.getData();
			int dataLen = dataTmp.length;
			int maxIndex = 0;
			for (int i=1; i<dataLen; i++) {
				if (dataTmp[i] > dataTmp[maxIndex]) {
					maxIndex = i;
				}
			}
			double dataMax = dataTmp[maxIndex];
			for (double item: scale) {
				if (dataMax <= item) {
					max = item;
					break;
				}
			}
		}
		return max;
	}

	/**
	 * roundAxisValue
	 *
	 * 値がY軸最大値を超える場合に表示用の値に置き換える処理 .
	 * @param value 消費電力
	 * @param limitYAxisMax Y軸の最大値
	 * @return　表示用の値
	 *
	 *       Case1  value <= limitYAxisMax return  value
	 *          value = 1000 	             return  1000
	 *
	 *       Case2  limitYAxisMax = 1000  value > limitYAxisMax return 1020
	 *          value = 1001                return 1020
	 *
	 *       Case3  limitYAxisMax = 10000 value > limitYAxisMax return 10200
	 *          value = 10001               return 10200
	 *
	 */
	private double roundAxisValue(double value, double limitYAxisMax){
			// A value over 1000 or 10000 is capped just above that line, and a value over any
			// other limit is capped to the limit itself. For example, with a limit of 1000000,
			// 1200000 becomes 1000000.
			if(value > limitYAxisMax){
				// 目盛り最大値を超えていて、最大値が1000の場合は1020、10000の場合は10200を返す
				if(limitYAxisMax == 1000){
					return 1020;
				} else if(limitYAxisMax == 10000){
					return 10200;
				} else {
					return limitYAxisMax;
				}

			} else {
				return value;
			}
	}
	/**
	 * 月次データから適切な目盛り最大値を算出する
	 * @param data 月次データ
	 * @param scale 目盛り設定
	 * @return 適切な目盛り
	 */
	private double pickYearlyAxisMax(MonthlyEnergy data, double[] scale) {
		// Uses the same selection as pickMonthlyAxisMax on monthly data. With YEARLY_SCALE, a peak
		// of 4200 gives 5000 and a peak of 12000 gives 10000.
		double max = scale[scale.length-1];
		EnergySensor sensor = data.getSensor();
		if (sensor != null) {
			double[] dataTmp = sensor.getData();
			int dataLen = dataTmp.length;
			int maxIndex = 0;
			for (int i=1; i<dataLen; i++) {
				if (dataTmp[i] > dataTmp[maxIndex]) {
					maxIndex = i;
				}
			}
			double dataMax = dataTmp[maxIndex];
			for (double item: scale) {
				if (dataMax <= item) {
					max = item;
					break;
				}
			}
		}
		return max;
	}

	/**
	 * 月次データに文字列を付加する
	 * @param data 取得済月次データ
	 * @param labels ラベル
	 * @return 付加したラベル
	 */
	private String appendYearLabels(MonthlyEnergy data, String labels) {
		String resultLabels = labels;
		EnergySensor sensor = data.getSensor();
		if (sensor != null) {
			// The loop starts at index 1, so the first value appended is the slot that
			// getCurrentMonth indexes for the first month.
			double[] tmpdata = sensor.getData();
			// 先頭要素は除外
			for (int i=1,iCnt=tmpdata.length; i<iCnt; i++) {
				// 目盛り最大は10000Whなので、表示値の調整
				// ex）10,001　以上の値の場合は10,200
				double value = roundAxisValue(tmpdata[i], 10000);
				// Each value is capped against 10000 whatever axis maximum is chosen, so 12000 is
				// shown as 10200.
				resultLabels += getString(StringIds2.label_separator) + value;
			}
		}
		return resultLabels;
	}

	/**
	 * 現在の日付を返す
	 * @return 現在の日付
	 */
	private int getCurrentDay() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get (Calendar.DAY_OF_MONTH);
	}

	/**
	 * 現在の月を返す
	 * @return 現在の月（１－１２）
	 */
	private int getCurrentMonth() {
		Calendar calendar = Calendar.getInstance();
		// Calendar months count from 0, so 1 is added to match the data index used in
		// handleMonthlyResponse.
		return calendar.get (Calendar.MONTH) + 1;
	}

	/**
	 * 月次データを保存し、同時にグラフ・数値へ適用する
	 * @param response APIからのJSONデータ
	 */
	private void handleMonthlyResponse(JSONObject response) throws JSONException {
		// 去年と今年分のデータ取得
		this.lastYearData = this.dataManager.newMonthly();
		this.thisYearData = this.dataManager.newMonthly();
		JSONArray array = response.getJSONArray("monthly");
		// Exactly two entries are required: index 0 is last year and index 1 is this year. Any
		// other count becomes a JSONException, which onComplete turns into an error dialog.
		if (array.length() != 2) {
			throw new JSONException("An illegal parameter");
		}

		// 去年
		JSONObject objLastYear = array.getJSONObject(0);
		// 今年
		JSONObject objThisYear = array.getJSONObject(1);

		this.lastYearData.parse(objLastYear);
		this.thisYearData.parse(objThisYear);

		// 合計を取得
		EnergySensor sensor = this.thisYearData.getSensor();
		if (sensor != null) {
			double[] data = sensor.getData();
			int currentMonth = getCurrentMonth();
			// This month's value, at the index equal to the month number, becomes the monthly
			// total.
			if (data != null && data.length > currentMonth){
				monthlyTotal = data[currentMonth];
			}
		}
		// Drawing is posted to the handler's thread. If the page or the size is not ready yet, the
		// flag defers the first draw to onPageFinished or onGlobalLayout.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if ( graphWidth == 0 || graphHeight == 0 || ! pageLoaded) {
					// ページがロードされていない場合等、データ取得後に描画する
					// 表示するデータを持ったフラグを設定し実際の描画はサイズ取得後に行う
					showDailyWhenReady = true;
					if (Logger.debugEnabled) Logger.debug(this.getClass(),
							"monthlyDataLoaded " + " Not prepared to show dailyGraph.");
				} else {
					// WebView画面の値がとれている場合は、強制的に展開する
					showDailyGraphWithTotals();
					if (Logger.debugEnabled) Logger.debug(this.getClass(),
							"monthlyDataLoaded " + " show initial data.");
				}
			}
		});
	}

	/**
	 * 日次グラフを表示
	 * @param initialDisplay true:遅延して表示しプログレスを閉じる
	 *                       false:即時に表示
	 */
	private void showDailyGraph(final Boolean initialDisplay) {
		if(Logger.traceEnabled) Logger.verbose(this.getClass(), "showDailyGraph");
		setGraphButtonsEnabled(true);

		// webviewオブジェクト取得 graphは日別・年別をWebView側で切り替えして表示させる
		final WebView webView = (WebView) findViewById(ViewIds.eco_graph_web_view);
		if(webView == null) return;

		// 日別情報
		if (this.dailyData == null) return;
		String date = this.dailyData.getDate();


		if(date == null) return;
		// 5文字目以降を数値として取り出し
		String day = date.substring(4);
		// The characters from index 4 onward are parsed as a number, which becomes the first label
		// followed by the day suffix.
		int int_day  = Integer.parseInt(day);
		String labels = String.valueOf(int_day) + getString(StringIds2.day_label_suffix);

		EnergySensor sensor = this.dailyData.getSensor();
		if(sensor != null) {
			double[] data = sensor.getData();

			// データ部分を展開（2番めから最後まで）
			for (int i=1,iCnt=data.length; i<iCnt; i++) {
				// A value above 1000 is shown as 1020, just over the top of the daily scale.
				double value = roundAxisValue(data[i],1000);
				labels = labels + getString(StringIds2.label_separator) + value;
			}
		}

		// 目盛り最大値を適切に設定
		double scaleMax = pickMonthlyAxisMax(this.dailyData, DAILY_SCALE);
		// Builds a javascript: URL that calls the page's monthGraph with the size in dp, the label
		// string in single quotes and the axis maximum.
		final String script = "javascript:monthGraph("
				+ graphWidth + ","
				+ graphHeight + ","
				+ "'" + labels + "'" + ","
				+ scaleMax + ");";

		// The initial display waits REDRAW_DELAY_MS before running the script, and only then
		// closes the progress shown by requestUsageData.
		if(initialDisplay) {
			// 遅延してスクリプトを実行し、プログレスを閉じる
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(script);
					dismissProgress();
				}
			}, EcoGraphActivity.REDRAW_DELAY_MS);
		} else {
			webView.loadUrl(script);
		}
		// The mode is recorded even before the delayed script runs, so onResume redraws the daily
		// graph.
		currentGraphMode = MODE_DAILY;
	}

	/**
	 * 日次グラフを表示し、日次・月次の合計値も表示する
	 */
	private void showDailyGraphWithTotals() {
		// 日別グラフを遅延して表示
		showDailyGraph(true);

		// NumberFormatting
		final NumberFormat nf = new DecimalFormat(NUMBER_FORMAT_PATTERN);

		// 日次の合計値を表示
		TextView dailyTotal = (TextView)findViewById(ViewIds.text_daily_total);
		// A total over 1000000 shows as 1,000,000. The #,### pattern drops decimals and groups
		// thousands, so 12345.6 shows as 12,346.
		dailyTotal.setText(nf.format(roundAxisValue(this.dailyTotal, 1000000 )) + getString(StringIds2.energy_unit));

		// 月次の合計値を表示
		TextView monthlyTotal = (TextView)findViewById(ViewIds.text_monthly_total);
		monthlyTotal.setText(nf.format(roundAxisValue(this.monthlyTotal, 1000000)) + getString(StringIds2.energy_unit));
	}

	/**
	 * 年間グラフを表示
	 */
	private void showYearlyGraph() {
		if ( Logger.traceEnabled ) Logger.verbose(this.getClass(), "showMonthlyGraph");
		setGraphButtonsEnabled(false);

		// webviewオブジェクト取得 graphは日別・年別をWebView側で切り替えして表示させる
		WebView wv = (WebView) findViewById(ViewIds.eco_graph_web_view);

		if (wv == null) return;
		if (lastYearData == null || thisYearData == null) return;

		// 去年分の表示用文字列
		String labels1 = this.getString(StringIds2.last_year_label);
		labels1 = appendYearLabels(lastYearData, labels1);

		// 目盛り最大値を適切に設定
		double scaleMax1 = pickYearlyAxisMax(this.lastYearData, YEARLY_SCALE);
		// Each year gets its own candidate, and the larger one is used so both series share one
		// axis. For example, peaks of 1500 and 4200 give 2000 and 5000, so the axis is 5000.
		double scaleMax2 = pickYearlyAxisMax(this.thisYearData, YEARLY_SCALE);

		// 今年分の表示用文字列
		String labels2 = this.getString(StringIds2.this_year_label);
		labels2 = appendYearLabels(thisYearData, labels2);

		// 「今年・去年」の大きい方を目盛り最大値にする
		double scaleMax = scaleMax1 >= scaleMax2 ? scaleMax1 : scaleMax2;

		// Calls the page's yearGraph with the size, last year's labels, then this year's labels,
		// and the shared maximum.
		final String script = "javascript:yearGraph("
				+ graphWidth + ","
				+ graphHeight + ","
				+ "'" + labels1 + "'"
				+ ",'" + labels2 + "',"
				+ scaleMax + ");";

		currentGraphMode = MODE_YEARLY;
		wv.loadUrl(script);
	}


	/**
	 * 日・月次の消費電力量を取得する
	 */
	public void requestUsageData() {
		if (Logger.debugEnabled) Logger.debug(this.getClass(), "グラフ表示用情報取得要求実行");
		// The progress stays up until the first delayed daily draw or an error closes it.
		showProgress(getString(StringIds2.loading_message));
		// The reply or the failure comes back to this activity's onComplete or onError3.
		this.dataManager.fetchDaily(
				"powerBillEcho",
				this.appliance.token,
				String.valueOf(this.getCurrentYearMonth()),
				AppModel.getInstance().getAppInfo(), this);
	}

	/**
	 * 通信エラー時処理
	 *
	 * @param command コマンド名
	 * @param errorCode エラーコード
	 * @param errorTypeString エラータイプ文字列
	 */
	@Override
	public void onError3(final String command, final int errorCode, final String errorTypeString) {
		if (Logger.errorEnabled) Logger.error(this.getClass(), String.format("【ERROR】 %d:%s", errorCode, errorTypeString));
		// UI work is posted to the handler rather than done inside the callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				showErrorDialog(command, errorCode, errorTypeString);
			}
		});
	}

	/**
	 * APIアクセス結果の取得通知処理
	 *
	 * @param command コマンド名
	 * @param response APIからのJSONデータ
	 */
	@Override
	public void onComplete(final String command, JSONObject response) {
		if (Logger.debugEnabled) Logger.debug(this.getClass(), "onComplete");

		try {
			// Commands other than daily and monthly are only logged.
			if (command.equals("daily")) {
				// 日次受信後
				handleDailyResponse(response);
			} else if (command.equals("monthly")) {
				// 月次受信後
				handleMonthlyResponse(response);
			} else {
				if (Logger.errorEnabled) Logger.error(this.getClass(), "Not support command:" + command);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure in either step closes the progress and shows the general error,
			// since -1 with JSON_ERROR matches none of the specific types.
			handler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					showErrorDialog(command, -1, ErrorCodes.JSON_ERROR);
				}
			});
		}
	}

	/**
	 * エラーダイアログの表示
	 *
	 * @param command 取得結果判別コマンド
	 * @param errorCode エラーコード
	 * @param errorTypeString エラー判別文字列
	 */
	protected void showErrorDialog(String command, int errorCode, String errorTypeString) {
		String eMsg = null;
		// A code of -1 marks a failure without an HTTP status, and its type string picks the
		// message. Any other code is treated as an HTTP error and gets the general message.
		if (errorCode == -1) {	// HTTPエラー以外の場合
			if (errorTypeString.equals(ErrorCodes.NETWORK_UNAVAILABLE)) {
				eMsg = getString(StringIds2.error_network_unavailable);
				if (Logger.errorEnabled) Logger.error(this.getClass(), getString(StringIds2.error_network_unavailable));
			} else if (errorTypeString.equals(ErrorCodes.TIMEOUT)) {
				eMsg = getString(StringIds2.error_timeout);
				if (Logger.errorEnabled) Logger.error(this.getClass(), getString(StringIds2.error_timeout));
			} else if (errorTypeString.equals(ErrorCodes.APPLIANCE_PENDING)) {
				eMsg = getString(StringIds2.error_appliance_pending);
				if (Logger.errorEnabled) Logger.error(this.getClass(), getString(StringIds2.error_appliance_pending));
				// A pending appliance sets the inherited flag, so dismissing the dialog opens the
				// appliance list instead of finishing.
				pendingStateFlag = true;
			} else {
				// その他のエラー
				eMsg = getString(StringIds2.error_general);
				if (Logger.errorEnabled) Logger.error(this.getClass(), getString(StringIds2.error_general));
			}
		} else {	// HTTPエラーの場合
			eMsg = getString(StringIds2.error_general);
			if (Logger.errorEnabled) Logger.error(this.getClass(),
					getString(StringIds2.error_general) + "  getErrorCode:" + errorCode);
		}

		// エラーメッセージダイアログ表示（消したら画面遷移）
		showMessage(eMsg, new BaseActivity.MessageCallback() {
			@Override
			public void onDismissed(int buttonType) {
				// The flag is cleared before navigating, so a later dialog finishes the activity
				// unless the flag is set again.
				if (pendingStateFlag) {
					pendingStateFlag = false;
					ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
				} else {
					finish();
				}
			}
		});
	}

}
