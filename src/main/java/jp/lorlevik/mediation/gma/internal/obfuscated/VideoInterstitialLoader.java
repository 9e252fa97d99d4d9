/*
 * Loads and shows a video interstitial through LorlevikVideoInterstitial for the Google Mobile Ads
 * interstitial interface. loadAd checks the slot ids parsed from the "parameter" server value. It
 * then gets an interstitial from LorlevikVideoInterstitial.getInstance for the group, unit,
 * Activity and settings, registers itself as listener and loads with targeting. Listener callbacks
 * pass two ids, which appear as groupID and unitID in failure messages. Success keeps the returned
 * interstitial callback, which later receives open, close and play-failure events. showAd ignores
 * its Context and calls show() on the stored interstitial.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitial;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

/**
 * Interstitial video loader using LorlevikVideoInterstitial. It acts as its own listener.
 */
public class VideoInterstitialLoader implements MediationInterstitialAd, LorlevikVideoInterstitial.Listener {

    public final MediationInterstitialAdConfiguration config;
    public final MediationAdLoadCallback loadListener;
    public LorlevikVideoInterstitial interstitial;
    /**
     * Set only in onLoaded; onOpened, onClosed and onFailedToPlay use it, so they assume a
     * successful load.
     */
    public MediationInterstitialAdCallback mediationListener;
    public LorlevikSlotIds parameters;

    public VideoInterstitialLoader(MediationInterstitialAdConfiguration config, MediationAdLoadCallback loadListener) {
        this.config = config;
        this.loadListener = loadListener;

        // A null result is kept and rejected by loadAd with INVALID_SERVER_PARAMETER.
        this.parameters = LorlevikAdHelper.parseSlotIds(config.getServerParameters().getString("parameter"));
    }

    public void loadAd() {
        if(parameters == null){
            loadListener.onFailure("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }
        // Targeting is built from the mediation configuration and passed to loadAd below.
        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(config);

        // The same Activity is passed to getInstance; the video settings come from config.getMediationExtras().
        Activity activity = LorlevikAdHelper.toActivity(config.getContext());

        LorlevikVideoInterstitialSettings settings = LorlevikAdHelper.getVideoInterstitialSettings(config.getMediationExtras());
        // The instance comes from a factory method, not a constructor.
        interstitial = LorlevikVideoInterstitial.getInstance(parameters.getGroupId(), parameters.getUnitId(), activity, settings);
        // The listener is set before loading so no load result is missed.
        interstitial.setListener(this);
        interstitial.loadAd(targeting);
    }

    @Override
    public void showAd(Context context) {
        // The Context argument is unused; show() works on the instance from loadAd, which must
        // have run.
        interstitial.show();
        Log.d("InterstitialLoader", "lorlevik interstitial video is shown by custom event");
    }

    @Override
    public void onLoaded(String mediaId, String groupUnitId) {
        // The ids are ignored on success, and the returned callback is cast and kept.
        mediationListener = (MediationInterstitialAdCallback) loadListener.onSuccess(this);
    }

    @Override
    public void onFailedToLoad(String mediaId, String groupUnitId, LorlevikErrorCode errorCode) {
        // The callback's two ids fill the slots; for example ids a and b with code 2 give "failed
        // to load. groupID: a, unitID: b, LorlevikErrorCode: 2". Locale.ROOT keeps the digits
        // locale-independent.
        String logMsg = String.format(
                Locale.ROOT, "failed to load. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                mediaId, groupUnitId, errorCode.getCode()
        );
        loadListener.onFailure(logMsg);
    }

    /**
     * Playback start is not forwarded.
     */
    @Override
    public void onStarted(String mediaId, String groupUnitId) {
    }

    @Override
    public void onFailedToPlay(String mediaId, String groupUnitId, LorlevikErrorCode errorCode) {
        // A playback failure is reported through mediationListener as a failure to show.
        String logMsg = String.format(
                Locale.ROOT, "failed to play. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                mediaId, groupUnitId, errorCode.getCode()
        );
        // For example ids a and b with code 5 give "failed to play. groupID: a, unitID: b,
        // LorlevikErrorCode: 5".
        mediationListener.onAdFailedToShow(logMsg);
    }

    @Override
    public void onOpened(String mediaId, String groupUnitId) {
        // Forwarded as the ad opening; the ids are unused.
        mediationListener.onAdOpened();
    }

    @Override
    public void onClosed(String mediaId, String groupUnitId) {
        // Forwarded as the ad closing; the ids are unused.
        mediationListener.onAdClosed();
    }
}
