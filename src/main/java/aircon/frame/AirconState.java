/*
 * Holds one air conditioner's identity, connection flags, settings and raw property codes as
 * public mutable fields on top of ExpiringBase. Callers read and write the fields directly, with
 * no accessors or checks. Every field starts from a fixed default, so a fresh instance reads as
 * not connected, not initialized, not enabled and not ready until something sets those flags.
 */
package aircon.frame;

import smartlink.appliance.ExpiringBase;
import smartlink.appliance.StringIds2;

public class AirconState extends ExpiringBase {
    public int counter;
    public int fanLevel;
    public int mode;
    public int timerMinutes;
    public boolean active = false;
    public String model = "";
    public String deviceName = "";
    public String serialNumber = "";
    public String firmwareVersion = "";
    public String macAddress = "";
    public String ipAddress = "";
    public String protocolVersion = "28.0";
    public String location = "";
    /**
     * Starts from the shared StringIds2.defaultSetting, while temperatureSetting below starts at
     * 0.
     */
    public int targetTemperature = StringIds2.defaultSetting;
    public boolean connected = false;
    public boolean initialized = false;
    public String notes = "";
    /**
     * The code fields hold two-character hex text and default to "00" rather than to an empty
     * string.
     */
    public String operationCode = "00";
    public String flagCodeA = "00";
    public String flagCodeB = "00";
    public boolean powerSaving = false;
    public String statusCode = "00";
    public String sessionId = "";
    public String userToken = "";
    public String region = "";
    public boolean visible = false;
    public String country = "";
    public String description = "";
    public String label = "";
    public int priority = 0;
    public boolean alerted = false;
    public boolean cancelled = false;
    public boolean demoMode = false;
    public boolean dirty = false;
    public boolean enabled = false;
    /**
     * The "-1" default is text, distinct from both the empty string and the "00" default used by
     * the code fields.
     */
    public String lastValue = "-1";
    public String lastResponse = "-1";
    public int retryCount = 0;
    /**
     * Four entries, each null until assigned; the length is fixed when the object is built.
     */
    public String[] slots = new String[4];
    public int errorCount = 0;
    public int index = 0;
    public int offset = 0;
    public boolean locked = false;
    public boolean paired = false;
    public int temperatureSetting = 0;
    public boolean ready = false;
    public boolean scheduled = false;
    public boolean debugEnabled = false;
    // Device property metadata and model features, kept as they were read
    public String className = "";
    public String maker = "";
    public String series = "";
    public String modelName = "";
    public String debugNode = "";
    public boolean energySaveFlag = false;
    public boolean humiditySupported = false;
    /**
     * "1" when the first byte of F1 is "41", else "0".
     */
    public String displayLabel = "0";
}
