package jp.lorlevik.mediation.gma;

import android.content.Context;

import java.util.List;

import jp.lorlevik.mediation.gma.internal.obfuscated.BidLiftBannerOptimizerLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.BidLiftOptimizerLoader;
import jp.lorlevik.mediation.gma.internal.obfuscated.BidLiftVideoInterstitialOptimizerLoader;

import x4.a_2;
import x4.b0_2;
import x4.b_2;
import x4.e_2;
import x4.l_2;
import x4.n_2;
import x4.r_2;
import x4.x_2;

/**
 * Same shape as LorlevikMediationAdapter, but every format goes through the BidLift optimizer
 * loaders.
 */
public class LorlevikMediationAdapterOptimizer extends a_2 {

        @Override
        public void initialize(Context context, b_2 listener, List<n_2> list) {
            // Nothing is set up here; listener.a() is called at once.
            listener.a();
        }

        @Override
        public void loadBannerAd(l_2 mediationAdConfiguration, e_2 mediationAdLoadCallback) {
            // The loader is a local variable, so this class holds no reference to it after loadAd
            // returns.
            BidLiftBannerOptimizerLoader loader = new BidLiftBannerOptimizerLoader(mediationAdConfiguration, mediationAdLoadCallback);
            loader.loadAd();
        }

        @Override
        public void loadInterstitialAd(r_2 mediationInterstitialAdConfiguration, e_2 mediationAdLoadCallback) {
            BidLiftVideoInterstitialOptimizerLoader loader = new BidLiftVideoInterstitialOptimizerLoader(mediationInterstitialAdConfiguration, mediationAdLoadCallback);
            loader.loadAd();
        }

        @Override
        public void loadRewardedAd(x_2 mediationRewardedAdConfiguration, e_2 mediationAdLoadCallback) {
            BidLiftOptimizerLoader loader = new BidLiftOptimizerLoader(mediationRewardedAdConfiguration, mediationAdLoadCallback);
            loader.load();
        }

        @Override
        public b0_2 getSDKVersionInfo() {
            // The SDK and adapter versions both come from the same BuildConfig values.
            return new b0_2(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
        }

        @Override
        public b0_2 getVersionInfo() {
            return new b0_2(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
        }

}
