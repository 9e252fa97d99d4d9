package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.view.View;

import jp.lorlevik.fluctsdk.BidLiftBannerOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;

import l4.g_2;
import x4.e_2;
import x4.j_2;
import x4.k_2;
import x4.l_2;

/**
 * Banner loader whose view comes from the BidLiftBannerOptimizer callback instead of being built
 * here.
 */
public class BidLiftBannerOptimizerLoader implements j_2 {

    public final l_2 config;
    public final e_2 loadListener;

    public BidLiftBannerOptimizer optimizer;
    public LorlevikAdView adView;
    public k_2 mediationListener;
    public LorlevikSlotParams parameters;

    public BidLiftBannerOptimizerLoader(l_2 config, e_2 loadListener) {
        this.config = config;
        this.loadListener = loadListener;
        // parseSlotParams also gives the bid-lift parameter, which the optimizer needs.
        this.parameters = LorlevikAdHelper.parseSlotParams(config.d().getString("parameter"));
    }

    /**
     * A null parse result fails the load before the optimizer is created.
     */
    public void loadAd() {
        if (parameters == null){
            loadListener.c("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }

        // Unlike the starter loader, no targeting is built or passed.
        g_2 mediaSize = config.h();
        optimizer = new BidLiftBannerOptimizer(
                parameters.getGroupId(),
                parameters.getUnitId(),
                parameters.getBidLiftParameter(),
                listener
        );
        optimizer.request(
                mediaSize.c(),
                mediaSize.a(),
                config.a()
        );
    }

    @Override
    public View getView() {
        // Returns null until onLoaded delivers a view.
        return adView;
    }

    /**
     * Java runs field initializers before the constructor body, so listener is set before loadAd
     * passes it on.
     */
    public final BidLiftBannerOptimizer.Listener listener = new BidLiftBannerOptimizer.Listener() {
        @Override
        public void onLoaded(LorlevikAdView lorlevikAdView) {
            adView = lorlevikAdView;
            mediationListener = (k_2) loadListener.a(BidLiftBannerOptimizerLoader.this);
            mediationListener.h();
        }

        @Override
        public void onFailedToLoad(LorlevikErrorCode code) {
            loadListener.c("LorlevikErrorCode: " + code);
        }

        @Override
        public void onLeftApplication() {
            // Depends on onLoaded having assigned mediationListener first.
            mediationListener.i();
            mediationListener.a();
        }
    };
}
