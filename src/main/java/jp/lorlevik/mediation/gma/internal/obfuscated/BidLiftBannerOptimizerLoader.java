/*
 * Loads a banner through BidLiftBannerOptimizer for the Google Mobile Ads banner interface. The
 * constructor parses slot params (group, unit and BidLift id) from the "parameter" server value.
 * loadAd fails with INVALID_SERVER_PARAMETER when they are null; otherwise it creates the
 * optimizer with the listener field and requests an ad at the configured size, without targeting.
 * The optimizer supplies the view in onLoaded, which stores it for getView and reports success and
 * an impression.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.view.View;

import jp.lorlevik.fluctsdk.BidLiftBannerOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public class BidLiftBannerOptimizerLoader implements MediationBannerAd {

    public final MediationBannerAdConfiguration config;
    public final MediationAdLoadCallback loadListener;

    public BidLiftBannerOptimizer optimizer;
    /**
     * Stays null until the optimizer calls onLoaded; the optimizer creates the view, not this
     * loader.
     */
    public LorlevikAdView adView;
    public MediationBannerAdCallback mediationListener;
    public LorlevikSlotParams parameters;

    public BidLiftBannerOptimizerLoader(MediationBannerAdConfiguration config, MediationAdLoadCallback loadListener) {
        this.config = config;
        this.loadListener = loadListener;
        this.parameters = LorlevikAdHelper.parseSlotParams(config.getServerParameters().getString("parameter"));
    }

    public void loadAd() {
        if (parameters == null){
            loadListener.onFailure("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }

        AdSize mediaSize = config.getAdSize();
        // listener is a field initializer, so it is already set before any loadAd call even though
        // it is declared below.
        optimizer = new BidLiftBannerOptimizer(
                parameters.getGroupId(),
                parameters.getUnitId(),
                parameters.getBidLiftId(),
                listener
        );
        // Only size and Context are passed; no targeting goes with this request.
        optimizer.request(
                mediaSize.getWidth(),
                mediaSize.getHeight(),
                config.getContext()
        );
    }

    @Override
    public View getView() {
        // Null until onLoaded has run.
        return adView;
    }

    public final BidLiftBannerOptimizer.Listener listener = new BidLiftBannerOptimizer.Listener() {
        @Override
        public void onLoaded(LorlevikAdView lorlevikAdView) {
            adView = lorlevikAdView;
            // The returned callback is cast to the banner type and kept for onLeftApplication.
            mediationListener = (MediationBannerAdCallback) loadListener.onSuccess(BidLiftBannerOptimizerLoader.this);
            // The impression is reported right after success.
            mediationListener.reportAdImpression();
        }

        @Override
        public void onFailedToLoad(LorlevikErrorCode code) {
            // The message is the prefix plus the error code's string form.
            loadListener.onFailure("LorlevikErrorCode: " + code);
        }

        @Override
        public void onLeftApplication() {
            // Relies on onLoaded having set mediationListener; a click is reported before leaving
            // the app.
            mediationListener.reportAdClicked();
            mediationListener.onAdLeftApplication();
        }
    };
}
