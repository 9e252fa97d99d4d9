/*
 * Turns a fullscreen ad response body into a list of creatives. For each entry, AdCreativeParser
 * applies the given AdConfig rules, and the result is kept only if its class name is in
 * knownClassNames. Per-creative failures are reported through the optional CreativeParseListener
 * and skipped, so parse returns whatever succeeded.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;

/**
 * Reads the creatives of a fullscreen ad response, {"creatives": [ ... ]}. A creative that cannot
 * be read, or whose class is not one of the known adapters, is reported to the listener and left
 * out; a body that is not such an object throws JSONException.
 */
public class AdResponseParser {

    public interface CreativeParseListener {
        void onParseError(JSONObject creative, Exception error);
    }

    private final FullscreenVideoSettings settings;
    private final List<AdConfig> configs;
    private final Set<String> knownClassNames;
    private final AdCreativeParser creativeParser = new AdCreativeParser();
    /**
     * Optional, and without one, bad creatives are dropped with no report.
     */
    private CreativeParseListener listener;

    public AdResponseParser(FullscreenVideoSettings settings, List<AdConfig> configs, Set<String> knownClassNames) {
        this.settings = settings;
        this.configs = configs;
        this.knownClassNames = knownClassNames;
    }

    public void setCreativeParseListener(CreativeParseListener listener) {
        this.listener = listener;
    }

    public List<AdCreative> parse(String body) throws JSONException {
        // Throws JSONException when the body is not an object or has no "creatives" array.
        JSONArray creatives = new JSONObject(body).getJSONArray("creatives");
        List<AdCreative> result = new ArrayList<>();
        for (int i = 0; i < creatives.length(); i++) {
            // Read before the try, so an entry that is not an object aborts the whole parse with
            // JSONException.
            JSONObject creative = creatives.getJSONObject(i);
            try {
                AdCreative adCreative = creativeParser.parse(creative, configs);
                // E.g. three creatives whose second names an unknown class give a list of two and
                // one onParseError call.
                if (!knownClassNames.contains(adCreative.getClassName())) {
                    throw new IllegalArgumentException("Unknown adapter class: " + adCreative.getClassName());
                }
                result.add(adCreative);
            } catch (JSONException | IllegalArgumentException e) {
                if (listener != null) {
                    listener.onParseError(creative, e);
                }
            }
        }
        return result;
    }
}
