/*
 * Mediation adapter that answers each Google Mobile Ads load call by building a new loader for
 * that format and starting it. Banners go to BannerCustomEventLoader, interstitials to
 * VideoInterstitialLoader and rewarded ads to LorlevikRewardedLoader. Each loader gets the
 * configuration and the load callback and reports success or failure through that callback itself.
 * The latest loader for each format stays in a field after the call returns. Both version methods
 * report 9.8.4 from BuildConfig.
 */
package jp.lorlevik.mediation.gma;

import android.content.Context;

import java.util.List;

import jp.lorlevik.mediation.gma.internal.obfuscated.BannerCustomEventLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.LorlevikRewardedLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.VideoInterstitialLoader;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * Loads banner, interstitial and rewarded ads through the plain Lorlevik loaders.
 */
public class LorlevikMediationAdapter extends Adapter {

    /**
     * Replaced on each loadBannerAd, so only the newest banner loader is referenced here.
     */
    private BannerCustomEventLoader lorlevikMediationBannerCustomEventLoader;
    private VideoInterstitialLoader lorlevikMediationInterstitialCustomEventLoader;
    private LorlevikRewardedLoader lorlevikMediationRewardedCustomEventLoader;

    @Override
    public void initialize(Context context, InitializationCompleteCallback listener, List<MediationConfiguration> list) {
        // Nothing is set up here; listener.onInitializationSucceeded() is called at once on every initialize.
        listener.onInitializationSucceeded();
    }

    @Override
    public void loadBannerAd(MediationBannerAdConfiguration mediationAdConfiguration, MediationAdLoadCallback mediationAdLoadCallback) {
        // The loader parses the server parameters in its constructor. A null parse result shows up
        // as onFailure from loadAd, not here.
        lorlevikMediationBannerCustomEventLoader = new BannerCustomEventLoader(mediationAdConfiguration, mediationAdLoadCallback);
        lorlevikMediationBannerCustomEventLoader.loadAd();
    }

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, MediationAdLoadCallback mediationAdLoadCallback) {
        // Parsing happens in the constructor as for banners, and a null result fails inside
        // loadAd.
        lorlevikMediationInterstitialCustomEventLoader = new VideoInterstitialLoader(mediationInterstitialAdConfiguration, mediationAdLoadCallback);
        lorlevikMediationInterstitialCustomEventLoader.loadAd();
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback mediationAdLoadCallback) {
        // Rewarded loading starts with load(), not loadAd().
        lorlevikMediationRewardedCustomEventLoader = new LorlevikRewardedLoader(mediationRewardedAdConfiguration, mediationAdLoadCallback);
        lorlevikMediationRewardedCustomEventLoader.load();
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        // getVersionInfo returns the same three numbers, so the adapter and SDK versions always
        // match.
        return new VersionInfo(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
    }

    @Override
    public VersionInfo getVersionInfo() {
        return new VersionInfo(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
    }
}
