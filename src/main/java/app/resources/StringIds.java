/*
 * String resource IDs in two blocks. The first block holds fixed numbers in public non-final
 * fields that any code may reassign; they are named by letter, with an optional 0 suffix and an
 * Upper variant. The second block copies R.string IDs into final fields named in camelCase after
 * each resource. Every field holds an ID, not text; the text comes from a Resources lookup such as
 * getString, which also picks the locale.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

public abstract class StringIds {
    /**
     * These numbers do not follow the generated R class. When resource numbering shifts between
     * builds they stay as written, so they must be matched by hand.
     */
    public static int stringIdUpperA = 2131951824;
    public static int stringIdUpperA0 = 2131951893;
    public static int stringIdUpperB = 2131951826;
    public static int stringIdUpperC = 2131951827;
    public static int stringIdUpperD = 2131951828;
    public static int stringIdUpperE = 2131951829;
    public static int stringIdUpperF = 2131951830;
    public static int stringIdUpperG = 2131951832;
    public static int stringIdUpperH = 2131951833;
    public static int stringIdUpperI = 2131951834;
    public static int stringIdUpperJ = 2131951839;
    public static int stringIdUpperK = 2131951840;
    public static int stringIdUpperL = 2131951841;
    public static int stringIdUpperM = 2131951842;
    public static int stringIdUpperN = 2131951843;
    public static int stringIdUpperO = 2131951844;
    public static int stringIdUpperP = 2131951845;
    public static int stringIdUpperQ = 2131951847;
    public static int stringIdUpperR = 2131951848;
    public static int stringIdUpperS = 2131951849;
    public static int stringIdUpperT = 2131951850;
    public static int stringIdUpperU = 2131951851;
    public static int stringIdUpperV = 2131951852;
    public static int stringIdUpperW = 2131951853;
    public static int stringIdUpperX = 2131951854;
    public static int stringIdUpperY = 2131951855;
    public static int stringIdUpperZ = 2131951856;
    /**
     * The lower-case block pairs each letter with a 0-suffixed field, giving 52 fields from
     * stringIdA through stringIdZ0. None of them is tied to a named resource in this class.
     */
    public static int stringIdA = 2131951780;
    public static int stringIdA0 = 2131951857;
    public static int stringIdB = 2131951781;
    public static int stringIdB0 = 2131951858;
    public static int stringIdC = 2131951782;
    public static int stringIdC0 = 2131951859;
    public static int stringIdD = 2131951785;
    public static int stringIdD0 = 2131951860;
    public static int stringIdE = 2131951786;
    public static int stringIdE0 = 2131951861;
    public static int stringIdF = 2131951788;
    public static int stringIdF0 = 2131951862;
    public static int stringIdG = 2131951789;
    public static int stringIdG0 = 2131951863;
    public static int stringIdH = 2131951790;
    public static int stringIdH0 = 2131951864;
    public static int stringIdI = 2131951791;
    public static int stringIdI0 = 2131951865;
    public static int stringIdJ = 2131951792;
    public static int stringIdJ0 = 2131951866;
    public static int stringIdK = 2131951793;
    public static int stringIdK0 = 2131951867;
    public static int stringIdL = 2131951794;
    public static int stringIdL0 = 2131951868;
    public static int stringIdM = 2131951795;
    public static int stringIdM0 = 2131951870;
    public static int stringIdN = 2131951796;
    public static int stringIdN0 = 2131951872;
    public static int stringIdO = 2131951797;
    public static int stringIdO0 = 2131951873;
    public static int stringIdP = 2131951798;
    public static int stringIdP0 = 2131951876;
    public static int stringIdQ = 2131951800;
    public static int stringIdQ0 = 2131951877;
    public static int stringIdR = 2131951801;
    public static int stringIdR0 = 2131951880;
    public static int stringIdS = 2131951802;
    public static int stringIdS0 = 2131951881;
    public static int stringIdT = 2131951803;
    public static int stringIdT0 = 2131951885;
    public static int stringIdU = 2131951808;
    public static int stringIdU0 = 2131951886;
    public static int stringIdV = 2131951814;
    public static int stringIdV0 = 2131951887;
    public static int stringIdW = 2131951815;
    public static int stringIdW0 = 2131951888;
    public static int stringIdX = 2131951816;
    public static int stringIdX0 = 2131951889;
    public static int stringIdY = 2131951820;
    public static int stringIdY0 = 2131951890;
    public static int stringIdZ = 2131951823;
    public static int stringIdZ0 = 2131951891;

    /**
     * From here on, each final field is bound to R.string at build time, so it always matches the
     * packaged string of that name. All are ints, so the type system cannot stop one being handed
     * to a lookup for another resource type.
     */
    public static final int airCleanLabel = R.string.air_clean_label;
    public static final int airCondLabel = R.string.air_cond_label;
    public static final int airConditioner = R.string.air_conditioner;
    public static final int airConditionerErrorMessage = R.string.air_conditioner_error_message;
    /**
     * airLine1 to airLine4 are separate resources, so each line is referenced on its own. Adding a
     * line needs both a new resource and a new constant, and airSummary sits apart from them.
     */
    public static final int airLine1 = R.string.air_line1;
    public static final int airLine2 = R.string.air_line2;
    public static final int airLine3 = R.string.air_line3;
    public static final int airLine4 = R.string.air_line4;
    public static final int airPurifier = R.string.air_purifier;
    public static final int airPurifierErrorMessage = R.string.air_purifier_error_message;
    public static final int airSummary = R.string.air_summary;
    public static final int apNotFoundSnackbar = R.string.ap_not_found_snackbar;
    /**
     * The asean set has five line constants, one more than the air set, plus its own summary.
     */
    public static final int aseanLine1 = R.string.asean_line1;
    public static final int aseanLine2 = R.string.asean_line2;
    public static final int aseanLine3 = R.string.asean_line3;
    public static final int aseanLine4 = R.string.asean_line4;
    public static final int aseanLine5 = R.string.asean_line5;
    public static final int aseanSummary = R.string.asean_summary;
    /**
     * backConfirmMessage, backConfirmNegative and backConfirmPositive are three separate strings,
     * so changing a button label touches only its own resource.
     */
    public static final int backConfirmMessage = R.string.back_confirm_message;
    public static final int backConfirmNegative = R.string.back_confirm_negative;
    public static final int backConfirmPositive = R.string.back_confirm_positive;
    /**
     * The active and inactive button labels share their suffixes with
     * DimensionIds.buttonTextSizeActive and buttonTextSizeInactive, though nothing here links the
     * two.
     */
    public static final int buttonLabelActive = R.string.button_label_active;
    public static final int buttonLabelInactive = R.string.button_label_inactive;
    /**
     * cancel and cancelLabel point to two different resources, so changing one leaves the other
     * unchanged.
     */
    public static final int cancel = R.string.cancel;
    public static final int cancelLabel = R.string.cancel_label;
    public static final int confirmPositiveLabel = R.string.confirm_positive_label;
    public static final int confirmTitle = R.string.confirm_title;
    /**
     * Failure texts are split into separate resources: connection, default and network here, and
     * the per-appliance setup failures further down.
     */
    public static final int connectFailedMessage = R.string.connect_failed_message;
    public static final int defaultErrorMessage = R.string.default_error_message;
    public static final int drumLabel = R.string.drum_label;
    public static final int footerNote = R.string.footer_note;
    public static final int fridgeLabel = R.string.fridge_label;
    public static final int goToSettings = R.string.go_to_settings;
    /**
     * The AllAp strings for guide, header, note, progress and toolbar title each have a parallel
     * constant beside them. There is one field per variant rather than one string with a format
     * argument.
     */
    public static final int guideAllAp = R.string.guide_all_ap;
    public static final int guideSharpAp = R.string.guide_sharp_ap;
    public static final int headerAllAp = R.string.header_all_ap;
    public static final int headerSharpAp = R.string.header_sharp_ap;
    public static final int healsio = R.string.healsio;
    public static final int healsioLabel = R.string.healsio_label;
    public static final int helpLabel = R.string.help_label;
    public static final int hostInfoTitle = R.string.host_info_title;
    public static final int hotCookLabel = R.string.hot_cook_label;
    public static final int hotcook = R.string.hotcook;
    public static final int inputErrorHeader = R.string.input_error_header;
    public static final int listTitleDefault = R.string.list_title_default;
    public static final int listTitlePrimary = R.string.list_title_primary;
    public static final int locationMessage = R.string.location_message;
    public static final int locationTitle = R.string.location_title;
    public static final int networkErrorMessage = R.string.network_error_message;
    public static final int noDryerLabel = R.string.no_dryer_label;
    public static final int noteAllAp = R.string.note_all_ap;
    public static final int noteSharpAp = R.string.note_sharp_ap;
    public static final int openSettingsLabel = R.string.open_settings_label;
    public static final int otherApItem = R.string.other_ap_item;
    public static final int otherAppliance = R.string.other_appliance;
    /**
     * passwordRequired and passwordTooShort are separate messages. The integer resource
     * min_password_length is exposed as LayoutIds.minPasswordLength, not here.
     */
    public static final int passwordRequired = R.string.password_required;
    public static final int passwordTooShort = R.string.password_too_short;
    public static final int progressConnecting = R.string.progress_connecting;
    public static final int progressMessage = R.string.progress_message;
    public static final int progressSearchingAllAp = R.string.progress_searching_all_ap;
    public static final int progressSearchingSharpAp = R.string.progress_searching_sharp_ap;
    /**
     * rationale, location and settings each come as a title and message pair, and rationaleOk is
     * the only button label among the three sets.
     */
    public static final int rationaleMessage = R.string.rationale_message;
    public static final int rationaleOk = R.string.rationale_ok;
    public static final int rationaleTitle = R.string.rationale_title;
    public static final int refrigerator = R.string.refrigerator;
    public static final int resetLabel = R.string.reset_label;
    public static final int routerNoWpsLabel = R.string.router_no_wps_label;
    public static final int routerWpsLabel = R.string.router_wps_label;
    public static final int settingsMessage = R.string.settings_message;
    public static final int settingsTitle = R.string.settings_title;
    /**
     * setupFailed sits beside separate air conditioner and air purifier variants; the three are
     * independent resources.
     */
    public static final int setupFailed = R.string.setup_failed;
    public static final int setupFailedAirConditioner = R.string.setup_failed_air_conditioner;
    public static final int setupFailedAirPurifier = R.string.setup_failed_air_purifier;
    /**
     * setupCompleteMessage here is a string ID. ViewIds has a field of the same name that holds a
     * view ID, so the class prefix decides which one is used.
     */
    public static final int setupCompleteMessage = R.string.setup_complete_message;
    public static final int setupCompleteTitle = R.string.setup_complete_title;
    public static final int sharpApNotFoundMessage = R.string.sharp_ap_not_found_message;
    public static final int ssidRequired = R.string.ssid_required;
    /**
     * toolbarTitle is the only field here whose name does not follow its resource: it holds
     * wlan_info_title.
     */
    public static final int toolbarTitle = R.string.wlan_info_title;
    public static final int toolbarTitleAllAp = R.string.toolbar_title_all_ap;
    public static final int toolbarTitleSharpAp = R.string.toolbar_title_sharp_ap;
    /**
     * washerWithDryer and washerWithoutDryer are two separate resources, distinct from
     * noDryerLabel and drumLabel above.
     */
    public static final int washerWithDryer = R.string.washer_with_dryer;
    public static final int washerWithoutDryer = R.string.washer_without_dryer;
    public static final int wifiDisabledMessage = R.string.wifi_disabled_message;
    public static final int wifiDisconnected = R.string.wifi_disconnected;
    public static final int wifiNotConnectedMessage = R.string.wifi_not_connected_message;
    public static final int wlanSetupTitle = R.string.wlan_setup_title;
}
