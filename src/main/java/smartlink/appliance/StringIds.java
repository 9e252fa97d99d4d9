/*
 * Holds integer Android resource ids for lookup elsewhere: the first two groups are raw literal
 * values, the last group comes from the generated R class. The last group mixes R.string and
 * R.color ids, so each must be resolved with the Resources getter for its type, such as getString
 * or getColor.
 */
package smartlink.appliance;

import jp.co.welrirel.hms.smartlink.R;

public abstract class StringIds {
	/**
	 * These literal fields are public static but not final, so any code can reassign them at
	 * runtime, and they are not compile-time constants, so they cannot serve as switch case
	 * labels.
	 */
	public static int stringIdA = 0x7f0600c6;
	public static int stringIdB = 0x7f0600c7;
	public static int stringIdC = 0x7f0600c8;
	public static int stringIdD = 0x7f0600c9;
	public static int stringIdE = 0x7f0600cd;
	public static int stringIdF = 0x7f0600cf;
	
	/**
	 * Like the group above, these values are not tied to R, so they do not change when the
	 * resource table is regenerated.
	 */
	public static int stringIdLa = 0x7f060050;
	public static int stringIdLb = 0x7f060054;
	public static int stringIdLc = 0x7f060056;
	public static int stringIdLd = 0x7f060058;
	public static int stringIdLe = 0x7f060059;
	public static int stringIdLf = 0x7f06005d;
	public static int stringIdLg = 0x7f06005e;
	public static int stringIdLh = 0x7f060064;
	public static int stringIdLi = 0x7f0600b4;
	public static int stringIdLj = 0x7f0600b5;
	public static int stringIdLk = 0x7f0600b6;
	public static int stringIdLl = 0x7f0600b7;
	public static int stringIdLm = 0x7f0600b8;
	public static int stringIdLn = 0x7f0600b9;
	public static int stringIdLo = 0x7f0600ba;
	public static int stringIdLp = 0x7f0600bb;
	public static int stringIdLq = 0x7f0600bc;
	public static int stringIdLr = 0x7f0600bd;
	public static int stringIdLs = 0x7f0600be;
	public static int stringIdLt = 0x7f0600bf;
	public static int stringIdLu = 0x7f0600c0;
	public static int stringIdLv = 0x7f0600c1;
	public static int stringIdLw = 0x7f0600c2;
	public static int stringIdLx = 0x7f0600c3;
	public static int stringIdLy = 0x7f0600c4;
	public static int stringIdLz = 0x7f0600c5;

    /**
     * These fields take their values from R, so they follow the ids assigned in each build.
     */
    public static final int advanceSuffix = R.string.advance_suffix;
    public static final int airCleanerMissingColor = R.color.air_cleaner_missing_color;
    public static final int airCleanerState10Color = R.color.air_cleaner_state10_color;
    public static final int airCleanerState1Color = R.color.air_cleaner_state1_color;
    public static final int airCleanerState2Color = R.color.air_cleaner_state2_color;
    public static final int airCleanerState3Color = R.color.air_cleaner_state3_color;
    public static final int airCleanerState4Color = R.color.air_cleaner_state4_color;
    public static final int airCleanerState5Color = R.color.air_cleaner_state5_color;
    public static final int airCleanerState6Color = R.color.air_cleaner_state6_color;
    public static final int airCleanerState7Color = R.color.air_cleaner_state7_color;
    public static final int airCleanerState8Color = R.color.air_cleaner_state8_color;
    public static final int airConState1Color = R.color.air_con_state1_color;
    public static final int airConState2Color = R.color.air_con_state2_color;
    public static final int airConState3Color = R.color.air_con_state3_color;
    public static final int airConState4Color = R.color.air_con_state4_color;
    public static final int airConState5Color = R.color.air_con_state5_color;
    public static final int airConState6Color = R.color.air_con_state6_color;
    public static final int airConState7Color = R.color.air_con_state7_color;
    public static final int airConState8Color = R.color.air_con_state8_color;
    public static final int dataMissingColor = R.color.data_missing_color;
    public static final int energySavingFill = R.color.energy_saving_fill;
    public static final int graphMainColor = R.color.graph_main_color;
    public static final int plasmaModeLabel = R.string.plasma_mode_label;
    public static final int plasmaModeLabelVariant = R.string.plasma_mode_label_variant;
    public static final int sleepSuffix = R.string.sleep_suffix;
    /**
     * Despite their names, these three are R.color ids and must be resolved as colors, not
     * strings.
     */
    public static final int stringIdGap = R.color.string_id_gap;
    public static final int stringIdHumidity = R.color.string_id_humidity;
    public static final int stringIdTemperature = R.color.string_id_temperature;
}
