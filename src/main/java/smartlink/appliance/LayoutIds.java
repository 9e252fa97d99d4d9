/*
 * Static layout resource ids: four mutable int fields with fixed numeric values and one final id
 * taken from the generated R class.
 */
package smartlink.appliance;

import jp.co.welrirel.hms.smartlink.R;

public abstract class LayoutIds {
    public static int layoutIdOne = 2130903040;
    public static int layoutIdTwo = 2130903044;
    public static int layoutIdThree = 2130903047;
    public static int layoutIdFour = 2130903048;

    public static final int timerListItem = R.layout.timer_list_item;
}
