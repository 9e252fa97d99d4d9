package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.view.View;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;

import l4.g_2;
import x4.e_2;
import x4.j_2;
import x4.k_2;
import x4.l_2;

/**
 * Banner loader that builds its own LorlevikAdView and also listens to that view's events.
 */
public class BannerCustomEventLoader implements j_2, LorlevikAdView.Listener {
    public final l_2 config;
    public final e_2 loadListener;

    public LorlevikAdView adView;
    public k_2 mediationListener;

    public LorlevikSlotIds serverParams;

    public BannerCustomEventLoader(l_2 config, e_2 loadListener) {
        this.config = config;
        this.loadListener = loadListener;
        // If the "parameter" string cannot be parsed, the result is null; the failure is reported
        // in loadAd, not here.
        this.serverParams = LorlevikAdHelper.parseSlotIds(config.d().getString("parameter"));
    }

    public void loadAd() {
        // Bad slot ids fail the load before any view is created.
        if (serverParams == null) {
            loadListener.c("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }
        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(config);

        g_2 mediaSize = config.h();

        adView = new LorlevikAdView(
                config.a(),
                serverParams.getGroupId(),
                serverParams.getUnitId(),
                mediaSize.c(),
                mediaSize.a(),
                targeting,
                this
        );
        adView.loadAd();
    }
    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void onLoaded() {
        // mediationListener is assigned only here. onLeftApplication depends on onLoaded having
        // run first.
        mediationListener = (k_2) loadListener.a(this);
        mediationListener.h();
    }

    @Override
    public void onFailedToLoad(LorlevikErrorCode code) {
        loadListener.c("LorlevikErrorCode: " + code);
    }

    @Override
    public void onLeftApplication() {
        mediationListener.i();
        mediationListener.a();
    }

    @Override
    public void onUnloaded() {
        // After unload, getView returns null.
        adView = null;
    }
}
