/*
 * Drawable resource IDs. The first block stores fixed numbers in public non-final fields that any
 * code may reassign. The second block copies R.drawable IDs into final fields, each named in
 * camelCase after its resource.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

public abstract class DrawableIds {
    /**
     * The numbers skip some values, so no letter's ID can be derived from its neighbour. They also
     * stay as written when R is regenerated, so they must be matched by hand.
     */
    public static int drawableIdA = 2131230942;
    public static int drawableIdB = 2131230943;
    public static int drawableIdC = 2131230944;
    public static int drawableIdD = 2131230945;
    public static int drawableIdE = 2131230946;
    public static int drawableIdF = 2131230947;
    public static int drawableIdG = 2131230949;
    public static int drawableIdH = 2131230965;
    public static int drawableIdI = 2131230966;
    public static int drawableIdJ = 2131230967;
    public static int drawableIdK = 2131230968;
    public static int drawableIdL = 2131230969;
    public static int drawableIdM = 2131230970;
    public static int drawableIdN = 2131230971;
    public static int drawableIdO = 2131230972;
    public static int drawableIdP = 2131230973;
    public static int drawableIdQ = 2131230974;
    public static int drawableIdR = 2131230975;
    public static int drawableIdS = 2131230976;
    public static int drawableIdT = 2131230977;

    /**
     * Bound to R.drawable at build time, so each one always equals the packaged drawable of the
     * same name. All are plain ints, and nothing stops one being passed to a string or layout
     * lookup.
     */
    public static final int actionBarIcon = R.drawable.action_bar_icon;
    public static final int airClean = R.drawable.air_clean;
    public static final int airCond = R.drawable.air_cond;
    public static final int airHelp = R.drawable.air_help;
    public static final int airReset = R.drawable.air_reset;
    public static final int drum = R.drawable.drum;
    public static final int fridge = R.drawable.fridge;
    public static final int healsio = R.drawable.healsio;
    public static final int homeAsUpIcon = R.drawable.home_as_up_icon;
    public static final int hotcook = R.drawable.hotcook;
    public static final int kitchenHelp = R.drawable.kitchen_help;
    public static final int kitchenReset = R.drawable.kitchen_reset;
    public static final int noDryer = R.drawable.no_dryer;
    public static final int routerNoWps = R.drawable.router_no_wps;
    public static final int routerWps = R.drawable.router_wps;
    public static final int washHelp = R.drawable.wash_help;
    public static final int washReset = R.drawable.wash_reset;
}
