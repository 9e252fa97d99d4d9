/*
 * Loads and shows a rewarded full-screen video through a waterfall of ad network adapters. load
 * asks the ad server for creatives. On success the response is parsed into creatives, each
 * creative becomes an adapter, the adapters are sorted by priority, and they are tried one at a
 * time from adIndex 0, moving on whenever the current one fails to load. Adapter callbacks drive a
 * state machine from NOT_LOADED through LOADING and LOADED to PLAY and back, and each callback is
 * ignored unless it comes from the adapter at adIndex while the state is the one it expects. Each
 * step records a log event, which is also printed in debug mode, and tells the listener when one
 * is set. attachActivity must be called before load, because the request uses its context and
 * adapter creation, requestAdapter and show read its activity reference.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LatencyManager;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenVideoAd implements RewardedVideoAdapter.RewardedVideoCallback {
    /**
     * Set by each load call; it is passed to the adapters built for that load and added to every
     * log event built afterwards.
     */
    private LorlevikAdRequestTargeting targeting;

    public interface FullscreenVideoListener {
        void onClosed(String mediaId, String adUnitId);
        void onShouldReward(String mediaId, String adUnitId);
        void onLoaded(String mediaId, String adUnitId);

        void onOpened(String mediaId, String adUnitId);

        void onStarted(String mediaId, String adUnitId);

        void onFailedToPlay(String mediaId, String adUnitId, LorlevikErrorCode errorCode);

        void onFailedToLoad(String mediaId, String adUnitId, LorlevikErrorCode errorCode);
    }

    /**
     * NOT_LOADED allows a new load; LOADING covers the server request and the current adapter's
     * load; LOADED means that adapter is ready; PLAY is entered when it starts and left on close
     * or play failure.
     */
    enum LoadState {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY
    }

    /**
     * Every event built here is tagged REWARDED, whatever the creative type.
     */
    private static final FullscreenVideoLogEventBuilder.EndpointType endpointType = FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    private final LogEventDataProvider dataProvider;
    private final FullscreenVideoSettings settings;
    private final String mediaId;
    private final String adUnitId;
    private final LogEventRecorder logRecorder;
    /**
     * Handed, together with the settings, to a new parser for each server response.
     */
    private final List<AdConfig> configs;

    private LoadState state;
    /**
     * Holds the adapters sorted by priority for the latest response. adIndex points at the one now
     * loading, ready or playing, and is -1 until a response yields adapters. Callbacks compare the
     * calling adapter to that entry by identity.
     */
    private List<RewardedVideoAdapter> adapters;
    private int adIndex;

    private FullscreenVideoListener listener;
    private WeakReference<Activity> activityRef;

    /**
     * Set by attachActivity and passed to the server request task in load.
     */
    private Context context;
    private AdvertisingInfo advertisingInfo;
    private Long requestStartTime;
    private AdapterFactory adapterFactory;

    /**
     * Static, so the first settings validated in the process fix the expected hash for every later
     * instance.
     */
    public static Integer settingsHash = null;

    public FullscreenVideoAd(
            String mediaId, String adUnitId,
            FullscreenVideoSettings settings,
            LogEventDataProvider dataProvider,
            LogEventRecorder logRecorder,
            AdapterFactory adapterFactory,
            List<AdConfig> configices) {
        this(mediaId, adUnitId, settings, dataProvider, logRecorder, adapterFactory, configices, TrackingFlag.getInstance());
    }

    /**
     * Returns milliseconds since startMillis, or null when no start was recorded; a start of 1000
     * with a clock of 1350 gives 350.
     */
    private Long elapsedSince(Long startMillis) {
        if (startMillis == null) {
            return null;
        }
        return System.currentTimeMillis() - startMillis;
    }

    public FullscreenVideoAd(
            String mediaId, String adUnitId,
            FullscreenVideoSettings settings,
            LogEventDataProvider dataProvider,
            LogEventRecorder logRecorder,
            AdapterFactory adapterFactory,
            List<AdConfig> configices,
            TrackingFlag trackingFlag) {
        this.mediaId = mediaId;
        this.adUnitId = adUnitId;
        this.settings = settings;
        this.dataProvider = dataProvider;
        this.logRecorder = logRecorder;
        this.adIndex = -1;
        this.state = LoadState.NOT_LOADED;
        this.configs = configices;
        this.adapterFactory = adapterFactory;

        // The flag is switched off before INIT is recorded, so while it stays off, later instances
        // built with the same flag record no INIT.
        if (trackingFlag.isEnabled()) {
            trackingFlag.setEnabled(false);
            this.logRecorder.addEvent(
                    createEventBuilder(FullscreenVideoLogEventBuilder.Event.INIT)
                            .setActivations(settings.getAdNetworkStatus())
                            .build()
            );
        }
    }

    /**
     * Builds one adapter per creative against the current activity and drops any whose
     * construction throws, logging a CREATIVE_PARSE_ERROR for it. The remaining adapters are then
     * sorted so that index 0 is tried first.
     */
    List<RewardedVideoAdapter> createAdapters(List<AdCreative> adCreativeList) {
        List<RewardedVideoAdapter> adapterList = new ArrayList<>();
        for (AdCreative creative : adCreativeList) {
            try {
                // Each adapter reports back to this object and carries the targeting from the
                // current load.
                RewardedVideoAdapter adapter = new RewardedVideoAdapter(creative, activityRef.get(), settings.isTestMode(), settings.isDebugMode(), this, this.targeting);
                adapterList.add(adapter);
            } catch (Throwable t) {
                // A reflective call wraps the real failure in InvocationTargetException.
                // Unwrapping it lets an AdnetworkCreativeParseException keep its own error code;
                // any other cause is logged as WRONG_CONFIGURATION.
                if (t instanceof InvocationTargetException) {
                    t = ((InvocationTargetException) t).getTargetException();
                }
                LogEventBuilder logBuilder;
                if (t instanceof AdnetworkCreativeParseException) {
                    logBuilder = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(((AdnetworkCreativeParseException) t).errorCode);
                } else {
                    logBuilder = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION);
                }
                LogEvent logEvent = ((FullscreenVideoLogEventBuilder) logBuilder)
                        .setCreative(creative)
                        .setStackTrace(Log.getStackTraceString(t))
                        .build();
                this.logRecorder.addEvent(logEvent);
                logEvent(logEvent);
            }
        }
        // Lower priority values sort first: adapters with priorities 3, 1 and 2 end up in the
        // order 1, 2, 3.
        Collections.sort(adapterList, new Comparator<RewardedVideoAdapter>() {
            @Override
            public int compare(RewardedVideoAdapter left, RewardedVideoAdapter right) {
                return left.getConfig().getPriority() < right.getConfig().getPriority() ? -1 : 1;
            }
        });
        return adapterList;
    }

    @Override
    public void onRewarded(RewardedVideoAdapter adapter) {
        try {
            // A reward is reported only during PLAY and only for the adapter at adIndex. COMPLETE
            // is logged before the listener hears onShouldReward.
            if (this.state != LoadState.PLAY) {
                return;
            }
            if (adapter != this.adapters.get(this.adIndex)) {
                return;
            }

            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.COMPLETE)
                    .setCreative(adapter.getConfig()).setAdapter(adapter).build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
            if (this.listener != null) {
                this.listener.onShouldReward(this.mediaId, this.adUnitId);
            }
        } catch (Exception exc) {
            // The crash is recorded as a CRASH event and then rethrown, so the caller still sees
            // the exception.
            recordCrash(exc);
            throw exc;
        }
    }

    @Override
    public void onLoaded(RewardedVideoAdapter adapter) {
        try {
            // Late or duplicate loads change nothing: a call outside LOADING, or from an adapter
            // other than the current one, returns at once.
            if (this.state != LoadState.LOADING) {
                return;
            }
            if (adapter != this.adapters.get(this.adIndex)) {
                return;
            }

            // The state is set before logging and before the listener runs, so a listener that
            // calls back into this object already sees LOADED.
            this.state = LoadState.LOADED;

            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.READY)
                    .setCreative(adapter.getConfig()).setAdapter(adapter)
                    .setResponseTime(elapsedSince(this.requestStartTime))
                    .build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
            if (this.listener != null) {
                this.listener.onLoaded(this.mediaId, this.adUnitId);
            }
        } catch (Exception exc) {
            recordCrash(exc);
            throw exc;
        }
    }

    /**
     * show does not check the state. It hands the activity to the adapter at adIndex, and reports
     * only two failures: a missing adapter list as NOT_READY and a collected activity as
     * ILLEGAL_STATE.
     */
    public void show() {
        try {
            if (this.adapters == null) {
                if (this.listener != null) {
                    this.listener.onFailedToPlay(this.mediaId, this.adUnitId, LorlevikErrorCode.NOT_READY);
                }
                return;
            }
            Activity activity = this.activityRef.get();
            if (activity == null) {
                if (this.listener != null) {
                    this.listener.onFailedToPlay(this.mediaId, this.adUnitId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            } else {
                RewardedVideoAdapter adapter = this.adapters.get(this.adIndex);
                adapter.show(activity);
            }
        } catch (Exception exc) {
            recordCrash(exc);
            throw exc;
        }
    }

    private static void captureSettingsHash(FullscreenVideoSettings settings) {
        // Keeps the first hash it sees; later calls never overwrite it.
        if (settingsHash == null) {
            settingsHash = settings.hashCode();
        }
    }

    @Override
    public void onFailedToLoad(RewardedVideoAdapter adapter, LorlevikErrorCode reason, String adNetworkErrorInfo, FullscreenVideoLogEventBuilder.ExtraCreativeInfo info) {
        try {
            // Only a failure from the current adapter during LOADING moves the waterfall on.
            if (this.state != LoadState.LOADING) {
                return;
            }
            if (adapter != this.adapters.get(this.adIndex)) {
                return;
            }
            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_READY)
                    .setCreative(adapter.getConfig()).setAdapter(adapter).setErrorCode(reason)
                    .setAdnwErrorCode(adNetworkErrorInfo).setResponseTime(elapsedSince(this.requestStartTime))
                    .setExtraCreativeInfo(info).build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
            // The last adapter has failed. With 3 adapters, adIndex 2 gives 3 - 1 <= 2, so NOFILL
            // is logged and the listener gets NO_ADS in place of the adapter's own reason.
            if (this.adapters.size() - 1 <= this.adIndex) {
                this.state = LoadState.NOT_LOADED;
                logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.NOFILL)
                        .setCreative(adapter.getConfig()).setAdapter(adapter).setErrorCode(reason)
                        .setAdnwErrorCode(adNetworkErrorInfo)
                        .build();
                this.logRecorder.addEvent(logEvent);
                logEvent(logEvent);
                if (this.listener != null) {
                    this.listener.onFailedToLoad(this.mediaId, this.adUnitId, LorlevikErrorCode.NO_ADS);
                }
                return;
            }
            // Otherwise the next adapter in priority order is tried, and the state stays LOADING.
            this.adIndex++;
            requestAdapter(this.adapters, this.adIndex);
        } catch (Exception exc) {
            recordCrash(exc);
            throw exc;
        }
    }

    private static void verifySettingsHash(FullscreenVideoSettings settings) {
        // Throws only when DebugFlags.verifyHash is false, a hash is already stored, and that hash
        // differs from this settings' hash. A true flag or no stored hash passes without a
        // comparison.
        if (!(DebugFlags.verifyHash || settingsHash == null)
                && ((int) settingsHash) != settings.hashCode()) {
            throw new IllegalArgumentException(
                    String.format(
                            Locale.ROOT,
                            "Different settings are not allowed. Expected hashCode is %d, Actual is %d.",
                            settingsHash, settings.hashCode()
                    )
            );
        }
    }

    public boolean isTestMode() {
        return this.settings.isTestMode();
    }

    public boolean isDebugMode() {
        return this.settings.isDebugMode();
    }

    /**
     * Each event carries the media and ad unit ids, the data provider, the shared latency manager,
     * and the advertising info from the last server response, which is null before any response
     * arrives. Targeting is added only when load has set one.
     */
    private FullscreenVideoLogEventBuilder createEventBuilder(FullscreenVideoLogEventBuilder.Event eventType) {
        FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(endpointType, eventType)
                .setMediaId(new MediaId(this.mediaId, this.adUnitId))
                .setDataProvider(this.dataProvider)
                .setAdInfo(this.advertisingInfo)
                .setLatencyManager(LatencyManager.getInstance());

        if (this.targeting != null) {
            builder.setUserTargetingInfo(targeting);
        }
        return builder;
    }

    public void attachActivity(Activity activity) {
        // Only a weak reference to the activity is kept, while the application context is kept for
        // the server request.
        setActivityRef(new WeakReference<Activity>(activity));
        this.context = activity.getApplicationContext();
    }

    private void recordCrash(Exception exc) {
        LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CRASH)
                .setStackTrace(Log.getStackTraceString(exc)).build();
        this.logRecorder.addEvent(logEvent);
        logEvent(logEvent);
    }

    void setActivityRef(WeakReference<Activity> weakReference) {
        this.activityRef = weakReference;
    }

    /**
     * Starts the adapter at index loading against the current activity and logs REQUEST_ADNW after
     * that call. A null adapter or a collected activity drops the state back to NOT_LOADED and
     * reports ILLEGAL_STATE instead.
     */
    void requestAdapter(List<RewardedVideoAdapter> list, int index) {
        RewardedVideoAdapter adapter = list.get(index);
        Activity activity = this.activityRef.get();
        if (adapter == null || activity == null) {
            this.state = LoadState.NOT_LOADED;
            if (this.listener != null) {
                this.listener.onFailedToLoad(this.mediaId, this.adUnitId, LorlevikErrorCode.ILLEGAL_STATE);
                return;
            }
            return;
        }
        adapter.loadAd(activity);
        LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_ADNW)
                .setCreative(adapter.getConfig()).setAdapter(adapter).build();
        this.logRecorder.addEvent(logEvent);
        logEvent(logEvent);
    }

    public void load(LorlevikAdRequestTargeting targeting) {
        try {
            // Ignored unless the state is NOT_LOADED, so a second load while loading, ready or
            // playing does nothing.
            if (this.state != LoadState.NOT_LOADED) {
                return;
            }
            this.state = LoadState.LOADING;
            this.targeting = targeting;
            // The start time used for the READY and FAILED_READY response times.
            this.requestStartTime = System.currentTimeMillis();
            AdServerRequestTask task = adapterFactory.createRequestTask(context, new MediaId(mediaId, adUnitId), this.targeting);
            task.setListener(new AdServerRequestTask.Listener() {
                @Override
                public void onFailure(HttpResponse response, Exception exc, AdServerRequestTask.AdvertisingInfoHolder holder) {
                    // A failed request resets the state so load can run again. When the mapped
                    // reason is NO_ADS it is logged as NO_CONTENT, and any other reason as
                    // FAILED_REQUEST.
                    FullscreenVideoAd.this.state = LoadState.NOT_LOADED;
                    FullscreenVideoAd.this.advertisingInfo = holder.getInfo();

                    LorlevikErrorCode reason = ErrorCodeMapper.toErrorCode(response, exc);
                    FullscreenVideoLogEventBuilder.Event eventType;
                    if (reason == LorlevikErrorCode.NO_ADS) {
                        eventType = FullscreenVideoLogEventBuilder.Event.NO_CONTENT;
                    } else {
                        eventType = FullscreenVideoLogEventBuilder.Event.FAILED_REQUEST;
                    }
                    LogEventBuilder logBuilder = createEventBuilder(eventType).setErrorCode(reason);
                    if (exc != null) {
                        // When there is an exception, its text goes into the ad network error
                        // field.
                        logBuilder.setAdnwErrorCode(exc.toString());
                    }
                    LogEvent logEvent = logBuilder.build();
                    logRecorder.addEvent(logEvent);
                    logEvent(logEvent);
                    if (listener != null) {
                        listener.onFailedToLoad(mediaId, adUnitId, reason);
                    }
                }

                @Override
                public void onSuccess(HttpResponse response, AdServerRequestTask.AdvertisingInfoHolder holder) {
                    try {
                        // The advertising info is stored before parsing, so every event built from
                        // here on carries it.
                        FullscreenVideoAd.this.advertisingInfo = holder.getInfo();
                        loadAdConfig(response);
                    } catch (Exception exc) {
                        recordCrash(exc);
                        throw exc;
                    }
                }
            });
            task.execute(new Void[0]);
        } catch (Exception exc) {
            recordCrash(exc);
            throw exc;
        }
    }

    public void setListener(FullscreenVideoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOpened(RewardedVideoAdapter adapter) {
        // An open is reported only in LOADED, so one that arrives after onStarted has moved the
        // state to PLAY is ignored; nothing is logged for it.
        if (this.state != LoadState.LOADED) {
            return;
        }
        if (adapter != this.adapters.get(this.adIndex)) {
            return;
        }
        if (this.listener != null) {
            this.listener.onOpened(this.mediaId, this.adUnitId);
        }
    }

    @Override
    public void onFailedToPlay(RewardedVideoAdapter adapter, LorlevikErrorCode reason, String adNetworkErrorInfo, FullscreenVideoLogEventBuilder.ExtraCreativeInfo info) {
        try {
            // A play failure counts in LOADED or PLAY. The state returns to NOT_LOADED, but the
            // adapter list and adIndex are kept.
            if (this.state != LoadState.LOADED && this.state != LoadState.PLAY) {
                return;
            }
            if (adapter != this.adapters.get(this.adIndex)) {
                return;
            }

            this.state = LoadState.NOT_LOADED;

            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY)
                    .setCreative(adapter.getConfig()).setAdapter(adapter).setErrorCode(reason)
                    .setAdnwErrorCode(adNetworkErrorInfo).setExtraCreativeInfo(info).build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
            if (this.listener != null) {
                this.listener.onFailedToPlay(this.mediaId, this.adUnitId, reason);
            }
        } catch (Exception e1) {
            // Unlike the load and reward callbacks, this one records the crash without rethrowing
            // it.
            recordCrash(e1);
        }
    }

    private void loadAdConfig(HttpResponse adResponse) {
        // Collects every non-null rewarded video and video interstitial class name from the
        // AdNetwork enum, and hands the set to the parser.
        Set<String> loadedClasses = new HashSet<>();
        for (AdNetwork network : AdNetwork.values()) {
            if (network.getRewardedVideoClassName() != null) {
                loadedClasses.add(network.getRewardedVideoClassName());
            }
            if (network.getVideoInterstitialClassName() != null) {
                loadedClasses.add(network.getVideoInterstitialClassName());
            }
        }
        AdResponseParser adResponseParser = new AdResponseParser(this.settings, this.configs, loadedClasses);
        // Each creative the parser reports as unparsable is logged with its raw JSON and stack
        // trace under WRONG_CONFIGURATION.
        adResponseParser.setCreativeParseListener(new AdResponseParser.CreativeParseListener() {
            @Override
            public void onParseError(JSONObject jsonObject, Exception exc) {
                LogEventBuilder builder = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION);

                LogEvent logEvent = ((FullscreenVideoLogEventBuilder) builder)
                        .setCreativeJson(jsonObject)
                        .setStackTrace(Log.getStackTraceString(exc)).build();
                logRecorder.addEvent(logEvent);
                logEvent(logEvent);
            }
        });

        List<AdCreative> creatives;
        try {
            creatives = adResponseParser.parse(adResponse.getBody());
        } catch (JSONException e) {
            // A JSONException from the response body ends this load with WRONG_CONFIGURATION and
            // frees the state for another load.
            this.state = LoadState.NOT_LOADED;
            LogEvent logEvent = ((FullscreenVideoLogEventBuilder) createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION))
                    .setStackTrace(Log.getStackTraceString(e)).build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
            if (this.listener != null) {
                this.listener.onFailedToLoad(this.mediaId, this.adUnitId, LorlevikErrorCode.WRONG_CONFIGURATION);
                return;
            }
            return;
        }
        // A response with no usable creatives is treated as a configuration error, not as a
        // no-fill.
        if (creatives.size() == 0) {
            this.state = LoadState.NOT_LOADED;
            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION).build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
            if (this.listener != null) {
                this.listener.onFailedToLoad(this.mediaId, this.adUnitId, LorlevikErrorCode.WRONG_CONFIGURATION);
                return;
            }
            return;
        }
        // Cleared again when empty, so show and isReady then see no adapter list.
        this.adapters = createAdapters(creatives);
        // Reached when every adapter construction threw; each of those failures has already been
        // logged by createAdapters.
        if (this.adapters.size() == 0) {
            this.adapters = null;
            this.state = LoadState.NOT_LOADED;
            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_ADAPTERS)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION).build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
            if (this.listener != null) {
                this.listener.onFailedToLoad(this.mediaId, this.adUnitId, LorlevikErrorCode.WRONG_CONFIGURATION);
                return;
            }
            return;
        }

        // Starts the waterfall at the highest-priority adapter. REQUEST_LORLEVIK is recorded before
        // that adapter's own REQUEST_ADNW.
        this.adIndex = 0;
        RewardedVideoAdapter adapter = this.adapters.get(this.adIndex);
        LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_LORLEVIK)
                .setAdapter(adapter).setCreative(adapter.getConfig()).build();
        this.logRecorder.addEvent(logEvent);
        logEvent(logEvent);
        requestAdapter(this.adapters, this.adIndex);
    }

    /**
     * Checks first and then captures: the first call stores the hash, and each later call with
     * different settings throws unless DebugFlags.verifyHash is true.
     */
    public static void validateSettings(FullscreenVideoSettings settings) {
        verifySettingsHash(settings);
        captureSettingsHash(settings);
    }

    private void logEvent(LogEvent logEvent) {
        // Events are recorded whatever the mode; this method only mirrors them to the Android log
        // in debug mode.
        if (!isDebugMode()) {
            return;
        }
        Log.d("[LorlevikSDK]", logEvent.logMessage());
    }

    public boolean isReady() {
        try {
            if (this.adapters == null) {
                return false;
            }
            // Returns the current adapter's own loaded flag, not this object's state.
            return this.adapters.get(this.adIndex).isLoaded();
        } catch (Exception exc) {
            recordCrash(exc);
            throw exc;
        }
    }

    @Override
    public void onStarted(RewardedVideoAdapter adapter) {
        try {
            // Moving to PLAY here is what allows onRewarded, onClicked and onClosed to take
            // effect.
            if (this.state != LoadState.LOADED) {
                return;
            }
            if (adapter != this.adapters.get(this.adIndex)) {
                return;
            }
            this.state = LoadState.PLAY;
            // Only ADNW creatives send their tracking URL when playback starts.
            if (adapter.getConfig().getType() == AdCreative.AdType.ADNW) {
                new AdEventTracker().sendTrackingEvent(adapter.getConfig().getTrackingUrl());
            }
            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.START)
                    .setCreative(adapter.getConfig()).setAdapter(adapter).build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
            if (this.listener != null) {
                this.listener.onStarted(this.mediaId, this.adUnitId);
            }
        } catch (Exception e1) {
            // The crash is recorded but not rethrown.
            recordCrash(e1);
        }
    }

    @Override
    public void onClicked(RewardedVideoAdapter adapter) {
        try {
            // A click is only logged as CLICK; the listener has no click callback.
            if (this.state != LoadState.PLAY) {
                return;
            }
            if (adapter != this.adapters.get(this.adIndex)) {
                return;
            }

            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CLICK)
                    .setCreative(adapter.getConfig()).setAdapter(adapter).build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
        } catch (Exception e1) {
            recordCrash(e1);
        }
    }

    @Override
    public void onClosed(RewardedVideoAdapter adapter) {
        try {
            if (this.state != LoadState.PLAY) {
                return;
            }
            if (adapter != this.adapters.get(this.adIndex)) {
                return;
            }
            // Closing returns the state to NOT_LOADED so load can run again. The old adapter list
            // and adIndex stay until the next response replaces them.
            this.state = LoadState.NOT_LOADED;
            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CLOSE)
                    .setCreative(adapter.getConfig()).setAdapter(adapter).build();
            this.logRecorder.addEvent(logEvent);
            logEvent(logEvent);
            if (this.listener != null) {
                this.listener.onClosed(this.mediaId, this.adUnitId);
            }
        } catch (Exception e1) {
            recordCrash(e1);
            throw e1;
        }
    }
}
