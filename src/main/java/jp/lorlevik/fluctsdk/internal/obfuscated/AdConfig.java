/*
 * A per-network rule that turns a creative's JSON into the adapter's parameter map.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * How one ad network's creatives carry their data: for creatives of getClassName(), parseData
 * builds the parameter map from the creative JSON instead of reading "data" as plain strings.
 */
public abstract class AdConfig {
    public abstract String getClassName();

    /**
     * May throw JSONException when the creative lacks the fields the network needs.
     */
    public abstract Map<String, String> parseData(JSONObject creative) throws JSONException;
}
