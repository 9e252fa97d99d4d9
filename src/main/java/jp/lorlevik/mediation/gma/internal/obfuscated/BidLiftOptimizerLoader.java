/*
 * Loads and shows a rewarded video through BidLiftRewardedVideoOptimizer as a GMA
 * MediationRewardedAd. The constructor parses the "parameter" server string into group, unit and
 * bid-lift ids. load() then builds targeting, an Activity and settings from the ad configuration
 * and creates the optimizer with a listener. That listener forwards every SDK event to
 * AdEventDispatcher. The reward callback exists only after onLoaded, so load() must run before
 * showAd, and events earlier than onLoaded are dropped by the dispatcher.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Locale;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * This class is able to do following things.
 * - load BidLiftOptimizer ads.
 * - show the ads.
 */
public class BidLiftOptimizerLoader implements MediationRewardedAd {

    public final MediationRewardedAdConfiguration adConfig;
    public final MediationAdLoadCallback loadCallback;
    public final AdEventDispatcher eventDispatcher;
    /**
     * Holds the group, unit and bid-lift ids, or null when the parameter string does not split
     * into exactly three comma-separated parts.
     */
    public LorlevikSlotParams slotParams;
    public BidLiftRewardedVideoOptimizer optimizer;
    /**
     * Stays null until onLoaded stores the callback returned by GMA; every later event is routed
     * through it.
     */
    public MediationRewardedAdCallback rewardCallback;

    /**
     * @param loadCallback provides a way to deliver ad-loading result to caller.
     */
    public BidLiftOptimizerLoader(final MediationRewardedAdConfiguration adConfig, final MediationAdLoadCallback loadCallback) {
        this.adConfig = adConfig;
        this.loadCallback = loadCallback;
        // For example, "g1,u1,b1" gives three ids, while "g1,u1" gives null and makes load() fail.
        this.slotParams = LorlevikAdHelper.parseSlotParams(adConfig.getServerParameters().getString("parameter"));
        this.eventDispatcher = new AdEventDispatcher(this);
    }

    public void load() {
        // Stops before any SDK object is built and reports the bad server parameter as the load
        // failure.
        if (slotParams == null) {
            this.loadCallback.onFailure(
                    "LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER
            );
            return;
        }

        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(adConfig);
        // The context must be an Activity; otherwise toActivity throws IllegalArgumentException,
        // which is not caught here and leaves load().
        final Activity activity = LorlevikAdHelper.toActivity(adConfig.getContext());
        // Sets the SDK class loader on the extras so that parcelables of SDK types stored there
        // can be read back.
        adConfig.getMediationExtras().setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
        LorlevikRewardedVideoSettings settings = LorlevikAdHelper.buildRewardedSettings(adConfig);

        BidLiftFullscreenVideoOptimizer.Listener listener = new BidLiftFullscreenVideoOptimizer.Listener() {
            @Override
            public void onLoaded() {
                // GMA's onSuccess returns the callback for show-time events; keeping it here is
                // what lets the handlers below reach GMA.
                rewardCallback = eventDispatcher.createRewardCallback(loadCallback);
            }

            @Override
            public void onFailedToLoad(String bidLiftId, LorlevikErrorCode error) {
                // Locale.ROOT keeps the digits ASCII on any device; group "g1", unit "u1" and code
                // 5 give "failed to load. groupID: g1, unitID: u1, LorlevikErrorCode: 5".
                final String message = String.format(
                        Locale.ROOT,
                        "failed to load. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                        slotParams.getGroupId(),
                        slotParams.getUnitId(),
                        error.getCode()
                );
                eventDispatcher.notifyLoadFailed(loadCallback, message);
            }

            @Override
            public void onStarted() {
                eventDispatcher.notifyStarted(rewardCallback);
            }

            @Override
            public void onFailedToPlay(String bidLiftId, LorlevikErrorCode error) {
                final String message = String.format(
                        Locale.ROOT,
                        "failed to play. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                        slotParams.getGroupId(),
                        slotParams.getUnitId(),
                        error.getCode()
                );
                eventDispatcher.notifyPlayFailed(rewardCallback, message);
            }

            @Override
            public void onOpened() {
                eventDispatcher.notifyOpened(rewardCallback);
            }

            @Override
            public void onShouldReward() {
                eventDispatcher.notifyShouldReward(rewardCallback);
            }

            @Override
            public void onClicked() {
                eventDispatcher.notifyClicked(rewardCallback);
            }

            @Override
            public void onClosed() {
                eventDispatcher.notifyClosed(rewardCallback);
            }
        };

        // The optimizer takes the listener at construction, so every result of the load below
        // reaches the handlers above.
        this.optimizer = new BidLiftRewardedVideoOptimizer(
                slotParams.getGroupId(),
                slotParams.getUnitId(),
                slotParams.getBidLiftId(),
                listener,
                settings,
                activity
        );
        // Load results arrive asynchronously through the listener rather than as a return value.
        this.optimizer.load(activity, targeting);
    }

    /**
     * Intend to be called by GMA mediation call.
     */
    @Override
    public void showAd(final Context context) {
        // Showing needs both a created optimizer (load() got past validation) and a finished load.
        if (optimizer != null && optimizer.isAdLoaded()) {
            optimizer.show(context);
            Log.d("RewardedOptimizer", "lorlevik rewarded video is shown by bid lift");
        } else {
            final String message = String.format(
                    Locale.ROOT,
                    "failed to show. reward video not ready yet. groupID: %s, unitID: %s",
                    slotParams.getGroupId(),
                    slotParams.getUnitId()
            );
            // The not-ready message goes to the callback stored in onLoaded, not to loadCallback.
            this.rewardCallback.onAdFailedToShow(message);
        }
    }
}
