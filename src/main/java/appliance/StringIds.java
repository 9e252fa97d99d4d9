/*
 * Maps constant names to resource ids, mostly R.string plus four R.color ids, so the rest of the
 * code reaches these resources through this class. Each value is an int id, not the text itself.
 * Resolve it through Context or Resources to get the text for the current locale. Renaming or
 * removing a resource breaks compilation here.
 */
package appliance;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class StringIds {
    private StringIds() {
    }

    /**
     * cancel, ok and the two dialog button ids are separate resources, so each can differ from the
     * others.
     */
    public static final int cancel = R.string.cancel;
    public static final int cannotControlMsg = R.string.cannot_control_msg;
    /**
     * Constant names do not follow one style: catFurLong is R.string.cat_fur_long, while
     * cat_setting_menu keeps the resource's underscores.
     */
    public static final int catFurLong = R.string.cat_fur_long;
    public static final int catFurShort = R.string.cat_fur_short;
    public static final int catSpeciesDescription = R.string.cat_species_description;
    public static final int catSpeciesTitle = R.string.cat_species_title;
    public static final int cat_setting_menu = R.string.cat_setting_menu;
    public static final int cautionInspectionMsg = R.string.caution_inspection_msg;
    public static final int cautionMaintMsg = R.string.caution_maint_msg;
    public static final int cautionMsg = R.string.caution_msg;
    public static final int cautionUseMsg = R.string.caution_use_msg;
    public static final int cleanfillwaterMsg = R.string.cleanfillwater_msg;
    public static final int cleaningWarningMsg = R.string.cleaning_warning_msg;
    public static final int cleaningwaterMsg = R.string.cleaningwater_msg;
    public static final int commandBuildFailed = R.string.command_build_failed;
    public static final int confirmDeletePet = R.string.confirm_delete_pet;
    public static final int confirmExitMessage = R.string.confirm_exit_message;
    public static final int default_graph = R.string.default_graph;
    public static final int default_level_short_text = R.string.default_level_short_text;
    public static final int dialog_negative_button = R.string.dialog_negative_button;
    public static final int dialog_positive_button = R.string.dialog_positive_button;
    public static final int disinfectionEndMsg = R.string.disinfection_end_msg;
    public static final int dogFurLong = R.string.dog_fur_long;
    public static final int dogFurShort = R.string.dog_fur_short;
    public static final int dogSpeciesDescription = R.string.dog_species_description;
    public static final int dogSpeciesTitle = R.string.dog_species_title;
    public static final int dog_humidity_setting_dialog = R.string.dog_humidity_setting_dialog;
    public static final int dog_setting_menu = R.string.dog_setting_menu;
    public static final int drugCheckMsg = R.string.drug_check_msg;
    public static final int drugConfirmMsg = R.string.drug_confirm_msg;
    public static final int drugWarningMsg = R.string.drug_warning_msg;
    public static final int errorOccurred = R.string.error_occurred;
    public static final int error_status_comm_error = R.string.error_status_comm_error;
    public static final int graph_mode = R.string.graph_mode;
    public static final int graph_mode_sub = R.string.graph_mode_sub;
    public static final int graph_rh_level = R.string.graph_rh_level;
    public static final int helpsignMsg = R.string.helpsign_msg;
    public static final int humidity_dialog_dc_icon = R.string.humidity_dialog_dc_icon;
    public static final int humidity_dialog_refresh_icon = R.string.humidity_dialog_refresh_icon;
    /**
     * humidity_suffix, humidity_level_suffix, temp_suffix and time_suffix are distinct ids.
     * Because every id is a plain int, picking the wrong one still compiles and only shows as
     * wrong text at run time.
     */
    public static final int humidity_level_suffix = R.string.humidity_level_suffix;
    /**
     * humidity_no_value and temp_no_value are separate ids, so the humidity and temperature texts
     * can differ.
     */
    public static final int humidity_no_value = R.string.humidity_no_value;
    public static final int humidity_suffix = R.string.humidity_suffix;
    public static final int indoorHumidityMsg = R.string.indoor_humidity_msg;
    public static final int invalidCharacters = R.string.invalid_characters;
    public static final int loading = R.string.loading;
    public static final int member_unavailable_message = R.string.member_unavailable_message;
    public static final int off_text = R.string.off_text;
    public static final int ok = R.string.ok;
    public static final int outdoorHumidityMsg = R.string.outdoor_humidity_msg;
    public static final int petDeleteFailed = R.string.pet_delete_failed;
    public static final int petDeleted = R.string.pet_deleted;
    public static final int petNameLabel = R.string.pet_name_label;
    public static final int petRegisterFailed = R.string.pet_register_failed;
    public static final int petRegistered = R.string.pet_registered;
    public static final int petUpdateFailed = R.string.pet_update_failed;
    public static final int petUpdated = R.string.pet_updated;
    /**
     * These four are R.color ids even though they sit in StringIds. Read them with a colour lookup
     * such as ContextCompat.getColor; a string lookup will not return a colour.
     */
    public static final int progressBackground = R.color.progress_background;
    public static final int progressHigh = R.color.progress_high;
    public static final int progressLow = R.color.progress_low;
    public static final int progressMiddle = R.color.progress_middle;
    /**
     * Names mix snake case and camel case here as well, so look for a resource by its R name
     * rather than by style.
     */
    public static final int progress_message_send_start = R.string.progress_message_send_start;
    public static final int requiredField = R.string.required_field;
    public static final int resetLabelHead = R.string.reset_label_head;
    public static final int resetLabelTail = R.string.reset_label_tail;
    public static final int setting_operation = R.string.setting_operation;
    public static final int status_dialog_dc_icon = R.string.status_dialog_dc_icon;
    public static final int string_reg_success = R.string.string_reg_success;
    public static final int supportLinkText = R.string.support_link_text;
    public static final int support_dialog_title = R.string.support_dialog_title;
    public static final int support_page_dialog_title = R.string.support_page_dialog_title;
    public static final int temp_dialog_refresh_icon = R.string.temp_dialog_refresh_icon;
    public static final int temp_no_value = R.string.temp_no_value;
    public static final int temp_suffix = R.string.temp_suffix;
    public static final int time_suffix = R.string.time_suffix;
    /**
     * The list is alphabetical up to this point; these pet-list and pet-kind entries follow it out
     * of order.
     */
    public static final int petListTitle = R.string.pet_list_title;
    public static final int petListEditTitle = R.string.pet_list_edit_title;
    /**
     * petKindDog and petKindCat are separate ids, one per pet kind.
     */
    public static final int petKindDog = R.string.pet_kind_dog;
    public static final int petKindCat = R.string.pet_kind_cat;
    public static final int petListLoadFailed = R.string.pet_list_load_failed;
}
