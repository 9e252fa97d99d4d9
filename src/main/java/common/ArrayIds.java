/*
 * Collects array resource ids as int constants, so other code can refer to them through this class
 * instead of the generated R class.
 */
package common;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ArrayIds {
    private ArrayIds() {
    }

    public static final int layoutIdFour = R.array.layout_id_four;
    public static final int roomStructures = R.array.room_structures;
    public static final int roomStructureKeys = R.array.room_structure_keys;
}
