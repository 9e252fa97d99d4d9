/*
 * Opens one page of the service's home area in a full-screen WebView with JavaScript on.
 * createIntent stores the extras, buildUrl turns them into the address when the screen is created,
 * and the Up button closes the screen.
 */
package jp.co.welrirel.hms.smartlink.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import smartlink.appliance.AccountRepositoryFactory;
import smartlink.appliance.Appliance;

/**
 * Shows the home pages of the cloud service in a WebView. The page is the service's app URL plus
 * "home/" and the path given to createIntent; the appliance key and the caller's screen type go
 * along as query parameters.
 */
public class CocoroHomeWebViewActivity extends BaseActivity {

    /**
     * These names also serve as the query parameter names in buildUrl.
     */
    public static final String EXTRA_APPLIANCE_ID = "appliance_id";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PATH = "path";

    private WebView webView;

    /**
     * appliance may be null (demo screens); type tells the page which screen opened it and path
     * is appended to the home page address.
     */
    public static Intent createIntent(Intent intent, Appliance appliance, int type, String path) {
        intent.putExtra(EXTRA_APPLIANCE_ID, appliance == null ? null : appliance.getKey());
        intent.putExtra(EXTRA_TYPE, type);
        // A null path is stored as "", so buildUrl never puts the text "null" into the address.
        intent.putExtra(EXTRA_PATH, path == null ? "" : path);
        return intent;
    }

    /**
     * The address of the page to show, built from the intent's extras.
     */
    public String buildUrl() {
        Intent intent = getIntent();
        // With app URL U, path "notice", type 2 and key K, the result is U +
        // "home/notice?type=2&appliance_id=K". An empty path and no appliance give U +
        // "home/?type=2", and appendQueryParameter encodes the values.
        Uri.Builder builder = Uri.parse(new AccountRepositoryFactory().createRepository().getAppUrl()
                + "home/" + intent.getStringExtra(EXTRA_PATH)).buildUpon();
        // A missing type extra is sent as 0.
        builder.appendQueryParameter(EXTRA_TYPE, String.valueOf(intent.getIntExtra(EXTRA_TYPE, 0)));
        String applianceId = intent.getStringExtra(EXTRA_APPLIANCE_ID);
        // The appliance key is left out of the address when the screen was opened without an
        // appliance.
        if (applianceId != null) {
            builder.appendQueryParameter(EXTRA_APPLIANCE_ID, applianceId);
        }
        return builder.build().toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        webView = new WebView(this);
        // JavaScript is on for the loaded pages, and the annotation on this method silences the
        // lint warning about it.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links of the service stay inside this screen.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        webView.loadUrl(buildUrl());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
