package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.view.View;

import jp.lorlevik.fluctsdk.BidLiftBannerStarter;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;

import l4.g_2;
import x4.e_2;
import x4.j_2;
import x4.k_2;
import x4.l_2;

/**
 * Banner loader using BidLiftBannerStarter. The view comes from the listener callback.
 */
public class BidLiftBannerStarterLoader implements j_2 {

    public final l_2 config;
    public final e_2 loadListener;

    public BidLiftBannerStarter starter;
    public LorlevikAdView adView;
    public k_2 mediationListener;
    public LorlevikSlotParams parameters;

    public BidLiftBannerStarterLoader(l_2 config, e_2 loadListener) {
        this.config = config;
        this.loadListener = loadListener;
        // parseSlotParams also gives the bid-lift parameter; a null result is reported in loadAd.
        this.parameters = LorlevikAdHelper.parseSlotParams(config.d().getString("parameter"));
    }

    public void loadAd() {
        if (parameters == null){
            loadListener.c("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }

        // Here the targeting goes to request(), not to the constructor.
        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(config);
        g_2 mediaSize = config.h();
        starter = new BidLiftBannerStarter(
                parameters.getGroupId(),
                parameters.getUnitId(),
                parameters.getBidLiftParameter(),
                listener
        );
        starter.request(
                mediaSize.c(),
                mediaSize.a(),
                config.a(),
                targeting
        );
    }

    @Override
    public View getView() {
        // Returns null until onLoaded delivers a view.
        return adView;
    }

    /**
     * This field is initialized before the constructor body runs, so it is already set when loadAd
     * uses it.
     */
    public final BidLiftBannerStarter.Listener listener = new BidLiftBannerStarter.Listener() {
        @Override
        public void onLoaded(LorlevikAdView lorlevikAdView) {
            adView = lorlevikAdView;
            mediationListener = (k_2) loadListener.a(BidLiftBannerStarterLoader.this);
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
