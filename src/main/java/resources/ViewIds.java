/*
 * Gives camelCase names to the R.id values of the control screen's views. The generated field
 * keeps the resource name, so each constant points at the snake_case field that names the same
 * view. The values are plain ints used with findViewById.
 */
package resources;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class ViewIds {
    private ViewIds() {
    }

    /**
     * The camelCase field maps to the snake_case R name by putting an underscore before each
     * capital and lowering it, for example airCleanerModeButton to air_cleaner_mode_button.
     */
    public static final int airCleanerModeButton = R.id.air_cleaner_mode_button;
    /**
     * The airFlow ids cover 31, 33, 35, 37, 38 and 41 only; a lookup with another suffix has no
     * constant here. The scroll and section ids belong to the same group.
     */
    public static final int airFlow31 = R.id.air_flow31;
    public static final int airFlow33 = R.id.air_flow33;
    public static final int airFlow35 = R.id.air_flow35;
    public static final int airFlow37 = R.id.air_flow37;
    public static final int airFlow38 = R.id.air_flow38;
    public static final int airFlow41 = R.id.air_flow41;
    public static final int airFlowScroll = R.id.air_flow_scroll;
    public static final int airFlowSection = R.id.air_flow_section;
    public static final int autoModeButton = R.id.auto_mode_button;
    public static final int coolModeButton = R.id.cool_mode_button;
    public static final int dryModeButton = R.id.dry_mode_button;
    public static final int heatModeButton = R.id.heat_mode_button;
    public static final int landscapeDirection01 = R.id.landscape_direction01;
    public static final int landscapeDirection02 = R.id.landscape_direction02;
    public static final int landscapeDirection03 = R.id.landscape_direction03;
    public static final int landscapeDirection07 = R.id.landscape_direction07;
    public static final int landscapeDirection08 = R.id.landscape_direction08;
    /**
     * A letter after a digit gains an underscore in the R name, so landscapeDirection0A points at
     * landscape_direction0_a and landscapeDirection0F at landscape_direction0_f.
     */
    public static final int landscapeDirection0A = R.id.landscape_direction0_a;
    public static final int landscapeDirection0F = R.id.landscape_direction0_f;
    public static final int landscapeDirectionScroll = R.id.landscape_direction_scroll;
    public static final int landscapeDirectionSection = R.id.landscape_direction_section;
    /**
     * The portrait ids run 00 to 05 and then 07; there is no portraitDirection06 here.
     */
    public static final int portraitDirection00 = R.id.portrait_direction00;
    public static final int portraitDirection01 = R.id.portrait_direction01;
    public static final int portraitDirection02 = R.id.portrait_direction02;
    public static final int portraitDirection03 = R.id.portrait_direction03;
    public static final int portraitDirection04 = R.id.portrait_direction04;
    public static final int portraitDirection05 = R.id.portrait_direction05;
    public static final int portraitDirection07 = R.id.portrait_direction07;
    public static final int portraitDirectionScroll = R.id.portrait_direction_scroll;
    public static final int portraitDirectionSection = R.id.portrait_direction_section;
    public static final int temperatureDownButton = R.id.temperature_down_button;
    /**
     * Reads the same R.id.temperature_text field as smartlink.ViewIds.temperatureText, so the two
     * constants are equal.
     */
    public static final int temperatureText = R.id.temperature_text;
    public static final int temperatureUnavailableText = R.id.temperature_unavailable_text;
    public static final int temperatureUpButton = R.id.temperature_up_button;
    public static final int withAirCleanerLabel = R.id.with_air_cleaner_label;
    public static final int withoutAirCleanerLabel = R.id.without_air_cleaner_label;
}
