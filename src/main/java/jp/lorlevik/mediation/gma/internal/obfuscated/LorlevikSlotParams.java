/*
 * Immutable triple of IDs; no splitting or checking happens here, so each value, the bid lift ID
 * included, is exactly what the constructor received, whether null or empty.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

/**
 * Group ID, unit ID and bid lift ID parsed from the mediation "parameter" string
 * "groupId,unitId,bidLiftId".
 */
public class LorlevikSlotParams {
    private final String groupId;
    private final String unitId;
    private final String bidLiftId;

    public LorlevikSlotParams(String groupId, String unitId, String bidLiftId) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.bidLiftId = bidLiftId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getBidLiftId() {
        return bidLiftId;
    }
}
