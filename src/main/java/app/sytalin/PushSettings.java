/*
 * Keeps one terminal's push-notification settings: five identifying strings, a list of box IDs for
 * setting-update notices, and three lists of device IDs for status-change notices of kinds 1, 2
 * and -1. fromJson and toJson map these onto a JSON object with notifySettingUpdate and
 * notifyStatusChange sections. writeToParcel and the private Parcel constructor, reached through
 * CREATOR, carry the same data between components in one fixed order. The set methods add or drop
 * single IDs, and their setCurrent variants take the ID from AppModel's current device.
 * pruneByFilters trims every list against AppModel's secondary list.
 */
package app.sytalin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;

public class PushSettings implements Parcelable {
    /**
     * These five strings are read from and written to JSON under their own field names, and they
     * are always the first five values in the parcel, in this order.
     */
    protected String terminalAppId;
    protected String name;
    protected String os;
    protected String osVersion;
    protected String pushId;

    // Box IDs for setting-update notifications
    // Filtered down in pruneByFilters
    protected ArrayList boxes;
    /**
     * Holds Integer device IDs from the notifyStatusChange entry of kind 1. It stays null until
     * fromJson, a setter or the parcel constructor creates it.
     */
    protected ArrayList onDeviceIds;
    /**
     * Same as onDeviceIds, for the entry of kind 2.
     */
    protected ArrayList offDeviceIds;
    /**
     * Same as onDeviceIds, for the entry of kind -1.
     */
    protected ArrayList changedDeviceIds;

    /**
     * Reads back exactly what writeToParcel wrote, in the same order: the five strings, then a
     * count and that many entries for boxes, on, off and changed device IDs. Any change to one
     * side must be mirrored in the other, or every later value is read from the wrong position. An
     * object read from a parcel never has a null list, unlike one filled by fromJson.
     */
    private PushSettings(Parcel in) {
        this.terminalAppId = in.readString();
        this.name = in.readString();
        this.os = in.readString();
        this.osVersion = in.readString();
        this.pushId = in.readString();

        // Box IDs
        int boxesCount = in.readInt();
        // Fields start out null in a newly constructed object, so each list is created here before
        // it is filled.
        if(boxes == null)
            boxes = new ArrayList();
        if(boxesCount > 0) {
            // Each box comes back as the toString() text that writeToParcel wrote and is rebuilt
            // through the BoxId constructor. add(i, ...) on a list growing from empty simply
            // appends.
            for(int i = 0; i < boxesCount; i++)
                boxes.add(i, new BoxId(in.readString()));
        }
        else {
            boxes.clear();
        }

        // Device IDs of status-change kind 1
        if(onDeviceIds == null)
            onDeviceIds = new ArrayList();

        int onDeviceIdsCount = in.readInt();
        if(onDeviceIdsCount > 0) {
            for(int i = 0; i < onDeviceIdsCount; i++)
                onDeviceIds.add(in.readInt());
        }
        else {
            onDeviceIds.clear();
        }

        // Device IDs of status-change kind 2
        if(offDeviceIds == null)
            offDeviceIds = new ArrayList();

        int offDeviceIdsCount = in.readInt();
        if(offDeviceIdsCount > 0) {
            for(int i = 0; i < offDeviceIdsCount; i++)
                offDeviceIds.add(in.readInt());
        }
        else {
            offDeviceIds.clear();
        }

        // Device IDs of status-change kind -1
        if(changedDeviceIds == null)
            changedDeviceIds = new ArrayList();

        int changedDeviceIdsCount = in.readInt();
        if(changedDeviceIdsCount > 0) {
            for ( int i = 0; i < changedDeviceIdsCount; i++ )
                changedDeviceIds.add(in.readInt());
        }
        else {
            changedDeviceIds.clear();
        }
    }

    /**
     * Returns false only when the first entry whose first sytalinData element has this device ID
     * has pairingFlag set. An unknown device, or one found only in entries with empty sytalinData,
     * gives true.
     */
    private boolean isDeviceEnabled(int deviceId, ArrayList deviceList) {
        for(int i = 0, c = deviceList.size(); i < c; i++) {
            // Every entry is cast to BoxStatus, so a list holding anything else throws
            // ClassCastException.
            BoxStatus status = (BoxStatus) deviceList.get(i);
            DeviceInfo[] data = status.sytalinData;
            if(data.length != 0) {
                if(deviceId == data[0].getDeviceId()) {
                    return !status.pairingFlag;
                }
            }
        }

        return true; // Prune by default
    }

    /**
     * Applies the same test to a box. The first BoxStatus whose boxId text equals boxId decides,
     * giving true when its pairingFlag is clear, and no match gives true. A null boxId gives
     * false, so pruneByFilters keeps such an entry.
     */
    private boolean isBoxEnabled(String boxId, ArrayList boxList) {
        if(boxId == null)
            return false;

        for(int i = 0, c = boxList.size(); i < c; i++) {
            BoxStatus status = (BoxStatus) boxList.get(i);
            if(boxId.equals(status.boxId.toString())) {
                return !status.pairingFlag;
            }
        }

        return true;
    }

    /**
     * Removes from each list every ID that isDeviceEnabled or isBoxEnabled reports as true against
     * AppModel's secondary list. An ID survives only when its first matching BoxStatus has
     * pairingFlag set. Example: onDeviceIds [4, 9], with device 4 flagged and device 9 unflagged,
     * becomes [4], and an ID with no entry at all is removed. Lists that are null stay null.
     */
    public void pruneByFilters() {
        AppModel model = AppModel.getInstance();
        ArrayList secondaryList = model.getSecondaryList();

        // Filter devices in onDeviceIds
        if(onDeviceIds != null) {
            // Walking from the end lets remove(i) drop an element without shifting any index still
            // to be visited. Because i is an int, remove deletes by position, not by value.
            for(int i = onDeviceIds.size() - 1; i >= 0; i--) {
                if(isDeviceEnabled((int)onDeviceIds.get(i), secondaryList)) {
                    onDeviceIds.remove(i);
                }
            }
        }

        // Filter devices in offDeviceIds
        if(offDeviceIds != null) {
            for (int i = offDeviceIds.size() - 1; i >= 0; i--) {
                if(isDeviceEnabled((int)offDeviceIds.get(i), secondaryList)) {
                    offDeviceIds.remove(i);
                }
            }
        }

        // Filter boxes
        if(boxes != null) {
            for (int i = boxes.size() - 1; i >= 0; i--) {
                // Each BoxId's getValue() is the text compared with BoxStatus.boxId.toString().
                if(isBoxEnabled(((BoxId)boxes.get(i)).getValue(), secondaryList)) {
                    boxes.remove(i);
                }
            }
        }

        // Now prune by changed devices
        if(changedDeviceIds != null) {
            for (int i = changedDeviceIds.size() - 1; i >= 0; i--) {
                if(isDeviceEnabled((int)changedDeviceIds.get(i), secondaryList)) {
                    changedDeviceIds.remove(i);
                }
            }
        }
    }

    public String getTerminalAppId() {
        return terminalAppId;
    }

    /**
     * Returns 0 because the parcel holds only strings and ints, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True only when onDeviceIds holds the index of AppModel's current device; a null list gives
     * false.
     */
    public boolean isEnabledForCurrentDevice() {
        AppModel model = AppModel.getInstance();
        Appliance device = model.getCurrentDevice();

        boolean isEnabled = false;
        if(onDeviceIds != null) {
            for (int i = 0; i < onDeviceIds.size(); i++) {
                if((Integer) onDeviceIds.get(i) == device.index) {
                    isEnabled = true;
                    break;
                }
            }
        }

        return isEnabled;
    }

    public String getName() {
        return this.name;
    }

    /**
     * True only when some stored box's toString() equals the current device's token text; a null
     * list gives false.
     */
    public boolean hasCurrentBox() {
        AppModel model = AppModel.getInstance();
        Appliance device = model.getCurrentDevice();
        boolean respondsToCurrentDevice = false;
        if(boxes != null) {
            for (int i = 0; i < boxes.size(); i++) {
                if (((BoxId) boxes.get(i)).toString().equals(device.token.toString())) {
                    respondsToCurrentDevice = true;
                    break;
                }
            }
        }

        return respondsToCurrentDevice;
    }

    public String getOs() { return os; }

    public String getOsVersion() { return osVersion; }

    public String getPushId() {
        return pushId;
    }

    /**
     * Each of the five strings is required. getString throws JSONException when one is missing,
     * and any fields assigned before that point keep their new values.
     */
    public void fromJson(JSONObject json) throws JSONException {
        this.terminalAppId = json.getString("terminalAppId");
        this.name = json.getString("name");
        this.os = json.getString("os");
        this.osVersion = json.getString("osVersion");
        this.pushId = json.getString("pushId");

        JSONObject notifySettingUpdate = new JSONObject();
        // optJSONObject gives null when notifySettingUpdate is absent or is not an object, and in
        // that case boxes keeps whatever it held before.
        notifySettingUpdate = json.optJSONObject("notifySettingUpdate");

        if(notifySettingUpdate != null) {
            boxes = new ArrayList();

            JSONArray boxIds = new JSONArray();
            // Once notifySettingUpdate is present, its boxId array is required. getJSONArray
            // throws otherwise, after boxes has already been replaced by an empty list.
            boxIds = notifySettingUpdate.getJSONArray("boxId");
            if(boxes != null) {
                for (int i = 0; i < boxIds.length(); i++) {
                    BoxId eachboxId = new BoxId(boxIds.getString(i));
                    boxes.add(i, eachboxId);
                }
            }
        }

        // Each entry's kind picks the list it replaces: 1 for onDeviceIds, 2 for offDeviceIds, -1
        // for changedDeviceIds. Other kinds are ignored, a list whose kind is absent keeps its old
        // value, and a repeated kind replaces the list built from the earlier entry. Example:
        // [{"kind":1,"deviceId":[3,5]},{"kind":2,"deviceId":[7]}] gives onDeviceIds [3, 5] and
        // offDeviceIds [7], and leaves changedDeviceIds untouched.
        JSONArray notifyStatusChange = json.optJSONArray("notifyStatusChange");
        if(notifyStatusChange != null) {
            int statusChangeCount = notifyStatusChange.length();
            if(statusChangeCount > 0) {
                for (int i = 0; i < statusChangeCount; i++) {
                    // getJSONObject and getInt throw JSONException when an entry is not an object
                    // or has no kind.
                    int kind = notifyStatusChange.getJSONObject(i).getInt("kind");
                    if (kind == 1) {
                        JSONArray eachOnDeviceId = notifyStatusChange.getJSONObject(i).getJSONArray("deviceId");
                        onDeviceIds = new ArrayList();
                        for (int j = 0; j < eachOnDeviceId.length(); j++) {
                            int eachDeviceId = eachOnDeviceId.getInt(j);
                            onDeviceIds.add(eachDeviceId);
                        }
                    } else if (kind == 2) {
                        JSONArray eachOffDeviceId = notifyStatusChange.getJSONObject(i).getJSONArray("deviceId");
                        offDeviceIds = new ArrayList();
                        for (int j = 0; j < eachOffDeviceId.length(); j++) {
                            int eachDeviceId = eachOffDeviceId.getInt(j);
                            offDeviceIds.add(eachDeviceId);
                        }
                    } else if (kind == -1) {
                        JSONArray eachChangedDeviceId = notifyStatusChange.getJSONObject(i).getJSONArray("deviceId");
                        changedDeviceIds = new ArrayList();
                        for (int j = 0; j < eachChangedDeviceId.length(); j++) {
                            int eachDeviceId = eachChangedDeviceId.getInt(j);
                            changedDeviceIds.add(eachDeviceId);
                        }
                    }
                }
            }
        }
    }

    public void setCurrentOnDevice(boolean on) {
        AppModel model = AppModel.getInstance();
        Appliance device = model.getCurrentDevice();
        setOnDevice(on, device.index);
    }

    /**
     * Adding is idempotent: the list is created if null, and the ID is appended only when it is
     * not already present. Removing deletes matching entries and does nothing on a null list.
     */
    public void setOnDevice(boolean on, int deviceId) {
        if(on) {
            if(onDeviceIds == null)
                onDeviceIds = new ArrayList();
            for(int i = 0; i < onDeviceIds.size(); i++) {
                if((Integer)onDeviceIds.get(i) == deviceId)
                    return;
            }
            onDeviceIds.add(deviceId);
        } else {
            if(onDeviceIds != null) {
                for (int i = 0; i < onDeviceIds.size(); i++) {
                    if ((Integer) onDeviceIds.get(i) == deviceId)
                        onDeviceIds.remove(i);
                }
            }
        }
    }

    /**
     * Works like setCurrentOnDevice, but passes the current device's token as the BoxId.
     */
    public void setCurrentBox(boolean hasBox) {
        AppModel model = AppModel.getInstance();
        Appliance device = model.getCurrentDevice();
        setBox(hasBox, device.token);
    }

    /**
     * Boxes are matched by their toString() text, not by identity, so two BoxId objects with equal
     * text count as one. Otherwise it follows setOnDevice's add and remove rules.
     */
    public void setBox(boolean hasBox, BoxId boxId) {
        if(hasBox) {
            if(boxes == null)
                boxes = new ArrayList();
            for(int i = 0; i < boxes.size(); i++) {
                if(((BoxId)boxes.get(i)).toString().equals(boxId.toString()))
                    return;
            }
            boxes.add(boxId);
        } else {
            if(boxes != null) {
                for (int i = 0; i < boxes.size(); i++) {
                    if (((BoxId)boxes.get(i)).toString().equals(boxId.toString()))
                        boxes.remove(i);
                }
            }
        }
    }

    /**
     * Delegates to setOffDevice with the current device's index; here on=true adds that index to
     * offDeviceIds.
     */
    public void setCurrentOffDevice(boolean on) {
        AppModel model = AppModel.getInstance();
        Appliance device = model.getCurrentDevice();
        setOffDevice(on, device.index);
    }

    /**
     * Follows setOnDevice's rules for offDeviceIds. A newly created list skips the duplicate scan
     * because it is empty.
     */
    public void setOffDevice(boolean on, int deviceId) {
        if(on) {
            if(offDeviceIds == null)
                offDeviceIds = new ArrayList();
            else {
                for (int i = 0; i < offDeviceIds.size(); i++) {
                    if ((Integer) offDeviceIds.get(i) == deviceId)
                        return;
                }
            }
            offDeviceIds.add(deviceId);
        } else {
            if (offDeviceIds != null) {
                for (int i = 0; i < offDeviceIds.size(); i++) {
                    if ((Integer) offDeviceIds.get(i) == deviceId) {
                        offDeviceIds.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Writes the layout the Parcel constructor reads: five strings, then for boxes, on, off and
     * changed device IDs a count followed by the entries. Boxes are written as toString() text and
     * device IDs as ints, and a null list is written as count 0.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(terminalAppId);
        out.writeString(name);
        out.writeString(os);
        out.writeString(osVersion);
        out.writeString(pushId);

        if(boxes != null) {
            int boxesCount = boxes.size();
            out.writeInt(boxesCount);

            for(int i = 0; i < boxesCount; i++) {
                out.writeString(boxes.get(i).toString());
            }
        } else {
            out.writeInt(0);
        }

        if(onDeviceIds != null) {
            int onDeviceIdsCount = onDeviceIds.size();
            out.writeInt(onDeviceIdsCount);

            for (int i = 0; i < onDeviceIdsCount; i++) {
                out.writeInt((Integer) onDeviceIds.get(i));
            }
        } else {
            out.writeInt(0);
        }

        if(offDeviceIds != null) {
            int offDeviceIdsCount = offDeviceIds.size();
            out.writeInt(offDeviceIdsCount);

            for (int i = 0; i < offDeviceIdsCount; i++) {
                out.writeInt((Integer) offDeviceIds.get(i));
            }
        } else {
            out.writeInt(0);
        }

        if(changedDeviceIds != null) {
            int changedDeviceIdsCount = changedDeviceIds.size();
            out.writeInt(changedDeviceIdsCount);

            for ( int i = 0; i < changedDeviceIdsCount; i++ ) {
                out.writeInt((Integer)changedDeviceIds.get(i));
            }
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Delegates to setChangedDevice with the current device's index.
     */
    public void setCurrentChangedDevice(boolean changed)
    {
        AppModel model = AppModel.getInstance();
        Appliance device = model.getCurrentDevice();
        setChangedDevice(changed, device.index);
    }

    /**
     * Applies setOnDevice's add and remove rules to changedDeviceIds.
     */
    public void setChangedDevice(boolean changed, int deviceId)
    {
        if(changed) {
            if(changedDeviceIds == null)
                changedDeviceIds = new ArrayList();
            for (int i = 0; i < changedDeviceIds.size(); i++) {
                if ((Integer) changedDeviceIds.get(i) == deviceId)
                    return;
            }
            changedDeviceIds.add(deviceId);
        }
        else {
            if (changedDeviceIds != null) {
                for (int i = 0; i < changedDeviceIds.size(); i++) {
                    if ((Integer) changedDeviceIds.get(i) == deviceId) {
                        changedDeviceIds.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Android's Parcelable mechanism finds this static field by name and uses it to rebuild
     * instances through the private constructor.
     */
    public static final Parcelable.Creator<PushSettings> CREATOR = new Parcelable.Creator<PushSettings>() {
        @Override
        public PushSettings createFromParcel(Parcel in) {
            return new PushSettings(in);
        }

        @Override
        public PushSettings[] newArray(int size) {
            return new PushSettings[size];
        }
    };

    /**
     * Always emits notifySettingUpdate with a boxId array, and notifyStatusChange with three
     * objects in the order kind 1, 2, -1, using empty arrays for null lists. As a result, fromJson
     * on this output leaves every list non-null. Example: onDeviceIds [3] with the other lists
     * null gives deviceId [3] for kind 1, empty arrays for kinds 2 and -1, and boxId [].
     */
    public JSONObject toJson() throws JSONException {
        JSONObject settings = new JSONObject();
        settings.put("terminalAppId", getTerminalAppId());
        settings.put("name", getName());
        settings.put("os", getOs());
        settings.put("osVersion", getOsVersion());
        settings.put("pushId", getPushId());

        JSONObject boxParam = new JSONObject();
        JSONArray eachBox = new JSONArray();
        String uuid;

        if(boxes != null) {
            for(int n = 0; n < boxes.size(); n++) {
                uuid = boxes.get(n).toString();
                eachBox.put(uuid);
            }
        }

        boxParam.put("boxId", eachBox);
        settings.put("notifySettingUpdate", boxParam);

        JSONArray eachNotifyStatusChange = new JSONArray();
        JSONObject notifyKind = new JSONObject();
        notifyKind.put("kind", 1);

        JSONArray deviceIds = new JSONArray();

        if(this.onDeviceIds != null) {
            for (int i = 0; i < this.onDeviceIds.size(); i++) {
                deviceIds.put(i, this.onDeviceIds.get(i));
            }
        }

        notifyKind.put("deviceId", deviceIds);
        eachNotifyStatusChange.put(notifyKind);
        // A fresh JSONObject is needed for each kind because the previous one is already held by
        // eachNotifyStatusChange.
        notifyKind = new JSONObject();
        notifyKind.put("kind", 2);

        deviceIds = new JSONArray();
        if(this.offDeviceIds != null) {
            for (int i = 0; i < this.offDeviceIds.size(); i++) {
                deviceIds.put(i, this.offDeviceIds.get(i));
            }
        }

        notifyKind.put("deviceId", deviceIds);
        eachNotifyStatusChange.put(notifyKind);
        notifyKind = new JSONObject();
        notifyKind.put("kind", -1);

        deviceIds = new JSONArray();
        if(this.changedDeviceIds != null) {
            for (int i = 0; i < this.changedDeviceIds.size(); i++) {
                deviceIds.put(i, this.changedDeviceIds.get(i));
            }
        }

        notifyKind.put("deviceId", deviceIds);
        eachNotifyStatusChange.put(notifyKind);

        settings.put("notifyStatusChange", eachNotifyStatusChange);

        return settings;
    }

    /**
     * Leaves every field null until fromJson or the setters fill it.
     */
    public PushSettings() {}
}
