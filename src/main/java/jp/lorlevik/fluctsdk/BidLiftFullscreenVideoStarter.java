/*
 * Drives one FullscreenVideoAd per load for a fixed group and unit. The targeting, settings and
 * log-event objects are all fixed at construction. load creates the ad, attaches the activity,
 * installs a listener and starts loading; isAdLoaded and show then act on that ad. The listener
 * translates the ad's events, dropping the group and unit and putting this starter's bid lift ID
 * on both failure callbacks.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

import jp.lorlevik.fluctsdk.internal.obfuscated.AdConfig;
import jp.lorlevik.fluctsdk.internal.obfuscated.AdapterFactory;
import jp.lorlevik.fluctsdk.internal.obfuscated.FullscreenVideoAd;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * Base of the bid-lift fullscreen video ads (rewarded video and video interstitial): loads one
 * group and unit and reports to the listener, naming the bid lift ID on failures.
 * Targeting and the log-event objects are given at construction, so load() needs only the activity.
 */
public abstract class BidLiftFullscreenVideoStarter {

    public interface Listener {
        void onLoad();

        void onFailedToLoad(String bidLiftId, LorlevikErrorCode errorCode);

        void onStarted();

        void onFailedToPlay(String bidLiftId, LorlevikErrorCode errorCode);

        void onOpened();

        void onShouldReward();

        void onClicked();

        void onClosed();
    }

    private final String groupId;
    private final String unitId;
    private final String bidLiftId;
    private final Listener listener;
    private final FullscreenVideoSettings settings;
    private final LorlevikAdRequestTargeting targeting;
    private final LogEventDataProvider dataProvider;
    private final LogEventRecorder recorder;
    /**
     * Null until load; each load replaces it with a new ad.
     */
    private FullscreenVideoAd ad;

    BidLiftFullscreenVideoStarter(String groupId, String unitId, String bidLiftId, Listener listener,
            FullscreenVideoSettings settings, LorlevikAdRequestTargeting targeting, LogEventDataProvider dataProvider, LogEventRecorder recorder) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.bidLiftId = bidLiftId;
        this.listener = listener;
        this.settings = settings;
        this.targeting = targeting;
        this.dataProvider = dataProvider;
        this.recorder = recorder;
    }

    public void load(Activity activity) {
        Context context = activity.getApplicationContext();
        // Each load starts from a new ad with an empty AdConfig list, so nothing from an earlier
        // load carries over.
        ad = new FullscreenVideoAd(groupId, unitId, settings, dataProvider, recorder, new AdapterFactory(),
                Collections.<AdConfig>emptyList());
        ad.attachActivity(activity);
        // The listener is set before load so that no event of this load is missed.
        ad.setListener(new FullscreenVideoAd.FullscreenVideoListener() {
            @Override
            public void onLoaded(String groupId, String unitId) {
                listener.onLoad();
            }

            @Override
            public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
                // Failures name the bid lift ID instead of the group and unit the ad reports.
                listener.onFailedToLoad(bidLiftId, errorCode);
            }

            @Override
            public void onStarted(String groupId, String unitId) {
                listener.onStarted();
            }

            @Override
            public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
                listener.onFailedToPlay(bidLiftId, errorCode);
            }

            @Override
            public void onOpened(String groupId, String unitId) {
                listener.onOpened();
            }

            @Override
            public void onShouldReward(String groupId, String unitId) {
                listener.onShouldReward();
            }

            @Override
            public void onClosed(String groupId, String unitId) {
                listener.onClosed();
            }
        });
        // The targeting fixed at construction goes with every load.
        ad.load(targeting);
    }

    public boolean isAdLoaded() {
        // True only once the current ad reports ready; false before any load.
        return ad != null && ad.isReady();
    }

    /** Shows the ad on the activity given to load(); before a load nothing can be shown. */
    public void show(Context context) {
        if (ad == null) {
            // Before load there is no ad, so the failure comes through the listener with
            // NOT_READY.
            listener.onFailedToPlay(bidLiftId, LorlevikErrorCode.NOT_READY);
            return;
        }
        ad.show();
    }
}
