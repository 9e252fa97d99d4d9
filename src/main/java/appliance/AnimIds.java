/*
 * Aliases R.anim ids under local names; the private constructor blocks instances.
 */
package appliance;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class AnimIds {
    private AnimIds() {
    }

    public static final int fade_in_anim = R.anim.fade_in_anim;
    public static final int fade_out_anim = R.anim.fade_out_anim;
}
