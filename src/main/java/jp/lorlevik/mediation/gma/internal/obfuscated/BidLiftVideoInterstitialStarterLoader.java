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

import x4.e_2;
import x4.p_2;
import x4.q_2;
import x4.r_2;

/**
 * Interstitial video loader using BidLiftVideoInterstitialStarter. It acts as the starter's
 * listener.
 */
public class BidLiftVideoInterstitialStarterLoader implements p_2,
    BidLiftFullscreenVideoStarter.Listener {

    public final r_2 config;
    public final e_2 loadListener;

    public BidLiftVideoInterstitialStarter starter;
    public q_2 mediationListener;
    public LorlevikSlotParams parameters;

    public BidLiftVideoInterstitialStarterLoader(r_2 config, e_2 loadListener) {
        this.config = config;
        this.loadListener = loadListener;

        // parseSlotParams also gives the bid-lift parameter; a null result fails the load in
        // loadAd.
        this.parameters = LorlevikAdHelper.parseSlotParams(config.d().getString("parameter"));
    }

    public void loadAd() {
        if(parameters == null){
            loadListener.c("LorlevikErrorCode: " + LorlevikErrorCode.INVALID_SERVER_PARAMETER);
            return;
        }
        LorlevikAdRequestTargeting targeting = LorlevikAdHelper.buildTargeting(config);

        // The Activity's application context is used to look up the log-event provider and
        // recorder.
        Activity activity = LorlevikAdHelper.toActivity(config.a());

        LorlevikVideoInterstitialSettings settings = LorlevikAdHelper.getVideoInterstitialSettings(config.c());

        // Unlike the optimizer, the starter takes targeting and the log-event objects at
        // construction, so load() needs only the Activity.
        starter = new BidLiftVideoInterstitialStarter(
                parameters.getGroupId(),
                parameters.getUnitId(),
                parameters.getBidLiftParameter(),
                this,
                settings,
                targeting,
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext())
        );

        starter.load(activity);
    }

    @Override
    public void showAd(Context context) {
        // Depends on loadAd having created starter. The caller's context is passed on.
        starter.show(context);
        Log.d("InterstitialLoader", "lorlevik interstitial video is shown by bid lift");
    }

    @Override
    public void onLoad() {
        // Named onLoad in this listener. It only captures mediationListener, which the later
        // callbacks depend on.
        mediationListener = (q_2) loadListener.a(this);
    }

    @Override
    public void onFailedToLoad(String message, LorlevikErrorCode errorCode) {
        // The ids come from the parsed parameters, not the callback; the message argument is not
        // logged.
        String logMsg = String.format(
                Locale.ROOT, "failed to load. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                parameters.getGroupId(), parameters.getUnitId(), errorCode.getCode()
        );
        loadListener.c(logMsg);
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onFailedToPlay(String message, LorlevikErrorCode errorCode) {
        // Unlike a load failure, this keeps the starter's message text.
        String logMsg = String.format(
                Locale.ROOT, "%s, LorlevikErrorCode: %d", message, errorCode.getCode()
        );
        loadListener.c(logMsg);
    }

    @Override
    public void onOpened() {
        mediationListener.d();
    }

    @Override
    public void onClicked() {
        // Clicks are forwarded through mediationListener.a().
        mediationListener.a();
    }

    @Override
    public void onShouldReward() {
    }

    @Override
    public void onClosed() {
        mediationListener.g();
    }
}
