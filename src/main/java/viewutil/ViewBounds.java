/*
 * Packs four integer edges into a new JSONObject under the keys left, top, right and bottom; for
 * example, of(0, 0, 100, 50) gives left 0, top 0, right 100 and bottom 50.
 */
package viewutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view's bounds as JSON.
 */
public abstract class ViewBounds {
    public static JSONObject of(int left, int top, int right, int bottom) {
        JSONObject bounds = new JSONObject();
        try {
            bounds.put("left", left);
            bounds.put("top", top);
            bounds.put("right", right);
            bounds.put("bottom", bottom);
        } catch (JSONException e) {
            // put only fails for non-finite numbers, which ints never are.
        }
        return bounds;
    }
}
