/*
 * Turns control requests into JSON arrays of property writes, each element the JSON of a
 * DeviceControlApi.PropertyStatus built from a hex property code, a value and a trailing int.
 * Codes go through "%2x", so 128 becomes "80", 250 becomes "fa" and 249 becomes "f9", while a code
 * below 16 would be space-padded rather than zero-padded. Multi-field settings are packed by
 * FrameBuilder into one frame, sent as a single write. The set and temperature builders read
 * capability bits from a device frame through FrameParser to choose between that frame and a plain
 * 0xb3 temperature write.
 */
package aircon.frame;

import app.sytalin.DeviceControlApi;
import app.sytalin.FrameBuilder;

import jp.co.welrirel.hms.smartlink.DeviceController;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CommandBuilder {

    /**
     * Holds either the mode, temperature and special-mode triple read by buildSetCommands or the
     * three strings read by buildScheduleCommands; each constructor leaves the other group at 0,
     * 0.0f or null.
     */
    public static class CommandParams {
        public int mode;
        public float temperature;
        public int specialMode;
        public String airFlow;
        public String modeDetail;
        public String modeOption;

        public CommandParams(int mode, float temperature, int specialMode) {
            this.mode = mode;
            this.temperature = temperature;
            this.specialMode = specialMode;
        }

        public CommandParams(String airFlow, String modeDetail, String modeOption) {
            this.airFlow = airFlow;
            this.modeDetail = modeDetail;
            this.modeOption = modeOption;
        }
    }

    /**
     * Always one element: an 0xf9 write of a frame from the low bit table with entry 46 set to
     * "00", using 48 where the other builders pass a model-based size.
     */
    public static JSONArray buildPollCommands(DeviceControlApi api) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        FrameBuilder frameBuilder = new FrameBuilder(FrameBuilder.lowEpcBitTable, 17, 48);
        frameBuilder.addEntry(46, "00");
        jsonArr.put(api.createPropertyStatus(String.format("%2x", Integer.valueOf(249)), frameBuilder.buildFrame(), 2).toJson());
        return jsonArr;
    }

    /**
     * Sends modeDetail and modeOption as frame entries 49 and 50 under 0xfa, then airFlow as a
     * separate 0xa0 write; only the three-string constructor fills these fields.
     */
    public static JSONArray buildScheduleCommands(DeviceControlApi api, CommandParams params, int modelId) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        FrameBuilder frameBuilder = new FrameBuilder(FrameBuilder.fullEpcBitTable, 17, modelFrameSize(modelId));
        frameBuilder.addEntry(49, params.modeDetail);
        frameBuilder.addEntry(50, params.modeOption);
        jsonArr.put(api.createPropertyStatus(String.format("%2x", Integer.valueOf(250)), frameBuilder.buildFrame(), 2).toJson());
        jsonArr.put(api.createPropertyStatus(String.format("%2x", 160), params.airFlow, 0).toJson());
        return jsonArr;
    }

    public static JSONArray buildPowerCommands(DeviceControlApi api, boolean addFrame) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        // The 0x80 write of "31" (off) is always sent. The 0xfa frame is added only with addFrame
        // and is fixed at 80 bytes whatever the model.
        jsonArr.put(api.createPropertyStatus(String.format("%2x", 128), "31", 0).toJson());
        if (addFrame) {
            FrameBuilder frameBuilder = new FrameBuilder(FrameBuilder.fullEpcBitTable, 17, 80);
            frameBuilder.addEntry(71, "01");
            jsonArr.put(api.createPropertyStatus(String.format("%2x", 250), frameBuilder.buildFrame(), 2).toJson());
        }
        return jsonArr;
    }

    /**
     * With commandCode 128 the result is a single 0x80 write of the mode code, and frame is not
     * read. Otherwise it writes 0x80 "30", 0xcf "41" and the mode code under commandCode, in that
     * order, and for mode codes "42" and "43" only it appends the temperature writes from
     * appendModeCommands.
     */
    public static JSONArray buildSetCommands(DeviceControlApi api, int commandCode, CommandParams params, String frame, int modelId) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        String modeStr = DeviceController.modeToPropertyCode(params.mode);
        if (commandCode == 128) {
            jsonArr.put(api.createPropertyStatus(String.format("%2x", 128), modeStr, 0).toJson());
        } else {
            jsonArr.put(api.createPropertyStatus(String.format("%2x", 128), "30", 0).toJson());
            jsonArr.put(api.createPropertyStatus(String.format("%2x", 207), "41", 0).toJson());
            jsonArr.put(api.createPropertyStatus(String.format("%2x", commandCode), modeStr, 0).toJson());
            if ("42".equals(modeStr) || "43".equals(modeStr)) {
                appendModeCommands(jsonArr, api, modelId, modeStr, params, frame);
            }
        }
        return jsonArr;
    }

    /**
     * Byte 8 bit 0x10 of frame selects a 0xfa frame with the temperature doubled into entry 27, so
     * 24.5 gives 49, written "31". Without that bit, a 0xb3 write of the truncated value is sent,
     * so 24.5 becomes "24". That temperature write is appended last, after any 0xa0 write.
     */
    private static void appendModeCommands(JSONArray jsonArr, DeviceControlApi api, int modelId, String modeStr, CommandParams params, String frame) throws JSONException {
        DeviceControlApi.PropertyStatus status;
        boolean supportsByte8Bit4 = FrameParser.hasBit4(frame);
        boolean supportsByte8Bit5 = FrameParser.hasBit5(frame);
        // getCommandCode returns hex text but parseInt reads it in base 10 here, so "21" passes,
        // "20" does not, and a byte such as "1a" throws NumberFormatException.
        boolean isNewerFirmware = Integer.parseInt(FrameParser.getCommandCode(frame)) >= 21;
        String voiceLevel = FrameParser.getByte11(frame);
        if (supportsByte8Bit4) {
            FrameBuilder frameBuilder = new FrameBuilder(FrameBuilder.fullEpcBitTable, 17, modelFrameSize(modelId));
            frameBuilder.addEntry(27, String.format("%02x", Integer.valueOf((int) (params.temperature * 2.0f))));
            // Without byte 8 bit 0x20 or a passing command-code test, the frame carries entry 27
            // alone.
            if (supportsByte8Bit5 || isNewerFirmware) {
                int specialMode = params.specialMode;
                // Mode 1 sets entries 42 and 49 to "01" and "00" with 0xa0 "41" for "42", or to
                // "01" and "01" with 0xa0 "31" for "43".
                if (specialMode == 1) {
                    if ("42".equals(modeStr)) {
                        frameBuilder.addEntry(42, "01");
                        frameBuilder.addEntry(49, "00");
                        status = api.createPropertyStatus(String.format("%2x", 160), "41", 0);
                        jsonArr.put(status.toJson());
                    } else {
                        if ("43".equals(modeStr)) {
                            frameBuilder.addEntry(42, "01");
                            frameBuilder.addEntry(49, "01");
                            status = api.createPropertyStatus(String.format("%2x", 160), "31", 0);
                            jsonArr.put(status.toJson());
                        }
                    }
                } else if (specialMode == 2) {
                    if ("42".equals(modeStr)) {
                        frameBuilder.addEntry(42, "02");
                        frameBuilder.addEntry(49, "05");
                        if (!"00".equals(voiceLevel)) {
                            frameBuilder.addEntry(50, "01");
                        }
                        status = api.createPropertyStatus(String.format("%2x", 160), "31", 0);
                        jsonArr.put(status.toJson());
                    }
                } else if (specialMode == 3) {
                    if ("42".equals(modeStr)) {
                        frameBuilder.addEntry(42, "03");
                        frameBuilder.addEntry(49, "00");
                        if (!"00".equals(voiceLevel)) {
                            frameBuilder.addEntry(50, "01");
                        }
                        status = api.createPropertyStatus(String.format("%2x", 160), "41", 0);
                        jsonArr.put(status.toJson());
                    }
                } else if (specialMode == 0) {
                    frameBuilder.addEntry(42, "00");
                }
            }
            status = api.createPropertyStatus(String.format("%2x", 250), frameBuilder.buildFrame(), 2);
        } else {
            status = api.createPropertyStatus(String.format("%2x", 179), String.valueOf((int) params.temperature), 1);
        }
        jsonArr.put(status.toJson());
    }

    /**
     * Works like buildSetCommands but takes the mode code as text and adds 0xa0 and 0xa1 writes of
     * "41" before 0xcf. Mode codes other than "42" and "43" return after these five writes with no
     * temperature write, and the extended frame size is fixed at 128 whatever the model.
     */
    public static JSONArray buildTemperatureCommands(DeviceControlApi api, int commandCode, String modeStr, float temperature, boolean useExtendedFrame, int humidity) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        DeviceControlApi.PropertyStatus status;
        if (commandCode == 128) {
            status = api.createPropertyStatus(String.format("%2x", 128), modeStr, 0);
        } else {
            jsonArr.put(api.createPropertyStatus(String.format("%2x", 128), "30", 0).toJson());
            jsonArr.put(api.createPropertyStatus(String.format("%2x", 160), "41", 0).toJson());
            jsonArr.put(api.createPropertyStatus(String.format("%2x", 161), "41", 0).toJson());
            jsonArr.put(api.createPropertyStatus(String.format("%2x", 207), "41", 0).toJson());
            jsonArr.put(api.createPropertyStatus(String.format("%2x", commandCode), modeStr, 0).toJson());
            if (modeStr.compareTo("42") != 0 && modeStr.compareTo("43") != 0) {
                return jsonArr;
            }
            if (useExtendedFrame) {
                FrameBuilder frameBuilder = new FrameBuilder(FrameBuilder.fullEpcBitTable, 17, 128);
                frameBuilder.addEntry(27, String.format("%02x", Integer.valueOf((int) (temperature * 2.0f))));
                // Humidity -1 leaves entry 42 out; a value above 0 writes "01", and 0 or any other
                // negative writes "00".
                if (humidity != -1) {
                    frameBuilder.addEntry(42, humidity > 0 ? "01" : "00");
                }
                status = api.createPropertyStatus(String.format("%2x", 250), frameBuilder.buildFrame(), 2);
            } else {
                status = api.createPropertyStatus(String.format("%2x", 179), String.valueOf((int) temperature), 1);
            }
        }
        jsonArr.put(status.toJson());
        return jsonArr;
    }

    /**
     * Model ids from 19 up get 80 and lower ids get 128, so 18 gives 128 and 19 gives 80.
     */
    public static int modelFrameSize(int modelId) {
        return modelId >= 19 ? 80 : 128;
    }
}
