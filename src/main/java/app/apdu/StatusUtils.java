/*
 * Static helpers that decide from an AirCleanerState and a DeviceStatusResponse whether a mode is
 * supported and which mode number (0 to 3) and flag (0 or 1) apply, and that turn hex pairs into
 * bit strings. isSupported and isCodeInvalid share isSpecialCode, resolveMode leans on
 * checkHumidityRange, and isFlagOneSet parses JSON into a DeviceControlApi status and reads its
 * "F3" entry through DeviceStatus, which itself calls toBinary8.
 */
package app.apdu;

import app.sytalin.DeviceControlApi;

import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Logger;

public abstract class StatusUtils {
    /**
     * modeCode is read as hex: codes isSpecialCode accepts, codes of 0x80 and up, mode 0x20 with
     * raw pair 0D at 38-40, and unparseable hex are all rejected; otherwise the answer is
     * event.available. Example: "40" returns available, "1E" returns false.
     */
    public static boolean isSupported(final AirCleanerState event) {

        try {
            Integer code = Integer.parseInt(event.modeCode, 16);

            if(isSpecialCode(code)){
                return false;
            }

            if (code >= 0x80) {
                return false;
            }

            if (code == 0x20) {
                Integer subCode = Integer.parseInt(event.rawStatus.substring(38, 40), 16);
                if (subCode == 0x0D) {
                    return false;
                }
            }
        } catch (NumberFormatException ex) {
            return false;
        }

        if (event.available) {
            return true;
        }
        return false;
    }

    /**
     * On a JSONException the trace is printed and the status is still returned, without fromJson
     * having completed, so callers get an object either way.
     */
    private static DeviceControlApi.DeviceStatus parseDeviceStatus(JSONObject jsonObject) {
        DeviceControlApi.DeviceStatus status = AppModel.getInstance().getMasterData().createDeviceStatus();
        try {
            final JSONObject json = jsonObject.getJSONObject("deviceStatus");
            status.fromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns 0 when pairing, 1 or 2 for operation codes "01" and "10", and otherwise decides by
     * getValueC while isFlagD is false; every other case yields 3, though an unlisted mode in the
     * valueC 2 branch returns 0. Example: mode "10", temperature "20", humidity "58", conditionMet
     * true: the target becomes 60, 58 < 60, so checkHumidityRange is false and the result is 1.
     */
    public static int resolveMode(DeviceStatusResponse statusA, AirCleanerState state,boolean isPairing){
        if(isPairing){
            return 0;
        }

        if(state.operationCode.equals("01")) {
            return 1;
        } else if (state.operationCode.equals("10")) {
            return 2;
        } else {
            if (statusA.getValueC() == 3 && !statusA.isFlagD()) {
                boolean lightFlag = state.lightLevel >= 2;
                if (lightFlag) {
                    return 3;
                } else {
                    return 1;
                }
            } else if (statusA.getValueC() == 2 && !statusA.isFlagD()) {
                // With four or more steps only modes 14 to 16 still depend on conditionMet; every
                // other mode gives 3.
                if (state.stepCount >= 4) {
                    switch (state.modeCode) {
                        case "14":
                        case "15":
                        case "16":
                                if (!state.conditionMet) {
                                    return 3;
                                } else {
                                    return 1;
                                }
                        default:
                            return 3;
                    }
                }

                switch (state.modeCode) {
                    case "10":
                        if (checkHumidityRange(state.roomHumidity, state.roomTemperature, 65, 60, 55) || !state.conditionMet) {
                            return 3;
                        } else {
                            return 1;
                        }

                    case "11":
                        if (checkHumidityRange(state.roomHumidity, state.roomTemperature, 65, 65, 60) || !state.conditionMet) {
                            return 3;
                        } else {
                            return 1;
                        }

                    case "20":
                        if (checkHumidityRange(state.roomHumidity, state.roomTemperature, 65, 60, 55)) {
                            return 3;
                        } else {
                            return 1;
                        }

                    case "40": {
                        return 3;
                    }

                    case "14":
                    case "15":
                    case "16":
                        if (!state.conditionMet) {
                            return 3;
                        } else {
                            return 1;
                        }

                    case "18":
                    case "50":
                    case "13":
                        if (checkHumidityRange(state.roomHumidity, state.roomTemperature, 65, 60, 55) || !state.conditionMet) {
                            return 3;
                        } else {
                            return 1;
                        }

                    default:
                        return 0;
                }
            }
        }
        return 3;
    }

    /**
     * Gives 1 only when not pairing, not suspended and featureEnabled. Modes 40, 50 and 60 then
     * always give 1; mode 20 gives 1 for subMode "01", or for "00" while active, and 0 for other
     * subModes; any other mode follows active.
     */
    public static int resolveFlag(final AirCleanerState state,boolean isPairing){
        if (!isPairing && !state.suspended && state.featureEnabled) {
            if ("40".equals(state.modeCode)) {
                return 1;
            }

            if ("50".equals(state.modeCode)) {
                return 1;
            }

            if ("60".equals(state.modeCode)) {
                return 1;
            }

            if ("20".equals(state.modeCode)) {
                if ("00".equals(state.subMode)) {
                    if (state.active) {
                        return 1;
                    }
                } else if ("01".equals(state.subMode)) {
                    return 1;
                }
            } else if (state.active) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Pads with leading zeros to at least eight digits, e.g. "0A" gives "1010" then "00001010";
     * values above FF come back longer, and invalid hex throws NumberFormatException.
     */
    public static String toBinary8(String hexValue) {
        final String binValue = Integer.toBinaryString(Integer.parseInt(hexValue, 16));
        final StringBuilder binBuilder = new StringBuilder();

        for (int i = binValue.length(); i < 8; ++i) {
            binBuilder.append("0");
        }

        return binBuilder.toString() + binValue;
    }

    /**
     * Any exception while looking up, casting or parsing the "F3" status is printed and turns into
     * false.
     */
    public static boolean isFlagOneSet(JSONObject jsonObject) {
        try {
            DeviceStatus deviceStatus = DeviceStatus.fromModel((DeviceControlApi.PropertyStatus) parseDeviceStatus(jsonObject).statuses.get("F3"));
            return deviceStatus.isFlagOne();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Masks the upper nibble of the low byte: true for 0x00 to 0x0F and for 0x1E, so 0x0E is true
     * and 0x14 false.
     */
    public static boolean isSpecialCode(final int code) {
        return (code & 0xF0) == 0 || code == 0x1E;
    }

    /**
     * Unparseable hex counts as invalid.
     */
    public static boolean isCodeInvalid(final AirCleanerState state){
        final Integer code;
        try {
            code = Integer.valueOf(Integer.parseInt(state.modeCode, 16));
            return isSpecialCode(code);
        } catch (NumberFormatException ex) {
            return true;
        }
    }

    /**
     * Picks the threshold by temperature: below 18 targetHumidity, 18 to 23 meetHumidity, 24 and
     * up notMeetHumidity; returns true once humidity reaches it. Example: 25 degrees with 65, 60,
     * 55 and humidity 56 gives true. Unparseable input is logged and also gives true, which
     * resolveMode turns into 3.
     */
    private static boolean checkHumidityRange(final String currentHumidity, final String currentTemp, int targetHumidity, int meetHumidity, int notMeetHumidity) {
        try {
            boolean result = true;

            // below 18 degrees the target humidity stays as given
            if (Integer.parseInt(currentTemp) >= 18) {
                if (18 <= Integer.parseInt(currentTemp) && Integer.parseInt(currentTemp) < 24) {
                    targetHumidity = meetHumidity;
                } else {
                    targetHumidity = notMeetHumidity;
                }
            }

            if (Integer.parseInt(currentHumidity) < targetHumidity) {
                result = false;
            }

            return result;
        } catch (NumberFormatException e) {

            Logger.error(StatusUtils.class, "roomHumidity : " +currentHumidity+", roomTemperature : "+ currentTemp);
            e.printStackTrace();

            return true;
        }
    }
}
