/*
 * Models one action attached to a notification, read from a JSON object with optional "label",
 * "cmd" and "param" members. The "param" object becomes a NotificationParams string map, which is
 * Parcelable so that it can travel in Intent extras to the receiver and executor.
 * NotificationMessage records a message type and the selected button and renders them as JSON,
 * which the executor posts in its message log. The params also translate fixed key strings into
 * filter names, filter indexes and sensor type ids.
 */
package jp.co.welrirel.hms.smartlink.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.StringIds2;

public class NotificationAction {
    /**
     * label and cmd default to an empty string, so isIncomplete reports true when the JSON lacks
     * either member.
     */
    private String label = "";

    private String cmd = "";

    private NotificationParams params = null;

    private NotificationMessage message = null;

    public String getCmd() {
        return this.cmd;
    }

    public String getLabel() {
        return this.label;
    }

    public NotificationMessage getMessage() {
        return this.message;
    }

    public NotificationParams getParams() {
        return this.params;
    }

    /**
     * True when label or cmd is null or empty; isIncompleteCheck applies the same test.
     */
    public boolean isIncomplete() {
        return (TextUtils.isEmpty(this.label) || TextUtils.isEmpty(this.cmd));
    }

    public boolean isIncompleteCheck() {
        return (TextUtils.isEmpty(this.label) || TextUtils.isEmpty(this.cmd));
    }

    public void setMessage(NotificationMessage message) {
        this.message = message;
    }

    /**
     * Members are read in the order label, cmd, param. If one read throws, for example when
     * "param" is not an object, the stack trace is printed, earlier fields keep their values and
     * later ones keep their defaults.
     */
    public NotificationAction(JSONObject json) {
        try {
            if (!json.isNull("label"))
                this.label = json.getString("label");
            if (!json.isNull("cmd"))
                this.cmd = json.getString("cmd");
            if (!json.isNull("param")) {
                JSONObject paramJson = json.getJSONObject("param");
                this.params = new NotificationParams(paramJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class NotificationMessage {
        private String selected = null;

        private String messageType = null;

        public void setSelected(String selected) {
            this.selected = selected;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        /**
         * With org.json, putting a null value removes the key, so any field that was never set is
         * absent from the result instead of being written as null.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("message_type", this.messageType);
                json.put("selected", this.selected);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    public static class NotificationParams implements Parcelable {
        /**
         * Keys map to string values, and a value may be null when the source held a JSON null.
         */
        private Map<String, String> map = new HashMap<String, String>();

        /**
         * Parcelable requires this CREATOR to rebuild instances, and it does so through the
         * private Parcel constructor.
         */
        public static final Creator<NotificationParams> CREATOR = new Creator<NotificationParams>() {
            @Override
            public NotificationAction.NotificationParams createFromParcel(Parcel parcel) {
                return new NotificationAction.NotificationParams(parcel);
            }

            @Override
            public NotificationAction.NotificationParams[] newArray(int size) {
                return new NotificationAction.NotificationParams[size];
            }
        };

        private NotificationParams(Parcel parcel) {
            this.map.clear();
            // Reads back the map written by writeToParcel; the values are strings, so no class
            // loader is passed.
            parcel.readMap(this.map, null);
        }

        /**
         * Any key not listed, including null, returns an empty string.
         */
        public String getFilterName(String key) {
            if ("DUST_FILTER".equals(key))
                return "dustfilter";
            if ("DEODOR_FILTER".equals(key))
                return "smellfilter";
            if ("HUMID_FILTER".equals(key))
                return "humiditfilter";
            if ("AG_ION_CART".equals(key))
                return "ionunit";
            if ("UNIT".equals(key))
                return "pciunit";
            if ("DUST_BOX".equals(key))
                return "dustbox";
            if ("BACK_PANEL".equals(key))
                return "backpanel";
            if ("AIR_FILTER".equals(key))
                return "airfilter";
            return "";
        }

        /**
         * An unlisted key returns 0, the same index as DUST_FILTER; for example "DUST_BOX" yields
         * 0.
         */
        public int getFilterIndex(String key) {
            if ("DUST_FILTER".equals(key))
                return 0;
            if ("DEODOR_FILTER".equals(key))
                return 1;
            if ("HUMID_FILTER".equals(key))
                return 2;
            if ("AG_ION_CART".equals(key))
                return 3;
            if ("UNIT".equals(key))
                return 4;
            return 0;
        }

        /**
         * Unlisted or null keys fall through to the default sensor id.
         */
        public int getSensorType(String key) {
            if ("ODOR".equals(key))
                return StringIds2.sensorOdor;
            if ("DUST".equals(key))
                return StringIds2.sensorDust;
            if ("PM25".equals(key))
                return StringIds2.sensorPm25;
            if ("TEMP_HUMID".equals(key))
                return StringIds2.sensorTempHumid;
            return StringIds2.sensorDefault;
        }

        public Map getMap() {
            return this.map;
        }

        /**
         * Returns null both when the key is missing and when it maps to a null value.
         */
        public String getValue(String key) {
            if (!this.map.containsKey(key))
                return null;
            return this.map.get(key);
        }

        /**
         * Copies every entry of the source; a null or empty source leaves the map empty.
         */
        public NotificationParams(Map<String, String> source) {
            this.map.clear();
            if (source != null && !source.isEmpty())
                for (String key : source.keySet()) {
                    if (TextUtils.isEmpty(key))
                        this.map.put(key, null);
                    this.map.put(key, source.get(key));
                }
        }

        /**
         * JSON nulls are stored as null, and any other value goes through getString, which turns
         * numbers and booleans into text, so 3 becomes "3". A JSONException stops the loop,
         * keeping only the keys read before it.
         */
        public NotificationParams(JSONObject json) {
            this.map.clear();
            try {
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (json.isNull(key)) {
                        this.map.put(key, null);
                        continue;
                    }
                    this.map.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Must stay paired with readMap in the Parcel constructor so that the map survives
            // being passed through an Intent.
            parcel.writeMap(this.map);
        }
    }
}
