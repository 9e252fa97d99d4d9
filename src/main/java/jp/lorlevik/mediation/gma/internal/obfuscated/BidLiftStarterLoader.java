/*
 * Loads and shows a rewarded video through BidLiftRewardedVideoStarter as a GMA
 * MediationRewardedAd. The ids come from the three-part "parameter" server string parsed in the
 * constructor. load() creates the starter with targeting, settings and the SDK's log-event
 * singletons, then starts loading with the Activity. A listener relays each starter event through
 * AdEventDispatcher. onLoad stores the reward callback that GMA returns, and the show, play and
 * reward events depend on it.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Locale;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoStarter;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoStarter;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * This class is able to do following things.
 * - load BidLiftStarter ads.
 * - show the ads.
 */
public class BidLiftStarterLoader implements MediationRewardedAd {

    public final MediationRewardedAdConfiguration adConfig;
    public final MediationAdLoadCallback loadCallback;
    public final AdEventDispatcher eventDispatcher;
    /**
     * Null until load() passes validation and builds it; showAd checks this before use.
     */
    public BidLiftRewardedVideoStarter starter;
    /**
     * Null when the server parameter does not hold exactly three comma-separated values, which
     * makes load() fail at once.
     */
    public LorlevikSlotParams slotParams;
    /**
     * Assigned in onLoad from GMA's onSuccess result; before that, the dispatcher ignores the
     * events passed to it.
     */
    public MediationRewardedAdCallback rewardCallback;

    /**
     * @param loadCallback provides a way to deliver ad-loading result to caller.
     */
    public BidLiftStarterLoader(
        final MediationRewardedAdConfiguration adConfig,
        final MediationAdLoadCallback loadCallback) {
        this.adConfig = adConfig;
        this.loadCallback = loadCallback;
        // Parsed eagerly so that load() can reject a bad parameter with a single null check.
        this.slotParams = LorlevikAdHelper.parseSlotParams(adConfig.getServerParameters().getString("parameter"));
        this.eventDispatcher = new AdEventDispatcher(this);
    }

    public void load() {
        if (slotParams == null) {
            // The failure goes straight to GMA, and no starter is created for this instance.
            this.loadCallback.onFailure("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }

        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(adConfig);
        // Throws IllegalArgumentException out of load() when the configured context is not an
        // Activity.
        final Activity activity = LorlevikAdHelper.toActivity(adConfig.getContext());
        adConfig.getMediationExtras().setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
        // A "settings" parcelable in the extras wins; otherwise the settings come from the
        // configuration's test flag.
        LorlevikRewardedVideoSettings settings = LorlevikAdHelper.buildRewardedSettings(adConfig);

        BidLiftFullscreenVideoStarter.Listener listener = new BidLiftFullscreenVideoStarter.Listener() {
            @Override
            public void onLoad() {
                // This SDK names the success event onLoad; it is the point at which the reward
                // callback becomes available.
                rewardCallback = eventDispatcher.createRewardCallback(loadCallback);
            }

            @Override
            public void onFailedToLoad(String bidLiftId, LorlevikErrorCode error) {
                // Builds the message from the parsed slot ids because the listener passes only a
                // bid-lift id and the error.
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
                // Uses the same format as the load failure, with code 5 rendered as
                // "LorlevikErrorCode: 5" in any locale.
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

        // Unlike the optimizer path, targeting is fixed here at construction. The log-event
        // provider and recorder are obtained from the application context instead of the Activity.
        starter = new BidLiftRewardedVideoStarter(
            slotParams.getGroupId(),
            slotParams.getUnitId(),
            slotParams.getBidLiftId(),
            listener,
            settings,
            targeting,
            LogEventDataProvider.getInstance(activity.getApplicationContext()),
            LogEventRecorder.getInstance(activity.getApplicationContext())
        );
        // Loading takes only the Activity because targeting was already passed to the constructor.
        starter.load(activity);
    }

    /**
     * Intend to be called by GMA mediation call.
     */
    @Override
    public void showAd(final Context context) {
        // Shows only when load() created the starter and the starter reports a finished load;
        // otherwise it reports a not-ready message.
        if (starter != null && starter.isAdLoaded()) {
            starter.show(context);
            Log.d("RewardedStarter", "lorlevik rewarded video is shown by bid lift");
        } else {
            final String message = String.format(
                Locale.ROOT,
                "failed to show. reward video not ready yet. groupID: %s, unitID: %s",
                slotParams.getGroupId(),
                slotParams.getUnitId()
            );
            // Reports through the callback stored in onLoad, so a show attempt is expected only
            // after a successful load.
            this.rewardCallback.onAdFailedToShow(message);
        }
    }
}
