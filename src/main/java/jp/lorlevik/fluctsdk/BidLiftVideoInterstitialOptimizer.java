/*
 * Fixes the settings to the video interstitial type; loading, showing and the Listener all come
 * from BidLiftFullscreenVideoOptimizer.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;

/**
 * Bid-lift VideoInterstitial ad whose targeting is given at load time.
 */
public class BidLiftVideoInterstitialOptimizer extends BidLiftFullscreenVideoOptimizer {
    public BidLiftVideoInterstitialOptimizer(String groupId, String unitId, String bidLiftId, Listener listener,
            LorlevikVideoInterstitialSettings settings, Activity activity) {
        super(groupId, unitId, bidLiftId, listener, settings, activity);
    }
}
