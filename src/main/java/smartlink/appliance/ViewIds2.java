/*
 * Gives the view resource ids of a title, a caption, three inputs and five buttons under ordinal
 * names. Layouts that share these ids can then be read through one set of constants.
 */
package smartlink.appliance;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ViewIds2 {
    private ViewIds2() {
    }

    public static final int captionText = R.id.caption_text;
    public static final int fifthButton = R.id.fifth_button;
    public static final int firstButton = R.id.first_button;
    public static final int firstInput = R.id.first_input;
    public static final int fourthButton = R.id.fourth_button;
    public static final int secondButton = R.id.second_button;
    public static final int secondInput = R.id.second_input;
    public static final int thirdButton = R.id.third_button;
    public static final int thirdInput = R.id.third_input;
    public static final int titleText = R.id.title_text;
}
