/*
 * Immutable identifier of an ad slot; log events send its two parts as group_id and unit_id.
 */
package jp.lorlevik.fluctsdk.shared;

/**
 * An ad slot: the group ID and the unit ID inside that group.
 */
public class MediaId {
    private final String groupId;
    private final String unitId;

    public MediaId(String groupId, String unitId) {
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
