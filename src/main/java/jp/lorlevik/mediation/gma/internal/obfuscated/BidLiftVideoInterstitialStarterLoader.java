/*
 * Loads and shows a fullscreen video interstitial through BidLiftVideoInterstitialStarter and acts
 * as its listener. loadAd checks the parsed slot params and builds targeting, an Activity and
 * video settings. It creates the starter with these, plus the shared LogEventDataProvider and
 * LogEventRecorder instances, then loads with the Activity alone. onLoad reports success and keeps
 * the returned interstitial callback. showAd shows through the starter, and open, click, close and
 * play-failure events go to that callback. onStarted and onShouldReward forward nothing.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Locale;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoStarter;
import jp.lorlevik.fluctsdk.BidLiftVideoInterstitialStarter;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

public class BidLiftVideoInterstitialStarterLoader implements MediationInterstitialAd,
    BidLiftFullscreenVideoStarter.Listener {

    public final MediationInterstitialAdConfiguration config;
    public final MediationAdLoadCallback loadListener;

    public BidLiftVideoInterstitialStarter starter;
    /**
     * Set only in onLoad; the later event handlers all use it, so they assume a successful load.
     */
    public MediationInterstitialAdCallback mediationListener;
    public LorlevikSlotParams parameters;

    public BidLiftVideoInterstitialStarterLoader(MediationInterstitialAdConfiguration config, MediationAdLoadCallback loadListener) {
        this.config = config;
        this.loadListener = loadListener;

        // A null result is kept and rejected by loadAd with INVALID_SERVER_PARAMETER.
        this.parameters = LorlevikAdHelper.parseSlotParams(config.getServerParameters().getString("parameter"));
    }

    public void loadAd() {
        if(parameters == null){
            loadListener.onFailure("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }
        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(config);

        // getApplicationContext is called on this value below, so it must not be null.
        Activity activity = LorlevikAdHelper.toActivity(config.getContext());

        // Video settings come from the mediation extras.
        LorlevikVideoInterstitialSettings settings = LorlevikAdHelper.getVideoInterstitialSettings(config.getMediationExtras());

        // Targeting and both log-event instances are fixed at construction, and the instances come
        // from the Activity's application Context.
        starter = new BidLiftVideoInterstitialStarter(
                parameters.getGroupId(),
                parameters.getUnitId(),
                parameters.getBidLiftId(),
                this,
                settings,
                targeting,
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext())
        );

        // Only the Activity is needed here, since everything else went to the constructor.
        starter.load(activity);
    }

    @Override
    public void showAd(Context context) {
        // Shows with the Context given to showAd; starter exists only after a loadAd that passed
        // the parameter check.
        starter.show(context);
        Log.d("InterstitialLoader", "lorlevik interstitial video is shown by bid lift");
    }

    @Override
    public void onLoad() {
        // The returned callback is cast to the interstitial type and kept for the later events.
        mediationListener = (MediationInterstitialAdCallback) loadListener.onSuccess(this);
    }

    @Override
    public void onFailedToLoad(String message, LorlevikErrorCode errorCode) {
        // The starter's message is dropped; for example group g, unit u and code 4 give "failed to
        // load. groupID: g, unitID: u, LorlevikErrorCode: 4", with Locale.ROOT fixing the digit
        // format.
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
        // Keeps the starter's message; for example "timeout" with code 7 gives "timeout,
        // LorlevikErrorCode: 7".
        String logMsg = String.format(
                Locale.ROOT, "%s, LorlevikErrorCode: %d", message, errorCode.getCode()
        );
        // Reported as a failure to show, not to load.
        mediationListener.onAdFailedToShow(logMsg);
    }

    @Override
    public void onOpened() {
        // Forwarded as the ad opening.
        mediationListener.onAdOpened();
    }

    @Override
    public void onClicked() {
        // Clicks are forwarded through mediationListener.reportAdClicked().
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
