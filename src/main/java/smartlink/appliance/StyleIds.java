package smartlink.appliance;

import jp.co.welrirel.hms.smartlink.R;

public abstract class StyleIds {
    /**
     * Mutable public static fields, so any assignment affects every reader. Their first values
     * (0x7f01000c, 0x7f01000d, 0x7f01002e, 0x7f01002f) lie in type 0x01, which Debian's aapt
     * reserves for attributes, so they point at the anim resources instead.
     */
    public static int styleIdOne = R.anim.style_id_one;
    public static int styleIdTwo = R.anim.style_id_two;
    public static int styleIdThree = R.anim.style_id_three;
    public static int styleIdFour = R.anim.style_id_four;

    public static final int hidePage = R.anim.hide_page;
    public static final int panelIn = R.anim.panel_in;
    public static final int panelOut = R.anim.panel_out;
    public static final int showPage = R.anim.show_page;
}
