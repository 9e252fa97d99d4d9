/*
 * The contract each network's rewarded video adapter fulfils. The SDK builds the adapter with the
 * server parameters, flags, listener and targeting. It then calls load and, once loaded, show,
 * both with an activity. The adapter reports every stage back through the Listener, passing
 * itself, so one listener can tell several adapters apart.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;

import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

/**
 * Base of the per-network rewarded video adapters. A subclass named jp.lorlevik.mediation.&lt;class
 * name from the ad server&gt; is built by reflection with the constructor signature below, and
 * reports through the listener it is given.
 */
public abstract class LorlevikRewardedVideoCustomEvent {

    /**
     * Adapter-to-SDK callbacks. The failure callbacks also carry an error code, a message and
     * extra creative info for logging.
     */
    public interface Listener {
        void onLoaded(LorlevikRewardedVideoCustomEvent customEvent);

        void onFailedToLoad(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode,
                String message, FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo);

        void onOpened(LorlevikRewardedVideoCustomEvent customEvent);

        void onStarted(LorlevikRewardedVideoCustomEvent customEvent);

        void onClosed(LorlevikRewardedVideoCustomEvent customEvent);

        void onFailedToPlay(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode,
                String message, FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo);

        void onClicked(LorlevikRewardedVideoCustomEvent customEvent);

        /**
         * Signals that the user earned the reward.
         */
        void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent);
    }

    /**
     * The server parameters given at construction; load receives a parameter map again separately.
     */
    protected final Map<String, String> parameters;
    protected final Boolean isTestMode;
    protected final Boolean isDebugMode;
    protected final Listener listener;
    protected final LorlevikAdRequestTargeting targeting;

    /**
     * The activity is not stored here, and subclasses receive one again in load and show.
     */
    protected LorlevikRewardedVideoCustomEvent(Map<String, String> parameters, Activity activity, Boolean isTestMode,
            Boolean isDebugMode, Listener listener, LorlevikAdRequestTargeting targeting) {
        this.parameters = parameters;
        this.isTestMode = isTestMode;
        this.isDebugMode = isDebugMode;
        this.listener = listener;
        this.targeting = targeting;
    }

    public abstract String getName();

    public abstract String getSdkVersion();

    /**
     * Lets the SDK ask the adapter for its current load state.
     */
    public abstract AdnetworkStatus loadStatus();

    public abstract void load(Map<String, String> parameters, Activity activity);

    public abstract void show(Activity activity);
}
