/*
 * Wraps one mediation network's rewarded-video custom event, which is created by reflection, and
 * relays its events to a RewardedVideoCallback under a small state machine. loadAd moves the state
 * to LOADING and may post a timeout on the Handler. Whichever comes first, a load result or the
 * timeout, moves the state to LOADED or NOT_LOADED and is forwarded; anything later is dropped.
 * show moves LOADED to PLAY, and open, start, close, play-failure and click events are forwarded
 * only in PLAY, while reward events are forwarded in every state.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

public class RewardedVideoAdapter implements LorlevikRewardedVideoCustomEvent.Listener {

    /**
     * アダプタのクラス名ごとのロードタイムアウト時間（ミリ秒）を設定します。
     */
    final static Map<String, Integer> timeoutMsByNetwork = Collections.unmodifiableMap(new HashMap<String, Integer>() {{
        // Looked up by config.getClassName(); a network whose class name is absent gets no
        // timeout, so its load waits only on the custom event.
        put(AdNetwork.PANGLE.getRewardedVideoClassName(), 15000);
        put(AdNetwork.FIVE.getRewardedVideoClassName(), 15000);
        put(AdNetwork.NEND.getRewardedVideoClassName(), 15000);
        put(AdNetwork.APP_LOVIN.getRewardedVideoClassName(), 15000);
        put(AdNetwork.TAPJOY.getRewardedVideoClassName(), 15000);
        put(AdNetwork.MAIO.getRewardedVideoClassName(), 3000);
        put(AdNetwork.UNITY_ADS.getRewardedVideoClassName(), 5000);
        put(AdNetwork.AD_COLONY.getRewardedVideoClassName(), 3000);
        put(AdNetwork.AMOAD.getRewardedVideoClassName(), 15000);
    }});

    interface RewardedVideoCallback {
        void onLoaded(RewardedVideoAdapter adapter);

        void onFailedToLoad(RewardedVideoAdapter adapter,
                             LorlevikErrorCode errorCode, String message,
                             FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo);

        void onOpened(RewardedVideoAdapter adapter);

        void onStarted(RewardedVideoAdapter adapter);

        void onClosed(RewardedVideoAdapter adapter);

        void onFailedToPlay(RewardedVideoAdapter adapter,
                             LorlevikErrorCode errorCode, String message,
                             FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo);

        void onClicked(RewardedVideoAdapter adapter);

        void onRewarded(RewardedVideoAdapter adapter);
    }

    /**
     * NOT_LOADED or any state goes to LOADING on loadAd; LOADING goes to LOADED or NOT_LOADED on
     * the first load result or the timeout; LOADED goes to PLAY on show. Only a new loadAd moves
     * the state out of PLAY.
     */
    enum LoadState {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY,
    }

    enum TimeoutError {
        LORLEVIK_TIMEOUT,
    }

    private final LorlevikRewardedVideoCustomEvent customEvent;
    private final AdCreative config;
    private final RewardedVideoCallback callback;
    /**
     * Runs the timeout task; the convenience constructor uses new Handler(), which binds to the
     * looper of the constructing thread, so that thread needs a looper.
     */
    private final Handler handler;

    private LoadState state;
    /**
     * Replaced on each loadAd that has a timeout; onLoaded and onFailedToLoad cancel whichever
     * task is current.
     */
    private TimeoutTask timeoutTask;

    RewardedVideoAdapter(AdCreative config, Activity activity, Boolean isTestMode,
                         Boolean isEea, final RewardedVideoCallback callback,
                         LorlevikAdRequestTargeting targeting)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        this(config, activity, isTestMode, isEea,
                callback, targeting, new Handler(), LoadState.NOT_LOADED
        );
    }

    RewardedVideoAdapter(AdCreative config, Activity activity, Boolean isTestMode,
                         Boolean isEea, final RewardedVideoCallback callback,
                         LorlevikAdRequestTargeting targeting,
                         Handler handler, LoadState state)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        // Reflection runs first and receives this adapter as the listener, so a class-lookup or
        // constructor failure aborts construction before any field is assigned.
        this.customEvent = createCustomEvent(config, activity, isTestMode, isEea, this, targeting);

        this.config = config;
        this.callback = callback;
        this.handler = handler;
        this.state = state;
    }

    /**
     * The class "jp.lorlevik.mediation." + getClassName() must subclass
     * LorlevikRewardedVideoCustomEvent, or asSubclass throws ClassCastException. It must also have a
     * public constructor with exactly these six parameter types, or NoSuchMethodException is
     * thrown. Exceptions thrown inside that constructor arrive wrapped in
     * InvocationTargetException.
     */
    static LorlevikRewardedVideoCustomEvent createCustomEvent(
            AdCreative config, Activity activity, Boolean isTestMode,
            Boolean isSandbox, LorlevikRewardedVideoCustomEvent.Listener listener,
            LorlevikAdRequestTargeting targeting)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        // The simple class name from the config is resolved only inside the jp.lorlevik.mediation
        // package.
        Class<?> classObject = Class.forName(
                "jp.lorlevik.mediation." + config.getClassName()
        );
        Class<? extends LorlevikRewardedVideoCustomEvent> customEventClass =
                classObject.asSubclass(LorlevikRewardedVideoCustomEvent.class);
        Constructor<? extends LorlevikRewardedVideoCustomEvent> constructor =
                customEventClass.getConstructor(Map.class, Activity.class,
                        Boolean.class, Boolean.class,
                        LorlevikRewardedVideoCustomEvent.Listener.class,
                        LorlevikAdRequestTargeting.class
                );
        return constructor.newInstance(config.getParameters(), activity, isTestMode,
                isSandbox, listener, targeting
        );
    }

    AdCreative getConfig() {
        return config;
    }

    public String getAdapterName() {
        return customEvent.getName();
    }

    public String getSdkVersion() {
        return customEvent.getSdkVersion();
    }

    @Override
    public void onLoaded(LorlevikRewardedVideoCustomEvent adapter) {
        // Cancelling the pending timeout keeps it from also reporting a failure later.
        if (hasTimeout()) {
            handler.removeCallbacks(timeoutTask);
        }
        // A result that arrives after the timeout, or with no load pending, finds the state not
        // LOADING and is dropped.
        if (state == LoadState.LOADING) {
            state = LoadState.LOADED;
            callback.onLoaded(this);
        }
    }

    @Override
    public void onFailedToLoad(LorlevikRewardedVideoCustomEvent adapter,
                               LorlevikErrorCode errorCode, String message,
                               FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo) {
        if (hasTimeout()) {
            handler.removeCallbacks(timeoutTask);
        }
        // Returning to NOT_LOADED lets the caller retry with loadAd.
        if (state == LoadState.LOADING) {
            state = LoadState.NOT_LOADED;
            callback.onFailedToLoad(this, errorCode, message, extraInfo);
        }
    }

    @Override
    public void onOpened(LorlevikRewardedVideoCustomEvent adapter) {
        // Playback events that arrive outside PLAY are ignored.
        if (state == LoadState.PLAY) {
            callback.onOpened(this);
        }
    }

    @Override
    public void onStarted(LorlevikRewardedVideoCustomEvent adapter) {
        if (state == LoadState.PLAY) {
            callback.onStarted(this);
        }
    }

    @Override
    public void onClosed(LorlevikRewardedVideoCustomEvent adapter) {
        if (state == LoadState.PLAY) {
            callback.onClosed(this);
        }
    }

    @Override
    public void onFailedToPlay(LorlevikRewardedVideoCustomEvent adapter,
                               LorlevikErrorCode errorCode, String message,
                               FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo) {
        if (state == LoadState.PLAY) {
            callback.onFailedToPlay(this, errorCode, message, extraInfo);
        }
    }

    @Override
    public void onClicked(LorlevikRewardedVideoCustomEvent lorlevikRewardedVideoCustomEvent) {
        if (state == LoadState.PLAY) {
            callback.onClicked(this);
        }
    }

    @Override
    public void onShouledReward(LorlevikRewardedVideoCustomEvent lorlevikRewardedVideoCustomEvent) {
        // No state check: a reward is forwarded whenever the custom event reports one.
        callback.onRewarded(this);
    }

    /**
     * Asks the custom event directly, so the answer can differ from the adapter's own state, for
     * example after the timeout has already moved it to NOT_LOADED.
     */
    boolean isLoaded() {
        return customEvent.loadStatus() == AdnetworkStatus.LOADED;
    }

    void loadAd(Activity activity) {
        if (hasTimeout()) {
            timeoutTask = new TimeoutTask(
                    new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty()
            );
            // get cannot return null here because hasTimeout just confirmed the key; for the MAIO
            // class name the task fires after 3000 ms.
            handler.postDelayed(timeoutTask, timeoutMsByNetwork.get(config.getClassName()));
        }

        // The state is set before load, so a result the custom event reports synchronously inside
        // load is still accepted.
        state = LoadState.LOADING;
        customEvent.load(config.getParameters(), activity);
    }

    void show(Activity activity) {
        // show is ignored unless a load has succeeded; afterwards the state stays PLAY, so a
        // second show does nothing until another load completes.
        if (state == LoadState.LOADED) {
            state = LoadState.PLAY;
            customEvent.show(activity);
        }
    }

    private Boolean hasTimeout() {
        return timeoutMsByNetwork.containsKey(config.getClassName());
    }

    class TimeoutTask implements Runnable {

        /**
         * loadAd always passes an ExtraCreativeInfoEmpty, so a timeout failure carries that empty
         * info.
         */
        private final FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo;

        public TimeoutTask(FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo) {
            this.extraInfo = extraInfo;
        }

        @Override
        public void run() {
            // Fires only if no load result has arrived yet. It reports CONNECTION_TIMEOUT with the
            // message "LORLEVIK_TIMEOUT", which is the enum constant's name.
            if (state == LoadState.LOADING) {
                state = LoadState.NOT_LOADED;
                callback.onFailedToLoad(RewardedVideoAdapter.this,
                        LorlevikErrorCode.CONNECTION_TIMEOUT,
                        TimeoutError.LORLEVIK_TIMEOUT.toString(), extraInfo
                );
            }
        }
    }
}
