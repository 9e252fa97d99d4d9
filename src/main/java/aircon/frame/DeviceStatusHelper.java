/*
 * Turns an appliance's raw property string and a map of property statuses, keyed by two-character
 * codes, into display decisions for an air-conditioner screen. buildStatusFields fills a
 * StatusFields record from FA or F6, then F1, the temperature text (from B3, FA and F1) and CF.
 * resolveStatusCode walks that record to pick a StringIds2 resource id. getStatusText,
 * getDisplayCode and isDisplayable each rebuild the record on every call, so nothing is cached
 * between them. Missing or malformed properties surface as DeviceStatusException with a numeric
 * code, and ApiException messages are parsed as hex into that code. applyStatusProperties and the
 * JSON helpers log or extract single property values on their own.
 */
package aircon.frame;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.sytalin.DeviceControlApi;
import app.sytalin.HttpApiClient;
import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.CodeLevel;
import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;

/**
 * ステータス関連アルゴリズムと設定反映ロジックを集約したユーティリティ。
 *
 * <p>Appliance（デバイス実体）や JSON の deviceStatus をもとに、表示文言やコード値を算出する責務を担う。
 */
public abstract class DeviceStatusHelper {

    private static final Class logClass = DeviceStatusHelper.class.getClass();

    /**
     * ステータスフィールドを格納します。
     */
    public static class StatusFields {
        /**
         * First two characters of the F1 value; "31" sends both resolveStatusCode and isAvailable
         * down their own early branch.
         */
        public String majorCode;
        /**
         * Characters 2 to 4 of the F1 value; this is the main selector of the status text, for
         * example "41", "42", "43", "44", "45", "51" to "55" or "40".
         */
        public String minorCode;
        /**
         * Formatted temperature from getTemperatureText. It can be "" when the reading is out of
         * range, but never null once buildStatusFields returns.
         */
        public String displayValue;
        public boolean modelFlag;
        /**
         * True only on the F6 path, when the F6 value starts with "01". On the FA path it is
         * forced to false.
         */
        public boolean hasDataBit = false;
        /**
         * Characters 82 to 84 of FA. The "00" default stays when the command type is below 23, so
         * the 42 and 43 branches then see value 0.
         */
        public String dataCode = "00";
        /**
         * Characters 78 to 80 of FA. It is compared against "57", "5D" and "5E" in
         * resolveStatusCode.
         */
        public String subDataCode = "00";
        public boolean hasBit2 = false;
        /**
         * Set when SettingsFrameDecoder reads code "01" and level "00" from FA. It is combined
         * with hasBit2 in the 42 and 43 branches.
         */
        public boolean codeLevelMatched = false;
        /**
         * Overwritten with the whole CF value by buildStatusFields. Only the comparison with "41"
         * in the 45 branch reads it.
         */
        public String statusType = "42";
        /**
         * Integer from FrameParser.hasExtendedData. Zero chooses the forced variant for minor
         * codes 54 and 55.
         */
        public int typeFlag;
        /**
         * Characters 86 to 88 of FA. "02" makes resolveDisplayCode return the timer text
         * regardless of the other fields.
         */
        public String extraCode = "00";
        /**
         * The faFlag fields are true when the two characters at FA offsets 88, 90 or 108 read
         * exactly "01".
         */
        public boolean faFlag88 = false;
        public boolean faFlag90 = false;
        public boolean faFlag108 = false;
        /**
         * True only when the FA byte at characters 126 to 128 has both 0x80 and 0x40 set. For
         * example "C0" (192) gives true, while "80" (128) gives false.
         */
        public boolean faTopBitsSet = false;
        /**
         * Hex byte at FA characters 142 to 144. Only 1, 2 and 4 map to humidify levels.
         */
        public int levelValue = 0;
        /**
         * Holds the parsed resolveManufactureYear value. The thresholds 18 and 20 in
         * resolveStatusCode compare against it.
         */
        public int osVersion;
    }

    /**
     * デバイス状態取得エラーや判定エラーを通知するための例外型。
     */
    public static class DeviceStatusException extends Exception {
        /**
         * Numeric code chosen by the thrower. Here it is either a fixed value or a hex error
         * message parsed to int.
         */
        int code;

        public DeviceStatusException(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Computes the normal status code first and then lets extraCode "02" override it with the
     * timer text. Any exception from resolveStatusCode therefore still propagates even when the
     * timer case applies.
     */
    public static int resolveDisplayCode(StatusFields fields) {
        int statusCode = resolveStatusCode(fields);
        if ("02".equals(fields.extraCode)) {
            return StringIds2.value_timer;
        }
        return statusCode;
    }

    /**
     * 現在の状態に応じた文言を取得します。
     */
    public static String getStatusText(Appliance appliance, Context context, HashMap statusProperties)
                                throws DeviceStatusException {
        // Throws before any text is produced if a required property (F1, CF, temperature, or FA on
        // newer command types) is missing.
        StatusFields fields = buildStatusFields(appliance, statusProperties);

        int id = resolveDisplayCode(fields);

        // The resource string is formatted with the temperature text as its single argument. For
        // example, "22.5" fills the placeholder of the chosen resource.
        return context.getString(id, fields.displayValue);
    }

    /**
     * 温度表示文言を取得します。
     */
    public static String getTemperatureText(Appliance appliance, HashMap statusProperties)
                                            throws HttpApiClient.ApiException {
        float temperature_s = 0;

        // B3 acts as a presence gate even on the FA path, so a map without B3 always yields null.
        DeviceControlApi.PropertyStatus status = (DeviceControlApi.PropertyStatus) statusProperties.get("B3");

        if (status != null) {
            String value = null;

            try {
                // When bit 4 of the appliance property is set, the temperature comes from the FA
                // frame in half-degree units instead of from B3.
                if (FrameParser.hasBit4(appliance.readProperty())) {
                    status = (DeviceControlApi.PropertyStatus) statusProperties.get("FA");
                    if (status != null) {
                        value = status.asBinary().getHexSlice(27, 1);
                        // For example, a slice of "2D" parses to 45, which gives 22.5.
                        temperature_s = (float) (Integer.parseInt(value, 16)) / 2;
                    } else {
                        return null;
                    }
                } else {
                    status = (DeviceControlApi.PropertyStatus) statusProperties.get("B3");
                    if (status != null) {
                        value = status.requireValue();
                        // The B3 value is a decimal whole-degree reading. For example, "24" gives
                        // 24.0.
                        temperature_s = Integer.parseInt(value, 10);
                    } else {
                        return null;
                    }
                }
                // The frame length serves as the upper bound for a valid reading.
                int modelDifference = FrameParser.getFrameLength(appliance.readProperty());
                DeviceControlApi.PropertyStatus basePropertyStatus = (DeviceControlApi.PropertyStatus) statusProperties.get("F1");
                if (basePropertyStatus != null) {
                    String f = null;
                    try {
                        // Characters 2 to 4 of F1 are the same minor code buildStatusFields
                        // stores. A value shorter than 4 characters yields null.
                        f = basePropertyStatus.requireValue().substring(2, 4);
                    } catch (IndexOutOfBoundsException e) {
                        return null;
                    }

                    // Minor code "43" takes its lower bound from getAltLength. Every other code
                    // uses getOffsetLength.
                    int offset = (f.compareTo("43") == 0) ? FrameParser.getAltLength(appliance.readProperty())
                                                          : FrameParser.getOffsetLength(appliance.readProperty());
                    // Readings below the lower bound are blanked, except exactly 15.
                    // resolveStatusCode checks that value as "15.0" to pick the weak-cooling text.
                    if ((temperature_s < offset) && (temperature_s != 15)) {
                        return "";
                    }
                    if (temperature_s > modelDifference) {
                        return "";
                    }

                    // A valid reading is returned with one decimal place. For example, 24 becomes
                    // "24.0".
                    return String.format("%.1f", temperature_s);

                } else {
                    return null;
                }
            } catch (NumberFormatException e) {
                // A non-numeric B3 or FA slice is only printed. The method then falls through to
                // return null, which buildStatusFields turns into code 179.
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 画面表示可否を判定します。
     */
    public static boolean isDisplayable(Appliance appliance, HashMap statusProperties)
                                        throws DeviceStatusException {
        // The record is built before the year check, so a missing property throws even for
        // appliances that would return false anyway.
        StatusFields fields = buildStatusFields(appliance, statusProperties);

        // Appliances whose parsed manufacture year is 17 or lower are never displayable.
        // resolveManufactureYear must yield a decimal string here, or parseInt throws.
        if (Integer.parseInt(appliance.resolveManufactureYear()) <= 17) {
            return false;
        }

        return isAvailable(appliance, fields);
    }

    /**
     * 現在のステータスコード値を取得します。
     */
    public static int getDisplayCode(Appliance appliance, HashMap statusProperties)
                                     throws DeviceStatusException {
        StatusFields fields = buildStatusFields(appliance, statusProperties);

        return resolveStatusCode(fields);
    }

    /**
     * プロパティ 80 がサポートされているか判定します。
     */
    public static boolean hasProperty80(JSONObject deviceStatus) {
        try {
            // The "80" argument only sets the exception code (0x80, which is 128). That exception
            // is swallowed, so a JSON parse failure also returns false.
            DeviceControlApi.DeviceStatus devStatus = findStatusProperty(deviceStatus, "80");
            DeviceControlApi.PropertyStatus status = (DeviceControlApi.PropertyStatus) devStatus.statuses.get("80");
            if (status != null) {
                return true;
            }
            // Reached when the JSON parses but has no "80" entry.
            if (Logger.warnEnabled) Logger.warn(logClass, "getDeviceStatusFromJson : not found property:80");
        } catch (DeviceStatusException ignored) {
        }

        return false;
    }

    /**
     * JSON の deviceStatus を読み込んだステータスを返します。
     * 読み込めない場合は指定コードを 16 進数として例外コードにします。
     */
    private static DeviceControlApi.DeviceStatus findStatusProperty(JSONObject deviceStatus, String code)
                                       throws DeviceStatusException {
        // A fresh DeviceStatus from the master data is filled from the nested "deviceStatus"
        // object on every call. Nothing is reused between calls.
        DeviceControlApi.DeviceStatus devStatus = AppModel.getInstance().getMasterData().createDeviceStatus();
        try {
            devStatus.fromJson(deviceStatus.getJSONObject("deviceStatus"));
            return devStatus;
        } catch (JSONException e) {
            e.printStackTrace();
            // The property code is parsed as hex to form the error code. For example, "FA" gives
            // 250 and "80" gives 128.
            throw new DeviceStatusException(Integer.parseInt(code, 16));
        }
    }

    /**
     * 表示用ステータスフィールドを取得します。
     */
    private static StatusFields buildStatusFields(Appliance appliance, HashMap statusProperties)
                                       throws DeviceStatusException {
        String property = appliance.readProperty();

        StatusFields fields = new StatusFields();
        // The two bit tests come from the raw property string itself, not from the status map.
        fields.modelFlag = FrameParser.isBit5Set(property);
        fields.hasBit2 = FrameParser.hasBit2(property);

        try {
            // Command types of 23 and above read their detail from the FA frame. Lower types read
            // only an optional F6 flag.
            if (FrameParser.getCommandType(property) >= 23) {
                fields.hasDataBit = false;

                DeviceControlApi.PropertyStatus faProperty = (DeviceControlApi.PropertyStatus)statusProperties.get("FA");
                if (faProperty != null) {
                    String faValue = faProperty.requireValue();
                    // Offsets count hex characters, two per byte. For example, 82 to 84 is byte
                    // 41. An FA value shorter than 144 characters throws
                    // StringIndexOutOfBoundsException, which this method does not catch.
                    fields.dataCode = faValue.substring(82, 84);
                    fields.subDataCode = faValue.substring(78, 80);
                    fields.faFlag88 = faValue.substring(88, 90).equals("01");
                    fields.faFlag90 = faValue.substring(90, 92).equals("01");
                    fields.faFlag108 = faValue.substring(108, 110).equals("01");
                    fields.extraCode = faValue.substring(86, 88);
                    int mask = Integer.parseInt(faValue.substring(126, 128), 16);
                    fields.faTopBitsSet = (mask & 0x80) != 0 && (mask & 0x40) != 0;
                    fields.levelValue = Integer.parseInt(faValue.substring(142, 144), 16);

                    CodeLevel codeLevel = new CodeLevel();
                    codeLevel.setCode(SettingsFrameDecoder.readFirstField(faProperty.requireValue()));
                    codeLevel.setLevel(SettingsFrameDecoder.readSecondField(faProperty.requireValue()));

                    if (codeLevel.getCode().equals("01") && codeLevel.getLevel().equals("00")) {
                        fields.codeLevelMatched = true;
                    }
                } else {
                    fields.dataCode = "00";
                    // 250 equals FA read as hex, matching the convention of findStatusProperty. A
                    // missing FA is fatal on this path.
                    throw new DeviceStatusException(250);
                }
            } else {
                DeviceControlApi.PropertyStatus f6Property = (DeviceControlApi.PropertyStatus) statusProperties.get("F6");
                if (f6Property != null) {
                    String f6Value = f6Property.requireValue();
                    // F6 must hold at least 64 characters and start with "00" or "01"; anything
                    // else is rejected with 246, which is F6 read as hex. An absent F6 is allowed
                    // and just clears hasDataBit.
                    if (f6Value.length() < 64) {
                        throw new DeviceStatusException(246);
                    }

                    String head = f6Value.substring(0, 2);
                    if (head.compareTo("01") == 0) {
                        fields.hasDataBit = true;
                    } else if (head.compareTo("00") == 0) {
                        fields.hasDataBit = false;
                    } else {
                        throw new DeviceStatusException(246);
                    }
                } else {
                    fields.hasDataBit = false;
                }
            }

            DeviceControlApi.PropertyStatus f1Property = (DeviceControlApi.PropertyStatus) statusProperties.get("F1");
            if (f1Property == null) {
                // F1 is mandatory on both paths. 241 equals F1 read as hex, and both the null and
                // the too-short cases use it.
                throw new DeviceStatusException(241);
            }

            try {
                String f1Value = f1Property.requireValue();
                fields.majorCode = f1Value.substring(0, 2);
                fields.minorCode = f1Value.substring(2, 4);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                throw new DeviceStatusException(241);
            }

            // getTemperatureText reads B3, FA and F1 from the same map again. Only null is fatal
            // here; an out-of-range "" is kept.
            fields.displayValue = getTemperatureText(appliance, statusProperties);
            if (fields.displayValue == null) {
                throw new DeviceStatusException(179);
            }

            DeviceControlApi.PropertyStatus cfProperty = (DeviceControlApi.PropertyStatus) statusProperties.get("CF");
            if (cfProperty == null) {
                throw new DeviceStatusException(207);
            }

            // CF is mandatory. 207 equals CF read as hex.
            fields.statusType = cfProperty.requireValue();
            fields.typeFlag = FrameParser.hasExtendedData(property);
            fields.osVersion = Integer.parseInt(appliance.resolveManufactureYear());
        } catch (HttpApiClient.ApiException e) {
            e.printStackTrace();
            // Errors from requireValue are re-coded by parsing their message as hex, so a non-hex
            // message would raise NumberFormatException instead.
            throw new DeviceStatusException(Integer.parseInt(e.getErrorMessage(), 16));
        }

        return fields;
    }

    /**
     * Logs each of a fixed list of property values through a decoder chosen per code. It returns
     * nothing and changes no state here. Missing or empty values are only debug-logged.
     */
    public static void applyStatusProperties(HashMap statusMap) throws DeviceStatusException {
        ArrayList propertyCodes = new ArrayList();
        propertyCodes.add("CF");
        propertyCodes.add("F0");
        propertyCodes.add("F1");
        propertyCodes.add("F2");
        propertyCodes.add("F3");
        propertyCodes.add("F6");
        propertyCodes.add("F7");
        propertyCodes.add("F8");
        propertyCodes.add("F9");
        propertyCodes.add("FA");
        propertyCodes.add("FD");
        Iterator iterator = propertyCodes.iterator();

        while(iterator.hasNext()) {
            String code = (String)iterator.next();

            try {
                String value = "";
                DeviceControlApi.PropertyStatus status = (DeviceControlApi.PropertyStatus) statusMap.get(code);
                if (status != null) {
                    value = status.requireValue();
                }

                if (value.isEmpty()) {
                    if (Logger.debugEnabled) Logger.debug(logClass, code + ": is empty");
                } else {
                    if (Logger.debugEnabled) Logger.debug(logClass, code + ":" + value);
                    // F7 と F8 は対応する処理がないため何もしない
                    byte handlerIndex = -1;
                    // Dispatches on String.hashCode, then confirms with equals. For example, "CF"
                    // hashes to 67*31+70 = 2147 and "F0" to 70*31+48 = 2218, which match the case
                    // labels.
                    switch(code.hashCode()) {
                        case 2147:
                            if (code.equals("CF")) {
                                handlerIndex = 0;
                            }
                            break;
                        case 2218:
                            if (code.equals("F0")) {
                                handlerIndex = 1;
                            }
                            break;
                        case 2219:
                            if (code.equals("F1")) {
                                handlerIndex = 2;
                            }
                            break;
                        case 2220:
                            if (code.equals("F2")) {
                                handlerIndex = 3;
                            }
                            break;
                        case 2221:
                            if (code.equals("F3")) {
                                handlerIndex = 4;
                            }
                            break;
                        case 2224:
                            if (code.equals("F6")) {
                                handlerIndex = 5;
                            }
                            break;
                        case 2227:
                            if (code.equals("F9")) {
                                handlerIndex = 6;
                            }
                            break;
                        case 2235:
                            if (code.equals("FA")) {
                                handlerIndex = 7;
                            }
                            break;
                        case 2238:
                            if (code.equals("FD")) {
                                handlerIndex = 8;
                            }
                    }

                    // Each index hands the raw value to one decoder. Index -1 matches no case and
                    // does nothing.
                    switch(handlerIndex) {
                        case 0:
                            PurifierFrameLogger.logPurifierFrame(value);
                            break;
                        case 1:
                            FrameParser.logFrame(value);
                            break;
                        case 2:
                            NetworkFrameLogger.logNetworkFrame(value);
                            break;
                        case 3:
                            PowerStatusParser.printPowerStatus(value);
                            break;
                        case 4:
                            InputValidator.validate(value);
                            break;
                        case 5:
                            FrameFieldDecoder.printPowerStatus(value);
                            break;
                        case 6:
                            RoomInfoDecoder.printRoomInfo(value);
                            break;
                        case 7:
                            SettingsFrameDecoder.printSettings(value);
                            break;
                        case 8:
                            VersionFrameDecoder.printFirmwareVersions(value);
                    }
                }
            } catch (HttpApiClient.ApiException e) {
                e.printStackTrace();
                // The first failing requireValue stops the loop, so codes later in the list are
                // not logged.
                throw new DeviceStatusException(Integer.parseInt(e.getErrorMessage(), 16));
            }
        }

    }

    /**
     * プロパティ FA からコードとレベルを抽出します。
     *
     * @param deviceStatus JSON ステータス本体。
     * @return {@link CodeLevel} にコードとレベルが格納されたオブジェクト。
     * @throws DeviceStatusException ステータス未取得時に投げられる。
     */
    public static CodeLevel parseTimeInfo(JSONObject deviceStatus)
                           throws DeviceStatusException {
        CodeLevel codeLevel = new CodeLevel();

        try {
            // Unlike buildStatusFields, this reads FA from JSON without checking the command type.
            // A JSON failure throws 250, and so does a missing FA.
            DeviceControlApi.DeviceStatus devStatus = findStatusProperty(deviceStatus, "FA");
            DeviceControlApi.PropertyStatus status = (DeviceControlApi.PropertyStatus)devStatus.statuses.get("FA");
            if (status == null) {
                throw new DeviceStatusException(250);
            }
            String value = status.requireValue();
            // Uses the same two SettingsFrameDecoder readers as buildStatusFields, so
            // codeLevelMatched there corresponds to code "01" with level "00" here.
            codeLevel.setCode(SettingsFrameDecoder.readFirstField(value));
            codeLevel.setLevel(SettingsFrameDecoder.readSecondField(value));
            return codeLevel;
        } catch (HttpApiClient.ApiException e) {
            e.printStackTrace();
            throw new DeviceStatusException(Integer.parseInt(e.getErrorMessage(), 16));
        }
    }

    /**
     * Returns false for major code "31" and for every minor code outside 41 to 45. Among 41 to 45,
     * only 42 and 43 can still be false.
     */
    public static boolean isAvailable(Appliance appliance, StatusFields fields) {
        if (fields.majorCode.equals("31")) {
            return false;
        } else if (!fields.minorCode.equals("41") && !fields.minorCode.equals("42") && !fields.minorCode.equals("43") && !fields.minorCode.equals("44") && !fields.minorCode.equals("45")) {
            if (!fields.minorCode.equals("53") && !fields.minorCode.equals("52") && !fields.minorCode.equals("51") && !fields.minorCode.equals("54") && !fields.minorCode.equals("55") && !fields.minorCode.equals("40")) {
                return false;
            } else {
                return false;
            }
        } else {
            if (fields.minorCode.equals("42") || fields.minorCode.equals("43")) {
                // The appliance is treated as stopped when byte 11 of its raw property reads "00".
                String rawValue = FrameParser.getByte11(appliance.readProperty());
                boolean onStop = "00".equals(rawValue);

                boolean isInspect = false;
                // dataCode is parsed as decimal here, while resolveStatusCode parses it as hex.
                // Values "01" to "03" mean the same in both, for example "02" becomes 2.
                int value = Integer.parseInt(fields.dataCode);
                if ((value == 1) || (value == 2) || (value == 3)) {
                    isInspect = true;
                }

                // Minor codes 42 and 43 are hidden only when the appliance is stopped and dataCode
                // is 1, 2 or 3.
                if (onStop && isInspect) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Picks a StringIds2 id as a decision tree: first majorCode "31", then minorCode, then
     * dataCode, the FA flags, modelFlag, subDataCode and typeFlag. The final default is the
     * abnormal text. It assumes majorCode and minorCode are non-null, which buildStatusFields
     * guarantees.
     */
    private static int resolveStatusCode(StatusFields fields) {
        if (fields.majorCode.equals("31")) {
            // With major code "31", either FA flag selects a minor-code-specific text. Without
            // them the fan-stopped text is used.
            if (fields.faFlag90 || fields.faFlag88) {
                if (fields.minorCode.equals("41")) {
                    return StringIds2.value_defrost;
                }

                if (fields.minorCode.equals("42")) {
                    return StringIds2.value_anti_cool_air;
                }

                if (fields.minorCode.equals("43")) {
                    return StringIds2.value_anti_overload;
                }

                return StringIds2.value_inv_defreezing;
            }

            return StringIds2.value_fan_stopped;
        }

        if (fields.minorCode.equals("41")) {
            if (fields.faFlag108) {
                return StringIds2.value_weak_dry;
            }

            return StringIds2.value_dry;
        }

        if (fields.minorCode.equals("42")) {
            int value;
            // && binds tighter than ||, so this reads hasDataBit || (codeLevelMatched && hasBit2).
            if (fields.hasDataBit || fields.codeLevelMatched && fields.hasBit2) {
                return StringIds2.value_heating_defrost;
            }

            // For example, dataCode "01" gives 1, the freezing text, and the year decides which
            // variant. "02" or "03" gives waiting, and "00" gives fan.
            value = Integer.parseInt(fields.dataCode, 16);
            if (1 == value) {
                return fields.osVersion <= 20 ? StringIds2.value_freezing : StringIds2.value_freezing_sprout;
            }
            if (2 == value || 3 == value) {
                return StringIds2.value_waiting;
            }
            return StringIds2.value_fan;
        }

        if (fields.minorCode.equals("43")) {
            if (fields.hasDataBit || fields.codeLevelMatched && fields.hasBit2) {
                // The heating-shift text is only reachable through the FA path, where hasDataBit
                // is false and FA offset 108 reads "01".
                if (!fields.hasDataBit && fields.faFlag108) {
                    return StringIds2.value_heating_shift;
                }

                return StringIds2.value_heating;
            }

            if (1 == Integer.parseInt(fields.dataCode, 16)) {
                return fields.osVersion <= 20 ? StringIds2.value_defrost_preparing : StringIds2.value_defrost_preparation;
            }

            if (fields.faFlag108) {
                return StringIds2.value_heating_cooling;
            }

            // Matches both the full-width and ASCII forms of the reading 15, which
            // getTemperatureText lets through below the lower bound.
            if ((fields.displayValue.equals("１５.０") || fields.displayValue.equals("15.0"))
                    && fields.osVersion < 18) {
                return StringIds2.value_cooling_weak;
            }

            return StringIds2.value_cooling_normal;
        }

        if (fields.minorCode.equals("44")) {
            return StringIds2.value_cooling_dehumidify;
        }

        if (fields.minorCode.equals("45") || fields.minorCode.equals("53")) {
            // modelFlag splits the 45 and 53 branches. Minor code 53 reaches the aqua text only
            // when subDataCode is "57"; otherwise it falls to the generic humidify text.
            if (fields.modelFlag) {
                if (fields.minorCode.equals("53")) {
                    if (fields.subDataCode.equals("57")) {
                        return StringIds2.value_aqua_humidify;
                    }
                } else if (!fields.faFlag88 && !fields.faFlag90) {
                    // Level 1 maps to strong, 2 to normal and 4 to weak. Any other level, or top
                    // bits not both set, gives the humidify-off text.
                    if (fields.faTopBitsSet) {
                        if (fields.levelValue == 1) {
                            return StringIds2.value_humidify_strong;
                        }
                        if (fields.levelValue == 2) {
                            return StringIds2.value_humidify_normal;
                        }
                        if (fields.levelValue == 4) {
                            return StringIds2.value_humidify_weak;
                        }
                    }

                    return StringIds2.value_humidify_off;
                }

                return StringIds2.value_humidify;
            } else {
                // Without modelFlag, only statusType "41" with minor code "45" and faFlag88 clear
                // gives the ventilation fan text.
                if (!fields.statusType.equals("41") || !fields.minorCode.equals("45") || fields.faFlag88) {
                    return StringIds2.value_waiting_humidify;
                }

                return StringIds2.value_ventilation_fan;
            }
        }

        // The remaining minor codes are 51 and 52, split by subDataCode and the FA flags; 54 and
        // 55, split by typeFlag; and 40. Anything else is abnormal.
        if (!fields.minorCode.equals("52") && !fields.minorCode.equals("51")) {
            if (!fields.minorCode.equals("54") && !fields.minorCode.equals("55")) {
                if (fields.minorCode.equals("40")) {
                    return StringIds2.value_ventilation;
                }

                return StringIds2.value_abnormal;
            } else {
                return fields.typeFlag == 0 ? StringIds2.value_ventilation_fan_force : StringIds2.value_ventilation_fan_check;
            }
        } else if (!fields.subDataCode.equals("5D") && !fields.subDataCode.equals("5E")) {
            if (!fields.faFlag90 && !fields.faFlag88) {
                return StringIds2.value_self_ventilation_fan;
            } else {
                return StringIds2.value_self_ventilation;
            }
        } else if (!fields.faFlag90 && !fields.faFlag88) {
            return StringIds2.value_ventilation_shift;
        } else {
            return StringIds2.value_ventilation_active;
        }
    }
}
