/*
 * Parses a version status hex string: one leading byte read as a number, then six eight-character
 * groups each formatted as a dotted version, exposed through getters.
 */
package app.apdu;

import app.sytalin.DeviceControlApi;

import smartlink.appliance.Logger;

public class VersionInfo {
    private String versionB;
    private String versionC;
    private String versionD;
    private String versionE;
    private String versionF;
    private String versionG;

    private int majorVersion;

    /**
     * value needs at least 50 hex characters; any non-hex group throws NumberFormatException.
     */
    private VersionInfo(final String value) {
        if (Logger.debugEnabled) {
            Logger.debug(this.getClass(), "value = " + value);
        }

        this.majorVersion = parseMajor(value.substring(0, 2));
        this.versionB = formatVersion(value.substring(2, 10));
        this.versionC = formatVersion(value.substring(10, 18));
        this.versionD = formatVersion(value.substring(18, 26));
        this.versionE = formatVersion(value.substring(26, 34));
        this.versionF = formatVersion(value.substring(34, 42));
        this.versionG = formatVersion(value.substring(42, 50));
    }

    /**
     * Reads the binary code of the property status before parsing.
     */
    public static VersionInfo fromModel(DeviceControlApi.PropertyStatus status) {
        final String raw = status.asBinary().getCode();
        return new VersionInfo(raw);
    }

    /**
     * Parses the first byte as hex, e.g. "0A" gives 10.
     */
    private int parseMajor(String value) {
        return Integer.parseInt(value, 16);
    }

    /**
     * Reads one byte, another byte, then the last four hex digits as numbers, dropping leading
     * zeros: "0102000A" becomes "1.2.10".
     */
    private String formatVersion(String value) {
        return String.valueOf(Integer.parseInt(value.substring(0, 2), 16))
                + "."
                + String.valueOf(Integer.parseInt(value.substring(2, 4), 16))
                + "."
                + String.valueOf(Integer.parseInt(value.substring(4), 16));
    }

    public String getVersionB() {
        return versionB;
    }

    public String getVersionC() {
        return versionC;
    }

    public String getVersionD() {
        return versionD;
    }

    public String getVersionE() {
        return versionE;
    }

    public String getVersionF() {
        return versionF;
    }

    public String getVersionG() {
        return versionG;
    }

    public int getMajorVersion() {
        return majorVersion;
    }
}
