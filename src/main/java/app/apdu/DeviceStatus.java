/*
 * Reads a device status held as a hex string and builds outgoing hex frames. The private
 * constructor, reached through fromModel or fromValue, cuts fixed two-character pairs out of the
 * raw string, keeping some as text and splitting others into bits via StatusUtils.toBinary8; the
 * getters return those results. The static encode methods each put one entry into a
 * BitStringEncoder, which sets bits from BIT_TABLE in a 32-bit property map and appends
 * FrameBuilder's property values. buildCommand and resolveModeLabel choose their result by the
 * pair at characters 38-40 of another status string.
 */
package app.apdu;

import app.sytalin.DeviceControlApi;
import app.sytalin.FrameBuilder;

import java.util.List;

import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;

public class DeviceStatus {
    /**
     * Indexed by code minus one; the second column is the bit number, counted from 1, that
     * buildPropertyMap sets for that code, and -1 means the code sets no bit.
     */
    public static final int[][] BIT_TABLE = {
            new int[]{1, -1},
            new int[]{2, -1},
            new int[]{3, -1},
            new int[]{4, -1},
            new int[]{5, 1},
            new int[]{6, 2},
            new int[]{7, 3},
            new int[]{8, 4},

            new int[]{9, 5},
            new int[]{10, 6},
            new int[]{11, 7},
            new int[]{12, 8},
            new int[]{13, 9},
            new int[]{14, 10},
            new int[]{15, 11},
            new int[]{16, 12},

            new int[]{17, 13},
            new int[]{18, 14},
            new int[]{19, 15},
            new int[]{20, 16},
            new int[]{21, 17},
            new int[]{22, 18},
            new int[]{23, 19},
            new int[]{24, 20},

            new int[]{25, 21},
            new int[]{26, 22},
            new int[]{27, 23}
    };
    private String rawValue;
    private String typeCode;
    //21 - 22 ... Sub Code
    private String subCode;
    //37 - 38
    private String endCode;
    //33 - 34
    private String statusCode;
    //25 - 26
    private boolean flagThree;
    private boolean flagOne;
    private boolean flagTwo;
    private String modeBits;

    /**
     * Offsets count hex characters, two per byte, so raw needs at least 38 characters; the mode
     * and flagThree pairs must be valid hex or toBinary8 throws NumberFormatException, while the
     * other pairs are kept as text without any check.
     */
    private DeviceStatus(String raw) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "value = " + raw);
        }
        this.rawValue = raw;
        this.typeCode = parseTypeCode(raw.substring(8, 10));
        this.parseModeBits(raw.substring(16, 18));
        this.subCode = parseSubCode(raw.substring(20, 22));
        this.endCode = raw.substring(36, 38);
        this.parseFlagThree(raw.substring(24, 26));
        this.statusCode = raw.substring(32, 34);
    }

    /**
     * toBinary8 pads to eight digits, so index 0 is always the top bit: "80" gives true, "7F"
     * gives false.
     */
    private void parseFlagThree(String value) {
        flagThree = StatusUtils.toBinary8(value).substring(0, 1).equals("1");
    }

    private String parseTypeCode(String value) {
        return value;
    }

    private String parseSubCode(String value) {
        return value;
    }

    /**
     * Splits one byte top bit first: "C5" becomes "11000101", so flagOne and flagTwo are true and
     * modeBits is "000101".
     */
    private void parseModeBits(String value) {
        final String flag = StatusUtils.toBinary8(value);
        flagOne = flag.substring(0, 1).equals("1");
        flagTwo = flag.substring(1, 2).equals("1");
        modeBits = flag.substring(2, 8);
    }

    public static String sampleStatusA() {
        return "30B51F000000000087300000800004000193008444776570A40000";
    }

    public static String sampleStatusB() {
        return "30B51F000000000088300000800004000193008244775360A40000";
    }

    /**
     * Code 12 maps to bit 8 in BIT_TABLE, the leftmost character of the first map byte.
     */
    public static String encodeAt12(String value) {
        BitStringEncoder buff = new BitStringEncoder(BIT_TABLE);

        buff.addEntry(12, value);
        return buff.buildFrame();
    }

    /**
     * param needs at least 40 characters; for the pairs 81 to 84 or 0D a fixed frame is returned
     * and value is ignored, otherwise value goes under code 5 exactly as in encodeAt5.
     */
    public static String buildCommand(String param, String value) {
        if (isSpecialCode(param)) {
            return "318019002000000080000000000000000000000000000000000000";
        }

        if (hasCode0D(param)) {
            return "309519000000000080000000000000000000000000000000000000";
        }

        BitStringEncoder buff = new BitStringEncoder(BIT_TABLE);

        buff.addEntry(5, value);
        return buff.buildFrame();
    }

    /**
     * Code 5 maps to bit 1 in BIT_TABLE, the rightmost character of the first map byte.
     */
    public static String encodeAt5(String value){
        BitStringEncoder buff = new BitStringEncoder(BIT_TABLE);
        buff.addEntry(5, value);
        return buff.buildFrame();
    }

    public static String sampleStatusC(){
        return "000020000000000000000000000000000000000000000000000200";
    }

    public static String sampleStatusD(){
        return "000120000000000000000000800000000000000000000000000100";
    }

    public static String encodeAt11(String value){
        BitStringEncoder buff = new BitStringEncoder(BIT_TABLE);
        buff.addEntry(11, value);
        return buff.buildFrame();
    }

    /**
     * Fixed value "00" under code 16; encodeAt16Ff differs only by "FF", and the two code-14
     * methods follow the same pattern.
     */
    public static String encodeAt16Zero(){
        BitStringEncoder buff = new BitStringEncoder(BIT_TABLE);
        buff.addEntry(16, "00");
        return buff.buildFrame();
    }

    public static String encodeAt16Ff(){
        BitStringEncoder buff = new BitStringEncoder(BIT_TABLE);
        buff.addEntry(16, "FF");
        return buff.buildFrame();
    }

    public static String encodeAt14Zero(){
        BitStringEncoder buff = new BitStringEncoder(BIT_TABLE);
        buff.addEntry(14, "00");
        return buff.buildFrame();
    }

    public static String encodeAt14Ff(){
        BitStringEncoder buff = new BitStringEncoder(BIT_TABLE);
        buff.addEntry(14, "FF");
        return buff.buildFrame();
    }

    /**
     * Case-sensitive, so "0d" does not match; throws StringIndexOutOfBoundsException for a param
     * shorter than 40 characters.
     */
    public static boolean hasCode0D(String param) {
        return "0D".equals(param.substring(38, 40));
    }

    /**
     * Matches upper-case pairs only; StatusUtils.isSpecialCode(int) applies a different rule to a
     * parsed number.
     */
    public static boolean isSpecialCode(String param) {
        final String subCode = param.substring(38, 40);
        switch (subCode) {
            case "81":
            case "82":
            case "83":
            case "84":
                return true;
            default:
                return false;
        }
    }

    /**
     * The binary code must meet the same length and hex rules as a string passed to fromValue.
     */
    public static DeviceStatus fromModel(DeviceControlApi.PropertyStatus status) {
        final String value = status.asBinary().getCode();
        return new DeviceStatus(value);
    }

    public static DeviceStatus fromValue(final String value) {
        return new DeviceStatus(value);
    }

    public boolean isFlagThree() {
        return flagThree;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getModeBits() {
        return modeBits;
    }

    public String getRawValue() {
        return rawValue;
    }

    /**
     * Case-sensitive comparison, so "ff" gives false.
     */
    public boolean isEndFf() {
        if (endCode.equals("FF")) {
            return true;
        }

        return false;
    }

    public boolean isFlagTwo() {
        return flagTwo;
    }

    public boolean isFlagOne() {
        return flagOne;
    }

    public static class BitStringEncoder extends FrameBuilder {

        public BitStringEncoder(int[][] bitTable) {
            super(bitTable, 5, 27);
        }

        /**
         * Starts from numParams blocks of eight '0' characters and sets one character per entry,
         * with bits running right to left inside each byte. Example: code 9 has bit 5, so
         * zeroIndex 4, index 0, remainder 4 and pos 8 - 5 = 3; code 12 has bit 8 and lands at pos
         * 0.
         */
        @Override
        public String buildPropertyMap(int numParams) {
            StringBuilder sb = new StringBuilder();

            for (int p = 0; p < numParams; ++p) {
                sb.append("00000000");
            }

            // set the bit of each entry's code in the property map
            for (FrameBuilder.Entry entry : (List<FrameBuilder.Entry>) entries) {
                // A code outside the table, or a bit past numParams*8 whose replace throws
                // StringIndexOutOfBoundsException, is only logged and skipped, so the remaining
                // entries still set their bits.
                try {
                    final int bitNo = super.bitTable[entry.getCode() - 1][1];
                    final int zeroIndex = bitNo - 1;
                    final int index = zeroIndex / 8;
                    final int remainder = zeroIndex % 8;
                    if (bitNo != -1) {
                        final int pos = (index + 1) * 8 - (remainder + 1);
                        sb.replace(pos, pos + 1, "1");
                    }
                } catch (IndexOutOfBoundsException ex) {
                    Logger.debug(this.getClass(), "Illegal param. index = " + entry.getCode() + "of size = " + super.bitTable.length);
                }
            }

            String updatedBits = super.binaryToHex(sb.toString());
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "updatedBits(Hex) = " + updatedBits);
            }
            return updatedBits;
        }

        /**
         * Four map bytes give 32 positions, enough for bit 23, the highest bit number in
         * BIT_TABLE.
         */
        @Override
        public String buildFrame() {
            return new StringBuffer()
                    .append(buildPropertyMap(4))
                    .append(super.buildPropertyValues())
                    .toString();
        }
    }

    /**
     * NONE carries an empty label.
     */
    public enum OnOffState {
        ON("1"),
        OFF("0"),
        NONE("");

        String label;

        OnOffState(final String label) {
            this.label = label;
        }
    }

    /**
     * Maps a type code to a StringIds2 id. The event pair at characters 38-40 matters only for
     * type "20", and a null event leaves it empty so the choice falls to activeOr; flag7 matters
     * only for "40" and humid only for "18", where exactly 1 picks the level-1 label. Example:
     * type "20" with pair "84" gives LABEL_20_83; an unlisted or lower-case type gives
     * LABEL_DEFAULT.
     */
    public static int resolveModeLabel(String typeCode, boolean activeOr, boolean flag7, String event, int humid) {
        final String subCode;

        if(event != null){
            subCode = event.substring(38, 40);
        }else{
            subCode = "";
        }

        switch (typeCode) {
            case "0E":
            case "1E":
                return StringIds2.LABEL_0E;
            case "14":
                return StringIds2.LABEL_14;
            case "16":
                return StringIds2.LABEL_16;
            case "20":
                switch (subCode) {
                    case "81":
                    case "82":
                        return StringIds2.LABEL_20_81;

                    case "10":
                        return StringIds2.LABEL_20_10;

                    case "11":
                        return StringIds2.LABEL_20_11;

                    case "0D":
                        return StringIds2.LABEL_20_0D;

                    case "83":
                    case "84":
                        return StringIds2.LABEL_20_83;

                    default:
                        if (activeOr) {
                            return StringIds2.LABEL_20_ACTIVE;
                        } else {
                            return StringIds2.LABEL_20;
                        }
                }
            case "40":
                if (flag7) {
                    return StringIds2.LABEL_40_FLAGGED;
                } else {
                    return StringIds2.LABEL_40;
                }
            case "1A":
                return StringIds2.LABEL_1A;
            case "18":
                if (humid == 1) {
                    return StringIds2.LABEL_18_LEVEL1;
                } else {
                    return StringIds2.LABEL_18;
                }
            case "15":
                return StringIds2.LABEL_15;
            case "13":
                return StringIds2.LABEL_13;
            case "00":
                return StringIds2.LABEL_00;
            case "0F":
            case "FF":
                return StringIds2.LABEL_0F;
            case "60":
                return StringIds2.LABEL_60;
            case "50":
                return StringIds2.LABEL_50;
            case "10":
                return StringIds2.LABEL_10;
            case "02":
                return StringIds2.LABEL_02;
            case "11":
                return StringIds2.LABEL_11;

            case "80":
                return StringIds2.LABEL_80;

            default:
                return StringIds2.LABEL_DEFAULT;
        }
    }
}
