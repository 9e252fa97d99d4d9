/*
 * Holds one layout id and one array id as constants; roomStructures is an array resource, despite
 * the class name.
 */
package core;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int activity_timer_setting = R.layout.activity_timer_setting;
    public static final int roomStructures = R.array.room_structures;
}
