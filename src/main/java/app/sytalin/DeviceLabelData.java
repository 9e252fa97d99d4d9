/*
 * Holds one appliance's settings and converts them to and from JSON. fromJson fills the flat
 * fields and, when lSubInfo carries text, parses that text again into RoomInfo and AreaInfo.
 * toJson rebuilds the nested object and stores it back as a string. The room values are reached
 * only through the getters and setters here, which fall back to -1 or "" and create the nested
 * objects when needed. A read followed by a write keeps the room values but never id.
 */
package app.sytalin;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device settings as JSON. Room area data travels as a JSON string under "lSubInfo" shaped as
 * {"room_data":{"size","unit","struct"}}.
 */
public class DeviceLabelData {

    /**
     * Set only by fromJson. There is no setter and toJson leaves it out, so it stays 0 on an
     * object that was never read.
     */
    private int id;

    private String place;

    private String name;

    private String deviceType;

    private String zipCd;

    private String yomi;

    /**
     * Null until lSubInfo with content is read or a room setter runs.
     */
    private RoomInfo roomInfo;

    public String getDeviceType() {
        return deviceType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPlace() {
        return place;
    }

    /**
     * Returns -1 when there is no area data, the same as AreaInfo's value for an unset size.
     */
    public double getSize() {
        // lSubInfo of "{}" creates roomInfo but no area, so this still returns -1.
        if (this.roomInfo != null && this.roomInfo.area != null) {
            return this.roomInfo.area.size;
        }
        return -1;
    }

    public String getUnit() {
        if (this.roomInfo != null && this.roomInfo.area != null) {
            // When area exists but the JSON had no unit, this returns null, not "".
            return this.roomInfo.area.unit;
        }
        return "";
    }

    public String getStruct() {
        if (this.roomInfo != null && this.roomInfo.area != null) {
            return this.roomInfo.area.struct;
        }
        return "";
    }

    public String getYomi() {
        return yomi;
    }


    public String getZipCd() {
        return zipCd;
    }

    /**
     * id, place, name, deviceType, zipCd and yomi are required, and a missing one throws
     * JSONException. lSubInfo is optional. An empty lSubInfo or the literal "null" leaves roomInfo
     * as it was.
     */
    public void fromJson(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.place = json.getString("place");
        this.name = json.getString("name");
        this.deviceType = json.getString("deviceType");
        this.zipCd = json.getString("zipCd");
        this.yomi = json.getString("yomi");
        // Text in lSubInfo that is not valid JSON throws JSONException, after the flat fields
        // above are already set.
        if (json.has("lSubInfo")) {
            String text = json.getString("lSubInfo");
            if (!TextUtils.isEmpty(text)) {
                // A JSON null under lSubInfo comes back from getString as the text "null", which
                // this check skips.
                if (!text.equals("null")) {
                    // lSubInfo holds JSON encoded as a string, so it is parsed a second time here.
                    JSONObject subJ = new JSONObject(text);
                    // A new RoomInfo replaces the old one, so values from earlier room setters are
                    // lost.
                    this.roomInfo = new RoomInfo();
                    this.roomInfo.fromJson(subJ);
                }
            }
        }
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    /**
     * roomInfo and area are created on demand, so the setters work on an object that was read
     * without lSubInfo.
     */
    public void setArea(double size, String unit) {
        // On a fresh object, setArea(12.5, "m2") makes getSize return 12.5 and getUnit return
        // "m2".
        if (this.roomInfo == null) {
            this.roomInfo = new RoomInfo();
        }
        if (this.roomInfo.area == null) {
            this.roomInfo.area = new AreaInfo();
        }
        // A negative size is accepted; toJson then leaves out both size and unit.
        this.roomInfo.area.size = size;
        this.roomInfo.area.unit = unit;
    }

    public void setStruct(String struct) {
        if (this.roomInfo == null) {
            this.roomInfo = new RoomInfo();
        }
        if (this.roomInfo.area == null) {
            this.roomInfo.area = new AreaInfo();
        }
        this.roomInfo.area.struct = struct;
    }

    public void setYomi(String yomi) {
        this.yomi = yomi;
    }

    public void setZipCd(String zipCd) {
        this.zipCd = zipCd;
    }

    /**
     * id is never written. lSubInfo is written back as a string and left out when it would be
     * empty. For example, size 12.5 with unit "m2" gives
     * "{\"room_data\":{\"size\":12.5,\"unit\":\"m2\"}}".
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so an unset field is missing from the
        // output rather than written as null.
        json.put("place", this.getPlace());
        json.put("name", this.getName());
        json.put("deviceType", this.getDeviceType());
        json.put("zipCd", this.getZipCd());
        json.put("yomi", this.getYomi());

        if (this.roomInfo != null) {
            JSONObject areaJ = this.roomInfo.toJson();
            // If roomInfo exists but holds no area data, for example size -1 and an empty struct,
            // lSubInfo is left out.
            if (areaJ != null && areaJ.length() != 0) {
                json.put("lSubInfo", areaJ.toString());
            }
        }
        return json;
    }

    private class RoomInfo {
        AreaInfo area;

        public void fromJson(JSONObject json) throws JSONException {
            // Without room_data, area stays null and the getters fall back to -1 and "".
            if (json.has("room_data")) {
                // getJSONObject throws JSONException when room_data is not an object.
                JSONObject subJ = json.getJSONObject("room_data");
                this.area = new AreaInfo();
                this.area.fromJson(subJ);
            }
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            if (area != null) {
                JSONObject subJ = area.toJson();
                if (subJ != null && subJ.length() != 0) {
                    json.put("room_data", subJ);
                }
            }
            return json;
        }

    }

    private class AreaInfo {
        /**
         * Stays -1 when the JSON has no size key, and that value is what getSize reports.
         */
        double size = -1;
        String unit;
        String struct;

        public void fromJson(JSONObject json) throws JSONException {
            // A missing key keeps its default: -1 for size, null for unit and struct.
            if (json.has("size")) {
                this.size = json.getDouble("size");
            }
            if (json.has("struct")) {
                this.struct = json.getString("struct");
            }
            if (json.has("unit")) {
                this.unit = json.getString("unit");
            }
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // A negative size means unset, so size and unit are dropped together. struct is
            // written only when it is non-empty.
            if (size >= 0) {
                json.put("size", size);
                // A null unit removes the key, so size can be written alone.
                json.put("unit", unit);
            }
            if (!TextUtils.isEmpty(struct)) {
                json.put("struct", struct);
            }
            return json;
        }

    }

}
