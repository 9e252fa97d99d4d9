/*
 * Chooses one ad from a JSON response and keeps the result as a JSON string together with its
 * price. selectCreative keeps the entries in the ads array whose unit_id equals the device
 * argument and whose price is non-null, orders them by price from highest, and builds a copy of
 * the full response whose ads array holds only the top entry.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative {

    private static final String TAG = "g";

    private final String json;
    private final int price;

    public String getJson() {
        return json;
    }

    /**
     * Returns null when no entry matches; a missing ads array or an entry without unit_id throws
     * JSONException to the caller.
     */
    static Creative selectCreative(JSONObject responseBody, String device) throws JSONException {
        JSONArray ads = responseBody.getJSONArray("ads");

        ArrayList<JSONObject> creatives = new ArrayList<JSONObject>();
        for (int i = 0, len = ads.length(); i < len; i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (ad.getString("unit_id").equals(device) && !ad.isNull("price")) {
                creatives.add(ad);
            }
        }
        if (creatives.size() == 0) {
            LorlevikInternalLog.d(TAG, "no creatives");
            return null;
        }

        if (creatives.size() > 1) {
            // Highest price first
            Collections.sort(creatives, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject r0, JSONObject r1) {
                    try {
                        // compare(r0 = 100, r1 = 250) gives 150, so the 250 ad sorts first;
                        // Collections.sort is stable, so equal prices keep their response order.
                        return r1.getInt("price") - r0.getInt("price");
                    } catch (JSONException e) {
                        // A price that getInt cannot read counts as equal to the other price.
                        return 0;
                    }
                }
            });
        }
        // Re-parsing the string gives an independent copy, so removing and replacing ads leaves
        // responseBody untouched.
        JSONObject selected = new JSONObject(responseBody.toString());
        JSONObject creative = creatives.get(0);
        selected.remove("ads");
        JSONArray newads = new JSONArray();
        newads.put(creative);
        selected.put("ads", newads);
        int price = creative.getInt("price");
        LorlevikInternalLog.d(TAG, "success parse creative with price: %s", price);
        return new Creative(selected.toString(), price);
    }

    Creative(String json, int price) {
        this.json = json;
        this.price = price;
    }

    public int getPrice() {
        return price;
    }
}
