/*
 * Video interstitial form of BidLiftFullscreenVideoStarter that differs only in requiring
 * LorlevikVideoInterstitialSettings. Every argument is passed to the base unchanged, and loading,
 * showing and the Listener come from it.
 */
package jp.lorlevik.fluctsdk;

import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * Bid-lift VideoInterstitial ad whose targeting and log-event objects are fixed at construction.
 */
public class BidLiftVideoInterstitialStarter extends BidLiftFullscreenVideoStarter {
    public BidLiftVideoInterstitialStarter(String groupId, String unitId, String bidLiftId, Listener listener,
            LorlevikVideoInterstitialSettings settings, LorlevikAdRequestTargeting targeting,
            LogEventDataProvider dataProvider, LogEventRecorder recorder) {
        super(groupId, unitId, bidLiftId, listener, settings, targeting, dataProvider, recorder);
    }
}
