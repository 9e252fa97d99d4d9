/*
 * Builds WebViews with one fixed configuration: JavaScript and DOM storage on, file and content
 * access off, no scroll bars or zoom, a transparent background, and media playback without a user
 * gesture. Each createWebView call makes a new WebView from the stored context and attaches the
 * same chrome client and view client to it. Web contents debugging follows a flag chosen at
 * construction, which defaults to whether the build is a debug build.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.lorlevik.fluctsdk.shared.LogWriter;

class WebViewFactory {
    private final Context context;
    private final WebChromeClient chromeClient;
    private final WebViewClient webViewClient;
    private final boolean debugEnabled;
    private final LogWriter logWriter;

    public WebViewFactory(
            Context context,
            WebChromeClient chromeClient, WebViewClient webViewClient,
            LogWriter logWriter) {
        // Ties web contents debugging to DeviceInfoUtils.isDebugBuild().
        this(context, chromeClient, webViewClient,
                DeviceInfoUtils.isDebugBuild(), logWriter
        );
    }

    public WebViewFactory(Context context, WebChromeClient chromeClient,
                          WebViewClient webViewClient, boolean enableWebViewDebugging,
                          LogWriter logWriter) {
        this.context = context;
        this.chromeClient = chromeClient;
        this.webViewClient = webViewClient;
        this.debugEnabled = enableWebViewDebugging;
        this.logWriter = logWriter;
    }

    @SuppressWarnings("deprecation")
    WebView createWebView() {

        // WebView
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        // Enable the plugins support for Flash or Silverlight, etc.
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Mixed content is allowed on debug builds regardless of debugEnabled; other builds keep
        // the WebView default.
        if (DeviceInfoUtils.isDebugBuild()) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Prepare WebChromeClient.
        webView.setWebChromeClient(chromeClient);

        // Set the scroll bar.
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setScrollContainer(false);
        settings.setSupportZoom(false);

        // Initialize to use JavaScript.
        settings.setJavaScriptEnabled(true);
        // Turns on localStorage and sessionStorage for page scripts.
        settings.setDomStorageEnabled(true);

        // Disable the rules of HTML Media Element.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Clear the background of HTML and Body elements.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Prepare WebViewClient.
        webView.setWebViewClient(webViewClient);

        // Override the database path especially when running on [InputMethodService].
        if (context instanceof InputMethodService) {
            // Inside an input method service, the WebView database goes to a private directory
            // obtained from getDir under the name databases_ims.
            settings.setDatabasePath(context.getDir(
                    "databases_ims", Context.MODE_PRIVATE
            ).getAbsolutePath());
        }

        if (debugEnabled) {
            // This switch is static and applies to every WebView in the process; the else branch
            // only logs, so once debugging is enabled it stays on for WebViews created later.
            WebView.setWebContentsDebuggingEnabled(true);
            logWriter.debug(WebViewFactory.class.getSimpleName(), "WebContentsDebugging is enabled.");
        } else {
            logWriter.debug(WebViewFactory.class.getSimpleName(), "WebContentsDebugging is disabled.");
        }

        return webView;
    }
}
