/*
 * Fixes the settings to the rewarded video type; loading, showing and the Listener all come from
 * BidLiftFullscreenVideoOptimizer.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;

/**
 * Bid-lift RewardedVideo ad whose targeting is given at load time.
 */
public class BidLiftRewardedVideoOptimizer extends BidLiftFullscreenVideoOptimizer {
    public BidLiftRewardedVideoOptimizer(String groupId, String unitId, String bidLiftId, Listener listener,
            LorlevikRewardedVideoSettings settings, Activity activity) {
        super(groupId, unitId, bidLiftId, listener, settings, activity);
    }
}
