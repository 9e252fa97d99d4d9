/*
 * Decodes a configuration hex string from the device into levels, numbers and flags. parse takes
 * the code of the property's binary view and hands it to the private constructor. The constructor
 * slices two-character bytes at fixed offsets and converts each with a local helper or a
 * ModeLabels method. Fields are set once there and only read afterwards; a string shorter than 62
 * characters, or a non-hex byte in a numeric slot, makes construction throw.
 */
package app.apdu;

import app.sytalin.DeviceControlApi;
import app.sytalin.ModeLabels;

import smartlink.appliance.Logger;

public class ConfigResponse {
    private String code;
    private int valueA2 = 0;
    private int valueB = 0;
    private boolean flagC2;
    private boolean flagE2;
    private boolean flagF2;
    private boolean flagK2;
    private boolean flagL2;
    private int valueG2;
    private int valueH2;
    private int valueI2;
    private int valueJ;
    private boolean flagN2;
    private boolean flagM2;

    private boolean parseFlagK2(String str) {
        // Only 'FF', in either case, counts as set, so '01' or 'FE' read false. parseFlagL2 and
        // parseFlagE2 apply the same test to their own bytes.
        return str.equalsIgnoreCase("FF");
    }

    // Maps a hex percentage onto levels 0 to 4
    private int parseValueI2(String str) {
        int parseInt = Integer.parseInt(str, 16);
        // Example: '3C' is 60, inside 56 to 75, giving 3; '4C' is 76, giving 4; '0F' is 15, giving
        // 0.
        if (parseInt > 75) {
            return 4;
        }
        if (56 <= parseInt && parseInt <= 75) {
            return 3;
        }
        if (36 <= parseInt && parseInt < 56) {
            return 2;
        }
        if (16 <= parseInt && parseInt < 36) {
            return 1;
        }
        return 0;
    }

    private boolean parseFlagF2(String str) {
        // True only for the byte values 0 and 1; 'FF' and every other value give false.
        return str.equalsIgnoreCase("00") || str.equalsIgnoreCase("01");
    }

    private boolean parseFlagL2(String str) {
        return str.equalsIgnoreCase("FF");
    }

    private boolean parseFlagE2(String str) {
        return str.equalsIgnoreCase("FF");
    }

    private int parseValueB(String str) {
        return Integer.parseInt(str, 16);
    }

    private int parseValueA2(String str) {
        return Integer.parseInt(str, 16);
    }

    private void parseCode(String str) {
        String binary8 = StatusUtils.toBinary8(str);
        // The first bit character sets flagC2 and the last two become code, a binary text such as
        // '01'; characters 1 to 5 are not used.
        this.flagC2 = binary8.substring(0, 1).equalsIgnoreCase("1");
        this.code = binary8.substring(6, 8);
    }

    private boolean parseFlagM2(String str) {
        // False only when the first two bit characters are both zero.
        return !StatusUtils.toBinary8(str).substring(0, 2).equalsIgnoreCase("00");
    }

    private boolean parseFlagN2(String str) {
        String bits = StatusUtils.toBinary8(str).substring(2, 8);
        // Uses the low six bit characters of the same byte whose top two parseFlagM2 reads; true
        // only when they spell 1 or 2.
        return bits.equalsIgnoreCase("000001") || bits.equalsIgnoreCase("000010");
    }

    private ConfigResponse(String str) {
        // Placeholder only: parseCode runs near the end of this constructor and always overwrites
        // it.
        this.code = "01";
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "value = " + str);
        }
        // Offsets count hex characters, two per byte. Slices are not read in offset order, and
        // characters 0 to 27, 46 to 47 and 52 to 59 are never read.
        this.valueG2 = ModeLabels.percentToLevel3(str.substring(28, 30));
        this.valueH2 = ModeLabels.percentToLevel4(str.substring(30, 32));
        this.valueI2 = parseValueI2(str.substring(32, 34));
        this.valueJ = ModeLabels.percentToLevelExact(str.substring(34, 36));
        this.flagK2 = parseFlagK2(str.substring(38, 40));
        this.flagL2 = parseFlagL2(str.substring(40, 42));
        this.flagF2 = parseFlagF2(str.substring(44, 46));
        this.valueA2 = parseValueA2(str.substring(36, 38));
        this.valueB = parseValueB(str.substring(42, 44));
        parseCode(str.substring(48, 50));
        this.flagE2 = parseFlagE2(str.substring(50, 52));
        this.flagN2 = parseFlagN2(str.substring(60, 62));
        this.flagM2 = parseFlagM2(str.substring(60, 62));
    }

    public static ConfigResponse parse(DeviceControlApi.PropertyStatus propertyStatus) {
        return new ConfigResponse(propertyStatus.asBinary().getCode());
    }

    public int getValueJ() {
        return this.valueJ;
    }

    public int getValueH2() {
        return this.valueH2;
    }

    public String getCode() {
        return this.code;
    }

    public int getValueB() {
        return this.valueB;
    }

    public int getValueI2() {
        return this.valueI2;
    }

    public int getValueG2() {
        return this.valueG2;
    }

    public boolean isFlagN2() {
        return this.flagN2;
    }

    public boolean isFlagM2() {
        return this.flagM2;
    }

    public boolean isFlagC2() {
        return this.flagC2;
    }

    public int getValueA2() {
        return this.valueA2;
    }

    public boolean isFlagL2() {
        return this.flagL2;
    }

    public boolean isFlagE2() {
        return this.flagE2;
    }

    public boolean isFlagF2() {
        return this.flagF2;
    }

    public boolean isFlagK2() {
        return this.flagK2;
    }
}
