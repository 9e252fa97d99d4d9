/*
 * Reads the targeting's custom map anew on each stringify call and serializes it with org.json;
 * the map must not be null, since isEmpty is called on it first.
 */
package jp.lorlevik.fluctsdk.shared.targeting;

import org.json.JSONObject;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;

/**
 * Writes the custom key-values of a targeting as a JSON object, e.g. {"genre":"news"}, or null
 * when there are none.
 */
public class CustomKvStringifier {
    private final LorlevikAdRequestTargeting targeting;

    public CustomKvStringifier(LorlevikAdRequestTargeting targeting) {
        this.targeting = targeting;
    }

    public String stringify() {
        Map<String, String> customTargeting = targeting.getCustomTargeting();
        if (customTargeting.isEmpty()) {
            return null;
        }
        return new JSONObject(customTargeting).toString();
    }
}
