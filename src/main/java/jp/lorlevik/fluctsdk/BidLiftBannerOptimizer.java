/*
 * Wraps a BidLiftBannerStarter that always requests with null targeting and passes its listener
 * straight through.
 */
package jp.lorlevik.fluctsdk;

import android.content.Context;

/**
 * Bid-lift banner whose requests carry no targeting: otherwise a BidLiftBannerStarter.
 */
public class BidLiftBannerOptimizer {

    /**
     * Adds nothing to the starter's listener, so any implementation of it can be handed to the
     * starter unchanged.
     */
    public interface Listener extends BidLiftBannerStarter.Listener {
    }

    private final BidLiftBannerStarter starter;

    public BidLiftBannerOptimizer(String groupId, String unitId, String bidLiftId, Listener listener) {
        starter = new BidLiftBannerStarter(groupId, unitId, bidLiftId, listener);
    }

    /** width and height are in dp. */
    public void request(int width, int height, Context context) {
        starter.request(width, height, context, null);
    }
}
