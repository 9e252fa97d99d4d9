/*
 * Adapts a LorlevikAdView banner to the Google Mobile Ads banner interface. The constructor parses
 * slot ids from the "parameter" server value. loadAd fails at once with INVALID_SERVER_PARAMETER
 * if that parse gave null; otherwise it builds a view sized to the requested AdSize, with
 * targeting and with this object as its listener. From then on the view's callbacks drive the
 * flow. onLoaded reports success and an impression, onLeftApplication reports a click, and
 * onUnloaded drops the view.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.view.View;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

/**
 * Banner loader that builds its own LorlevikAdView and also listens to that view's events.
 */
public class BannerCustomEventLoader implements MediationBannerAd, LorlevikAdView.Listener {
    public final MediationBannerAdConfiguration config;
    public final MediationAdLoadCallback loadListener;

    public LorlevikAdView adView;
    public MediationBannerAdCallback mediationListener;

    public LorlevikSlotIds serverParams;

    public BannerCustomEventLoader(MediationBannerAdConfiguration config, MediationAdLoadCallback loadListener) {
        this.config = config;
        this.loadListener = loadListener;
        // Parsed once here; a null result only becomes a failure when loadAd runs.
        this.serverParams = LorlevikAdHelper.parseSlotIds(config.getServerParameters().getString("parameter"));
    }

    public void loadAd() {
        if (serverParams == null) {
            // The message is the prefix followed by the error code's string form.
            loadListener.onFailure("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }
        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(config);

        AdSize mediaSize = config.getAdSize();

        // Width and height come straight from the mediation AdSize, and this loader receives the
        // view's events.
        adView = new LorlevikAdView(
                config.getContext(),
                serverParams.getGroupId(),
                serverParams.getUnitId(),
                mediaSize.getWidth(),
                mediaSize.getHeight(),
                targeting,
                this
        );
        adView.loadAd();
    }
    @Override
    public View getView() {
        // Null before loadAd builds the view and again after onUnloaded.
        return adView;
    }

    @Override
    public void onLoaded() {
        // onSuccess returns the callback for later events; it is cast to the banner type and kept,
        // and onLeftApplication relies on it.
        mediationListener = (MediationBannerAdCallback) loadListener.onSuccess(this);
        // The impression is reported as soon as loading succeeds.
        mediationListener.reportAdImpression();
    }

    @Override
    public void onFailedToLoad(LorlevikErrorCode code) {
        loadListener.onFailure("LorlevikErrorCode: " + code);
    }

    @Override
    public void onLeftApplication() {
        // Leaving the app counts as a click followed by onAdLeftApplication; mediationListener
        // must already be set by onLoaded.
        mediationListener.reportAdClicked();
        mediationListener.onAdLeftApplication();
    }

    @Override
    public void onUnloaded() {
        adView = null;
    }
}
