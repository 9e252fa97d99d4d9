/*
 * Holds one device's identity strings, hex-decoded attribute and property bytes, an update
 * timestamp, a numeric id and a DeviceLabelData, and converts them to and from JSON for the
 * setting API. fromJson fills every field and replaces the label data, while toJson writes only
 * the six identity strings. The label accessors delegate to DeviceLabelData under different names,
 * so a value written through one label setter is read back through a differently named getter;
 * each pairing is noted at the setter.
 */
package app.sytalin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ApplianceHelper;

/**
 * Device record exchanged with the setting API. It holds identity strings plus label data kept in
 * a DeviceLabelData, which the label accessors read and write.
 */
public class DeviceInfo {
    private String maker;
    private String model;
    private String series;
    private String serialNumber;
    private String sytalinNode;
    private String sytalinObject;
    /**
     * Starts non-null so the label setters work before fromJson runs; fromJson replaces it with a
     * fresh instance.
     */
    private DeviceLabelData labelData = new DeviceLabelData();
    /**
     * Raw bytes decoded from the hex string in the JSON; stays null when that key is absent or
     * null.
     */
    private byte[] sytalinAttr;
    private byte[] sytalinProperty;
    /**
     * Kept as the raw text from the JSON and parsed only on demand by getPropertyUpdatedCalendar.
     */
    private String propertyUpdatedAt;
    private int deviceId;
    /**
     * Shared by every instance and used only to interpret the timestamp text.
     */
    private static final TimeZone tokyoZone = TimeZone.getTimeZone("Asia/Tokyo");

    public void setLabelTitle(String value) {
        // Stored as the label data's name, which getLabelDescription returns.
        this.labelData.setName(value);
    }

    public void setLabelDescription(String value) {
        // Stored as the place, which getLabelUnit returns.
        this.labelData.setPlace(value);
    }

    public void setLabelValue(double value, String unit) {
        // Both arguments go to setArea; getLabelValue reads getSize and getLabelColor reads
        // getUnit.
        this.labelData.setArea(value, unit);
    }

    public void setLabelUnit(String value) {
        // Stored as the struct, which getLabelIcon returns.
        this.labelData.setStruct(value);
    }

    public void setLabelColor(String value) {
        // Stored as the yomi, which getLabelExtra returns.
        this.labelData.setYomi(value);
    }

    public void setLabelIcon(String value) {
        // Stored as the zip code, which getLabelNote returns.
        this.labelData.setZipCd(value);
    }

    /**
     * Writes only the six identity strings; the id, byte arrays, timestamp and label data are left
     * out, so this output lacks the deviceId and labelData keys that fromJson requires.
     */
    public JSONObject toJson(boolean flag) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("maker", this.getMaker());
        json.put("series", this.getSeries());
        json.put("model", this.getModel());
        json.put("serialNumber", this.getSerialNumber());
        json.put("sytalinNode", this.getSytalinNode());
        json.put("sytalinObject", this.getSytalinObject());
        return json;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public String getLabelTitle() {
        // Reads the device type, which setLabelNote writes.
        return this.labelData.getDeviceType();
    }

    public byte[] getSytalinAttr() {
        return this.sytalinAttr;
    }

    public String getSytalinNode() {
        return this.sytalinNode;
    }

    public String getSytalinObject() {
        return this.sytalinObject;
    }

    public byte[] getSytalinProperty() {
        return this.sytalinProperty;
    }

    public DeviceLabelData getLabelData() {
        return this.labelData;
    }

    public int getLabelUnitCode() {
        return this.labelData.getId();
    }

    public String getMaker() {
        return this.maker;
    }

    public String getModel() {
        return this.model;
    }

    public String getLabelDescription() {
        return this.labelData.getName();
    }

    public String getLabelUnit() {
        return this.labelData.getPlace();
    }

    /**
     * Interprets the stored text as Tokyo local time and returns that instant in a UTC calendar;
     * for example a time part of 09:00:00 becomes 00:00:00 UTC on the same day. A missing value or
     * text not matching the pattern makes parse throw, and any exception gives null.
     */
    public Calendar getPropertyUpdatedCalendar() {
        try {
            // A new formatter on each call, since SimpleDateFormat keeps mutable parsing state.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(tokyoZone);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(format.parse(this.propertyUpdatedAt));
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }

    public double getLabelValue() {
        return this.labelData.getSize();
    }

    public String getLabelColor() {
        return this.labelData.getUnit();
    }

    public String getLabelIcon() {
        return this.labelData.getStruct();
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getSeries() {
        return this.series;
    }

    public String getLabelExtra() {
        return this.labelData.getYomi();
    }

    public String getLabelNote() {
        return this.labelData.getZipCd();
    }

    /**
     * Required keys are maker, series, model, serialNumber, sytalinNode, sytalinObject, deviceId
     * and labelData; a missing one throws JSONException after the earlier fields have already been
     * overwritten. The three optional keys are skipped when absent or null, which leaves their
     * previous values in place.
     */
    public void fromJson(JSONObject json) throws JSONException {
        this.maker = json.getString("maker");
        this.series = json.getString("series");
        this.model = json.getString("model");
        this.serialNumber = json.getString("serialNumber");
        this.sytalinNode = json.getString("sytalinNode");
        this.sytalinObject = json.getString("sytalinObject");
        this.deviceId = json.getInt("deviceId");
        if(!json.isNull("sytalinAttr")) {
            this.sytalinAttr = ApplianceHelper.hexStringToBytes(json.getString("sytalinAttr"));
        }

        if(!json.isNull("sytalinProperty")) {
            this.sytalinProperty = ApplianceHelper.hexStringToBytes(json.getString("sytalinProperty"));
        }

        if(!json.isNull("propertyUpdatedAt")) {
            this.propertyUpdatedAt = json.getString("propertyUpdatedAt");
        }

        // A new label object, so no value from an earlier parse survives into this one.
        this.labelData = new DeviceLabelData();
        this.labelData.fromJson(json.getJSONObject("labelData"));
    }

    public void setLabelNote(String value) {
        this.labelData.setDeviceType(value);
    }

    public void setSytalinNode(String sytalinNode) {
        this.sytalinNode = sytalinNode;
    }

    public void setSytalinObject(String sytalinObject) {
        this.sytalinObject = sytalinObject;
    }

    public void setMaker(String maker) {
        this.maker = maker;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
