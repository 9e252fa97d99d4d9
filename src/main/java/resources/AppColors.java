/*
 * Forwards one colour resource id, member_toolbar, from the generated R.color class.
 */
package resources;

import jp.co.welrirel.hms.smartlink.R;

/** Colours of the member login pages. */
public final class AppColors {
    private AppColors() {
    }

    public static final int TOOLBAR_COLOR = R.color.member_toolbar;
}
