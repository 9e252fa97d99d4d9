/*
 * Turns one JSON creative entry into an AdCreative by reading its required fields, then building
 * its data map. The map comes from the first AdConfig whose class name matches, or from the
 * entry's raw "data" object when none does. parse sends every result through create, so that one
 * method is where each AdCreative is constructed.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCreativeParser {
    public AdCreative create(String className, int priority, int loadOrder, String impUrl, String pkvP, String pkvK, String pkvV, Map<String, String> data, AdCreative.AdType type) {
        return new AdCreative(className, priority, loadOrder, impUrl, pkvP, pkvK, pkvV, data, type);
    }

    /**
     * A missing key or wrong-typed value among class_name, priority, load_order, type or the pkv
     * fields makes org.json throw JSONException. A type string that matches no AdType constant
     * makes valueOf throw IllegalArgumentException instead.
     */
    public AdCreative parse(JSONObject object, List<AdConfig> configs) throws JSONException {
        String className = object.getString("class_name");
        int priority = object.getInt("priority");
        int loadOrder = object.getInt("load_order");
        AdCreative.AdType adType = AdCreative.AdType.valueOf(object.getString("type"));

        String impUrl = null;
        // imp_url is required only for ADNW creatives; for any other type impUrl stays null.
        if (adType == AdCreative.AdType.ADNW) {
            impUrl = object.getString("imp_url");
        }

        String pkvP = object.getJSONObject("pkv").getString("p");
        String pkvK = object.getJSONObject("pkv").getString("k");
        String pkvV = object.getJSONObject("pkv").getString("v");

        Map<String, String> data = new HashMap<>();
        for (AdConfig config : configs) {
            if (className.equals(config.getClassName())) {
                // a matching config builds the data itself; the raw "data" object is not read then
                return create(className, priority, loadOrder, impUrl, pkvP, pkvK, pkvV, config.parseData(object), adType);
            }
        }

        Iterator<String> iterator = object.getJSONObject("data").keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            data.put(key, object.getJSONObject("data").getString(key));
        }

        return create(className, priority, loadOrder, impUrl, pkvP, pkvK, pkvV, data, adType);
    }
}
