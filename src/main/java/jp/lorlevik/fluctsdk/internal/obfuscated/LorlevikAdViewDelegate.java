/*
 * Runs one banner ad inside a FrameLayout. load passes several checks, then fetches the
 * advertising ID asynchronously. The ID result builds a request that a WebView-backed handler
 * renders, and that handler's events move the shared LoadState and reach the optional listener.
 * State goes INITIALIZED, LOADING, LOADED, and unload can move any state to UNLOADED, which
 * nothing here leaves. While an activity is known, the delegate watches application lifecycle
 * callbacks and the content view's global layouts, so destroying that activity or the tracked
 * fragment's view unloads the ad. All Android calls go through a PlatformBridge, and the public
 * constructors pass the static default one.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;

import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdSize;
import jp.lorlevik.fluctsdk.LorlevikAdVideoActivity;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.ActivityStarter;
import jp.lorlevik.fluctsdk.shared.BrowserDetector;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.adid.AdIdClient;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;
import jp.lorlevik.fluctsdk.shared.targeting.CustomKvStringifier;

/**
 * The two public constructors only build default collaborators and delegate to the package-private
 * constructor, which validates its arguments and holds all setup.
 */
@SuppressWarnings("FieldCanBeLocal")
public class LorlevikAdViewDelegate {

    private final @NonNull FrameLayout layout;
    private final @Nullable LorlevikAdView.Listener listener;
    private final @NonNull String groupId;
    private final @NonNull String unitId;
    /**
     * Width and height come either straight from the caller or from the widthInDp and heightInDp
     * of a parsed LorlevikAdSize. They are passed unchanged to the WebView handler.
     */
    private final @NonNull Integer width;
    private final @NonNull Integer height;
    private final @Nullable LorlevikAdRequestTargeting targeting;
    private final @NonNull LorlevikAdView.Settings settings;
    private final @NonNull LogWriter logWriter;
    private final @NonNull AdViewCallbacks callbacks;
    private final @NonNull AdIdClient adIdClient;
    private final @NonNull AdRequestFactory adRequestFactory;
    private final @NonNull FragmentViewFinder fragmentTracker;
    private final @NonNull BrowserDetector browserDetector;
    private final @NonNull PlatformBridge platform;
    /**
     * Set by the public constructor from isServiceContext on the layout's context. When true, the
     * constructor skips activity watching and onFragmentAttached returns at once.
     */
    private final boolean isFragment;

    /**
     * Only load leaves INITIALIZED, and it does so only from INITIALIZED, so a delegate loads at
     * most once. After unload every later load fails with UNSUPPORTED_OPERATION.
     */
    enum LoadState {
        INITIALIZED,
        LOADING,
        LOADED,
        UNLOADED,
        ;

        /**
         * A null state gives false, the same as any non-initial state.
         */
        static boolean isInitial(@Nullable LoadState state) {
            return state == INITIALIZED;
        }
    }

    /**
     * Package-visible, so classes in this package can read or set it without going through load or
     * unload.
     */
    @NonNull
    LoadState state = LoadState.INITIALIZED;
    /**
     * Last fragment found by fragmentTracker in onFragmentAttached. The layout listener checks it,
     * and unload clears it.
     */
    FragmentWrapper<?> fragment;
    /**
     * Non-null exactly while the lifecycle callbacks and layout listener are registered on it.
     * unload needs the same activity to unregister them.
     */
    private Activity rootActivity;
    /**
     * Created in loadWithAdId and destroyed and cleared in unload.
     */
    private WebViewAdHandler adView;

    /**
     * Fires on every layout pass of the activity's content view. onFragmentViewDestroyed does
     * nothing unless a tracked fragment has lost its view.
     */
    private final @NonNull ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    onFragmentViewDestroyed();
                }
            };

    /**
     * Registered on the whole Application, so it hears every activity's destruction.
     * handleActivityDestroyed decides whether that activity hosts this layout.
     */
    private final @NonNull Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Do nothing
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Do nothing
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Do nothing
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Do nothing
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Do nothing
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    // Do nothing
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    handleActivityDestroyed(activity);
                }
            };

    /**
     * Turns WebViewAdHandler events into state changes and listener calls on this delegate.
     */
    final WebViewAdHandler.Listener adViewListener = new WebViewAdHandler.Listener() {
        @Override
        public void onVideoUrl(String videoUrl) {
            // Opens the video screen from the layout's context and leaves the load state as it is.
            platform
                    .startVideoActivity(layout.getContext(), videoUrl);
        }

        @Override
        public void onLoaded() {
            LorlevikAdViewDelegate.this.onAdLoaded();
        }

        // A destroy event from the handler is handled as a close request, which unloads the whole
        // delegate.
        @Override
        public void onDestroyed() {
            LorlevikAdViewDelegate.this.onCloseRequested();
        }

        @Override
        public void onFailedToLoad(LorlevikErrorCode errorCode) {
            notifyFailedToLoad(errorCode);
        }

        @Override
        public void onProcessGone(boolean crashed) {
            // crashed true maps to WEBVIEW_CRASHED, false to UNEXPECTED_WEBVIEW_RELEASE. Both
            // paths unload through notifyFailedToLoad.
            notifyFailedToLoad(crashed ?
                    LorlevikErrorCode.WEBVIEW_CRASHED : LorlevikErrorCode.UNEXPECTED_WEBVIEW_RELEASE);
        }

        @Override
        public void onUrl(Uri url) {
            // FLAG_ACTIVITY_NEW_TASK lets the start work when the layout's context is not an
            // Activity.
            final ActivityStarter.Result result =
                    platform
                            .createBrowserStarter(layout.getContext(), url)
                            .prepare(Intent.FLAG_ACTIVITY_NEW_TASK);

            // On Succeeded the browser launches and onLeftApplication follows. On Failed the
            // failure is only logged and the ad stays loaded. Any other result type throws.
            if (result instanceof ActivityStarter.Succeeded) {
                ((ActivityStarter.Succeeded) result).launch();
                notifyLeftApplication();
            } else if (result instanceof ActivityStarter.Failed) {
                logWriter.warn("LorlevikAdViewDelegate", "Browser opening failed");
            } else {
                throw new IllegalStateException("Anomaly state detected");
            }
        }
    };

    /**
     * One instance is passed to every adIdClient.load call, and it forwards the result to
     * onAdIdResult.
     */
    final AdIdClient.Callback adIdCallback = new AdIdClient.Callback() {
        @Override
        public void onResult(AdIdClient.Result result) {
            onAdIdResult(result);
        }
    };

    /**
     * Builds the ad-ID client, request factory, fragment finder and browser detector from the
     * layout, and uses the shared default platformBridge.
     */
    public LorlevikAdViewDelegate(
            @NonNull FrameLayout layout,
            @NonNull String groupId,
            @NonNull String unitId,
            @NonNull Integer width,
            @NonNull Integer height,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @NonNull LorlevikAdView.Settings settings,
            @NonNull LogWriter logWriter,
            @NonNull AdViewCallbacks callbacks) {
        this(layout, groupId, unitId, width, height, targeting, listener, settings,
                logWriter, callbacks,
                new AdIdClient(),
                new AdRequestFactory(layout, logWriter),
                new FragmentViewFinder(layout),
                new BrowserDetector(layout.getContext()),
                platformBridge,
                LorlevikAdViewDelegate.isServiceContext(layout.getContext()));
    }

    /**
     * parseAdSize runs while the arguments of this() are evaluated, before any ID check. For
     * example, an unknown adSize with an empty groupId reports the adSize error, not the group ID
     * error. Both calls parse the same string.
     */
    public LorlevikAdViewDelegate(
            @NonNull FrameLayout layout,
            @NonNull String groupId,
            @NonNull String unitId,
            @NonNull String adSize,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @NonNull LorlevikAdView.Settings settings,
            @NonNull LogWriter logWriter,
            @NonNull AdViewCallbacks callbacks) {
        this(layout, groupId, unitId,
                parseAdSize(adSize).widthInDp, parseAdSize(adSize).heightInDp,
                targeting, listener, settings,
                logWriter, callbacks);
    }

    /**
     * Validates, stores every collaborator, then tries a non-strict activity watch. If no activity
     * resolves yet, construction still succeeds and onFragmentAttached retries strictly.
     */
    LorlevikAdViewDelegate(
            @NonNull FrameLayout layout,
            @NonNull String groupId,
            @NonNull String unitId,
            @NonNull Integer width,
            @NonNull Integer height,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @NonNull LorlevikAdView.Settings settings,
            @NonNull LogWriter logWriter,
            @NonNull AdViewCallbacks callbacks,
            @NonNull AdIdClient adIdClient,
            @NonNull AdRequestFactory adRequestFactory,
            @NonNull FragmentViewFinder fragmentTracker,
            @NonNull BrowserDetector browserDetector,
            @NonNull PlatformBridge platform,
            boolean isFragment) {
        // All checks run before any field is set or listener registered, so a rejected
        // construction registers nothing.
        if (groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException(
                    "Group ID is invalid. " +
                            "Please set `app:groupId=\"YOUR_GROUP_ID\"` in layout file.");
        }
        if (unitId == null || unitId.isEmpty()) {
            throw new IllegalArgumentException(
                    "Unit ID is invalid. " +
                            "Please set `app:unitId=\"YOUR_UNIT_ID\"` in layout file.");
        }
        // The sizes are boxed Integers, and @NonNull is not enforced at runtime, so null is
        // checked here.
        if (width == null || height == null) {
            throw new IllegalArgumentException("Size is invalid.");
        }

        this.layout = layout;
        this.groupId = groupId;
        this.unitId = unitId;
        this.width = width;
        this.height = height;
        this.targeting = targeting;
        this.listener = listener;
        this.settings = settings;
        this.adIdClient = adIdClient;
        this.platform = platform;
        this.logWriter = logWriter;
        this.callbacks = callbacks;
        this.fragmentTracker = fragmentTracker;
        this.adRequestFactory = adRequestFactory;
        this.isFragment = isFragment;
        this.browserDetector = browserDetector;

        // Non-strict: a layout not yet attached to an activity leaves rootActivity null without
        // throwing.
        if (!isFragment) {
            watchActivity(false);
        }
    }

    /**
     * The width and height are passed through as given, so they are pixel values or constants such
     * as MATCH_PARENT. The ad is centred in its parent.
     */
    public static FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
    }

    /**
     * Checks run in order and the first failure reports its code. Every failure goes through
     * notifyFailedToLoad, which also unloads. For example, calling load twice makes the second
     * call see LOADING and report UNSUPPORTED_OPERATION, and its unload also ends the first
     * attempt.
     */
    public void load() {
        if (DeviceRestrictions.isRestrictedDevice() || DeviceRestrictions.isRestrictedEnvironment()) {
            notifyFailedToLoad(LorlevikErrorCode.UNSUPPORTED_DEVICE);
        } else if (targeting != null && ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs())) {
            notifyFailedToLoad(LorlevikErrorCode.NO_ADS_FOR_CHILD_USERS);
        } else if (!browserDetector.isBrowserInstalled()) {
            notifyFailedToLoad(LorlevikErrorCode.BROWSER_NOT_FOUND);
        } else if (!LoadState.isInitial(state)) {
            notifyFailedToLoad(LorlevikErrorCode.UNSUPPORTED_OPERATION);
        } else {
            // LOADING is set before the asynchronous ID request, so a repeated load is rejected
            // and onAdIdResult can tell whether the delegate is still waiting.
            state = LoadState.LOADING;
            adIdClient
                    .load(layout.getContext(), adIdCallback);
        }
    }

    public void pauseAdView() {
        adView.forceCrash();
    }

    /**
     * Idempotent. Once UNLOADED, later calls return at once and send no second onUnloaded.
     */
    public void unload() {
        if (state == LoadState.UNLOADED) {
            return;
        }

        try {
            // The state is set first, so any nested call that reaches unload during teardown
            // returns immediately.
            state = LoadState.UNLOADED;

            if (rootActivity != null) {
                platform.unregisterLifecycleCallbacks(rootActivity, lifecycleCallbacks);
                // Removal must target the content view of the same activity used at registration.
                platform.removeLayoutListener(rootActivity, layoutListener);

                logWriter.debug("LorlevikAdViewDelegate", "Unwatch activity lifecycle.");
                rootActivity = null;

            }

            fragment = null;

            if (adView != null) {
                adView.destroy();
                adView = null;
            }

        } finally {
            // The listener gets onUnloaded even if a teardown step throws.
            notifyUnloaded();
        }
    }

    /**
     * If the layout's activity resolves, it unloads only when that activity is the one destroyed.
     * If it does not resolve but rootActivity was set, it unloads whatever activity was destroyed.
     * If neither is known, nothing happens, because the destroyed activity is never null.
     */
    void handleActivityDestroyed(Activity activity) {
        final Activity resolvedActivity = platform.findActivity(layout);

        if (rootActivity == null || resolvedActivity != null) {
            if (resolvedActivity == activity) {
                logWriter.debug("LorlevikAdViewDelegate",
                        "Destroy LorlevikAdView. Activity destroy event detected.");
                unload();
            }
        } else {
            logWriter.debug("LorlevikAdViewDelegate",
                    "Destroy LorlevikAdView. Cannot resolve the root activity.");

            unload();
        }
    }

    /**
     * unload runs before the listener, so onUnloaded arrives first and isUnloaded is already true
     * inside onFailedToLoad. If the delegate was already unloaded, only onFailedToLoad is sent.
     */
    private void notifyFailedToLoad(LorlevikErrorCode errorCode) {
        logWriter.debug("LorlevikAdViewDelegate",
                String.format(Locale.ROOT, "onFailedToLoad: %d", errorCode.getCode()));

        unload();

        if (listener != null) {
            listener.onFailedToLoad(errorCode);
        }
    }

    private void notifyLeftApplication() {
        logWriter.debug("LorlevikAdViewDelegate", "onLeftApplication");

        if (listener != null) {
            listener.onLeftApplication();
        }
    }

    /**
     * The cast assumes any result that is not Failed is Succeed. A failure reports
     * ADVERTISING_ID_UNAVAILABLE even after unload, because notifyFailedToLoad still calls the
     * listener.
     */
    @SuppressWarnings("unchecked")
    void onAdIdResult(AdIdClient.Result result) {
        if (result instanceof AdIdClient.Failed) {
            notifyFailedToLoad(LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE);
        } else {
            final AdIdClient.Succeed adidSucceed = (AdIdClient.Succeed) result;

            // UNLOADED here means unload ran while the ID was being fetched, so the ID is dropped
            // without building a request.
            if (state == LoadState.UNLOADED) {
                logWriter.debug("LorlevikAdViewDelegate",
                        "Discard adid. Caller instance has already destroyed.");
            } else if (state == LoadState.LOADING) {
                loadWithAdId(adidSucceed);
            } else {
                throw new IllegalStateException("Anomaly pattern detected!");
            }
        }
    }

    /**
     * Checks the state again and unloads before throwing, so a call in the wrong state leaves
     * nothing registered.
     */
    void loadWithAdId(AdIdClient.Succeed adidSucceed) {
        if (state != LoadState.LOADING) {
            unload();
            throw new IllegalStateException("Anomaly pattern detected!");
        }

        // The request combines the advertising ID, the limit-ad-tracking flag and the targeting,
        // which may be null.
        final DlvParams adRequest = adRequestFactory
                .create(adidSucceed.adId, adidSucceed.isLmt, targeting);

        // Stays null when there is no targeting, and the handler then gets no custom key-values.
        String customKv = null;

        if (targeting != null) {
            customKv = new CustomKvStringifier(targeting).stringify();
        }

        // The handler is stored before its load starts, so an unload triggered during loading can
        // destroy it.
        this.adView = platform.createAdWebViewController(
                layout, adRequest, groupId, unitId, width, height, customKv,
                adViewListener, logWriter, callbacks, settings);

        adView.load();
    }

    /**
     * Does nothing once rootActivity is set, so callbacks and the layout listener are registered
     * at most once. With strict set, a missing activity throws instead of being skipped.
     */
    private void watchActivity(boolean strict) {
        if (rootActivity == null) {
            rootActivity = platform.findActivity(layout);

            if (rootActivity != null) {
                platform.registerLifecycleCallbacks(rootActivity, lifecycleCallbacks);
                platform.addLayoutListener(rootActivity, layoutListener);
            } else if (strict) {
                throw new IllegalStateException("Activity not found.");
            }
        }
    }

    /**
     * Walks the getBaseContext chain until a Service or a non-wrapper is reached. A
     * ContextThemeWrapper around a Service gives true. A wrapper whose base context is null ends
     * the walk with false, because instanceof fails on null.
     */
    private static boolean isServiceContext(Context context) {
        if (context instanceof Service) {
            return true;
        } else if (context instanceof ContextWrapper) {
            final Context baseContext = ((ContextWrapper) context).getBaseContext();
            return isServiceContext(baseContext);
        } else {
            return false;
        }
    }

    /**
     * A second onLoaded while LOADED is an auto-refresh, so it is only logged and the listener is
     * not told again. From INITIALIZED or UNLOADED it unloads and throws, though in UNLOADED the
     * unload returns at once.
     */
    private void onAdLoaded() {
        if (state == LoadState.LOADED) {
            logWriter.debug("LorlevikAdViewDelegate", "Auto-refresh detected.");

        } else if (state == LoadState.LOADING) {
            state = LoadState.LOADED;
            notifyLoaded();
        } else {
            unload();
            throw new IllegalStateException("Anomaly pattern detected!");
        }
    }

    private void notifyLoaded() {
        logWriter.debug("LorlevikAdViewDelegate", "onLoaded");

        if (listener != null) {
            listener.onLoaded();
        }
    }

    private void notifyUnloaded() {
        logWriter.debug("LorlevikAdViewDelegate", "onUnloaded");

        if (listener != null) {
            listener.onUnloaded();
        }
    }

    /**
     * Close requests and handler destruction both end in a full unload with onUnloaded.
     */
    private void onCloseRequested() {
        unload();
    }

    /**
     * Strict watching throws IllegalStateException if no activity resolves at this point. The
     * tracked fragment changes only for a different non-null result, so a null lookup keeps the
     * previous fragment.
     */
    public void onFragmentAttached() {
        if (isFragment) {
            return;
        }

        watchActivity(true);

        @SuppressWarnings("unchecked")
        final FragmentWrapper<?> newFragment = fragmentTracker.findFragmentForView();

        if (newFragment != null && !ObjectsCompat.equals(fragment, newFragment)) {
            logWriter
                    .debug("LorlevikAdViewDelegate", "Attached to new fragemnt.");

            fragment = newFragment;
        }
    }

    /**
     * A fragment whose view is null has had its view destroyed. Because this runs on each layout
     * pass, the ad unloads on the first layout after that.
     */
    void onFragmentViewDestroyed() {
        if (fragment != null) {
            if (fragment.getView() == null) {
                logWriter.debug("LorlevikAdViewDelegate",
                        "Destroy LorlevikAdView. Fragment's view destroyed event detected.");

                unload();
            }
        }
    }

    /**
     * Null and unknown IDs both throw IllegalArgumentException, and only the unknown case names
     * the value in the message.
     */
    static LorlevikAdSize parseAdSize(String adSize) {
        if (adSize != null) {
            final LorlevikAdSize size = LorlevikAdSize.fromId(adSize);

            if (size != null) {
                return size;
            } else {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "AdSize \"%s\" is invalid. " +
                                "Please set valid `app:adSize` value in layout file.", adSize));
            }
        } else {
            throw new IllegalArgumentException("AdSize is invalid. " +
                    "Please set `app:adSize=\"YOUR_AD_SIZE\"` in layout file.");
        }
    }

    /**
     * Stays true across auto-refreshes, because a repeated onLoaded keeps LOADED.
     */
    public boolean isLoaded() {
        return state == LoadState.LOADED;
    }

    public boolean isLoading() {
        return state == LoadState.LOADING;
    }

    /**
     * In INITIALIZED, isLoaded, isLoading and isUnloaded all return false.
     */
    public boolean isUnloaded() {
        return state == LoadState.UNLOADED;
    }

    /**
     * The default bridge used by the public constructors. It forwards each call straight to the
     * Android framework or the SDK helper classes.
     */
    private static final PlatformBridge platformBridge = new PlatformBridge() {
        @Override
        public Activity findActivity(View view) {
            return ActivityResolver.findActivity(view);
        }

        @Override
        public ActivityStarter createBrowserStarter(Context context, Uri url) {
            return new ActivityStarter(context, url);
        }

        @Override
        public void startVideoActivity(Context context, String videoUrl) {
            final Intent intent = LorlevikAdVideoActivity.newIntent(context, videoUrl);
            // No intent flags are added here, so the context given decides how the activity
            // starts.
            context.startActivity(intent);
        }

        @Override
        public WebViewAdHandler createAdWebViewController(
                FrameLayout layout, DlvParams adConfig2, String groupId, String unitId,
                Integer width, Integer height, String customTargeting,
                WebViewAdHandler.Listener listener, LogWriter logWriter, AdViewCallbacks callbacks,
                LorlevikAdView.Settings settings) {
            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one, so this must run on such a thread.
            return
                    new WebViewAdHandler(
                            layout, adConfig2, groupId, unitId,
                            width, height,
                            customTargeting, listener, logWriter, callbacks, new Handler(),
                            settings);
        }

        @Override
        public void registerLifecycleCallbacks(
                Activity activity, Application.ActivityLifecycleCallbacks callbacks) {
            // Registering on the Application rather than the activity is why every activity's
            // events reach lifecycleCallbacks.
            activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        }

        @Override
        public void unregisterLifecycleCallbacks(
                Activity activity, Application.ActivityLifecycleCallbacks callbacks) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }

        @Override
        public void addLayoutListener(Activity activity,
                                      ViewTreeObserver.OnGlobalLayoutListener listener) {
            // The listener is attached to the observer of the activity's android.R.id.content
            // view. removeLayoutListener looks up the same view.
            activity
                    .findViewById(android.R.id.content)
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(listener);
        }

        @Override
        public void removeLayoutListener(Activity activity,
                                         ViewTreeObserver.OnGlobalLayoutListener listener) {
            activity
                    .findViewById(android.R.id.content)
                    .getViewTreeObserver()
                    .removeOnGlobalLayoutListener(listener);
        }
    };

    /**
     * Every Android operation the delegate needs, so the package-private constructor can take any
     * implementation in place of the default bridge.
     */
    interface PlatformBridge {
        Activity findActivity(View view);

        WebViewAdHandler createAdWebViewController(
                FrameLayout layout, DlvParams adConfig2, String groupId, String unitId,
                Integer width, Integer height, String customTargeting,
                WebViewAdHandler.Listener listener, LogWriter logWriter,
                AdViewCallbacks callbacks, LorlevikAdView.Settings settings);

        ActivityStarter createBrowserStarter(Context context, Uri url);

        void startVideoActivity(Context context, String videoUrl);

        void registerLifecycleCallbacks(
                Activity activity, Application.ActivityLifecycleCallbacks callbacks);

        void unregisterLifecycleCallbacks(
                Activity activity, Application.ActivityLifecycleCallbacks callbacks);

        void addLayoutListener(Activity activity,
                               ViewTreeObserver.OnGlobalLayoutListener listener);

        void removeLayoutListener(Activity activity,
                                  ViewTreeObserver.OnGlobalLayoutListener listener);
    }
}
