/*
 * Keeps at most one cached bid per group and unit pair in memory and hands it out only when its
 * first creative's price clears a requested price point. put stores or replaces a bid, and
 * getAndRemove checks the price and removes the entry only on a match. Each step past the initial
 * lookup records a fullscreen video log event through logEvent. All those events share the
 * advertising info set through setAdvertisingInfo, and getInstance supplies one process-wide
 * instance.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LatencyManager;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

public class BidLiftCache {

    private final LogEventRecorder logEventRecorder;

    private final LogEventDataProvider logEventDataProvider;

    private final FullscreenVideoSettings fullscreenVideoSettings;

    /**
     * Set separately from construction, so events logged before setAdvertisingInfo is called are
     * built with a null value.
     */
    private AdvertisingInfo advertisingInfo;

    /**
     * Pairs the advertising info with the creatives of one bid; only the first creative is priced
     * and logged.
     */
    public static class CachedBid {
        private final AdvertisingInfo advertisingInfo;
        private final List<AdCreative> creatives;

        public AdvertisingInfo getAdvertisingInfo() {
            return advertisingInfo;
        }

        public CachedBid(AdvertisingInfo advertisingInfo, List<AdCreative> creatives) {
            this.advertisingInfo = advertisingInfo;
            this.creatives = creatives;
        }

        public List<AdCreative> getCreatives() {
            return creatives;
        }
    }

    private static final String TAG = "k0";
    private static final FullscreenVideoLogEventBuilder.EndpointType endpointType = FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    /**
     * Keyed by cacheKey, so a later put for the same group and unit replaces the earlier bid.
     */
    private final Map<String, CachedBid> cache = new HashMap<>();

    /**
     * Joins the two ids with an underscore, e.g. group "g1" and unit "u2" give "g1_u2".
     */
    private String cacheKey(String groupId, String unitId) {
        return groupId + "_" + unitId;
    }

    /**
     * Returns the cached bid only when its first creative's "price" parameter parses to a number
     * at least as large as the parsed price point. For example, price "120" against a point of
     * 100.0 matches, while "80" fails with BELOW_PRICE_POINT. A missing or empty bid returns null
     * without logging. Every other failure returns null but leaves the entry in the cache, so a
     * later call with a lower point can still take it.
     */
    public CachedBid getAndRemove(String groupId, String unitId, String pricepoint) {
        CachedBid bid = cache.get(cacheKey(groupId, unitId));
        if (bid == null || bid.creatives.size() < 1) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricepoint);
            return null;
        }

        // ログメッセージ送信
        logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_LINE_ITEM, groupId, unitId, bid, null, pricepoint);

        // プライスポイントの一致を確認して
        AdCreative creative = bid.creatives.get(0);
        // An unparseable price point is reported as INVALID_PRICE_POINT before the creative's
        // price is read.
        Double pp = PricePointParser.parsePricePoint(pricepoint);
        if (pp == null) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricepoint);
            logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM, groupId, unitId, bid, PricePointError.INVALID_PRICE_POINT, pricepoint);
            return null;
        }
        // A missing price and a price that Double.valueOf rejects both report NOT_FOUNT_PRICE.
        String price = (String) creative.getParameters().get("price");
        if (price == null) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricepoint);
            logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM, groupId, unitId, bid, PricePointError.NOT_FOUNT_PRICE, pricepoint);
            return null;
        }
        double lowerPrice;
        try {
            lowerPrice = Double.valueOf(price);
        } catch (NumberFormatException e) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricepoint);
            logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM, groupId, unitId, bid, PricePointError.NOT_FOUNT_PRICE, pricepoint);
            return null;
        }
        double pp_ = pp;
        // Equality counts as a match: a price of 100.0 against a point of 100.0 passes.
        if (lowerPrice < pp_) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricepoint);
            logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM, groupId, unitId, bid, PricePointError.BELOW_PRICE_POINT, pricepoint);
            return null;
        }

        // 取り出し
        cache.remove(cacheKey(groupId, unitId));
        logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_MATCH_LINE_ITEM, groupId, unitId, bid, null, pricepoint);
        return bid;
    }

    /**
     * The codes -1001 to -1003 are attached as the error code of not-match log events to say which
     * check failed.
     */
    private enum PricePointError {
        INVALID_PRICE_POINT(-1001),
        NOT_FOUNT_PRICE(-1002),
        BELOW_PRICE_POINT(-1003);

        private final int code;

        PricePointError(int code) {
            this.code = code;
        }
    }

    /**
     * Replaces any earlier bid for the pair and logs the first creative's price, or "No Price"
     * when there is none.
     */
    public void put(String groupId, String unitId, CachedBid bid) {
        cache.put(cacheKey(groupId, unitId), bid);
        LorlevikInternalLog.d(TAG, "BidLiftCache set g: %s, s: %s, p: %s", groupId, unitId, extractPrice(bid.creatives));
    }

    private static String extractPrice(List<AdCreative> creatives) {
        if (null == creatives || 0 == creatives.size()) {
            return "No Price";
        } else if (null == creatives.get(0).getParameters().get("price")) {
            return "No Price";
        } else {
            return Objects.requireNonNull((String) creatives.get(0).getParameters().get("price"));
        }
    }

    private static BidLiftCache instance = null;

    BidLiftCache(LogEventRecorder logEventRecorder, LogEventDataProvider logEventDataProvider, FullscreenVideoSettings fullscreenVideoSettings) {
        this.logEventRecorder = logEventRecorder;
        this.logEventDataProvider = logEventDataProvider;
        this.fullscreenVideoSettings = fullscreenVideoSettings;
    }

    /**
     * Creates the shared instance on the first call; later calls return that instance and ignore
     * their arguments.
     */
    public static BidLiftCache getInstance(
            LogEventRecorder logEventRecorder,
            LogEventDataProvider logEventDataProvider,
            FullscreenVideoSettings fullscreenVideoSettings) {
        if (instance == null) {
            instance = new BidLiftCache(logEventRecorder, logEventDataProvider, fullscreenVideoSettings);
        }
        return instance;
    }

    public void setAdvertisingInfo(AdvertisingInfo advertisingInfo) {
        this.advertisingInfo = advertisingInfo;
    }

    /**
     * Does nothing for a null or empty bid. Otherwise it builds an event for the first creative,
     * with the requested price point as extra info and the optional error code. It prints the
     * event when debug mode is on, then hands it to the recorder.
     */
    void logEvent(FullscreenVideoLogEventBuilder.Event event, String groupId, String unitId, CachedBid bid, PricePointError pricePointError, String pricepoint) {
        if (bid == null || bid.creatives.size() == 0) {
            return;
        }
        LogEventBuilder logEventBuilder = new FullscreenVideoLogEventBuilder(endpointType, event)
                .setMediaId(new MediaId(groupId, unitId))
                .setAdInfo(advertisingInfo)
                .setExtraInfo(pricepoint)
                .setCreative(bid.creatives.get(0))
                .setDataProvider(logEventDataProvider)
                .setLatencyManager(LatencyManager.getInstance());
        if (pricePointError != null) {
            logEventBuilder.setErrorCode(pricePointError.code);
        }
        LogEvent logEvent = logEventBuilder.build();

        logToConsole(logEvent);
        logEventRecorder.addEvent(logEvent);
    }

    private void logToConsole(LogEvent logEvent) {
        if (!fullscreenVideoSettings.isDebugMode()) {
            return;
        }

        Log.d("[LorlevikSDK]", logEvent.logMessage());
    }
}
