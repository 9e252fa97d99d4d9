/*
 * The constructor reads one server entry from a JSONObject into final fields, with fallbacks for
 * missing keys, and turns the tap action and each button into NotificationAction objects. The
 * getters expose those values unchanged, and the static parseDate turns the date text into a Date
 * for ordering.
 */
package notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.hms.smartlink.notification.NotificationAction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the notification history, read from a message or announcement of the server:
 * {message_id, title, text, subtitle, date, image_type, appliance_id, box_id, log, message_type,
 * action: {label, cmd, param}, actions: [{label, cmd, param}, ...]}. "action" is run when the row
 * is tapped, "actions" are its buttons, and "log" is 1 when a message log is posted for them.
 */
public class NotificationItemImpl {

    /** The server's date format, e.g. 2024-05-01T10:00:00+0900. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final long itemId;
    private final String title;
    private final String text;
    private final String subtitle;
    private final String date;
    private final String imageType;
    private final int applianceId;
    private final String boxId;
    /**
     * Taken from the "log" key; no key named mode is read.
     */
    private final int mode;
    private final String messageType;
    private final NotificationAction action;
    private final List<NotificationAction> actions;

    public NotificationItemImpl(JSONObject json) {
        itemId = json.optLong("message_id", 0);
        title = json.optString("title", "");
        text = json.optString("text", "");
        subtitle = json.optString("subtitle", "");
        date = json.optString("date", "");
        imageType = json.optString("image_type", "1");
        applianceId = json.optInt("appliance_id", 0);
        boxId = json.optString("box_id", "");
        mode = json.optInt("log", 0);
        messageType = json.optString("message_type", "");

        JSONObject tapAction = json.optJSONObject("action");
        // Null when "action" is absent or is not a JSON object.
        action = tapAction != null ? new NotificationAction(tapAction) : null;

        JSONArray buttons = json.optJSONArray("actions");
        // A missing or non-array "actions" leaves the list null, while an empty array gives an
        // empty list, so callers must tell the two apart.
        if (buttons != null) {
            actions = new ArrayList<NotificationAction>();
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.optJSONObject(i);
                // Entries that are not objects are skipped, so list positions can differ from the
                // array's: [{...}, 5, {...}] yields two actions.
                if (button != null) {
                    actions.add(new NotificationAction(button));
                }
            }
        } else {
            actions = null;
        }
    }

    /**
     * A missing or unreadable date gives the start of the epoch, so it is older than any other.
     */
    public static Date parseDate(String value) {
        if (value == null || value.isEmpty()) {
            return new Date(0);
        }
        try {
            // A new formatter each call keeps parsing state unshared between threads; Locale.US
            // keeps parsing independent of the device locale, and Z expects a numeric RFC 822
            // offset.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    public long getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDate() {
        return date;
    }

    public String getImageType() {
        return imageType;
    }

    public int getApplianceId() {
        return applianceId;
    }

    public String getBoxId() {
        return boxId;
    }

    public int getMode() {
        return mode;
    }

    public String getMessageType() {
        return messageType;
    }

    public NotificationAction getAction() {
        return action;
    }

    public List<NotificationAction> getActions() {
        // The same list the constructor built, not a copy; it may be null.
        return actions;
    }
}
