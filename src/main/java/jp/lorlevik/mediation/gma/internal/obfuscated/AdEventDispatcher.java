/*
 * Forwards ad lifecycle events from the loaders to Google Mobile Ads mediation callbacks. A loader
 * creates one dispatcher with itself as owner. On a successful load, createRewardCallback hands
 * that owner to loadCallback.onSuccess and returns the reward callback. The loader then passes
 * that callback back into each notify method. Every notify method except notifyLoadFailed returns
 * silently on a null callback, so playback events that arrive before a successful load are
 * dropped.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import app.rewarded.Metadata;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;

public class AdEventDispatcher {
    /**
     * The loader that created this dispatcher; it is the ad object reported to GMA on success.
     */
    public final MediationRewardedAd owner;

    public AdEventDispatcher(final MediationRewardedAd owner) {
        this.owner = owner;
    }

    /**
     * Unlike the other notify methods, this one does not check loadCallback for null.
     */
    public void notifyLoadFailed(
            final MediationAdLoadCallback loadCallback,
            final String message
    ) {
        loadCallback.onFailure(message);
    }

    public MediationRewardedAdCallback createRewardCallback(MediationAdLoadCallback loadCallback) {
        // Passes the owning loader to loadCallback.onSuccess and casts the result to MediationRewardedAdCallback.
        return (MediationRewardedAdCallback) loadCallback.onSuccess(owner);
    }

    public void notifyStarted(final MediationRewardedAdCallback rewardCallback) {
        if (rewardCallback == null) return;
        // One start event calls onVideoStart and then reportAdImpression.
        rewardCallback.onVideoStart();
        rewardCallback.reportAdImpression();
    }

    public void notifyPlayFailed(
        final MediationRewardedAdCallback rewardCallback,
        final String message
    ) {
        if (rewardCallback == null) return;
        rewardCallback.onAdFailedToShow(message);
    }

    public void notifyOpened(final MediationRewardedAdCallback rewardCallback) {
        if (rewardCallback == null) return;
        rewardCallback.onAdOpened();
    }

    public void notifyClicked(final MediationRewardedAdCallback rewardCallback) {
        if (rewardCallback == null) return;
        rewardCallback.reportAdClicked();
    }

    public void notifyClosed(final MediationRewardedAdCallback rewardCallback) {
        if (rewardCallback == null) return;
        rewardCallback.onAdClosed();
    }

    public void notifyShouldReward(final MediationRewardedAdCallback callback) {
        if (callback == null) return;
        // One reward event calls onVideoComplete and then onUserEarnedReward.
        callback.onVideoComplete();
        callback.onUserEarnedReward(Metadata.EMPTY);
    }
}
