/*
 * Guides the user through resetting a wireless LAN connection by showing, in a WebView, a web page
 * chosen from the mode the launching screen passed in. onCreate reads the mode extra that
 * createIntent stored and builds the page URL from the account repository's base URL. It then
 * prepares the WebView and loads the page, and onPageFinished later copies the page title into the
 * toolbar. Back and the toolbar's up arrow both step through the WebView's history before leaving
 * the screen. The home button opens the appliance list and finishes this activity, and onDestroy
 * tears the WebView down and clears the field.
 */
package jp.co.welrirel.hms.smartlink.wlaninitialize.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import smartlink.appliance.AccountRepositoryFactory;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.ViewIds;

public class WlanInitializeDescriptActivity extends BaseActivity {

	public static final String TAG = "WlanInitializeDescriptActivity";
	private WebView webView;
	private Button homeButton;
    private String mode = "";

	/**
	 * Stores the mode under the key Build.MODEL, which is the device's model string. onCreate
	 * reads it with the same key, so both sides must keep using that constant. The action string
	 * set here is the same one the other wireless LAN screens' createIntent methods set.
	 */
	public static Intent createIntent(final Intent intent, final String model) {
		intent.setAction("jp.co.welrirel.hms.smartlink.WIRELESSLAN_INITIALIZE");
		intent.putExtra(Build.MODEL, model);
		return intent;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Logger.debugEnabled)
            Logger.debug(getClass(), ">> onCreate <<");

        super.onCreate(savedInstanceState);

        // When isRedirected() is true, the method returns before any view is set up, so no field
        // below is assigned on that path.
        if (isRedirected()) return;

        setContentView(LayoutIds2.activity_wlan_initialize_descript);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
		homeButton = (Button)findViewById(ViewIds.button_home);
		// Must run before loadUrl below, because loadUrl dereferences the webView field that
		// setupWebView assigns.
		setupWebView();
		Intent intent = getIntent();
        mode = intent.getStringExtra(Build.MODEL); //遷移元の機能(空気清浄 or エアコン)を取得
        String url;
        String accountUrl = new AccountRepositoryFactory().createRepository().getBaseUrl();
        // Only "aircon" selects the air conditioner procedure page. Any other mode, including
        // "airclean" from the select screen, selects the air cleaner page. For example, mode
        // "aircon" yields the base URL followed by
        // terms/air/ja/wlanInitialize/AirConditionerProcedure.html.
        if(mode.equals("aircon")) {
            url = accountUrl + "terms/air/ja/wlanInitialize/" + "AirConditionerProcedure.html";
        } else {
            url = accountUrl + "terms/air/ja/wlanInitialize/" + "AirCleanButtonSelect.html";
        }
		loadUrl(url);
        // setup toolbar
        if (getSupportActionBar() != null) {
            // The title starts empty and is replaced by the page title once the page finishes
            // loading.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setSupportActionBar(toolbar);
        }
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (Logger.debugEnabled)
					Logger.debug(getClass(), "->toHomeActivity");

				returnToHome();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home: {
				// Routed through onBackPressed so the up arrow steps back through web pages just
				// like the system back key.
				onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	private void setupToolbar(String title) {
        if (getSupportActionBar() != null) {
            Toolbar toolbar = findViewById(ViewIds.toolbar);
            // Uses the WebView's current title, which is the same value that onPageFinished passes
            // in.
            getSupportActionBar().setTitle(webView.getTitle());
            setSupportActionBar(toolbar);
        }
	}

	private void returnToHome() {
		ScreenNavigator.getInstance().openApplianceListMode2(this);
		finish();
	}

    public void setupWebView() {
        webView = (WebView) findViewById(ViewIds.web_view);
        webView.setWebViewClient(new WebViewClient() {
            // Runs after every page load, including pages reached by links, so the toolbar title
            // follows the page currently shown.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
				setupToolbar(view.getTitle());
            }
        });
        JsBridge jsBridge = new JsBridge(getApplicationContext());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page scripts reach the JsBridge methods through the JavaScript object named airMessage;
        // only methods annotated with @JavascriptInterface are callable from the page.
        webView.addJavascriptInterface(jsBridge, "airMessage");
		// LOAD_NO_CACHE makes every load fetch the pages from the network rather than from a
		// cached copy.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
  
    public void loadUrl(final String url) {
        // Posts the load to the UI thread, because WebView calls must be made there, so this
        // method can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (Logger.debugEnabled) {
                    Log.d(TAG, url);
                }
                webView.loadUrl(url);
            }
        });
    }
  
    @Override
    public void onBackPressed() {
        // The activity is only left once the WebView has no earlier page to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
  
    @Override
    protected void onDestroy() {
        if (Logger.debugEnabled)
            Logger.debug(getClass(), ">> onDestroy <<");

        super.onDestroy();
        // The null check covers the isRedirected path in onCreate, where the WebView is never
        // assigned.
        if (null != webView) {
            webView.stopLoading();
            webView.clearCache(false);
            webView.destroyDrawingCache();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }
 
    private class JsBridge {
        Context context;
        public JsBridge(Context context) {
            this.context = context;
        }
  
        @JavascriptInterface
        public void openSupportPage(String url) {
            if (Logger.debugEnabled) {
                Log.d(TAG, url);
            }
            // Hands the URL to whatever app handles ACTION_VIEW for it, such as a browser, instead
            // of loading it inside this WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
		/**
		 * Only logs the id when debug logging is on; nothing else is done with it.
		 */
		@JavascriptInterface
		public void selectAirCleanId(String id) {
            if (Logger.debugEnabled) {
                Log.d("AirCleanId", id);
            }
		}
    }
}
