/*
 * Immutable pair of IDs; nothing here splits or checks the string, so each value is exactly what
 * the constructor was given, null or empty included.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

/**
 * Group and unit IDs parsed from the mediation "parameter" string "groupId,unitId".
 */
public class LorlevikSlotIds {
    private final String groupId;
    private final String unitId;

    public LorlevikSlotIds(String groupId, String unitId) {
        this.groupId = groupId;
        this.unitId = unitId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUnitId() {
        return unitId;
    }
}
