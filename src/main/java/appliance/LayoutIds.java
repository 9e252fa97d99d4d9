/*
 * Gives R.layout ids names for the rest of the code. The constant name need not match the layout
 * name: activityPetSetting is R.layout.activity_pet_setting, while fragment_power_switch keeps the
 * underscored form. Search by layout name when renaming.
 */
package appliance;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int activityPetSetting = R.layout.activity_pet_setting;
    public static final int activity_aircleaner_control = R.layout.activity_aircleaner_control;
    public static final int aircleaner_cat_setting_activity = R.layout.aircleaner_cat_setting_activity;
    public static final int aircleaner_dog_setting_activity = R.layout.aircleaner_dog_setting_activity;
    public static final int aircleaner_support_dialog = R.layout.aircleaner_support_dialog;
    public static final int fragment_operation_grid = R.layout.fragment_operation_grid;
    public static final int fragment_power_switch = R.layout.fragment_power_switch;
    public static final int fragment_power_switch_2 = R.layout.fragment_power_switch_2;
    public static final int support_page_dialog = R.layout.support_page_dialog;
    public static final int activityPetList = R.layout.activity_pet_list;
}
