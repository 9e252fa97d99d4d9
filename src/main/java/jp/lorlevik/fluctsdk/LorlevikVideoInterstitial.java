/*
 * The public face of a video interstitial unit, backed by one FullscreenVideoAd per group and unit
 * ID pair, cached in a static map. getInstance creates the instance on first use and attaches the
 * caller's activity on every call. setListener adapts the interstitial Listener to the ad's
 * FullscreenVideoListener. loadAd and show forward to the shared ad.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.internal.obfuscated.AdConfig;
import jp.lorlevik.fluctsdk.internal.obfuscated.AdapterFactory;
import jp.lorlevik.fluctsdk.internal.obfuscated.FullscreenVideoAd;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * A video interstitial ad unit. There is one instance per group and unit; getInstance attaches the
 * given activity to it, and the ad is shown on that activity. An interstitial gives no reward.
 */
public class LorlevikVideoInterstitial {

    /** Results of load and show, each with the group and unit IDs. */
    public interface Listener {
        void onLoaded(String groupId, String unitId);

        void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onStarted(String groupId, String unitId);

        void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onOpened(String groupId, String unitId);

        void onClosed(String groupId, String unitId);
    }

    /**
     * Lives for the whole process and is touched only inside the synchronized getInstance. Entries
     * are never removed.
     */
    private static final Map<String, LorlevikVideoInterstitial> instances = new HashMap<>();

    private final FullscreenVideoAd ad;

    private LorlevikVideoInterstitial(FullscreenVideoAd ad) {
        this.ad = ad;
    }

    /**
     * Unlike LorlevikRewardedVideo, no validateSettings call is made. Settings count only on the
     * first call for a key; later calls reuse the cached ad.
     */
    public static synchronized LorlevikVideoInterstitial getInstance(String groupId, String unitId, Activity activity,
            LorlevikVideoInterstitialSettings settings) {
        // The cache key: group "g1" and unit "u1" give "g1_u1".
        String key = groupId + "_" + unitId;
        LorlevikVideoInterstitial instance = instances.get(key);
        if (instance == null) {
            // The ad and its log helpers are built with the application context rather than the
            // activity. No AdConfig list is supplied.
            Context context = activity.getApplicationContext();
            instance = new LorlevikVideoInterstitial(new FullscreenVideoAd(groupId, unitId, settings,
                    LogEventDataProvider.getInstance(context), LogEventRecorder.getInstance(context),
                    new AdapterFactory(), Collections.<AdConfig>emptyList()));
            instances.put(key, instance);
        }
        // Runs on every call, so the activity passed most recently is the one the ad shows on.
        instance.ad.attachActivity(activity);
        return instance;
    }

    /**
     * Each call installs a new wrapper that replaces the previous one on the ad. Every callback
     * passes the same group and unit IDs through unchanged.
     */
    public void setListener(final Listener listener) {
        ad.setListener(new FullscreenVideoAd.FullscreenVideoListener() {
            @Override
            public void onClosed(String groupId, String unitId) {
                listener.onClosed(groupId, unitId);
            }

            @Override
            public void onShouldReward(String groupId, String unitId) {
                // Interstitials give no reward.
            }

            @Override
            public void onLoaded(String groupId, String unitId) {
                listener.onLoaded(groupId, unitId);
            }

            @Override
            public void onOpened(String groupId, String unitId) {
                listener.onOpened(groupId, unitId);
            }

            @Override
            public void onStarted(String groupId, String unitId) {
                listener.onStarted(groupId, unitId);
            }

            @Override
            public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
                listener.onFailedToPlay(groupId, unitId, errorCode);
            }

            @Override
            public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
                listener.onFailedToLoad(groupId, unitId, errorCode);
            }
        });
    }

    /**
     * Loads through the shared ad, so a load from any caller for the same IDs affects all of them.
     */
    public void loadAd(LorlevikAdRequestTargeting targeting) {
        ad.load(targeting);
    }

    public void show() {
        ad.show();
    }
}
