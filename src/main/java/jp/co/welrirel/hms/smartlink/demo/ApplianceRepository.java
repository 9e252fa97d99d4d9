/*
 * Builds a fixed in-memory set of demo appliances: two with applianceType "AIR_CON" and one with
 * "AIR_CLEANER". Each appliance is a VendorDeviceState entry in a shared list, plus a matching
 * state object kept in its own field. A single instance is created lazily by getInstance, and its
 * constructor runs loadAll; reload clears the list and runs loadAll again. Each loader fills the
 * entry, appends it to the list, then derives the state object from it. The state object copies
 * the entry's label and extra text and takes further values from the entry's readProperty()
 * output.
 */
package jp.co.welrirel.hms.smartlink.demo;

import aircon.frame.AirconState;
import aircon.frame.FrameParser;
import app.apdu.AirCleanerState;
import app.apdu.DeviceStatusResponse;
import app.device.adapter.VendorDeviceState;
import smartlink.appliance.StringIds2;

import java.util.ArrayList;
import java.util.List;

public class ApplianceRepository {

    /**
     * Raw list of VendorDeviceState entries. getAppliances hands out this same object, so a caller
     * holding it sees reload empty it and refill it rather than receiving a new list.
     */
    private List appliances = new ArrayList();

    /**
     * State for the third appliance, replaced by a new object on each loadAll. The bedroomInfo
     * entry it is derived from is element 2 of appliances.
     */
    private AirconState bedroomState;

    private VendorDeviceState bedroomInfo;

    private VendorDeviceState airCleanerInfo;

    /**
     * Entry for the first AIR_CON. The same object is element 0 of appliances, so a change made
     * through either reference is visible through both.
     */
    private VendorDeviceState airConInfo;

    private AirconState airConState;

    private AirCleanerState airCleanerState;

    /**
     * Lazily created single instance, guarded by the synchronized getInstance.
     */
    private static ApplianceRepository instance;

    /**
     * Package-visible getters return whatever object the latest loadAll built. A reference kept
     * across reload still points at the previous object.
     */
    AirCleanerState getAirCleanerState() {
        return airCleanerState;
    }

    AirconState getAirConState() {
        return airConState;
    }

    /**
     * Builds the first AIR_CON entry and its AirconState. The local variables shadow the fields of
     * the same names, so the fields change only through the explicit this. assignments at the end
     * of each step.
     */
    private void loadAirCon() {
        VendorDeviceState airConInfo = new VendorDeviceState();
        airConInfo.applianceType = "AIR_CON";
        airConInfo.modelCode = "AY-N28X-W";
        airConInfo.version = "\u30ea\u30d3\u30f3\u30b0";
        airConInfo.deviceId = "1234567";
        airConInfo.unit = "\u30ea\u30d3\u30f3\u30b0\u306e\u30a8\u30a2\u30b3\u30f3";
        airConInfo.displayNameKana = "\u308a\u3073\u3093\u3050\u306e\u3048\u3042\u3053\u3093";
        airConInfo.groupId = "20";
        airConInfo.modelName = "42";

        this.airConInfo = airConInfo;
        appliances.add(airConInfo);

        AirconState airConState = new AirconState();
        // firmwareVersion takes the entry's modelName, so it is "42" here.
        airConState.firmwareVersion = airConInfo.modelName;
        airConState.initialized = true;
        airConState.powerSaving = true;
        airConState.label = airConInfo.unit;
        airConState.extraText = airConInfo.version;

        airConState.macAddress = "26.0";
        airConState.ipAddress = "21.5";
        // Each of the four FrameParser calls reads readProperty() afresh rather than sharing one
        // result.
        airConState.temperatureSetting = FrameParser.getFrameLength(airConInfo.readProperty());
        airConState.timerMinutes = FrameParser.getOffsetLength(airConInfo.readProperty());
        airConState.mode = FrameParser.getDefaultLength(airConInfo.readProperty());
        airConState.fanLevel = FrameParser.getAltLength(airConInfo.readProperty());

        airConState.model = "26";
        airConState.serialNumber = "52";
        airConState.sessionId = "\u51b7\u623f26.0\u2103";
        airConState.location = "42";
        airConState.targetTemperature = StringIds2.coolingLabel;
        airConState.protocolVersion = "26.0";
        airConState.operationCode = "01";
        airConState.flagCodeA = "01";
        airConState.flagCodeB = "01";
        airConState.enabled = true;
        airConState.statusCode = "01";
        airConState.userToken = "41";
        airConState.region = "00";
        airConState.country = "01";
        airConState.displayLabel = "1";
        airConState.retryCount = 0;
        airConState.ready = true;
        airConState.paired = true;
        airConState.alerted = true;
        airConState.dirty = true;
        airConState.lastValue = "01";
        airConState.lastResponse = "00";
        airConState.visible = true;
        airConState.debugEnabled = true;
        this.airConState = airConState;
    }

    /**
     * Builds the AIR_CLEANER entry and its AirCleanerState. Unlike the two AIR_CON loaders, it
     * sets no groupId and leaves the VendorDeviceState default.
     */
    private void loadAirCleaner() {
        VendorDeviceState applianceInfo = new VendorDeviceState();
        applianceInfo.applianceType = "AIR_CLEANER";
        applianceInfo.modelCode = "KILP100";
        applianceInfo.version = "\u30ea\u30d3\u30f3\u30b0";
        applianceInfo.deviceId = "1234567";
        applianceInfo.unit = "\u30ea\u30d3\u30f3\u30b0\u306e\u7a7a\u6c17\u6e05\u6d44\u6a5f";
        applianceInfo.displayNameKana = "\u308a\u3073\u3093\u3050\u306e\u304f\u3046\u305b\u3044";
        applianceInfo.modelName = "20";

        this.airCleanerInfo = applianceInfo;
        appliances.add(applianceInfo);

        AirCleanerState airCleanerState = new AirCleanerState();
        airCleanerState.modeCode = this.airCleanerInfo.modelName;
        // modeCode is always "20" here, so timerEnabled and powerOn are always set.
        if(airCleanerState.modeCode.equals("20")) {
            airCleanerState.timerEnabled = true;
            airCleanerState.powerOn = true;
        }

        airCleanerState.label = applianceInfo.unit;
        airCleanerState.extraText = applianceInfo.version;

        airCleanerState.active = true;
        airCleanerState.stepCount = 0;
        airCleanerState.shortModeCode = 4;
        airCleanerState.levelTwoCode = 0;
        airCleanerState.operationCode = "10";
        airCleanerState.levelOneCode = 0;
        airCleanerState.enabled = true;
        airCleanerState.controlEnabled = true;
        airCleanerState.subMode = "01";
        airCleanerState.energySaveEnabled = true;
        airCleanerState.detailEnabled = true;
        airCleanerState.conditionMet = true;
        airCleanerState.otherPet = true;
        airCleanerState.dogPet = true;
        airCleanerState.modelName = "00";
        airCleanerState.roomHumidity = "52";
        airCleanerState.roomTemperature = "26";

        // These flags come from readProperty(). getValueA overwrites the 0 assigned to stepCount
        // above.
        DeviceStatusResponse st = DeviceStatusResponse.fromString(applianceInfo.readProperty());
        // Every flag below comes from the single DeviceStatusResponse parsed above, so all of them
        // reflect one readProperty() result.
        airCleanerState.available = st.isFlagCFlag();
        airCleanerState.controllable = st.isFlagDFlag();
        airCleanerState.timerAvailable = st.isFlagE();
        airCleanerState.hasEnergySave = st.isFlagF();
        airCleanerState.energySaveShown = st.isFlagG();
        airCleanerState.extendedModesEnabled = st.isFlagH();
        airCleanerState.supportsMode82 = st.isFlagV();
        airCleanerState.supportsMode84 = st.isFlagW();
        airCleanerState.hasMode1A = st.isFlagX();
        airCleanerState.mode13Standard = st.isFlagI();
        airCleanerState.mode20AltText = st.isFlagY();
        airCleanerState.mode40Alt = st.isFlagM();
        airCleanerState.featureEnabled = st.isFlagJ();
        airCleanerState.detailVisible = st.isFlagK();
        airCleanerState.mode20Hidden = st.isFlagL();
        airCleanerState.flagP = st.isFlagP();
        airCleanerState.flagO = st.isFlagO();
        airCleanerState.stepCount = st.getValueA();
        airCleanerState.subModeFlag = true;
        airCleanerState.flagTwo = true;
        // rawStatus is a fixed literal and is not derived from st.
        airCleanerState.rawStatus = "000000002000000000000000000000000000000000000000000000";
        this.airCleanerState = airCleanerState;
    }

    /**
     * Follows the same steps as loadAirCon but with the bedroom entry's values. It also sets
     * index, counter, offset and active, which loadAirCon leaves at their defaults. It uses
     * StringIds2.airCleaningLabel where loadAirCon uses coolingLabel.
     */
    private void loadBedroomAirCon() {

        VendorDeviceState applianceInfo = new VendorDeviceState();
        applianceInfo.applianceType = "AIR_CON";
        applianceInfo.modelCode = "AY-N22P-W";
        applianceInfo.version = "\u5bdd\u5ba4";
        applianceInfo.deviceId = "1234567";
        applianceInfo.unit = "\u5bdd\u5ba4\u306e\u30a8\u30a2\u30b3\u30f3";
        applianceInfo.displayNameKana = "\u3057\u3093\u3057\u3064\u306e\u3048\u3042\u3053\u3093";
        applianceInfo.groupId = "21";
        applianceInfo.modelName = "45";

        this.bedroomInfo = applianceInfo;
        appliances.add(bedroomInfo);

        AirconState bedroomState = new AirconState();
        bedroomState.firmwareVersion = this.bedroomInfo.modelName;
        bedroomState.initialized = true;
        bedroomState.powerSaving = true;
        bedroomState.label = this.bedroomInfo.unit;
        bedroomState.extraText = this.bedroomInfo.version;

        bedroomState.macAddress = "26.0";
        bedroomState.ipAddress = "20.5";

        bedroomState.temperatureSetting = FrameParser.getFrameLength(applianceInfo.readProperty());
        bedroomState.timerMinutes = FrameParser.getOffsetLength(applianceInfo.readProperty());
        bedroomState.mode = FrameParser.getDefaultLength(applianceInfo.readProperty());
        bedroomState.fanLevel = FrameParser.getAltLength(applianceInfo.readProperty());

        bedroomState.model = "30";
        bedroomState.serialNumber = "55";
        bedroomState.sessionId = "\u7a7a\u6c17\u6e05\u6d44";
        bedroomState.location = "45";
        bedroomState.targetTemperature = StringIds2.airCleaningLabel;
        bedroomState.protocolVersion = "26.0";
        bedroomState.operationCode = "01";
        bedroomState.flagCodeA = "01";
        bedroomState.flagCodeB = "01";
        bedroomState.enabled = true;
        bedroomState.statusCode = "01";
        bedroomState.userToken = "41";
        bedroomState.region = "00";
        bedroomState.country = "01";
        bedroomState.displayLabel = "1";
        bedroomState.retryCount = 0;
        bedroomState.ready = true;
        bedroomState.paired = true;
        bedroomState.alerted = true;
        bedroomState.dirty = true;
        bedroomState.lastValue = "01";
        bedroomState.lastResponse = "00";
        bedroomState.index = 0;

        bedroomState.counter = 0;
        bedroomState.offset = 0;
        bedroomState.active = false;
        bedroomState.visible = true;
        bedroomState.debugEnabled = true;

        this.bedroomState = bedroomState;
    }

    /**
     * Returns the live list, not a copy. Elements are raw-typed VendorDeviceState objects, so
     * callers must cast them.
     */
    public List getAppliances() {
        return appliances;
    }

    /**
     * Private, so instances come only from getInstance; all data is populated before the
     * constructor returns.
     */
    private ApplianceRepository() {
        loadAll();
    }

    AirconState getBedroomState() {
        return bedroomState;
    }

    /**
     * synchronized makes the null check and the creation one step, so concurrent first calls
     * receive the same instance.
     */
    public static synchronized ApplianceRepository getInstance() {
        if(instance == null) {
            instance = new ApplianceRepository();
        }
        return instance;
    }

    /**
     * This call order fixes the list positions: 0 is the first AIR_CON, 1 is the AIR_CLEANER, 2 is
     * the bedroom AIR_CON.
     */
    private void loadAll() {
        loadAirCon();
        loadAirCleaner();
        loadBedroomAirCon();
    }

    /**
     * The list is cleared first because each loader appends; without the clear, every reload would
     * add three more entries. The state fields are replaced with new objects, not cleared.
     */
    public void reload() {
        appliances.clear();
        loadAll();
    }
}
