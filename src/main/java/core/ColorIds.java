/*
 * Holds the text color resource ids for enabled and disabled text as int constants.
 */
package core;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ColorIds {
    private ColorIds() {
    }

    public static final int text_disabled = R.color.text_disabled;
    public static final int text_enabled = R.color.text_enabled;
}
