package app.sytalin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ApplianceHelper;
import smartlink.appliance.Logger;

public class BoxStatus {

    public BoxId boxId;
    public boolean maxFlag;
    public boolean pairingFlag;
    public int pairedTerminalNum;
    public DeviceInfo[] sytalinData;
    public List terminalAppInfo = new ArrayList();

    /**
     * Only the first device is checked. Throws if fromJson has not filled sytalinData or the array
     * is empty.
     */
    public boolean isTargetAppliance() {
        String deviceType = sytalinData[0].getLabelTitle();
        if (ApplianceHelper.isAirConditionerOrCleaner(deviceType)) {
            return true;
        }

        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "isTargetAppliance  Not target appliance.  deviceType:" + deviceType);
        }
        return false;
    }

    /**
     * Every key is required; a missing one throws JSONException and leaves the fields partly set.
     * terminalAppInfo is appended to, not cleared, while sytalinData is replaced on each call.
     */
    public void fromJson(JSONObject object) throws JSONException {
        boxId = new BoxId(object.getString("boxId"));
        maxFlag = object.getBoolean("maxFlag");
        pairingFlag = object.getBoolean("pairingFlag");
        pairedTerminalNum = object.getInt("pairedTerminalNum");
        JSONArray jsonArray = object.getJSONArray("terminalAppInfo");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            TerminalAppInfo info = new TerminalAppInfo();
            info.load(jsonObject);
            terminalAppInfo.add(info);
        }
        JSONArray jsonArray2 = object.getJSONArray("sytalinData");
        sytalinData = new DeviceInfo[jsonArray2.length()];
        for (int i = 0; i < jsonArray2.length(); i++) {
            JSONObject jsonObject2 = jsonArray2.getJSONObject(i);
            sytalinData[i] = new DeviceInfo();
            sytalinData[i].fromJson(jsonObject2);
        }
    }

}
