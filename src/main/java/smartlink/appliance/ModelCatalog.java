/*
 * Decides device support and eligibility from an Appliance's stored property string, and maps
 * model codes to rule indexes by prefix and suffix. Appliance calls matchRule to normalise model
 * codes, while isUnsupported and isEligible read Appliance.readProperty and parse it with
 * FrameParser or DeviceStatusResponse. matchRule also records its latest result in the instance.
 */
package smartlink.appliance;

import aircon.frame.FrameParser;
import app.apdu.DeviceStatusResponse;

/**
 * モデルコードの判定ルールと機器のサポート判定を提供する。
 */
public class ModelCatalog {

    public static final String[] SUPPORTED_MODELS = {
            "KIHP100", "KIHX75", "KIJHX7", "KIH75YX", "KIJH8Y", "KIX75E5", "KIJH8E", "KIHS70", "KIHS50",
            "KIS50E5",
    };

    private final String[][] ruleSetA = {
            { "AY-D", "EX-W" }, { "AY-D", "DG" },
            { "AC-", "4FD2" },
            { "AY-D", "SD-W" },
    };

    private final String[][] ruleSetB = {
            { "AY-D", "EX-W" }, { "AY-D", "TE" }
    };

    private final String[][] ruleSetC = {
        { "AY-D", "DG" },
        { "AY-D", "TD" },
    };

    private final String[][] ruleSetD = {
            { "AC-", "4FD2" },
            { "AY-D", "DM2" },
            { "AY-D", "DH2" },
    };

    private final String[][] ruleSetE = {
            { "AY-D", "SD-W" }, { "AC-", "4FD" },
            { "AY-D", "DG" },
            { "AY-D", "DM" },
            { "AY-D", "DH" },
            { "AY-D", "TD" }
    };

    /**
     * Latest result of matchRule: -1 before any call or when nothing matched.
     */
    private int matchedIndex = -1;

    public static boolean isUnsupported(Appliance appliance) {
        if ("AIR_CON".equals(appliance.applianceType)) {
            // The year is parsed as decimal from the command code: 22 or above, or 0, is
            // unsupported, so 21 passes; a non-numeric code throws NumberFormatException to the
            // caller.
            int year = Integer.parseInt(FrameParser.getCommandCode(appliance.readProperty()));
            if (Logger.debugEnabled) {
                Logger.debug(ModelCatalog.class, appliance.modelCode + "/" + appliance.unit
                        + " aircon year = " + year);
            }
            if (year >= 22 || year == 0) {
                if (Logger.debugEnabled) {
                    Logger.debug(ModelCatalog.class, appliance.modelCode + "/" + appliance.unit
                            + " is not supported");
                }
                return true;
            }
        }
        if ("AIR_CLEANER".equals(appliance.applianceType)) {
            DeviceStatusResponse response = DeviceStatusResponse.fromString(appliance.readProperty());
            if (Logger.debugEnabled) {
                Logger.debug(ModelCatalog.class, appliance.modelCode + "/" + appliance.unit
                        + " airclenaer year = " + response.getValueC());
            }
            // A cleaner value of 6 or more, or 0, is unsupported except for KIM851; values 1 to 5
            // pass.
            if (response.getValueC() >= 6 || response.getValueC() == 0) {
                if ("KIM851".equals(appliance.modelCode)) {
                    if (Logger.debugEnabled) {
                        Logger.debug(ModelCatalog.class, appliance.modelCode + "/" + appliance.unit
                                + " is supported");
                    }
                } else {
                    if (Logger.debugEnabled) {
                        Logger.debug(ModelCatalog.class, appliance.modelCode + "/" + appliance.unit
                                + " is not supported");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private int findRuleIndex(String modelCode, String[][] ruleArr) {
        if (modelCode == null) {
            return -1;
        }
        for (int i = 0, n = ruleArr.length; i < n; ++i) {
            // The first rule whose prefix and suffix both match wins, e.g. "AY-DXDG" skips index 0
            // (suffix "EX-W") and returns 1.
            if (modelCode.startsWith(ruleArr[i][0]) && modelCode.endsWith(ruleArr[i][1])) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEligible(Appliance appliance) {
        if (appliance == null) {
            return false;
        }

        // AIR_CON is eligible only with a command type of 24 or more; for other types a value of 4
        // or more defers to isFlagB2, below 3 is ineligible, and exactly 3 is eligible.
        if (appliance.applianceType.equals("AIR_CON")) {
            String property = appliance.readProperty();
            int commandType = FrameParser.getCommandType(property);
            if (commandType < 24) {
                return false;
            }
        } else {
            DeviceStatusResponse response = DeviceStatusResponse.fromString(
                    appliance.readProperty());

            if (response.getValueC() >= 4) {
                return response.isFlagB2();
            } else if (response.getValueC() < 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * モデルコードにルールを適用して一致したルールのインデックスを返す。
     * @return 一致するルールがなければ -1 が返る。
     */
    public int matchRule(String modelCode) {
        // Checks ruleSetA and stores the index in matchedIndex before returning it.
        matchedIndex = findRuleIndex(modelCode, ruleSetA);
        return matchedIndex;
    }
}
