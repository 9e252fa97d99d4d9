/*
 * Turns a device status hex string into boolean flags and numbers. parse feeds it the code of a
 * property's binary view and fromString takes a raw string; both reach the private constructor.
 * The constructor cuts two-character bytes at fixed offsets and either reads them as numbers or
 * splits them into bit strings whose positions become flags. Every field is set once there and
 * afterwards only exposed by getters, and the input must be at least 62 characters long.
 */
package app.apdu;

import app.sytalin.DeviceControlApi;

import smartlink.appliance.Logger;

public class DeviceStatusResponse {
    private boolean flagA2;
    private boolean flagB2;
    private boolean flagD;
    private boolean flagCFlag;
    private boolean flagDFlag;
    private boolean flagE;
    private boolean flagF;
    private boolean flagG;
    private boolean flagH;
    private boolean flagI;
    private boolean flagJ;
    private boolean flagK;
    private boolean flagL;
    private boolean flagM;
    private boolean flagN;
    private boolean flagO;
    private boolean flagP;
    private boolean flagV;
    private boolean flagW;
    private boolean flagX;
    private boolean flagY;
    private boolean flagZ;
    private String label;
    private int valueA;
    private int valueC;
    private int valueQ;
    private int valueR;
    private int valueS;
    private int valueT;
    private int valueU;

    // Two hex bytes, high byte first
    private int parseValueR(String str) {
        // Example: '0102' is 0x0100 = 256 plus 0x02 = 2, so 258; 'FFFF' gives 65535. parseValueS,
        // parseValueQ and parseValueU use the same formula, and an input of fewer than two
        // characters makes substring throw.
        return Integer.parseInt(str.substring(0, 2) + "00", 16) + Integer.parseInt(str.substring(2), 16);
    }

    private int parseValueA(String str) {
        return Integer.parseInt(str, 16);
    }

    private void parseFlagD(String str) {
        // Only the last bit character counts.
        this.flagD = StatusUtils.toBinary8(str).substring(7, 8).equals("1");
    }

    private void parseFlagsGroupK(String str) {
        String binary8 = StatusUtils.toBinary8(str);
        // Bit characters 0, 3 and 7 of this byte feed no field.
        this.flagDFlag = binary8.substring(1, 2).equals("1");
        this.flagE = binary8.substring(2, 3).equals("1");
        this.flagN = binary8.substring(4, 5).equals("1");
        this.flagO = binary8.substring(5, 6).equals("1");
        this.flagF = binary8.substring(6, 7).equals("1");
    }

    private void parseFlagsGroupI(String str) {
        String binary8 = StatusUtils.toBinary8(str);
        // Bit character 0 is ignored; characters 1 to 7 fill seven flags.
        this.flagJ = binary8.substring(1, 2).equals("1");
        this.flagK = binary8.substring(2, 3).equals("1");
        this.flagL = binary8.substring(3, 4).equals("1");
        this.flagP = binary8.substring(4, 5).equals("1");
        this.flagI = binary8.substring(5, 6).equals("1");
        this.flagH = binary8.substring(6, 7).equals("1");
        this.flagG = binary8.substring(7, 8).equals("1");
    }

    private void parseFlagsGroupH(String str) {
        String binary8 = StatusUtils.toBinary8(str);
        // All eight bit characters are used; flagB2 takes character 3 even though it is assigned
        // last.
        this.flagM = binary8.substring(0, 1).equals("1");
        this.flagY = binary8.substring(1, 2).equals("1");
        this.flagZ = binary8.substring(2, 3).equals("1");
        this.flagV = binary8.substring(4, 5).equals("1");
        this.flagW = binary8.substring(5, 6).equals("1");
        this.flagX = binary8.substring(6, 7).equals("1");
        this.flagA2 = binary8.substring(7, 8).equals("1");
        this.flagB2 = binary8.substring(3, 4).equals("1");
    }

    private void parseFlagCFlag(String str) {
        // Only bit character 3 of the byte at offset 18 matters.
        this.flagCFlag = StatusUtils.toBinary8(str).substring(3, 4).equals("1");
    }

    private int parseValueT(String str) {
        return Integer.parseInt(str, 16);
    }

    private int parseValueS(String str) {
        return Integer.parseInt(str.substring(0, 2) + "00", 16) + Integer.parseInt(str.substring(2), 16);
    }

    private int parseValueQ(String str) {
        return Integer.parseInt(str.substring(0, 2) + "00", 16) + Integer.parseInt(str.substring(2), 16);
    }

    private int parseValueU(String str) {
        return Integer.parseInt(str.substring(0, 2) + "00", 16) + Integer.parseInt(str.substring(2), 16);
    }

    private DeviceStatusResponse(String str) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "value = " + str);
        }
        // Characters 0 to 9 and 12 to 13 are not read; valueA is the single byte at offset 10.
        this.valueA = parseValueA(str.substring(10, 12));
        // Kept as raw text, not converted to a number.
        this.label = str.substring(14, 16);
        parseFlagsGroupK(str.substring(16, 18));
        parseFlagCFlag(str.substring(18, 20));
        parseFlagsGroupH(str.substring(20, 22));
        parseFlagsGroupI(str.substring(22, 24));
        // The four-character values run back to back from 24 to 42, with the one-byte valueT at 36
        // between valueS and valueU.
        this.valueQ = parseValueQ(str.substring(24, 28));
        this.valueR = parseValueR(str.substring(28, 32));
        this.valueS = parseValueS(str.substring(32, 36));
        this.valueT = parseValueT(str.substring(36, 38));
        this.valueU = parseValueU(str.substring(38, 42));
        // Read as decimal, not hex: '12' gives 12, while '1A' throws NumberFormatException.
        // Characters 42 to 57 are skipped.
        this.valueC = Integer.parseInt(str.substring(58, 60));
        parseFlagD(str.substring(60, 62));
    }

    public static DeviceStatusResponse parse(DeviceControlApi.PropertyStatus propertyStatus) {
        // Relies on asBinary for the hex text; fromString below skips that step for a string
        // already in hand.
        return new DeviceStatusResponse(propertyStatus.asBinary().getCode());
    }

    public static DeviceStatusResponse fromString(String str) {
        return new DeviceStatusResponse(str);
    }

    public boolean isFlagG() {
        return this.flagG;
    }

    public boolean isFlagY() {
        return this.flagY;
    }

    public boolean isFlagK() {
        return this.flagK;
    }

    public boolean isFlagJ() {
        return this.flagJ;
    }

    public boolean isFlagD() {
        return this.flagD;
    }

    public boolean isFlagL() {
        return this.flagL;
    }

    public int getValueQ() {
        return this.valueQ;
    }

    public int getValueS() {
        return this.valueS;
    }

    public int getValueT() {
        return this.valueT;
    }

    public int getValueU() {
        return this.valueU;
    }

    public int getValueC() {
        return this.valueC;
    }

    public int getValueR() {
        return this.valueR;
    }

    public int getValueA() {
        return this.valueA;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isFlagI() {
        return this.flagI;
    }

    public boolean isFlagH() {
        return this.flagH;
    }

    public boolean isFlagCFlag() {
        return this.flagCFlag;
    }

    public boolean isFlagA2() {
        return this.flagA2;
    }

    public boolean isFlagW() {
        return this.flagW;
    }

    public boolean isFlagO() {
        return this.flagO;
    }

    public boolean isFlagZ() {
        return this.flagZ;
    }

    public boolean isFlagB2() {
        return this.flagB2;
    }

    public boolean isFlagX() {
        return this.flagX;
    }

    public boolean isFlagDFlag() {
        return this.flagDFlag;
    }

    public boolean isFlagP() {
        return this.flagP;
    }

    public boolean isFlagE() {
        return this.flagE;
    }

    public boolean isFlagN() {
        return this.flagN;
    }

    public boolean isFlagV() {
        return this.flagV;
    }

    public boolean isFlagM() {
        return this.flagM;
    }

    public boolean isFlagF() {
        return this.flagF;
    }
}
