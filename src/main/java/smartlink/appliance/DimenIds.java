/*
 * Holds integer Android dimension resource ids: two as raw literals, two from the generated R
 * class.
 */
package smartlink.appliance;

import jp.co.welrirel.hms.smartlink.R;

public abstract class DimenIds {
	public static int dimenIdA = 0x7f070116;
	public static int dimenIdB = 0x7f070117;

    public static final int stateBarHeight = R.dimen.state_bar_height;
    public static final int stateLabelHeight = R.dimen.state_label_height;
}
