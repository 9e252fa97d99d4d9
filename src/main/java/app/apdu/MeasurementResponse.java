/*
 * Decodes a measurement hex string into display texts and numbers. parse hands the code of the
 * property's binary view to the constructor, which cuts fields at fixed offsets up to character
 * 76. textA and textB are clamped decimal texts and textC is a bounded reading or an in-progress
 * marker. The rest are unsigned one- or two-byte numbers plus an eight-digit BigInteger.
 */
package app.apdu;

import app.sytalin.DeviceControlApi;

import java.math.BigInteger;

import smartlink.appliance.Logger;

public class MeasurementResponse {
    String textA;
    String textB;
    String textC;
    private BigInteger bigValue;
    private int maxHigh = 99;
    private int maxSigned = 99;
    private int minLow = 6;
    private int minSigned = -1;
    private int valueD;
    private int valueE;
    private int valueG;
    private int valueH;
    private int valueI;
    private int valueK;

    // One hex byte read as a signed value
    private String formatSigned(String str) {
        int intValue = Integer.valueOf(Integer.parseInt(str, 16)).intValue();
        // 'FF' is 255 and becomes -1, and 'F0' becomes -16; both are returned as '-1'. '32' is 50
        // and stays '50', while '33' is 51 and becomes '99'.
        if (intValue > 127) {
            intValue -= 256;
        }
        return intValue <= this.minSigned ? "-1" : intValue >= 51 ? "99" : Integer.toString(intValue);
    }

    private String formatLevel(String str) {
        int intValue = Integer.valueOf(Integer.parseInt(str, 16)).intValue();
        // Clamps into a text between 6 and 99: '05' gives '6', '0A' gives '10', and '64', which is
        // 100, gives '99'.
        return intValue <= this.minLow ? "6" : intValue > this.maxHigh ? "99" : Integer.toString(intValue);
    }

    private BigInteger parseBigValue(String str) {
        // A hex string without a minus sign gives a non-negative value, up to FFFFFFFF for eight
        // digits.
        return new BigInteger(str, 16);
    }

    private int parseValueD(String str) {
        return Integer.parseInt(str.substring(0, 2) + "00", 16) + Integer.parseInt(str.substring(2), 16);
    }

    private int parseValueE(String str) {
        return Integer.parseInt(str.substring(0, 2) + "00", 16) + Integer.parseInt(str.substring(2), 16);
    }

    private int parseValueG(String str) {
        return Integer.parseInt(str, 16);
    }

    private int parseValueH(String str) {
        return Integer.parseInt(str.substring(0, 2) + "00", 16) + Integer.parseInt(str.substring(2), 16);
    }

    private int parseValueI(String str) {
        return Integer.parseInt(str.substring(0, 2) + "00", 16) + Integer.parseInt(str.substring(2), 16);
    }

    private int parseValueK(String str) {
        return Integer.parseInt(str.substring(0, 2) + "00", 16) + Integer.parseInt(str.substring(2), 16);
    }

    // A set top bit means the value is still being calculated
    private void parseTextC(String str) {
        // Bit character 0 is the in-progress test and characters 6 to 15 form a ten-bit reading;
        // characters 1 to 5 are not used.
        String binary8 = StatusUtils.toBinary8(str.substring(0, 2)) + StatusUtils.toBinary8(str.substring(2, 4));
        if (binary8.substring(0, 1).equalsIgnoreCase("1")) {
            this.textC = "計算中";
            return;
        }
        int parseInt = Integer.parseInt(binary8.substring(6, 16), 2);
        // Example: bytes '00' '64' give 100 and the text '100'. Bytes '01' 'F4' give the low ten
        // bits 0111110100, which is 500, so 'High'. Bytes '00' '09' give 'Low'.
        this.textC = parseInt <= 9 ? "Low" : parseInt >= 500 ? "High" : "" + parseInt;
    }

    private MeasurementResponse(String str) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "value = " + str);
        }
        this.textA = formatSigned(str.substring(6, 8));
        this.textB = formatLevel(str.substring(8, 10));
        parseTextC(str.substring(54, 58));
        this.valueD = parseValueD(str.substring(58, 62));
        this.valueK = parseValueK(str.substring(62, 66));
        this.valueE = parseValueE(str.substring(70, 74));
        this.valueG = parseValueG(str.substring(74, 76));
        // valueH, valueI and bigValue lie earlier in the string than textC, but each helper reads
        // only its own slice, so the order of these calls has no effect.
        this.valueH = parseValueH(str.substring(30, 34));
        this.valueI = parseValueI(str.substring(34, 38));
        this.bigValue = parseBigValue(str.substring(42, 50));
    }

    public static MeasurementResponse parse(DeviceControlApi.PropertyStatus propertyStatus) {
        return new MeasurementResponse(propertyStatus.asBinary().getCode());
    }

    public BigInteger getBigValue() {
        return this.bigValue;
    }

    public int getValueD() {
        return this.valueD;
    }

    public int getValueE() {
        return this.valueE;
    }

    public String getTextB() {
        return this.textB;
    }

    public int getValueG() {
        return this.valueG;
    }

    public String getTextC() {
        return this.textC;
    }

    public int getValueH() {
        return this.valueH;
    }

    public int getValueI() {
        return this.valueI;
    }

    public int getValueK() {
        return this.valueK;
    }

    public String getTextA() {
        return this.textA;
    }
}
