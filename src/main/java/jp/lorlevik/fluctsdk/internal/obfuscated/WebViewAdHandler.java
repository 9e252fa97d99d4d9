/*
 * Shows an HTML ad in a WebView placed inside a container, routes navigations from the page to
 * internal load events, mraid commands or the listener, and pushes state back to the page as
 * JavaScript. The lifecycle runs INITIALIZED, then STARTED through load, then DESTROYED through
 * destroy, which can be called more than once. load posts a timeout on the handler that fails the
 * load unless an internal success or failure event, or destroy, cancels it first. Viewability
 * callbacks from the tracker reach the page only after the page registers for them. A global
 * layout listener checks that nothing else changes the container, destroying the handler and
 * throwing if it does.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.webkit.WebViewFeature;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.vast.Utils;

/**
 * webViewを管理するクラス
 */
public class WebViewAdHandler {
    /**
     * Ad size in dp; onLoadSucceeded requires both to be non-null and sends them as position and
     * maximum size.
     */
    @Nullable private final Integer width;
    @Nullable private final Integer height;
    @NonNull private final UriParser uriParser;
    @NonNull private final LogWriter logWriter;
    @NonNull private final FrameLayout container;
    @NonNull private final FrameLayout.LayoutParams layoutParams;
    @NonNull private final Listener listener;
    /**
     * Converted to pixels once in the constructor. Both the container layout params and createHtml
     * use these values.
     */
    private final int widthPx;
    private final int heightPx;
    private final String adUnitId;
    private final String adType;
    private final String mediaType;

    @NonNull private final WebView webView;
    @NonNull private final DlvParams adConfig;
    @NonNull private final AdViewCallbacks htmlBuilder;
    @NonNull private final MraidScriptLoader deviceInfoProvider;
    @NonNull private final Handler handler;

    @NonNull private final ViewVisibilityTracker viewabilityMonitor;

    private final long loadTimeoutMillis;

    @NonNull/*package*/ final MraidBridgeCommands eventMessageBuilder;
    /**
     * Built by a field initializer, so it exists before the constructor body hands it to
     * WebViewFactory.
     */
    @NonNull/*package*/ final WebViewClient webViewClient = createWebViewClient();

    @NonNull/*package*/ final LoadTimeoutTask loadTimeoutTask = new LoadTimeoutTask();

    /*package*/ static final Set<String> allowedUrls = new HashSet<>();

    static {
        // Only failures from URLs in this set fail the load in onHttpError and
        // onTransmissionError; errors from any other URL are only logged.
        allowedUrls.add("https://pdn.adserver.example/p.js");
    }

    /*package*/ static final Long DEFAULT_TIMEOUT_MILLIS = 5000L;

    /**
     * Every JS alert, confirm, prompt and before-unload dialog goes to confirmDialog; console
     * output is logged, and returning false leaves the WebView's default console handling in
     * place.
     */
    @NonNull private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsPrompt(
                WebView view, String url, String message, String defaultValue,
                final JsPromptResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            logConsoleMessage(consoleMessage);
            return false;
        }
    };

    private final ViewVisibilityTracker.VisibilityListener viewabilityListener = new ViewVisibilityTracker.VisibilityListener() {
        @Override
        public void onVisibilityChanged(float screenSize, boolean maximumSizeExceededViewArea, boolean windowVisibility, boolean isPaused) {
            WebViewAdHandler.this.onViewabilityChanged(screenSize, maximumSizeExceededViewArea, windowVisibility, isPaused);
        }
    };
    /*package*/ enum State {
        /**
         * checkViewTree expects an empty container in INITIALIZED and DESTROYED and exactly the
         * WebView in STARTED; DESTROYED is never left once reached.
         */
        INITIALIZED,
        STARTED,
        DESTROYED,
    }

    /*package*/ class LoadTimeoutTask implements Runnable {
        /**
         * Posted by load for loadTimeoutMillis; a recognized internal event or destroy removes it
         * first, otherwise it reports CONNECTION_TIMEOUT and destroys the handler.
         */
        @Override
        public void run() {
            notifyFailed(LorlevikErrorCode.CONNECTION_TIMEOUT);
        }
    }

    @NonNull/*package*/ State state = State.INITIALIZED;

    public WebViewAdHandler(@NonNull FrameLayout container,
                            @NonNull final DlvParams adConfig,
                            @NonNull final String adUnitId,
                            @NonNull final String adType,
                            final Integer width,
                            final Integer height,
                            @NonNull final String mediaType,
                            @NonNull Listener listener,
                            @NonNull LogWriter logWriter,
                            @NonNull AdViewCallbacks htmlBuilder,
                            @NonNull Handler handler,
                            LorlevikAdView.Settings settings) {
        // Uses the real density converter and Uri.parse and passes null for the factory, tracker
        // and script loader, so the other constructor builds the defaults.
        this(container,
             adConfig,
             adUnitId,
             adType,
             width,
             height,
             mediaType,
             listener,
             logWriter,
             htmlBuilder,
             new DensityConverter(container.getContext()),
             new UriParser() {
                 @Override
                 public Uri parse(String url) {
                     return Uri.parse(url);
                 }
             }, null, null, null, handler, settings);
    }

    /**
     * Both error callback forms go to onTransmissionError, HTTP errors to onHttpError, and
     * navigations offered to shouldOverrideUrlLoading go to handleUrl; returning true stops the
     * WebView from loading them itself. The version-checked overrides throw if reached below their
     * API level.
     */
    @NonNull private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebViewAdHandler.this.onTransmissionError(failingUrl, errorCode);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    handleUrl(request.getUrl());
                    return true;
                }
                throw new IllegalStateException("Anomaly pattern detected!");
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Integer errorCode = null;
                    // When the error code feature is unsupported, errorCode stays null and
                    // onTransmissionError maps it to UNKNOWN.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)) {
                        errorCode = error.getErrorCode();
                    }
                    WebViewAdHandler.this.onTransmissionError(request.getUrl().toString(), errorCode);
                } else {
                    throw new IllegalStateException("Anomaly pattern detected!");
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(Uri.parse(url));
                return true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    WebViewAdHandler.this.onHttpError(request.getUrl().toString(), errorResponse.getStatusCode());
                } else {
                    throw new IllegalStateException("Anomaly pattern detected!");
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return WebViewAdHandler.this.onRenderProcessGone(detail);
                } else {
                    throw new IllegalStateException("Anomaly pattern detected!");
                }
            }
        };
    }

    /**
     * The state check makes repeated calls return at once, so notifyFailed and onCloseRequested
     * can call this after an earlier destroy. The timeout is cancelled and tracking stopped before
     * the WebView is removed and destroyed, and onDestroyed is the last step.
     */
    public void destroy() {
        if (state == State.DESTROYED) {
            return;
        }

        state = State.DESTROYED;
        handler.removeCallbacks(loadTimeoutTask);
        viewabilityMonitor.stopTracking();

        // The WebView is in the container only after load, so it is removed only when present.
        if (container.indexOfChild(webView) >= 0) {
            container.removeView(webView);
        }
        webView.destroy();

        container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        logWriter.verbose("LorlevikAdWebViewHandler", "Stop illegal webview changes watching.");

        listener.onDestroyed();
    }

    /*package*/ WebViewAdHandler(@NonNull FrameLayout container,
                                 @NonNull DlvParams adConfig,
                                 @NonNull String adUnitId,
                                 @NonNull String adType,
                                 Integer width,
                                 Integer height,
                                 @NonNull final String mediaType,
                                 @NonNull Listener listener,
                                 @NonNull LogWriter logWriter,
                                 @NonNull AdViewCallbacks htmlBuilder,
                                 @NonNull DensityConverter converter,
                                 @NonNull UriParser uriParser,
                                 WebViewFactory webViewFactory,
                                 ViewVisibilityTracker viewabilityMonitor,
                                 MraidScriptLoader deviceInfoProvider,
                                 @NonNull Handler handler,
                                 LorlevikAdView.Settings settings) {
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.width = width;
        this.height = height;
        this.mediaType = mediaType;
        this.container = container;
        this.eventMessageBuilder = new MraidBridgeCommands(converter);
        this.listener = listener;
        this.adConfig = adConfig;
        this.logWriter = logWriter;
        this.htmlBuilder = htmlBuilder;
        this.uriParser = uriParser;
        this.handler = handler;
        // Example: null settings or a null getLoadTimeoutMillis give 5000; a setting of 8000 gives
        // 8000.
        this.loadTimeoutMillis =
                settings == null || settings.getLoadTimeoutMillis() == null ?
                        DEFAULT_TIMEOUT_MILLIS : settings.getLoadTimeoutMillis();

        // Field initializers run before this body, so layoutListener is ready here although it is
        // declared further down.
        container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        logWriter.verbose("LorlevikAdWebViewHandler", "Start illegal webview changes watching...");

        // A null factory, script loader or tracker is replaced by a default built on the
        // container's context or on the new WebView.
        if (webViewFactory == null) {
            webViewFactory = new WebViewFactory(container.getContext(), chromeClient, webViewClient, logWriter);
        }

        if (deviceInfoProvider == null) {
            this.deviceInfoProvider = new MraidScriptLoader(container.getContext());
        } else {
            this.deviceInfoProvider = deviceInfoProvider;
        }

        widthPx = converter.dpToPx(width);
        heightPx = converter.dpToPx(height);
        layoutParams = LorlevikAdViewDelegate.createLayoutParams(widthPx, heightPx);

        webView = webViewFactory.createWebView();

        // The default tracker watches the WebView, so it can only be built after createWebView.
        if (viewabilityMonitor == null) {
            this.viewabilityMonitor = new ViewVisibilityTracker(webView);
        } else {
            this.viewabilityMonitor = viewabilityMonitor;
        }
        // Tracker callbacks reach onViewabilityChanged from here on, but nothing goes to the page
        // until it registers a listener.
        this.viewabilityMonitor.setListener(viewabilityListener);
    }

    private void handleInternalEvent(@NonNull Uri uri) {
        // internal event
        InternalEvent internalEvent = InternalEvent.fromValue(uri.getHost());
        // An unknown host is only logged and leaves the timeout running; a known event cancels the
        // timeout first, so a FAILED event reports its own code and not a later timeout.
        if (internalEvent == null) {
            logWriter.warn("LorlevikAdWebViewHandler", "Unsupported internal event detected.");
            return;
        }

        handler.removeCallbacks(loadTimeoutTask);
        switch (internalEvent) {
            case SUCCEEDED:
                onLoadSucceeded();
                break;
            case FAILED:
                onInternalFailed(uri);
                break;
        }
    }

    /*package*/ void checkViewTree() {
        // Any mismatch destroys the handler before throwing, so the WebView is released even
        // though the exception propagates. Example: a foreign view added after load gives two
        // children in STARTED and fails the check.
        boolean valid = true;
        switch (state) {
            case STARTED:
                valid = container.getChildCount() == 1 && container.indexOfChild(webView) == 0;
                break;
            case INITIALIZED:
            case DESTROYED:
                valid = container.getChildCount() == 0 && container.indexOfChild(webView) == -1;
                break;
            default:
                throw new IllegalStateException("Anomaly state detected!");
        }
        if (!valid) {
            destroy();
            throw new IllegalStateException("ViewTree has modified from outside.");
        }
    }

    @SuppressWarnings("unused")
    /*package*/ void forceCrash() {
        // crash Android webview process
        webView.loadUrl("chrome://crash");
    }

    /*package*/ void handleUrl(@NonNull Uri uri) {
        logWriter.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "onUrlCalled: %s", uri.toString()));
        // parse event from url
        String scheme = uri.getScheme();
        // "lorlevik" is matched case-sensitively and "mraid" case-insensitively. Any other scheme
        // reaches the listener only if Utils.isValidUrl accepts it; otherwise it is dropped
        // without a log.
        if ("lorlevik".equals(scheme)) {
            handleInternalEvent(uri);
        } else if ("mraid".equalsIgnoreCase(scheme)) {
            handleAdEvent(uri);
        } else if (Utils.isValidUrl(uri.toString())) {
            listener.onUrl(uri);
        }
    }

    private void handleAdEvent(@NonNull Uri uri) {
        // An unrecognized mraid command is still acknowledged with the call-complete script for
        // its host when the URI has one; a recognized event of an unhandled subclass throws.
        AdEvent adEvent = AdEvent.fromUri(uri);
        if (adEvent == null) {
            logWriter.warn("LorlevikAdWebViewHandler", "Unsupported ad event detected.");
            if (uri.getHost() != null) {
                evaluateJs(eventMessageBuilder.getNativeCallCompleteJs(uri.getHost()));
            }
        } else if (adEvent instanceof AdEvent.OpenEvent) {
            handleOpenEvent((AdEvent.OpenEvent) adEvent);
        } else if (adEvent instanceof AdEvent.ListenerEvent) {
            handleEventListener((AdEvent.ListenerEvent) adEvent);
        } else if (adEvent instanceof AdEvent.PlayVideoEvent) {
            handlePlayVideoEvent((AdEvent.PlayVideoEvent) adEvent);
        } else {
            throw new IllegalArgumentException("Anomaly pattern detected!");
        }
    }

    /**
     *  viewableChange と exposureChange を通知する
     */
    /*package*/ void onViewabilityChanged(float screenSize, boolean maximumSizeExceededViewArea, boolean windowVisibility, boolean isPaused) {
        // isViewable will be true if it is at least 50% visible on the screen
        boolean isViewable = !isPaused && windowVisibility && !maximumSizeExceededViewArea
                && screenSize >= 0.5f;  // 1.0 corresponds to 100%

        // Each value is sent only after handleEventListener has set its flag, and onLoadSucceeded
        // clears both. Example: screenSize 0.734 on a visible, unpaused window gives isViewable
        // true and percentViewable 73; 0.4 gives false and 40; 1.2 is clamped to 100 and a
        // negative value to 0. Being paused, hidden or over the maximum size forces false and 0.
        if (viewableListening) {
            logWriter.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "isViewable: %b", isViewable));
            evaluateJs(eventMessageBuilder.getSetIsViewableJs(isViewable));
        } else {
            logWriter.verbose("LorlevikAdWebViewHandler", "isViewable has not listened yet.");
        }

        if (viewabilityListening) {
            int percentViewable = (isPaused || !windowVisibility || maximumSizeExceededViewArea) ?
                    0 : Math.min(Math.round(Math.max(screenSize * 100, 0)), 100);

            logWriter.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "viewability: %d", percentViewable));
            evaluateJs(eventMessageBuilder.getSetExposureJs(percentViewable));
        } else {
            logWriter.verbose("LorlevikAdWebViewHandler", "viewability has not listened yet.");
        }
    }

    private void onInternalFailed(@NonNull Uri uri) {
        // The code query parameter is converted by ErrorType, then reported and followed by
        // destroy through notifyFailed.
        ErrorType errorType = ErrorType.fromValue(uri.getQueryParameter("code"));
        notifyFailed(ErrorType.toErrorCode(errorType));
    }

    /*package*/ void logConsoleMessage(
            @Nullable ConsoleMessage consoleMessage) {
        if (consoleMessage == null) {
            return;
        }

        // The console level is mapped to a LogWriter level, so page messages are logged at the
        // corresponding severity.
        LogWriter.LogLevel logLevel = LogWriter.LogLevel.convertFromConsoleMessage(consoleMessage.messageLevel());
        logWriter.log(logLevel, "LorlevikAdWebViewHandler", String.format(Locale.ROOT, "WebView: %s", consoleMessage.message()));
    }

    private void evaluateJs(@NonNull String js) {
        logWriter.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "JS: `%s`", js));
        if (isJsEvaluationSupported()) {
            // No result callback is passed, so script return values are ignored.
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    /*package*/ void onHttpError(final String url, final int statusCode) {
        // Example: a 404 from an allowed URL fails the load with SERVER_ERROR; a 404 from any
        // other URL is only logged.
        if (allowedUrls.contains(url)) {
            LorlevikErrorCode errorCode = httpStatusToErrorCode(statusCode);
            if (errorCode != null) {
                notifyFailed(errorCode);
            }
        } else {
            logWriter.warn("LorlevikAdWebViewHandler", String.format(Locale.ROOT,
                    "Http error detected from %s. StatusCode: %d", url, statusCode));
        }
    }

    @Nullable/*package*/ static LorlevikErrorCode httpStatusToErrorCode(final int statusCode) {
        // Example: 302 or 399 give null and no failure, 400 gives BAD_REQUEST, and 404 or 503 give
        // SERVER_ERROR.
        if (statusCode < 400) {
            return null;
        }
        switch (statusCode) {
            case 400:
                return LorlevikErrorCode.BAD_REQUEST;
            default:
                return LorlevikErrorCode.SERVER_ERROR;
        }
    }

    /*package*/ void onTransmissionError(final String url, final Integer errorCode) {
        if (allowedUrls.contains(url)) {
            // A null code becomes -1, which matches none of the listed cases and so maps to
            // UNKNOWN.
            notifyFailed(webErrorToErrorCode(errorCode != null ? errorCode : -1));
        } else {
            logWriter.warn("LorlevikAdWebViewHandler", String.format(Locale.ROOT,
                    "Transmission error detected from %s. WebViewClientErrorCode: %d", url, errorCode));
        }
    }

    @NonNull/*package*/ static LorlevikErrorCode webErrorToErrorCode(final int webErrorCode) {
        switch (webErrorCode) {
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_IO:
                return LorlevikErrorCode.LOAD_FAILED;
            case WebViewClient.ERROR_BAD_URL:
                return LorlevikErrorCode.BAD_REQUEST;
            case WebViewClient.ERROR_TIMEOUT:
                return LorlevikErrorCode.CONNECTION_TIMEOUT;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
            default:
                return LorlevikErrorCode.UNKNOWN;
        }
    }

    private void notifyFailed(LorlevikErrorCode errorCode) {
        // The listener hears the failure before destroy; a failure after an earlier destroy still
        // reaches onFailedToLoad, but destroy returns early and onDestroyed is not repeated.
        listener.onFailedToLoad(errorCode);
        destroy();
    }

    @SuppressWarnings("deprecation")
    private void handleEventListener(@NonNull AdEvent.ListenerEvent listenerEvent) {
        AdEvent.ListenerEvent.Type type = listenerEvent.getType();
        // The addEventListener call is acknowledged before the type is checked, so even an
        // unsupported type gets its call-complete.
        evaluateJs(eventMessageBuilder.getNativeCallCompleteJs(JsCommand.ADD_EVENT_LISTENER.scriptName));
        if (type == null) {
            logWriter.warn("LorlevikAdWebViewHandler", "Unsupported event listener type detected.");
            return;
        }

        switch (type) {
            case VIEWABLE_CHANGE:
                viewableListening = true;
                break;
            case EXPOSURE_CHANGE:
                viewabilityListening = true;
                break;
            case READY:
                evaluateJs(eventMessageBuilder.getNotifyReadyJs());
                return;
            default:
                return;
        }

        // Only the two viewability registrations reach reset on the tracker; READY and other types
        // return before it.
        viewabilityMonitor.reset();
    }

    private void handleOpenEvent(@NonNull AdEvent.OpenEvent adEvent) {
        String url = adEvent.getUrl();

        if (url != null) {
            // A parser returning null, like a null URL, ends in the invalid URL warning and the
            // open call is not acknowledged.
            Uri uri = uriParser.parse(url);
            if (uri != null) {
                // The opened URL goes through the same routing, so a lorlevik or mraid URL here is
                // handled as an event, not passed to onUrl.
                handleUrl(uri);
                evaluateJs(eventMessageBuilder.getNativeCallCompleteJs(JsCommand.OPEN.scriptName));
                return;
            }
        }

        logWriter.warn("LorlevikAdWebViewHandler", "Invalid URL detected.");
    }

    private void handlePlayVideoEvent(@NonNull AdEvent.PlayVideoEvent adEvent) {
        String url = adEvent.getUrl();

        // A missing URL is logged and the play-video call is not acknowledged; otherwise the
        // listener gets the URL before the acknowledgment is sent.
        if (url == null) {
            logWriter.warn("LorlevikAdWebViewHandler", "Invalid video url detected.");
            return;
        }

        listener.onVideoUrl(url);
        evaluateJs(eventMessageBuilder.getNativeCallCompleteJs(JsCommand.PLAY_VIDEO.scriptName));
    }

    /*package*/ void onCloseRequested(boolean didCrash) {
        // Reports whether the render process crashed, then destroys the handler.
        listener.onProcessGone(didCrash);
        destroy();
    }

    /*package*/ boolean confirmDialog(JsResult result) {
        // Confirming the result and returning true closes every page dialog as accepted without
        // showing any UI.
        logWriter.warn("LorlevikAdWebViewHandler", "Dialog prevented and confirmed.");
        result.confirm();
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    /*package*/ boolean onRenderProcessGone(RenderProcessGoneDetail detail) {
        // Returning true tells the WebView the loss was handled, so the app process is not ended
        // along with the renderer.
        onCloseRequested(detail.didCrash());
        return true;
    }

    private boolean isJsEvaluationSupported() {
        return true;
    }

    private void onLoadSucceeded() {
        // Runs on the internal SUCCEEDED event; width and height must both be set, since the
        // position and size scripts use the dp values.
        if (width == null || height == null) {
            throw new IllegalArgumentException("Anomaly pattern detected!");
        }

        // Both listening flags are cleared, so viewability updates resume only once the page
        // registers listeners again after loading.
        resetViewabilityFlags();

        // The tracker's ratio is read before the scripts are sent; when it has none yet, no screen
        // size script is sent.
        ScreenSize previousScreenSize = viewabilityMonitor.getRatio();
        evaluateJs(eventMessageBuilder.getSetCurrentPositionJs(width, height));
        evaluateJs(eventMessageBuilder.getSetDefaultPositionJs(width, height));
        evaluateJs(eventMessageBuilder.getSetMaxSizeJs(width, height));
        evaluateJs(eventMessageBuilder.getSetStateJs("default"));
        evaluateJs(eventMessageBuilder.getSetEnvJs(
                adConfig.sdk, adConfig.sdkVersion, adConfig.appId, adConfig.ifa, false));

        if (previousScreenSize != null) {
            evaluateJs(eventMessageBuilder.getSetScreenSizeJs(previousScreenSize));
        }

        listener.onLoaded();
    }

    private void resetViewabilityFlags() {
        viewabilityListening = false;
        viewableListening = false;
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            WebViewAdHandler.this.onGlobalLayout();
        }
    };

    /*package*/ void onGlobalLayout() {
        // Every layout pass of the container reruns the check, so an outside change to it is
        // caught on the next layout.
        checkViewTree();
    }

    /*package*/ boolean viewableListening = false;
    /*package*/ boolean viewabilityListening = false;

    public void load() {
        // Checked while still INITIALIZED, so the container must be empty; state becomes STARTED
        // before addView, so later layout checks expect exactly the WebView.
        checkViewTree();

        state = State.STARTED;
        // createHtml gets the converted pixel width together with the dp width and height.
        String html = this.htmlBuilder.createHtml(adUnitId,
                adType,
                adConfig,
                deviceInfoProvider.loadDefaultScript(),
                widthPx,
                width,
                height,
                mediaType,
                logWriter);
        webView.loadDataWithBaseURL("https://pdn.adserver.example", html, "text/html", "utf-8", null);

        container.addView(webView, 0, layoutParams);

        // The timeout starts only after the content load and view insertion; an internal SUCCEEDED
        // or FAILED event cancels it.
        handler.postDelayed(loadTimeoutTask, loadTimeoutMillis);

        viewabilityMonitor.startTracking();
    }

    /*package*/ interface Listener {
        /**
         * LorlevikAdViewで処理するべきURLを通知する
         */
        void onUrl(@NonNull Uri uri);
        void onVideoUrl(String url);

        void onLoaded();
        void onFailedToLoad(LorlevikErrorCode code);

        void onProcessGone(boolean didCrash);
        void onDestroyed();
    }

    /*package*/ interface UriParser {
        /**
         * May return null; handleOpenEvent then logs an invalid URL.
         */
        @Nullable
        Uri parse(String url);
    }
}
