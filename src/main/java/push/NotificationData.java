/*
 * Wraps the string pairs of a push payload and converts them on each call: numbers through getInt
 * with 0 as the fallback, texts through getString with "" as the fallback, and the action JSON
 * parsed anew into NotificationAction objects every time it is asked for.
 */
package push;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.notification.NotificationAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data pairs of one push message: kind (1 to 5 name a screen to open, any other value runs the
 * tap action), message_id, appliance_id, box_id, title, text, log (1 posts a message log),
 * type, cancelable, and the tap "action" and the button "actions" as JSON text in the
 * form of the notification history's entries.
 */
public class NotificationData {

    private final Map<String, String> data;

    public NotificationData(Map<String, String> data) {
        // Copies the map, so the sender's later changes are not seen; a null map reads as empty.
        this.data = data != null ? new HashMap<String, String>(data) : new HashMap<String, String>();
    }

    private int getInt(String key) {
        try {
            // A missing key passes null, which parseInt rejects like any non-number: "12" gives
            // 12, while a missing key, "abc" or "3000000000" (past the int range) gives 0.
            return Integer.parseInt(data.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getString(String key) {
        String value = data.get(key);
        return value != null ? value : "";
    }

    public int getKind() {
        return getInt("kind");
    }

    public int getMessageId() {
        return getInt("message_id");
    }

    public int getApplianceId() {
        return getInt("appliance_id");
    }

    public String getBoxId() {
        return getString("box_id");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getText() {
        return getString("text");
    }

    public int getLog() {
        return getInt("log");
    }

    public String getType() {
        return getString("type");
    }

    public boolean isCancelable() {
        // Only the exact strings "1" and "true" count; "TRUE" or "yes" give false.
        return "1".equals(data.get("cancelable")) || "true".equals(data.get("cancelable"));
    }

    /**
     * The action run when the notification is tapped, or null.
     */
    public NotificationAction getAction() {
        String json = data.get("action");
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new NotificationAction(new JSONObject(json));
        } catch (JSONException e) {
            // Malformed JSON gives null, the same as a missing action.
            return null;
        }
    }

    /**
     * The notification's buttons, none when the message names no "actions".
     */
    public List<NotificationAction> getActions() {
        List<NotificationAction> actions = new ArrayList<NotificationAction>();
        String json = data.get("actions");
        if (json == null || json.isEmpty()) {
            return actions;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on a non-object entry and ends the loop, but the actions
                // parsed before it are kept, so [{...}, 5] yields one action.
                actions.add(new NotificationAction(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return actions;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
