/*
 * Requests bid-lift banners: each call to request builds and loads a fresh LorlevikAdView and
 * passes the view to the listener only once it has loaded. The starter keeps no reference to the
 * views it creates, so the caller owns a view from onLoaded on.
 */
package jp.lorlevik.fluctsdk;

import android.content.Context;

/**
 * Bid-lift banner: each request builds a LorlevikAdView for the group and unit and hands it to the
 * listener once it has loaded. The targeting goes with each request.
 */
public class BidLiftBannerStarter {

    public interface Listener {
        void onLoaded(LorlevikAdView adView);

        void onFailedToLoad(LorlevikErrorCode errorCode);

        void onLeftApplication();
    }

    private final String groupId;
    private final String unitId;
    private final String bidLiftId;
    private final Listener listener;

    public BidLiftBannerStarter(String groupId, String unitId, String bidLiftId, Listener listener) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.bidLiftId = bidLiftId;
        this.listener = listener;
    }

    /** width and height are in dp. */
    public void request(int width, int height, Context context, LorlevikAdRequestTargeting targeting) {
        // A one-element array lets the anonymous listener reach the view, which is not yet
        // assigned while its own constructor call is being evaluated.
        final LorlevikAdView[] adView = new LorlevikAdView[1];
        adView[0] = new LorlevikAdView(context, groupId, unitId, width, height, targeting,
                new LorlevikAdView.Listener() {
                    @Override
                    public void onLoaded() {
                        listener.onLoaded(adView[0]);
                    }

                    @Override
                    public void onFailedToLoad(LorlevikErrorCode errorCode) {
                        listener.onFailedToLoad(errorCode);
                    }

                    @Override
                    public void onLeftApplication() {
                        listener.onLeftApplication();
                    }

                    // Unloads are not passed on, because the outer listener has no callback for
                    // them.
                    @Override
                    public void onUnloaded() {
                    }
                });
        // Loading starts only after adView[0] is set, so a load callback fired by loadAd finds the
        // view there.
        adView[0].loadAd();
    }
}
