/*
 * Shows a web-hosted firmware update guide for an "AIR_CON" or other appliance, and starts the
 * update when the page's script asks for it. onCreate reads the appliance, firmware and update
 * list from the launching intent or saved state, sets the toolbar, then calls setupWebView before
 * loadGuidePage, because loadUrl uses the webView field. When the page calls firmUpdate, a
 * FirmwareUpdater is built with this activity as its DiscoveryListener, and the shared backEnabled
 * flag blocks leaving. onError reloads the guide and allows back again; onFinished opens the
 * appliance list.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import app.apdu.DeviceStatusResponse;
import app.discovery.DiscoveryListener;
import app.discovery.FirmwareUpdater;

import jp.co.welrirel.hms.smartlink.AppModel;

import smartlink.appliance.AccountRepositoryFactory;
import smartlink.appliance.Appliance;
import smartlink.appliance.FirmwareInfo;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

public class ExecuteUpdateGuideActivity extends BaseActivity implements DiscoveryListener {
	public static final String TAG = "ExecuteUpdateGuideActivity";

	protected Appliance appliance = null;
	private FirmwareInfo firmware = null;
	private FirmwareUpdater updater = null;
	private WebView webView;
	/**
	 * Taken from the intent or saved state and saved again, so it survives recreation.
	 */
	private int expressMode = 0;
	/**
	 * Checked by onBackPressed, which the up button also goes through; cleared once the update
	 * starts and set again in onError.
	 */
	private boolean backEnabled = true;
	private List firmwares;

	/**
	 * Exposed to the guide page's JavaScript under the name "airMessage". JavaScript interface
	 * methods run on a WebView background thread, so toolbar changes are posted with
	 * runOnUiThread.
	 */
	private class WebAppBridge {
		Context context;
		public WebAppBridge(Context context) {
			this.context = context;
		}
		// 次へボタンがタップされたときに呼び出し
		@JavascriptInterface
		public void firmUpdate() {
			if (Logger.debugEnabled) {Log.d(TAG, "NEXT BUTTON");}
			startUpdate();
			//ファームアップ中は戻れないようにする。
			backEnabled = false;
			//「戻る」ボタンを消す（UIスレッド上で実行）。
			ExecuteUpdateGuideActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				}
			});
		}
		// サポートページを開く
		@JavascriptInterface
		public void openSupportPage(String url) {
			if (Logger.debugEnabled) {Log.d(TAG, url);}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}

	/**
	 * Fills the caller's intent in place with the action and the four extras that onCreate reads
	 * back under the same keys. The list is cast to ArrayList, so passing any other List type
	 * throws ClassCastException.
	 */
	public static Intent buildIntent(Intent intent, int expressMode, String applianceUid, FirmwareInfo firmware, List updateParamList) {
		intent.setAction("jp.co.welrirel.hms.smartlink.EXECUTE_UPDATE_GUIDE");
		intent.putExtra("express", expressMode);
		intent.putExtra("appliance", applianceUid);
		intent.putExtra("firmware", firmware);
		intent.putParcelableArrayListExtra("firmwares", (ArrayList) updateParamList);
		return intent;
	}

	// WebView読み込み
	private void loadGuidePage() {
		// Builds the query from indexFirmUpdate.html under the repository base URL plus
		// "terms/air/": model code, device name as adp, eoj, la=ja, and the readProperty string as
		// sp. Any type other than "AIR_CON" takes the second eoj value. succeededData must already
		// be set, which onCreate does before calling this.
		String label = appliance.succeededData.getDeviceName();
		String eoj;
		if (appliance.applianceType.equals("AIR_CON")) {
			eoj = "0130";
		} else { // AIR_CLEANER
			eoj = "0135";
		}
		String modelCode = appliance.modelCode;
		String subExp = appliance.readProperty();

		String url = new AccountRepositoryFactory().createRepository().getBaseUrl() + "terms/air/";
		loadUrl(url + "indexFirmUpdate.html?model=" + modelCode + "&adp=" + label + "&eoj=" + eoj + "&la=ja&sp=" + subExp);
	}

	/**
	 * The second flag passed to doFirmwareUpdate is always true. The third is false for "AIR_CON".
	 * For other types it is true unless the label parsed from readProperty is "05".
	 */
	private void configureUpdater(Appliance ap) {
		if (appliance.applianceType.equals("AIR_CON")) {
			updater.doFirmwareUpdate(ap, true, false);
		} else {
			String operationStatus = DeviceStatusResponse.fromString(appliance.readProperty()).getLabel();
			boolean requireRestartPermission = !"05".equals(operationStatus);
			updater.doFirmwareUpdate(ap, true, requireRestartPermission);
		}
	}

	// ファームアップ開始
	private void startUpdate() {
		// The file path and firmware info are set before configureUpdater, because
		// doFirmwareUpdate is the call that starts the update.
		setDismissing(true);
		updater = new FirmwareUpdater(getSelf(), null, (DiscoveryListener) this);
		// getAbsolutePath has no trailing separator, so "/" is added; a files dir of /data/x/files
		// and a file name fw.bin give /data/x/files/fw.bin.
		String saveFolder = getSelf().getFilesDir().getAbsolutePath() + "/";
		updater.setFilePath(saveFolder + firmware.getFileName());
		updater.setFirmwareInfo(firmware);
		configureUpdater(appliance);
		FirmwareUpdater.isModelB(appliance.succeededData.getDeviceName());
	}

	// ガイドページと同じ配信元のURLかどうか
	private boolean isGuidePageUrl(String url) {
		Uri base = Uri.parse(new AccountRepositoryFactory().createRepository().getBaseUrl());
		Uri target = Uri.parse(url);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}

	public void setupWebView() {
		webView = (WebView) findViewById(ViewIds.firm_update_web_view);
		WebViewClient wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the page itself; returning true means the
				// link was handled here.
				if (isGuidePageUrl(url)) {
					return false;
				}
				// ガイドページ以外は外部アプリで開く
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}
		};
		webView.setWebViewClient(wvc);

		// The bridge gets the application context, but its methods call the outer activity for
		// every action.
		WebAppBridge webAppbridge = new WebAppBridge(this.getApplicationContext());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(webAppbridge, "airMessage");
		// With no cache, every load of the guide page is fetched fresh from the network.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	public void loadUrl(String url) {
		if (Logger.debugEnabled) {Log.d(TAG, url);}
		webView.loadUrl(url);
	}

	@Override
	public void onError(int errorCode) {
		// errorCode is not used. The guide is reloaded, and the up button and back are allowed
		// again.
		loadGuidePage();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		backEnabled = true;
		String operationStatus = DeviceStatusResponse.fromString(appliance.readProperty()).getLabel();
		// For "AIR_CLEANER" with status label "05", onBackPressed runs after backEnabled is true
		// again, so it leaves this screen.
		if ("AIR_CLEANER".equals(appliance.applianceType) && "05".equals(operationStatus)) {
			onBackPressed();
		}
	}

	@Override
	public void onFinished() {
		ScreenNavigator.getInstance().openApplianceListMode2(this);
		FirmwareUpdater.isModelB(appliance.succeededData.getDeviceName());
	}

	@Override
	public void onBackPressed() {
		// While an update runs, back presses are swallowed.
		if (backEnabled) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When redirected, nothing below runs, so webView and the other fields stay null.
		if (isRedirected()) {
			return;
		}
		setContentView(LayoutIds2.activity_execute_update_guide);

		// extract navigation parameters.
		List updateParamList;
		// A fresh launch looks the appliance up in AppModel by its UID. Recreation reads the
		// parcelled Appliance itself from the bundle.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			expressMode = intent.getIntExtra("express", 0);
			String applianceUid = intent.getStringExtra("appliance");
			appliance = AppModel.getInstance().findDevice(applianceUid);
			firmware = intent.getParcelableExtra("firmware");
			updateParamList = intent.getParcelableArrayListExtra("firmwares");
		} else {
			expressMode = savedInstanceState.getInt("express");
			appliance = savedInstanceState.getParcelable("appliance");
			firmware = savedInstanceState.getParcelable("firmware");
			updateParamList = savedInstanceState.getParcelableArrayList("firmwares");
		}
		firmwares = updateParamList;

		if ("AIR_CLEANER".equals(appliance.applianceType)) {
			DeviceStatusResponse.fromString(appliance.readProperty()).getLabel();
		}

		setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if ("AIR_CON".equals(appliance.applianceType)) {
				getSupportActionBar().setTitle(StringIds2.firm_update_title_air_con);
			} else {
				getSupportActionBar().setTitle(StringIds2.firm_update_title_air_cleaner);
			}
		}

		// Refreshed by key on every create, including after restore. loadGuidePage and startUpdate
		// read the device name from it.
		appliance.succeededData = AppModel.getInstance().findDeviceInfo(appliance.getKey());

		setupWebView();
		loadGuidePage();
	}
	@Override
	protected void onDestroy() {
		if (Logger.debugEnabled) { Logger.debug(getClass(), ">> onDestroy <<"); }

		super.onDestroy();

		// webView is null when onCreate returned early or when this already ran.
		if(webView!=null){
			webView.stopLoading();
			webView.clearCache(false);
			webView.destroyDrawingCache();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView=null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// アップボタンが押された時の処理
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (Logger.debugEnabled) { Logger.debug(getClass(), ">> onRestoreInstanceState <<"); }

		super.onRestoreInstanceState(savedInstanceState);

		expressMode = savedInstanceState.getInt("express");
		appliance = savedInstanceState.getParcelable("appliance");
		firmware = savedInstanceState.getParcelable("firmware");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Logger.debugEnabled) { Logger.debug(getClass(), ">> onSaveInstanceState <<"); }

		super.onSaveInstanceState(outState);

		outState.putInt("express", expressMode);
		outState.putParcelable("appliance", appliance);
		outState.putParcelable("firmware", firmware);
	}
}
