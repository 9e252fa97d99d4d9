/*
 * The public face of a rewarded video unit, backed by one FullscreenVideoAd per group and unit ID
 * pair. getInstance validates the settings, creates and caches the instance in a static map on
 * first use, and attaches the caller's activity on every call. setListener, loadAd, isAdLoaded and
 * show only forward to that shared ad, so all callers asking for the same IDs drive the same ad.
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
 * A rewarded video ad unit. There is one instance per group and unit; getInstance attaches the
 * given activity to it, and the ad is shown on that activity.
 */
public class LorlevikRewardedVideo {

    /** Results of load and show, each with the group and unit IDs. */
    public interface Listener extends FullscreenVideoAd.FullscreenVideoListener {
    }

    /**
     * Lives for the whole process and is touched only inside the synchronized getInstance. Entries
     * are never removed.
     */
    private static final Map<String, LorlevikRewardedVideo> instances = new HashMap<>();

    private final FullscreenVideoAd ad;

    private LorlevikRewardedVideo(FullscreenVideoAd ad) {
        this.ad = ad;
    }

    /** All units must use equal settings; other settings throw IllegalArgumentException. */
    public static synchronized LorlevikRewardedVideo getInstance(String groupId, String unitId, Activity activity,
            LorlevikRewardedVideoSettings settings) {
        // Runs before the cache lookup, so invalid settings throw even when the instance already
        // exists.
        FullscreenVideoAd.validateSettings(settings);
        // The cache key: group "g1" and unit "u1" give "g1_u1".
        String key = groupId + "_" + unitId;
        LorlevikRewardedVideo instance = instances.get(key);
        if (instance == null) {
            // The ad and its log helpers are built with the application context rather than the
            // activity.
            Context context = activity.getApplicationContext();
            // Settings count only when the instance is created. A later call with other valid
            // settings keeps the first ones. No AdConfig list is supplied.
            instance = new LorlevikRewardedVideo(new FullscreenVideoAd(groupId, unitId, settings,
                    LogEventDataProvider.getInstance(context), LogEventRecorder.getInstance(context),
                    new AdapterFactory(), Collections.<AdConfig>emptyList()));
            instances.put(key, instance);
        }
        // Runs on every call, so the activity passed most recently is the one the ad is attached
        // to.
        instance.ad.attachActivity(activity);
        return instance;
    }

    public void setListener(Listener listener) {
        ad.setListener(listener);
    }

    public void loadAd(LorlevikAdRequestTargeting targeting) {
        ad.load(targeting);
    }

    /**
     * True once the shared ad reports itself ready to show.
     */
    public boolean isAdLoaded() {
        return ad.isReady();
    }

    public void show() {
        ad.show();
    }
}
