/*
 * Static helpers that map a mode number to display strings from resources and turn a hex-encoded
 * percentage into a discrete level.
 */
package app.sytalin;

import android.content.Context;

import smartlink.appliance.StringIds2;

public abstract class ModeLabels {

    public static String getModeTitle(Context context, int mode) {

        int id;

        switch (mode) {
            case 1:
                id = StringIds2.mode1Title;
                break;

            case 2:
                id = StringIds2.mode2Title;
                break;

            case 3:
                id = StringIds2.mode3Title;
                break;

            case 4:
                id = StringIds2.mode4Title;
                break;

            default:
                id = StringIds2.defaultModeTitle;
                break;
        }

        return context.getString(id);

    }

    public static String getModeSummary(Context context, int mode) {

        int id;

        // Modes 1 to 3 share the mid label and only 4 gets the max label; anything else, 0 or
        // negative included, falls to the none label.
        switch (mode) {
            case 1:
                id = StringIds2.midLabel;
                break;

            case 2:
                id = StringIds2.midLabel;
                break;

            case 3:
                id = StringIds2.midLabel;
                break;

            case 4:
                id = StringIds2.maxLabel;
                break;

            default:
                id = StringIds2.noneLabel;
                break;
        }

        return context.getString(id);

    }

    public static String getModeShortTitle(Context context, int mode) {

        int id;

        // Unlike getModeSummary, mode 3 maps to the max label here and mode 4 falls to the none
        // label.
        switch (mode) {
            case 1:
                id = StringIds2.midLabel;
                break;

            case 2:
                id = StringIds2.midLabel;
                break;

            case 3:
                id = StringIds2.maxLabel;
                break;

            default:
                id = StringIds2.noneLabel;
                break;
        }

        return context.getString(id);

    }

    public static int percentToLevelExact(String percent) {
        // The string is hex, so "64" is 100 and gives 4 and "4B" is 75 and gives 3; only the four
        // exact values map above 0, and non-hex input throws NumberFormatException.
        int intval = Integer.parseInt(percent, 16);
        if (intval == 100) return 4;
        if (intval == 75) return 3;
        if (intval == 50) return 2;
        if (intval == 25) return 1;
        return 0;
    }

    public static int percentToLevel4(String percent) {

        int intval = Integer.parseInt(percent, 16);

        // Bands: above 75 is 4, 56-75 is 3, 36-55 is 2, 16-35 is 1, else 0; e.g. "3C" is 60 and
        // gives 3.
        if (intval > 75) return 4;
        if (56 <= intval && intval <= 75) return 3;
        if (36 <= intval && intval < 56) return 2;
        if (16 <= intval && intval < 36) return 1;

        return 0;
    }

    public static int percentToLevel3(String percent) {
        int intval = Integer.parseInt(percent, 16);

        // Lower bounds are exclusive here, so "32" (50) gives 1 and "11" (17) is the least value
        // that gives 1.
        if (intval > 75) return 3;
        if (50 < intval && intval <= 75) return 2;
        if (16 < intval && intval <= 50) return 1;
        return 0;
    }

}
