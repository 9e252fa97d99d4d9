/*
 * Loads a banner through BidLiftBannerStarter for the Google Mobile Ads banner interface. The
 * constructor parses slot params (group, unit and BidLift id) from the "parameter" server value.
 * loadAd fails with INVALID_SERVER_PARAMETER when they are null; otherwise it builds targeting
 * from the configuration, creates the starter with the listener field and requests an ad at the
 * configured size with that targeting. The starter hands over the view in onLoaded, which stores
 * it for getView and reports success and an impression.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.view.View;

import jp.lorlevik.fluctsdk.BidLiftBannerStarter;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public class BidLiftBannerStarterLoader implements MediationBannerAd {

    public final MediationBannerAdConfiguration config;
    public final MediationAdLoadCallback loadListener;

    public BidLiftBannerStarter starter;
    /**
     * Stays null until the starter calls onLoaded with its view.
     */
    public LorlevikAdView adView;
    public MediationBannerAdCallback mediationListener;
    public LorlevikSlotParams parameters;

    public BidLiftBannerStarterLoader(MediationBannerAdConfiguration config, MediationAdLoadCallback loadListener) {
        this.config = config;
        this.loadListener = loadListener;
        this.parameters = LorlevikAdHelper.parseSlotParams(config.getServerParameters().getString("parameter"));
    }

    public void loadAd() {
        if (parameters == null){
            loadListener.onFailure("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }

        // Sending targeting with the request is the one step this loader has beyond
        // BidLiftBannerOptimizerLoader.
        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(config);
        AdSize mediaSize = config.getAdSize();
        // listener is a field initializer, so it is set before loadAd can run.
        starter = new BidLiftBannerStarter(
                parameters.getGroupId(),
                parameters.getUnitId(),
                parameters.getBidLiftId(),
                listener
        );
        // Width and height come from the mediation AdSize.
        starter.request(
                mediaSize.getWidth(),
                mediaSize.getHeight(),
                config.getContext(),
                targeting
        );
    }

    @Override
    public View getView() {
        return adView;
    }

    public final BidLiftBannerStarter.Listener listener = new BidLiftBannerStarter.Listener() {
        @Override
        public void onLoaded(LorlevikAdView lorlevikAdView) {
            adView = lorlevikAdView;
            // onSuccess returns the callback for later events; it is cast and kept for
            // onLeftApplication.
            mediationListener = (MediationBannerAdCallback) loadListener.onSuccess(BidLiftBannerStarterLoader.this);
            // The impression is reported as soon as the load succeeds.
            mediationListener.reportAdImpression();
        }

        @Override
        public void onFailedToLoad(LorlevikErrorCode code) {
            // The message is the prefix followed by the error code's string form.
            loadListener.onFailure("LorlevikErrorCode: " + code);
        }

        @Override
        public void onLeftApplication() {
            // A leave-application event is sent as a click, then onAdLeftApplication, so
            // mediationListener must be set.
            mediationListener.reportAdClicked();
            mediationListener.onAdLeftApplication();
        }
    };
}
