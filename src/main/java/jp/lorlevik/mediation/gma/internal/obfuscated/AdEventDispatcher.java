package jp.lorlevik.mediation.gma.internal.obfuscated;

import app.rewarded.b_2;

import x4.e_2;
import x4.v_2;
import x4.w_2;

/**
 * Forwards SDK events to a reward callback. Every notify method except notifyLoadFailed does
 * nothing while that callback is null.
 */
public class AdEventDispatcher {
    public final v_2 owner;

    public AdEventDispatcher(final v_2 owner) {
        this.owner = owner;
    }

    public void notifyLoadFailed(
            final e_2 loadCallback,
            final String message
    ) {
        loadCallback.c(message);
    }

    public w_2 createRewardCallback(e_2 loadCallback) {
        // Passes the owning loader to loadCallback.a and casts the result to w_2.
        return (w_2) loadCallback.a(owner);
    }

    public void notifyStarted(final w_2 rewardCallback) {
        if (rewardCallback == null) return;
        // One start event calls f and then h.
        rewardCallback.f();
        rewardCallback.h();
    }

    public void notifyPlayFailed(
        final w_2 rewardCallback,
        final String message
    ) {
        if (rewardCallback == null) return;
        rewardCallback.e(message);
    }

    public void notifyOpened(final w_2 rewardCallback) {
        if (rewardCallback == null) return;
        rewardCallback.d();
    }

    public void notifyClicked(final w_2 rewardCallback) {
        if (rewardCallback == null) return;
        rewardCallback.i();
    }

    public void notifyClosed(final w_2 rewardCallback) {
        if (rewardCallback == null) return;
        rewardCallback.g();
    }

    public void notifyShouldReward(final w_2 callback) {
        if (callback == null) return;
        // One reward event calls c and then b.
        callback.c();
        callback.b(b_2.a);
    }
}
