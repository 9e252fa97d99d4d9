/*
 * Mediation adapter that sends every format through a BidLift optimizer loader:
 * BidLiftBannerOptimizerLoader for banners, BidLiftVideoInterstitialOptimizerLoader for
 * interstitials and BidLiftOptimizerLoader for rewarded ads. Each load call builds a fresh loader
 * from the configuration and the load callback and starts it. No loader is kept in a field, so the
 * adapter holds no state between calls. Results reach the Google Mobile Ads SDK through the
 * callback handed to each loader. Versions come from the same BuildConfig numbers as
 * LorlevikMediationAdapter.
 */
package jp.lorlevik.mediation.gma;

import android.content.Context;

import java.util.List;

import jp.lorlevik.mediation.gma.internal.obfuscated.BidLiftBannerOptimizerLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.BidLiftOptimizerLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.BidLiftVideoInterstitialOptimizerLoader;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * Same shape as LorlevikMediationAdapter, but every format goes through the BidLift optimizer
 * loaders.
 */
public class LorlevikMediationAdapterOptimizer extends Adapter {

        @Override
        public void initialize(Context context, InitializationCompleteCallback listener, List<MediationConfiguration> list) {
            // Nothing is set up here; listener.onInitializationSucceeded() is called at once.
            listener.onInitializationSucceeded();
        }

        @Override
        public void loadBannerAd(MediationBannerAdConfiguration mediationAdConfiguration, MediationAdLoadCallback mediationAdLoadCallback) {
            // On this path no request targeting is sent: the banner optimizer loader passes only
            // size and Context to the optimizer.
            BidLiftBannerOptimizerLoader loader = new BidLiftBannerOptimizerLoader(mediationAdConfiguration, mediationAdLoadCallback);
            loader.loadAd();
        }

        @Override
        public void loadInterstitialAd(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, MediationAdLoadCallback mediationAdLoadCallback) {
            // The interstitial is shown later through this loader's showAd, on the object it
            // passes to onSuccess.
            BidLiftVideoInterstitialOptimizerLoader loader = new BidLiftVideoInterstitialOptimizerLoader(mediationInterstitialAdConfiguration, mediationAdLoadCallback);
            loader.loadAd();
        }

        @Override
        public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback mediationAdLoadCallback) {
            // Rewarded loading starts with load() rather than loadAd().
            BidLiftOptimizerLoader loader = new BidLiftOptimizerLoader(mediationRewardedAdConfiguration, mediationAdLoadCallback);
            loader.load();
        }

        @Override
        public VersionInfo getSDKVersionInfo() {
            // 9.8.4, the same value getVersionInfo returns.
            return new VersionInfo(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
        }

        @Override
        public VersionInfo getVersionInfo() {
            return new VersionInfo(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
        }

}
