/*
 * Loads and shows a fullscreen video interstitial through BidLiftVideoInterstitialOptimizer and
 * acts as its listener. loadAd checks the parsed slot params and builds targeting, an Activity
 * from the configuration's Context, and video settings from the mediation extras. It then creates
 * the optimizer and loads with the Activity and targeting. onLoaded reports success and keeps the
 * returned interstitial callback. showAd later shows through the optimizer, and open, click, close
 * and play-failure events go to that callback. onStarted and onShouldReward forward nothing.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Locale;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftVideoInterstitialOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

public class BidLiftVideoInterstitialOptimizerLoader implements MediationInterstitialAd,
    BidLiftFullscreenVideoOptimizer.Listener {

    public final MediationInterstitialAdConfiguration config;
    public final MediationAdLoadCallback loadListener;

    public BidLiftVideoInterstitialOptimizer optimizer;
    /**
     * Set only in onLoaded; the open, click, close and play-failure handlers all use it, so they
     * assume a successful load.
     */
    public MediationInterstitialAdCallback mediationListener;
    public LorlevikSlotParams parameters;

    public BidLiftVideoInterstitialOptimizerLoader(MediationInterstitialAdConfiguration config, MediationAdLoadCallback loadListener) {
        this.config = config;
        this.loadListener = loadListener;

        // A null result is kept here and turned into an INVALID_SERVER_PARAMETER failure by
        // loadAd.
        this.parameters = LorlevikAdHelper.parseSlotParams(config.getServerParameters().getString("parameter"));
    }

    public void loadAd() {
        if(parameters == null){
            loadListener.onFailure("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }
        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(config);

        // The same Activity goes to both the optimizer's constructor and load.
        Activity activity = LorlevikAdHelper.toActivity(config.getContext());

        // Settings come from the mediation extras, not from the server parameter.
        LorlevikVideoInterstitialSettings settings = LorlevikAdHelper.getVideoInterstitialSettings(config.getMediationExtras());

        optimizer = new BidLiftVideoInterstitialOptimizer(
                parameters.getGroupId(),
                parameters.getUnitId(),
                parameters.getBidLiftId(),
                this,
                settings,
                activity
        );

        // Targeting is given to load here, while the starter loader gives it to the constructor.
        optimizer.load(activity, targeting);
    }

    @Override
    public void showAd(Context context) {
        // Shows with the Context passed to showAd, not the Activity used for loading; optimizer
        // exists only after a loadAd that got past the parameter check.
        optimizer.show(context);
        Log.d("InterstitialLoader", "lorlevik interstitial video is shown by bid lift");
    }

    @Override
    public void onLoaded() {
        // The returned callback is cast to the interstitial type and used for every later event.
        mediationListener = (MediationInterstitialAdCallback) loadListener.onSuccess(this);
    }

    @Override
    public void onFailedToLoad(String message, LorlevikErrorCode errorCode) {
        // The optimizer's message is dropped; for example group g, unit u and code 3 give "failed
        // to load. groupID: g, unitID: u, LorlevikErrorCode: 3". Locale.ROOT keeps the digits the
        // same on any device locale.
        String logMsg = String.format(
                Locale.ROOT, "failed to load. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                parameters.getGroupId(), parameters.getUnitId(), errorCode.getCode()
        );
        loadListener.onFailure(logMsg);
    }

    /**
     * Playback start is not forwarded.
     */
    @Override
    public void onStarted() {
    }

    @Override
    public void onFailedToPlay(String message, LorlevikErrorCode errorCode) {
        // Unlike a load failure, a playback failure keeps the optimizer's message. For example:
        // "msg, LorlevikErrorCode: 5".
        String logMsg = String.format(
                Locale.ROOT, "%s, LorlevikErrorCode: %d", message, errorCode.getCode()
        );
        // Reported as a failure to show.
        mediationListener.onAdFailedToShow(logMsg);
    }

    @Override
    public void onOpened() {
        // Forwarded as the ad opening.
        mediationListener.onAdOpened();
    }

    @Override
    public void onClicked() {
        // Only a click is reported; no leave-application event is sent on this path.
        mediationListener.reportAdClicked();
    }

    /**
     * Ignored: nothing is forwarded for this event.
     */
    @Override
    public void onShouldReward() {
    }

    @Override
    public void onClosed() {
        // Forwarded as the ad closing.
        mediationListener.onAdClosed();
    }
}
