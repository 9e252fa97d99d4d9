/*
 * Shows a bundled HTML help page in a WebView, picked by the "mode" extra that buildIntent sets.
 * Mode 0 loads the list page, 1 the air-cleaner page and 2 the air-conditioner page. Any other
 * mode leaves the WebView empty. onDestroy detaches the WebView from its container and destroys
 * it, finding both views again because no fields are kept.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

public class HelpActivity extends BaseActivity {
	public static Intent buildIntent(Intent intent, int mode) {
		intent.setAction("jp.co.welrirel.hms.smartlink.HELP");
		intent.putExtra("mode", mode);
		return intent;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds2.activity_help);
		setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getString(StringIds2.help_title));
		}

		final WebView wv = (WebView) findViewById(ViewIds.help_web_view);

		//長押し無効
		wv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		WebSettings settings = wv.getSettings();
		// A wide viewport together with overview mode scales the page to fit the screen width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		wv.setVerticalScrollBarEnabled(false);

		int mode = getIntent().getIntExtra("mode", 0);
		String url;
		switch (mode) {
			case 0:
				url = "file:///android_asset/help_list.html";
				break;
			case 1:
				url = "file:///android_asset/help_airclean.html";
				break;
			case 2:
				url = "file:///android_asset/help_aircon.html";
				break;
			default:
				// An unknown mode returns before loadUrl, after the toolbar and settings are
				// already set.
				return;
		}

		wv.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> onDestroy <<");
		}
		super.onDestroy();

		WebView wv = (WebView) findViewById(ViewIds.help_web_view);


		LinearLayout wparent = (LinearLayout) findViewById(ViewIds.help_web_view_container);
		if (wparent != null) {
			// The WebView is removed from its parent before it is destroyed.
			wparent.removeView(wv);
		}

		if (wv != null) {
			wv.stopLoading();
			wv.setWebViewClient(null);
			wv.clearCache(false);

			wv.destroyDrawingCache();
			wv.destroy();
			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "onDestroy  webview is destroy!");
			}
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
}
