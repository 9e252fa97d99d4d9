/*
 * Loads a fullscreen video ad with the targeting given to load and relays its events to the
 * caller's listener. Each load builds a new BidLiftFullscreenVideoStarter, replacing the previous
 * one, and starts it. The log-event singletons for it come from the activity's application
 * context. isAdLoaded and show then work on the latest starter.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * Base of the bid-lift fullscreen video ads (rewarded video and video interstitial) whose
 * targeting is given at load time; the log-event objects come from the activity's application
 * context. Each load runs through a BidLiftFullscreenVideoStarter.
 */
public abstract class BidLiftFullscreenVideoOptimizer {

    public interface Listener {
        void onLoaded();

        void onFailedToLoad(String bidLiftId, LorlevikErrorCode errorCode);

        void onStarted();

        void onFailedToPlay(String bidLiftId, LorlevikErrorCode errorCode);

        void onOpened();

        void onShouldReward();

        void onClicked();

        void onClosed();
    }

    /**
     * Fixed at construction and reused by every load.
     */
    private final String groupId;
    private final String unitId;
    private final String bidLiftId;
    private final Listener listener;
    private final FullscreenVideoSettings settings;

    /**
     * Null until the first load. Each later load replaces it, after which the earlier starter's ad
     * can no longer be reached from here.
     */
    private BidLiftFullscreenVideoStarter starter;

    BidLiftFullscreenVideoOptimizer(String groupId, String unitId, String bidLiftId, Listener listener,
            FullscreenVideoSettings settings, Activity activity) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.bidLiftId = bidLiftId;
        this.listener = listener;
        this.settings = settings;
    }

    public void load(Activity activity, LorlevikAdRequestTargeting targeting) {
        // Using the application context keeps the log-event singletons from holding on to the
        // activity.
        Context context = activity.getApplicationContext();
        starter = new BidLiftFullscreenVideoStarter(groupId, unitId, bidLiftId, new BidLiftFullscreenVideoStarter.Listener() {
            @Override
            public void onLoad() {
                // The starter's onLoad becomes onLoaded; every other event passes through with its
                // arguments unchanged.
                listener.onLoaded();
            }

            @Override
            public void onFailedToLoad(String bidLiftId, LorlevikErrorCode errorCode) {
                listener.onFailedToLoad(bidLiftId, errorCode);
            }

            @Override
            public void onStarted() {
                listener.onStarted();
            }

            @Override
            public void onFailedToPlay(String bidLiftId, LorlevikErrorCode errorCode) {
                listener.onFailedToPlay(bidLiftId, errorCode);
            }

            @Override
            public void onOpened() {
                listener.onOpened();
            }

            @Override
            public void onShouldReward() {
                listener.onShouldReward();
            }

            @Override
            public void onClicked() {
                listener.onClicked();
            }

            @Override
            public void onClosed() {
                listener.onClosed();
            }
        }, settings, targeting, LogEventDataProvider.getInstance(context), LogEventRecorder.getInstance(context)) {
        };
        // The starter gets the activity itself, because its ad is attached to that activity.
        starter.load(activity);
    }

    public boolean isAdLoaded() {
        // False before the first load; after that, whatever the latest starter reports.
        return starter != null && starter.isAdLoaded();
    }

    /** Shows the ad on the activity given to load(); before a load nothing can be shown. */
    public void show(Context context) {
        if (starter == null) {
            // Calling show before any load fails through the listener with NOT_READY instead of
            // throwing.
            listener.onFailedToPlay(bidLiftId, LorlevikErrorCode.NOT_READY);
            return;
        }
        starter.show(context);
    }
}
