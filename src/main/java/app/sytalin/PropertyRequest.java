/*
 * Carries one control request as a mode number plus optional value, flag, label and on/off state,
 * and turns it into the JSONArray built by the matching ApduCommands method.
 */
package app.sytalin;

import org.json.JSONArray;
import org.json.JSONException;

import app.apdu.ApduCommands;
import app.apdu.DeviceStatus;

public class PropertyRequest {

    public int mode;
    public String value;
    private boolean flag;
    public String label;
    private DeviceStatus.OnOffState onOffState;

    public PropertyRequest(int mode, String value, boolean flag, String label, DeviceStatus.OnOffState onOffState) {
        this.mode = mode;
        this.value = value;
        this.flag = flag;
        this.label = label;
        this.onOffState = onOffState;
    }

    public JSONArray toJson(DeviceControlApi api) throws JSONException {

        // Paired modes share a builder and differ only in the fixed argument: 1 and 2 pass "FF"
        // and "00" to buildCommandL, 4 and 5 do the same to buildCommandJ; value is used only by
        // 3, 6, 7, 8 and 13, flag only by 8 and label only by 13.
        switch (mode) {
            case 1:
                return ApduCommands.buildCommandL(api, onOffState, "FF");

            case 2:
                return ApduCommands.buildCommandL(api, onOffState, "00");

            case 3:
                return ApduCommands.buildCommandK(api, onOffState, value);

            case 4:
                return ApduCommands.buildCommandJ(api, onOffState, "FF");

            case 5:
                return ApduCommands.buildCommandJ(api, onOffState, "00");

            case 6:
                return ApduCommands.buildCommandH(api, onOffState, value);

            case 7:
                return ApduCommands.buildCommandE(api, onOffState, value);

            case 8:
                return ApduCommands.buildCommandM(api, onOffState, value, flag);

            case 9:
                return ApduCommands.buildCommandC(api, onOffState);

            case 10:
                return ApduCommands.buildCommandD(api, onOffState);

            case 11:
                return ApduCommands.buildCommandF(api, onOffState);

            case 12:
                return ApduCommands.buildCommandG(api, onOffState);

            case 13:
                return ApduCommands.buildMaskedCommand(api, onOffState, label, value);

        }

        // Any mode outside 1 to 13 reaches this throw, so callers get a JSONException rather than
        // an empty array.
        throw new JSONException("unexpected mode!");

    }

}
