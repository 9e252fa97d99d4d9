/*
 * Forwards the panel show and hide animation ids from the generated R.anim class.
 */
package res;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class AnimIds {
    private AnimIds() {
    }

    public static final int panel_hide = R.anim.panel_hide;
    public static final int panel_show = R.anim.panel_show;
}
