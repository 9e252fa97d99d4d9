/*
 * Turns room sizes and stored room structure keys into the labels that subclasses show, and turns
 * a chosen structure label back into its key. A size label is the integer part of the size plus a
 * unit string. Structure lookups pair two string-array resources by index, so entry i of the keys
 * and entry i of the names must describe the same structure.
 */
package jp.co.welrirel.hms.smartlink.activity;

import common.ArrayIds;

import smartlink.appliance.StringIds2;

/**
 * Base of the screens that enter an appliance's room: the room sizes offered and the labels and
 * stored keys of the room structures.
 */
public abstract class ApplianceBaseActivity extends BaseActivity {

    /**
     * Room sizes offered, in tatami; the last one stands for "this size or more".
     */
    public static final double[] roomSizes = {6, 8, 10, 12, 14, 18, 20, 23, 26, 29};

    /**
     * Label of a room size; -1 (nothing chosen) gives the "not set" label.
     */
    protected String getRoomSizeName(double roomSize) {
        // Any negative value counts as not set, not only -1.
        if (roomSize < 0) {
            return getString(StringIds2.roomSizeNotSet);
        }
        // For example, 29 or 35 gets the last unit, while 12.5 gets the plain unit and shows as
        // 12, because the cast drops the fraction.
        if (roomSize >= roomSizes[roomSizes.length - 1]) {
            return (int) roomSize + getString(StringIds2.roomSizeLastUnit);
        }
        return (int) roomSize + getString(StringIds2.roomSizeUnit);
    }

    /**
     * Label of a stored room structure key; an unknown or missing key gives the "not set" label.
     */
    protected String getRoomStructureName(String key) {
        String[] keys = getResources().getStringArray(ArrayIds.roomStructureKeys);
        String[] names = getResources().getStringArray(ArrayIds.roomStructures);
        // Stops at the shorter array, so arrays of different lengths cannot index out of bounds. A
        // null key never matches, because equals(null) is false.
        for (int i = 0; i < keys.length && i < names.length; i++) {
            if (keys[i].equals(key)) {
                return names[i];
            }
        }
        return getString(StringIds2.roomStructureNotSet);
    }

    /**
     * Stored key of a room structure label, or null when the label is not one of them.
     */
    protected String getRoomStructureKey(String name) {
        String[] keys = getResources().getStringArray(ArrayIds.roomStructureKeys);
        String[] names = getResources().getStringArray(ArrayIds.roomStructures);
        // If a label appears twice, the key of its first occurrence is returned.
        for (int i = 0; i < keys.length && i < names.length; i++) {
            if (names[i].equals(name)) {
                return keys[i];
            }
        }
        return null;
    }
}
