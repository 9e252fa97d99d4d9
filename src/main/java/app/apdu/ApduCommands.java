/*
 * Builds the JSON arrays of property entries sent to the device. Each public method picks a hex
 * payload, either from a DeviceStatus helper or from a fixed literal, and usually passes it
 * through applyMask with the requested on/off state. It then wraps the payload with
 * DeviceControlApi.createPropertyStatus under the property code that '%2x' makes of 243, which is
 * 'f3', and stores the toJson result. Everything is static and no state is shared, so calls can
 * come in any order; buildCommandL alone adds a second entry.
 */
package app.apdu;

import app.sytalin.DeviceControlApi;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class ApduCommands {

    // Sets the on/off bit in the status payload, keeping the original hex width
    private static String applyMask(String hexData, DeviceStatus.OnOffState onOffState) {
        // A null state returns the payload exactly as given, letter case included, and only the
        // masked path uppercases. Any enum value other than ON or OFF also leaves unmasked,
        // through the default branch.
        if (onOffState != null) {
            BigInteger mask;
            switch (onOffState) {
                case ON:
                    mask = new BigInteger("000100000000000000000000800000000000000000000000000000", 16);
                    break;
                case OFF:
                    mask = new BigInteger("000100000000000000000000000000000000000000000000000000", 16);
                    break;
                default:
                    return hexData;
            }
            // OR only sets bits, so a bit already set in the payload stays set for either state.
            // toString(16) drops leading zeros and writes lowercase letters, and an empty or
            // non-hex payload makes the BigInteger constructor throw NumberFormatException.
            String masked = new BigInteger(hexData, 16).or(mask).toString(16);
            // Right-aligns the text in a field as wide as the input and turns the pad spaces into
            // zeros: if the OR gives 'ff' and the input had four digits, '  ff' becomes '00ff'. A
            // result longer than the input is kept whole, not cut.
            if (masked.length() < hexData.length()) {
                masked = String.format("%" + hexData.length() + "s", new Object[]{masked}).replace(" ", "0");
            }
            return masked.toUpperCase();
        }
        return hexData;
    }

    public static JSONArray buildMaskedCommand(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState, String str, String str2) throws JSONException {
        JSONArray array = new JSONArray();
        // '%2x' of 243 gives 'f3', lowercase and already two wide, so no pad is added; every 0xF3
        // entry here passes 2 as the last argument.
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(DeviceStatus.buildCommand(str, str2), onOffState), 2).toJson());
        return array;
    }

    /**
     * Same shape as buildMaskedCommand but with the fixed payload from sampleStatusA; D, F and G
     * differ only in using sampleStatusB, C and D.
     */
    public static JSONArray buildCommandC(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState) throws JSONException {
        JSONArray array = new JSONArray();
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(DeviceStatus.sampleStatusA(), onOffState), 2).toJson());
        return array;
    }

    public static JSONArray buildCommandD(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState) throws JSONException {
        JSONArray array = new JSONArray();
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(DeviceStatus.sampleStatusB(), onOffState), 2).toJson());
        return array;
    }

    public static JSONArray buildCommandE(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState, String str) throws JSONException {
        JSONArray array = new JSONArray();
        // str goes straight to encodeAt12; buildCommandH and buildCommandK follow the same pattern
        // with encodeAt11 and encodeAt5.
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(DeviceStatus.encodeAt12(str), onOffState), 2).toJson());
        return array;
    }

    public static JSONArray buildCommandF(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState) throws JSONException {
        JSONArray array = new JSONArray();
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(DeviceStatus.sampleStatusC(), onOffState), 2).toJson());
        return array;
    }

    public static JSONArray buildCommandG(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState) throws JSONException {
        JSONArray array = new JSONArray();
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(DeviceStatus.sampleStatusD(), onOffState), 2).toJson());
        return array;
    }

    public static JSONArray buildCommandH(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState, String str) throws JSONException {
        JSONArray array = new JSONArray();
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(DeviceStatus.encodeAt11(str), onOffState), 2).toJson());
        return array;
    }

    public static JSONArray buildCommandI(DeviceControlApi deviceControlApi, String str) throws JSONException {
        JSONArray array = new JSONArray();
        // No mask is applied here. Only a str exactly equal to '1' picks the first literal, so
        // '01' or ' 1' pick the second, and a null str throws NullPointerException.
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), str.equals("1") ? "308019000000000080000000000000000000000000000000000000" : "308019000000000000000000000000000000000000000000000000", 2).toJson());
        return array;
    }

    public static JSONArray buildCommandJ(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState, String str) throws JSONException {
        JSONArray array = new JSONArray();
        // The test is case-sensitive, so 'ff' selects encodeAt16Zero, not encodeAt16Ff.
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(str.equals("FF") ? DeviceStatus.encodeAt16Ff() : DeviceStatus.encodeAt16Zero(), onOffState), 2).toJson());
        return array;
    }

    public static JSONArray buildCommandK(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState, String str) throws JSONException {
        JSONArray array = new JSONArray();
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(DeviceStatus.encodeAt5(str), onOffState), 2).toJson());
        return array;
    }

    public static JSONArray buildCommandL(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState, String str) throws JSONException {
        JSONArray array = new JSONArray();
        String status;
        // One test of str drives both entries, so the '80' value '30' always goes with the FF
        // payload and '31' with the zero payload. The '80' entry, built from 128 with 0 as its
        // last argument, is placed first in the array.
        if (str.equals("FF")) {
            array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(128)}), "30", 0).toJson());
            status = DeviceStatus.encodeAt14Ff();
        } else {
            array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(128)}), "31", 0).toJson());
            status = DeviceStatus.encodeAt14Zero();
        }
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), applyMask(status, onOffState), 2).toJson());
        return array;
    }

    public static JSONArray buildCommandM(DeviceControlApi deviceControlApi, DeviceStatus.OnOffState onOffState, String str, boolean enabled) throws JSONException {
        JSONArray array = new JSONArray();
        // Three fixed payloads, none masked: str '82' wins whatever enabled is; otherwise true
        // picks the second literal and false the third.
        array.put(deviceControlApi.createPropertyStatus(String.format("%2x", new Object[]{Integer.valueOf(243)}), str.equals("82") ? "31B51F002000000088300000800004000193008244775360A40000" : enabled ? "31F51F002000000087300000800004000193FF8444776570A40000" : "31B51F002000000087300000800004000193008444776570A40000", 2).toJson());
        return array;
    }
}
