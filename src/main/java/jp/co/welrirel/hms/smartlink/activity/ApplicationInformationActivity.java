/*
 * Shows the app information screen. It sets up a toolbar with an up arrow and a title, loads a
 * bundled open-source HTML page into a web view, and fills in the installed version name from the
 * package manager. onDestroy detaches and tears down that same web view after the base class has
 * run its own teardown. buildIntent only stamps the action string that routes an intent to this
 * screen.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;
import common.ViewIds;

public class ApplicationInformationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activityApplicationInformation);
        setSupportActionBar((Toolbar)findViewById(ViewIds.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(StringIds2.applicationInformationTitle));
        }
        WebView webView = findViewById(ViewIds.openSourceWebView);
        // Returning true consumes every long press, so the web view never starts its default
        // long-press handling, such as text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/opensource.html");
        // Looks up this app's own package. If NameNotFoundException is thrown, only the stack
        // trace is printed and the version text keeps whatever the layout gave it.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView versionText = findViewById(ViewIds.versionNameText);
            versionText.setText(versionName);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onDestroy <<");
        }
        super.onDestroy();
        // The web view is looked up again by id rather than kept in a field. Removing it from its
        // container before destroy() detaches it from the view tree, and each null check lets the
        // remaining teardown run if either view is missing.
        WebView webView = findViewById(ViewIds.openSourceWebView);
        LinearLayout linearLayout = findViewById(ViewIds.webViewContainer);
        if (linearLayout != null)
            linearLayout.removeView(webView);
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.clearCache(false);
            webView.destroyDrawingCache();
            webView.destroy();
            if (Logger.debugEnabled)
                Logger.debug(getClass(), "onDestroy  webview is destroy!");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar up arrow enabled in onCreate, so it behaves like the
        // back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mutates and returns the caller's intent. Only the action is set; no extras are added.
     */
    public static Intent buildIntent(Intent intent) {
        intent.setAction("jp.co.welrirel.hms.smartlink.APPLICATION_INFO");
        return intent;
    }
}
