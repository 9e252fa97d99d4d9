/*
 * Holds the last known state of one air cleaner as a flat record with defaults. There is no logic,
 * and all fields are public and read and written directly, so whoever fills it decides when values
 * become valid. Text fields start as "00", "000000", "--" or empty, and flags and numbers start as
 * false and 0, until a frame or the spec string overwrites them.
 */
package app.apdu;

import smartlink.appliance.ExpiringBase;

/**
 * Mutable state of one air cleaner, built by DeviceController from the properties 80, 86, F1, F2,
 * F3 and FD plus the model's spec string. Every field is public and is read and written directly.
 * The inherited deadline holds the time of the status, label the appliance label and extraText
 * the place.
 */
public class AirCleanerState extends ExpiringBase {
    // Device property metadata
    public String className = "";
    /**
     * Starts empty rather than null, so these fields can be shown or compared before any property
     * has been read.
     */
    public String maker = "";
    public String series = "";
    public String modelName = "";
    public String debugNode = "";

    // 80: operation status "30" is on
    public boolean powerOn = false;

    // 86: fault flags
    public boolean suspended = false;
    public boolean inactive = false;
    public boolean specialFlag = false;

    // Spec string: model capabilities
    public boolean available = false;
    public boolean controllable = false;
    public boolean timerAvailable = false;
    public boolean hasEnergySave = false;
    public boolean energySaveShown = false;
    public boolean extendedModesEnabled = false;
    public boolean supportsMode82 = false;
    public boolean supportsMode84 = false;
    public boolean hasMode1A = false;
    public boolean mode13Standard = false;
    public boolean mode20AltText = false;
    public boolean mode40Alt = false;
    public boolean featureEnabled = false;
    public boolean detailVisible = false;
    public boolean mode20Hidden = false;
    public boolean flagP = false;
    public boolean flagO = false;
    /**
     * Starts at 0 until the spec string supplies a value.
     */
    public int stepCount = 0;

    // F1: room readings as text, "--" while unknown
    public String roomTemperature = "--";
    public String roomHumidity = "--";
    public String levelOneText = "";

    // F2: levels and running flags
    public int lightLevel = 0;
    public int subIndex = 0;
    public boolean controlEnabled = false;
    /**
     * Kept as text, not a number; "00" is its value before any F2 frame.
     */
    public String operationCode = "00";
    public int shortModeCode = 0;
    public int levelTwoCode = 0;
    public int levelOneCode = 0;
    public int airLevel = 0;
    public boolean timerEnabled = false;
    public boolean energySaveEnabled = false;
    public boolean active = false;
    public boolean enabled = false;
    public boolean detailEnabled = false;
    public boolean conditionMet = false;

    // F3: operation mode frame
    public String modeCode = "00";
    public boolean cocoroSetting = false;
    public boolean flagTwo = false;
    /**
     * Six characters wide, starting as "000000".
     */
    public String timerCode = "000000";
    public String fanMode = "00";
    public boolean subModeFlag = false;
    public String subMode = "00";
    public String rawStatus = "";

    // FD: firmware versions
    public int majorVersion = 0;
    /**
     * Six slots that are all null until FD is read. Check an entry for null before using it.
     */
    public String[] versions = new String[6];

    // Set by the control screen from the pet list
    public boolean dogPet = false;
    public boolean otherPet = false;
}
