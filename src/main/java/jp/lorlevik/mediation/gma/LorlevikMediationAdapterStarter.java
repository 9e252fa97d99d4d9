/*
 * Mediation adapter that sends every format through a BidLift starter loader:
 * BidLiftBannerStarterLoader for banners, BidLiftVideoInterstitialStarterLoader for interstitials
 * and BidLiftStarterLoader for rewarded ads. Each load call builds a fresh loader from the
 * configuration and the load callback and starts it. No loader is stored, so no state carries over
 * between calls. Both version methods report the BuildConfig numbers.
 */
package jp.lorlevik.mediation.gma;

import android.content.Context;

import java.util.List;

import jp.lorlevik.mediation.gma.internal.obfuscated.BidLiftBannerStarterLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.BidLiftStarterLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.BidLiftVideoInterstitialStarterLoader;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * Same shape as LorlevikMediationAdapter, but every format goes through the BidLift starter loaders.
 */
public class LorlevikMediationAdapterStarter extends Adapter {

    @Override
    public void initialize(Context context, InitializationCompleteCallback listener, List<MediationConfiguration> list) {
        // Nothing is set up here; listener.onInitializationSucceeded() is called at once.
        listener.onInitializationSucceeded();
    }

    @Override
    public void loadBannerAd(MediationBannerAdConfiguration mediationAdConfiguration, MediationAdLoadCallback mediationAdLoadCallback) {
        // Unlike the optimizer banner path, the starter banner loader builds targeting from the
        // configuration and sends it with the request.
        BidLiftBannerStarterLoader loader = new BidLiftBannerStarterLoader(mediationAdConfiguration, mediationAdLoadCallback);
        loader.loadAd();
    }

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, MediationAdLoadCallback mediationAdLoadCallback) {
        // This loader also hands the shared LogEventDataProvider and LogEventRecorder instances,
        // taken from the Activity's application Context, to the starter.
        BidLiftVideoInterstitialStarterLoader loader = new BidLiftVideoInterstitialStarterLoader(mediationInterstitialAdConfiguration, mediationAdLoadCallback);
        loader.loadAd();
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback mediationAdLoadCallback) {
        // Rewarded loading starts with load() rather than loadAd().
        BidLiftStarterLoader loader = new BidLiftStarterLoader(mediationRewardedAdConfiguration, mediationAdLoadCallback);
        loader.load();
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        // Same 9.8.4 as getVersionInfo.
        return new VersionInfo(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
    }

    @Override
    public VersionInfo getVersionInfo() {
        return new VersionInfo(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
    }

}
