/*
 * Collects the fields of one fullscreen video log event through LogEventBuilder, which receives
 * the endpoint URL. The constructor fixes the event name and the timestamp. Each setter then adds
 * fields and returns the builder, so calls can be chained in any order. Setters that take an
 * object unpack it into several flat keys, while activations, creative JSON, extra creative info
 * and latency are added as nested JSON objects.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import org.json.JSONObject;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.obfuscated.AdCreative;
import jp.lorlevik.fluctsdk.internal.obfuscated.RewardedVideoAdapter;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;

/**
 * Builds the log events of fullscreen video ads. Every setter returns this builder, and a null
 * value leaves its field out.
 */
public class FullscreenVideoLogEventBuilder extends LogEventBuilder {

    /** Where the events of one ad format are posted. */
    public enum EndpointType {
        REWARDED("/v1/rewarded");

        /** Base of every endpoint; a setting so it can point at a local server. */
        public static String baseUrl = "https://sdklog.adserver.example";

        private final String path;

        EndpointType(String path) {
            this.path = path;
        }

        public String getUrl() {
            // Example: REWARDED gives baseUrl followed by "/v1/rewarded".
            return baseUrl + path;
        }
    }

    /**
     * Sent by name, so renaming a constant changes the logged value.
     */
    public enum Event {
        INIT, CREATIVE_PARSE_ERROR, COMPLETE, READY, FAILED_READY, NOFILL, CRASH, REQUEST_ADNW,
        NO_CONTENT, FAILED_REQUEST, FAILED_PLAY, FAILED_MAKE_AD_CONFIG, FAILED_MAKE_ADAPTERS,
        REQUEST_LORLEVIK, START, CLICK, CLOSE, REQUEST_LINE_ITEM, REQUEST_NOT_MATCH_LINE_ITEM,
        REQUEST_MATCH_LINE_ITEM
    }

    /** Extra details an ad network gives about a creative. */
    public interface ExtraCreativeInfo {
        JSONObject toJson();
    }

    /** No extra details. */
    public static class ExtraCreativeInfoEmpty implements ExtraCreativeInfo {
        @Override
        public JSONObject toJson() {
            // Returns null, so the field is left out of the event.
            return null;
        }
    }

    public FullscreenVideoLogEventBuilder(EndpointType endpointType, Event event) {
        super(endpointType.getUrl());
        put("event", event.name());
        // Milliseconds taken when the builder is created, not when the event is sent.
        put("ts", System.currentTimeMillis());
    }

    /**
     * Overridden only to return this subclass, so chained calls can continue with the setters
     * declared here.
     */
    @Override
    public FullscreenVideoLogEventBuilder setErrorCode(LorlevikErrorCode errorCode) {
        super.setErrorCode(errorCode);
        return this;
    }

    @Override
    public FullscreenVideoLogEventBuilder setErrorCode(int errorCode) {
        super.setErrorCode(errorCode);
        return this;
    }

    @Override
    public FullscreenVideoLogEventBuilder setAdnwErrorCode(String adnwErrorCode) {
        super.setAdnwErrorCode(adnwErrorCode);
        return this;
    }

    /**
     * mediaId must be non-null; each ID is written under its own key.
     */
    public FullscreenVideoLogEventBuilder setMediaId(MediaId mediaId) {
        put("group_id", mediaId.getGroupId());
        put("unit_id", mediaId.getUnitId());
        return this;
    }

    public FullscreenVideoLogEventBuilder setUserTargetingInfo(LorlevikAdRequestTargeting targeting) {
        if (targeting != null) {
            put("yob", targeting.getYOB());
            // A missing gender leaves the gender key out, while yob is still set.
            put("gender", targeting.getGender() == null ? null : targeting.getGender().getVal());
        }
        return this;
    }

    public FullscreenVideoLogEventBuilder setStackTrace(String stackTrace) {
        put("stacktrace", stackTrace);
        return this;
    }

    public FullscreenVideoLogEventBuilder setActivations(Map<AdNetwork, Boolean> activations) {
        if (activations != null) {
            JSONObject json = new JSONObject();
            for (Map.Entry<AdNetwork, Boolean> entry : activations.entrySet()) {
                try {
                    // Keys are the names of the network constants, e.g. PANGLE mapped to true.
                    json.put(entry.getKey().name(), entry.getValue());
                } catch (org.json.JSONException e) {
                    // Wrapped unchecked so that the setter can stay in a chain of calls.
                    throw new IllegalArgumentException(e);
                }
            }
            put("activations", json);
        }
        return this;
    }

    public FullscreenVideoLogEventBuilder setCreative(AdCreative creative) {
        if (creative != null) {
            put("class_name", creative.getClassName());
            put("priority", creative.getPriority());
            // The creative type is logged by its constant name, or left out when it is null.
            put("type", creative.getType() == null ? null : creative.getType().name());
        }
        return this;
    }

    public FullscreenVideoLogEventBuilder setCreativeJson(JSONObject creativeJson) {
        put("creative", creativeJson);
        return this;
    }

    public FullscreenVideoLogEventBuilder setAdapter(RewardedVideoAdapter adapter) {
        if (adapter != null) {
            put("adapter", adapter.getAdapterName());
            put("adnw_sdk_version", adapter.getSdkVersion());
        }
        return this;
    }

    /**
     * A boxed Long, so a null value can leave the field out.
     */
    public FullscreenVideoLogEventBuilder setResponseTime(Long responseTime) {
        put("response_time", responseTime);
        return this;
    }

    public FullscreenVideoLogEventBuilder setDataProvider(LogEventDataProvider dataProvider) {
        if (dataProvider != null) {
            // The provider writes its own fields into this builder.
            dataProvider.writeTo(this);
        }
        return this;
    }

    public FullscreenVideoLogEventBuilder setAdInfo(AdvertisingInfo adInfo) {
        if (adInfo != null) {
            put("ifa", adInfo.getAdvertisingId());
            // lmt is logged as a JSON boolean here, whereas DlvParams sends it as the string "1"
            // or "0".
            put("lmt", adInfo.isLmt());
        }
        return this;
    }

    public FullscreenVideoLogEventBuilder setExtraCreativeInfo(ExtraCreativeInfo info) {
        // A null info and an info whose toJson returns null both leave the key out.
        put("extra_creative_info", info == null ? null : info.toJson());
        return this;
    }

    public FullscreenVideoLogEventBuilder setLatencyManager(LatencyManager latencyManager) {
        // latencyManager must be non-null, since its toJson is called directly.
        put("latency", latencyManager.toJson());
        return this;
    }

    public FullscreenVideoLogEventBuilder setExtraInfo(String extraInfo) {
        put("extra_info", extraInfo);
        return this;
    }
}
