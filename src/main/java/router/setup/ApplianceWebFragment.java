/*
 * Shows an appliance manual in a WebView and turns on the next button once the page has been
 * scrolled or needs no scrolling. onCreateView reads isWps and applianceKind from the arguments.
 * onActivityCreated wires the next button, sets visibility, configures the WebView through
 * setupWebView and loads the first ManualUrlBuilder URL with openUrl. Pages call back through the
 * "apmode" JavaScript bridge to open a support page or to pick a model, which loads another manual
 * URL. Page and scroll events toggle the binding's highlighted flag, and loadingVisible decides
 * whether a load raises the visible flag. Back and Up step through WebView history before popping
 * the fragment.
 */
package router.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;

import app.debug.LogFlags;
import app.net.ApplianceSettings;
import util.WifiUtils;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.ui.BaseFragment;
import app.ui.ManualUrlBuilder;
import app.ui.MessageDialogFragment;
import ui.binding.WebScreenBinding;

import jp.co.welrirel.android.cocoro.wlanap.appliance.ApplianceMainActivity;
import jp.co.welrirel.android.cocoro.wlanap.common.WebViewWithScrollCallback;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;

/**
 * WebView to display appliance's manual.
 */
public class ApplianceWebFragment extends BaseFragment
        implements BaseFragment.RetryListener {
    // constants
    public final static String TAG = "b";
    /**
     * Read by openUrl on every load; when true, the binding's visible flag is raised.
     * onActivityCreated clears it before the first load, and selectAirCleanId sets it for each
     * model choice.
     */
    private boolean loadingVisible = true;
    // References to external objects.
    private BaseFragment.Navigator navigator3;
    /**
     * Set in setupWebView and nulled in onDestroyView after the WebView is destroyed.
     */
    private WebViewWithScrollCallback webView;
    private WebScreenBinding binding;
    // Arguments.
    private boolean isWps;
    /**
     * Appliance key from the list screen, such as "airCond" or "drum". It is separate from the
     * stored appliance category that ApplianceSettings returns.
     */
    private String applianceKind;

    /* factory */
    public static ApplianceWebFragment newInstance(
            String routerKind, String applianceCo) {
        // The keys "routerKind" and "ApplianceKind" must match the ones read in onCreateView.
        ApplianceWebFragment fragment = new ApplianceWebFragment();
        Bundle args = new Bundle();
        args.putString("routerKind", routerKind);
        args.putString("ApplianceKind", applianceCo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRetry() {
        // When the WebView has history, it goes back a page and hides the visible flag. Only when
        // there is no history does the fragment pop itself from the parent back stack.
        if (webView.canGoBack()) {
            if (LogFlags.logEnabled) {
                Log.d(TAG, "---- onBackPressed ---- (Go back to before page.)");
            }
            webView.goBack();
            binding.setVisible(false);
            loadingVisible = false;
        } else {
            if (LogFlags.logEnabled) {
                Log.d(TAG, "---- onBackPressed ---- (pop back stack.)");
            }
            FragmentManager fm = getParentFragmentManager();
            fm.popBackStack();
        }
    }

    /**
     * For JavaScriptInterface.
     */
    private class JsBridge {

        /**
         * Open support site(from JS).
         *
         * @param url url to the page.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openSupportPage(String url) {
            if (LogFlags.logEnabled) {
                Log.d(TAG, url);
            }
            // Only http and https URLs are opened; any other scheme is logged and ignored. The
            // BROWSABLE category limits the target to activities that accept links opened from a
            // browser.
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                if (LogFlags.logEnabled) {
                    Log.d(TAG, "unsupported scheme: " + scheme);
                }
                return;
            }
            Intent help = new Intent(Intent.ACTION_VIEW, uri);
            help.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(help);
        }

        /**
         * Model ID selected on the JS screen.
         *
         * @param id model ID
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void selectAirCleanId(String id) {
            if (LogFlags.logEnabled) {
                Log.d(TAG, "js returned value: " + id);
            }
            // The manual URL is built from four values: the fragment's appliance key, isWps, the
            // stored category and the model id the page reported.
            String applianceKind = ApplianceSettings.getApplianceKind(requireContext());
            String url = new ManualUrlBuilder(
                    ApplianceWebFragment.this.applianceKind, isWps,
                    applianceKind, id
            ).build();
            if (LogFlags.logEnabled) {
                Log.d(TAG, "generated url: " + url);
            }
            // An id containing "KI75Select" turns loadingVisible off, so that load leaves the
            // visible flag as it is; any other id raises it.
            loadingVisible = !id.contains("KI75Select");
            // JavaScript interface methods run off the UI thread, so the load goes through
            // openUrl, which posts it to the UI thread.
            openUrl(url);
        }
    }

    /**
     * Sets up the WebViewClient, the JavaScript bridge and the scroll callback.
     */
    public void setupWebView(View v) {
        webView = binding.webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (LogFlags.logEnabled) {
                    Log.d("WebView", "onPageFinished " + url);
                }
                // The finished page's title is shown through the binding.
                String title = view.getTitle();
                binding.setTitle(title);
                //is onScrolled called?
                if (webView.getOnScrollEnd()) {
                    webView.setOnScrollEnd(false);
                }
                //is scrollbar rendered?
                if (!webView.needsScrolling()) {
                    if (LogFlags.logEnabled) {
                        Log.d(TAG, "onPageFinished() isNeededToScroll is false");
                    }
                    // enable button immediately
                    binding.setHighlighted(true);
                }
            }

            /**
             * At start loading, disable "NextButton".
             *
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                // Every page load starts with the button unhighlighted, until it is scrolled or
                // found not to need scrolling.
                binding.setHighlighted(false);
            }
        });
        JsBridge jsBridge = new JsBridge();
        // JavaScript must be enabled for the page to call the bridge registered as "apmode".
        // LOAD_NO_CACHE makes each load fetch the page instead of using a cached copy.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsBridge, "apmode");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setOnScrollCallback(new WebViewWithScrollCallback.ScrollCallback() {
            /**
             * At start scroll, disable "NextButton".
             */
            @Override
            public void onScrollReady() {
                binding.setHighlighted(false);
            }

            /**
             * At stop scroll, enable "NextButton".
             */
            @Override
            public void onScrollEnd() {
                // The button is highlighted at scroll end only while the WebView's scroll-end flag
                // is false.
                if (!webView.getOnScrollEnd()) {
                    binding.setHighlighted(true);
                }
            }

            /**
             * At scrolling, disable "NextButton".
             */
            @Override
            public void onScrolled(int l, int t) {
                if (!webView.getOnScrollEnd()) {
                    binding.setHighlighted(false);
                }
            }
        });
    }


    /**
     * Loads the URL in the WebView on the UI thread.
     *
     * @param url URL to load
     */
    public void openUrl(final String url) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, url);
        }
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The visible flag is only ever raised here, never lowered. Hiding it is left to
                // onRetry and onActivityCreated.
                if (loadingVisible) {
                    binding.setVisible(true);
                }
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Do initialization at entry.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set button action handler.
        binding.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = requireActivity();
                // With Wi-Fi connected, the non-WPS route opens WlanAPListActivity through the
                // host, and the WPS route stores result code 1; both then finish the activity.
                // Without Wi-Fi, a network error dialog with request code 1 is shown instead.
                if (WifiUtils.isWifiConnected(context.getApplicationContext())) {
                    // next button
                    if (LogFlags.logEnabled) {
                        Log.d(TAG, "bottom next Button");
                    }
                    if (!isWps) {
                        navigator3.navigateTo(WlanAPListActivity.class);
                    } else {
                        ApplianceSettings.setResultCode(requireContext(), 1);
                    }
                    requireActivity().finish();
                } else {
                    MessageDialogFragment.showForResultById(ApplianceWebFragment.this,
                            1, StringIds.networkErrorMessage);
                }
            }
        });

        binding.setActive(isWps);
        // Because && binds tighter than ||, "drum" counts only when isWps is true. "airCond",
        // "no_dryer", "healsio" and "fridge" always count. For example, "drum" on a non-WPS route
        // or "hotcook" on any route sets visible to false.
        if (TextUtils.equals(applianceKind, "airCond")
                || TextUtils.equals(applianceKind, "drum") && isWps
                || TextUtils.equals(applianceKind, "no_dryer")
                || TextUtils.equals(applianceKind, "healsio")
                || TextUtils.equals(applianceKind, "fridge")) {
            binding.setVisible(true);
        } else {
            binding.setVisible(false);
        }
        binding.executePendingBindings();
        // Cleared before the first openUrl so the initial load keeps the visibility just decided
        // above.
        loadingVisible = false;
        setupWebView(binding.getRoot());
        String applianceCategory = ApplianceSettings.getApplianceKind(requireContext());
        // The first page uses the three-argument builder without a model id; a later model choice
        // adds the id.
        ManualUrlBuilder manualUrlBuilder1 = new ManualUrlBuilder(
                applianceKind, isWps, applianceCategory
        );
        String url = manualUrlBuilder1.build();
        openUrl(url);
        AppCompatActivity ac = (AppCompatActivity) requireActivity();
        ac.setSupportActionBar(binding.actionToolbar);
        // up nav supported
        ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        navigator3 = (ApplianceMainActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, LayoutIds.applianceWeb, container, false);

        // Get arguments of this fragment.
        Bundle args = getArguments();
        // isWps is true only when routerKind is exactly "wps"; "noWps" or a missing value gives
        // false.
        boolean isWps = TextUtils.equals(args.getString("routerKind"), "wps");
        this.isWps = isWps;
        applianceKind = args.getString("ApplianceKind");
        return binding.getRoot();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is stopped, its clients are detached, and it is destroyed with the view,
        // then the field is nulled so the destroyed instance is not reused.
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(false);
            webView.destroyDrawingCache();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onDetach() {
        navigator3 = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onRetry();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onPause() {
        // The WebView is paused before the fragment and resumed after it, so page activity stops
        // and starts with the fragment.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

}
