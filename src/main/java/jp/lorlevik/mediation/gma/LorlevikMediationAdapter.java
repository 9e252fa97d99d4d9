package jp.lorlevik.mediation.gma;

import android.content.Context;

import java.util.List;

import jp.lorlevik.mediation.gma.internal.obfuscated.BannerCustomEventLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.LorlevikRewardedLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.VideoInterstitialLoader;

import x4.a_2;
import x4.b0_2;
import x4.b_2;
import x4.e_2;
import x4.l_2;
import x4.n_2;
import x4.r_2;
import x4.x_2;

/**
 * Loads banner, interstitial and rewarded ads through the plain Lorlevik loaders.
 */
public class LorlevikMediationAdapter extends a_2 {

    /**
     * The loaders are kept in fields so the adapter still references each one while its callbacks
     * are pending. A second load of the same format replaces the earlier loader.
     */
    private BannerCustomEventLoader lorlevikMediationBannerCustomEventLoader;
    private VideoInterstitialLoader lorlevikMediationInterstitialCustomEventLoader;
    private LorlevikRewardedLoader lorlevikMediationRewardedCustomEventLoader;

    @Override
    public void initialize(Context context, b_2 listener, List<n_2> list) {
        // Nothing is set up here; listener.a() is called at once on every initialize.
        listener.a();
    }

    @Override
    public void loadBannerAd(l_2 mediationAdConfiguration, e_2 mediationAdLoadCallback) {
        lorlevikMediationBannerCustomEventLoader = new BannerCustomEventLoader(mediationAdConfiguration, mediationAdLoadCallback);
        lorlevikMediationBannerCustomEventLoader.loadAd();
    }

    @Override
    public void loadInterstitialAd(r_2 mediationInterstitialAdConfiguration, e_2 mediationAdLoadCallback) {
        lorlevikMediationInterstitialCustomEventLoader = new VideoInterstitialLoader(mediationInterstitialAdConfiguration, mediationAdLoadCallback);
        lorlevikMediationInterstitialCustomEventLoader.loadAd();
    }

    @Override
    public void loadRewardedAd(x_2 mediationRewardedAdConfiguration, e_2 mediationAdLoadCallback) {
        lorlevikMediationRewardedCustomEventLoader = new LorlevikRewardedLoader(mediationRewardedAdConfiguration, mediationAdLoadCallback);
        lorlevikMediationRewardedCustomEventLoader.load();
    }

    @Override
    public b0_2 getSDKVersionInfo() {
        // The SDK and adapter versions both report the same major, minor and patch values from
        // BuildConfig.
        return new b0_2(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
    }

    @Override
    public b0_2 getVersionInfo() {
        return new b0_2(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
    }
}
