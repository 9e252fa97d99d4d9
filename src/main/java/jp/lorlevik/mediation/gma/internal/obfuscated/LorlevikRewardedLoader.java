/*
 * Loads and shows a rewarded video for a two-part group/unit id through LorlevikRewardedVideo. The
 * class is both the GMA MediationRewardedAd and the SDK listener. load() validates the ids,
 * resolves the Activity, obtains the video object, registers itself as listener and requests an
 * ad. The SDK's callbacks then come back into this object and are passed to AdEventDispatcher.
 * rewardCallback is set only in onLoaded, and the show, play and reward events are routed through
 * it.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * This class is able to do following things for LorlevikSlotIds.
 * - load RewardedVideo ads.
 * - show the ads.
 */
public class LorlevikRewardedLoader implements MediationRewardedAd, LorlevikRewardedVideo.Listener {

    public final MediationRewardedAdConfiguration adConfig;
    public final MediationAdLoadCallback loadCallback;
    public final AdEventDispatcher eventDispatcher;
    /**
     * Null when the "parameter" server string does not split into exactly two parts; load() then
     * reports INVALID_SERVER_PARAMETER.
     */
    public LorlevikSlotIds slotIds;
    public LorlevikRewardedVideo rewardedVideo;
    /**
     * Null until onLoaded; the dispatcher drops events while it is null.
     */
    public MediationRewardedAdCallback rewardCallback;

    /**
     * @param loadCallback provides a way to deliver ad-loading result to caller.
     */
    public LorlevikRewardedLoader(final MediationRewardedAdConfiguration adConfig, final MediationAdLoadCallback loadCallback) {
        this.adConfig = adConfig;
        this.loadCallback = loadCallback;
        // For example "g1,u1" gives group g1 and unit u1.
        this.slotIds = LorlevikAdHelper.parseSlotIds(adConfig.getServerParameters().getString("parameter"));
        this.eventDispatcher = new AdEventDispatcher(this);
    }

    public void load() {
        if (slotIds == null) {
            this.loadCallback.onFailure(
                    "LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER
            );
            return;
        }
        // Targeting is built before the Activity check, so a bad context still reads the extras
        // first.
        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(adConfig);
        // toActivity throws IllegalArgumentException for a context that is not an Activity; that
        // error is reported through the load callback.
        final Activity activity;
        try {
            activity = LorlevikAdHelper.toActivity(adConfig.getContext());
        } catch (IllegalArgumentException e) {
            this.loadCallback.onFailure("failed to load. " + e.getMessage());
            return;
        }
        adConfig.getMediationExtras().setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
        LorlevikRewardedVideoSettings settings = LorlevikAdHelper.buildRewardedSettings(adConfig);
        // Gets the video object for these group and unit ids, bound to this Activity and settings.
        rewardedVideo = LorlevikRewardedVideo.getInstance(slotIds.getGroupId(), slotIds.getUnitId(), activity, settings);
        // The listener is registered before loadAd so that load results reach this object.
        rewardedVideo.setListener(this);
        rewardedVideo.loadAd(targeting);
    }

    /**
     * Intend to be called by GMA mediation call.
     */
    @Override
    public void showAd(final Context context) {
        // Requires a video from a validated load() and a finished load. show() takes no context,
        // so the context passed in is unused on this path.
        if (rewardedVideo != null && rewardedVideo.isAdLoaded()) {
            rewardedVideo.show();
            Log.d("RewardedLoader", "lorlevik rewarded video is shown by custom event");
        } else {
            final String message = String.format(
                    Locale.ROOT,
                    "failed to show. reward video not ready yet. groupID: %s, unitID: %s",
                    slotIds.getGroupId(),
                    slotIds.getUnitId()
            );
            // Sends the not-ready message to the callback obtained in onLoaded.
            this.rewardCallback.onAdFailedToShow(message);
        }
    }

    @Override
    public void onLoaded(String groupId, String unitId) {
        // Stores the callback GMA returns from onSuccess for all later playback events.
        this.rewardCallback = eventDispatcher.createRewardCallback(loadCallback);
    }

    @Override
    public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode error) {
        // Uses the group and unit ids reported by the SDK; unit "u1" in group "g1" with code 2
        // gives "failed to load. groupID: g1, unitID: u1, LorlevikErrorCode: 2".
        final String message = String.format(
                Locale.ROOT,
                "failed to load. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                groupId,
                unitId,
                error.getCode()
        );
        eventDispatcher.notifyLoadFailed(loadCallback, message);
    }

    @Override
    public void onStarted(String s, String s1) {
        // Start leads to onVideoStart and an impression report through the dispatcher.
        this.eventDispatcher.notifyStarted(this.rewardCallback);
    }

    @Override
    public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode error) {
        // Same format as the load failure, but passed to the reward callback instead of
        // loadCallback.
        final String message = String.format(
                Locale.ROOT,
                "failed to play. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                groupId,
                unitId,
                error.getCode()
        );
        eventDispatcher.notifyPlayFailed(this.rewardCallback, message);
    }

    @Override
    public void onClosed(String s, String s1) {
        this.eventDispatcher.notifyClosed(this.rewardCallback);
    }

    @Override
    public void onShouldReward(String s, String s1) {
        // Reward leads to onVideoComplete followed by onUserEarnedReward through the dispatcher.
        this.eventDispatcher.notifyShouldReward(this.rewardCallback);
    }

    @Override
    public void onOpened(String s, String s1) {
        this.eventDispatcher.notifyOpened(this.rewardCallback);
    }
}
