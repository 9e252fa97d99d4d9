/*
 * View IDs for findViewById-style lookups. The first two blocks store fixed numbers in public
 * non-final fields that any code may reassign: 26 Upper-lettered fields and 26 lettered ones. The
 * final block copies R.id values into fields named in camelCase after each ID.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

public abstract class ViewIds {
    /**
     * These numbers are not tied to R. A change in resource numbering between builds leaves them
     * as written, so they must be kept matched by hand.
     */
    public static int viewIdUpperA = 2131361950;
    public static int viewIdUpperB = 2131361951;
    public static int viewIdUpperC = 2131361952;
    public static int viewIdUpperD = 2131361953;
    public static int viewIdUpperE = 2131361954;
    public static int viewIdUpperF = 2131361955;
    public static int viewIdUpperG = 2131361957;
    public static int viewIdUpperH = 2131361960;
    public static int viewIdUpperI = 2131361961;
    public static int viewIdUpperJ = 2131361962;
    public static int viewIdUpperK = 2131361963;
    public static int viewIdUpperL = 2131361964;
    public static int viewIdUpperM = 2131361965;
    public static int viewIdUpperN = 2131361966;
    public static int viewIdUpperO = 2131361967;
    public static int viewIdUpperP = 2131361968;
    public static int viewIdUpperQ = 2131361970;
    public static int viewIdUpperR = 2131361972;
    public static int viewIdUpperS = 2131361973;
    public static int viewIdUpperT = 2131361976;
    public static int viewIdUpperU = 2131361977;
    public static int viewIdUpperV = 2131362189;
    public static int viewIdUpperW = 2131362476;
    public static int viewIdUpperX = 2131362477;
    public static int viewIdUpperY = 2131362610;
    public static int viewIdUpperZ = 2131362915;
    /**
     * As in the Upper block, the lettered values skip some numbers, so letters are names only and
     * no value can be computed from another by adding an offset.
     */
    public static int viewIdA = 2131361906;
    public static int viewIdB = 2131361907;
    public static int viewIdC = 2131361910;
    public static int viewIdD = 2131361913;
    public static int viewIdE = 2131361916;
    public static int viewIdF = 2131361917;
    public static int viewIdG = 2131361918;
    public static int viewIdH = 2131361919;
    public static int viewIdI = 2131361920;
    public static int viewIdJ = 2131361921;
    public static int viewIdK = 2131361922;
    public static int viewIdL = 2131361925;
    public static int viewIdM = 2131361927;
    public static int viewIdN = 2131361928;
    public static int viewIdO = 2131361929;
    public static int viewIdP = 2131361931;
    public static int viewIdQ = 2131361935;
    public static int viewIdR = 2131361936;
    public static int viewIdS = 2131361937;
    public static int viewIdT = 2131361940;
    public static int viewIdU = 2131361941;
    public static int viewIdV = 2131361942;
    public static int viewIdW = 2131361943;
    public static int viewIdX = 2131361944;
    public static int viewIdY = 2131361945;
    public static int viewIdZ = 2131361949;

    /**
     * Each final field is the camelCase form of its R.id name and is bound at build time. An ID
     * only finds a view inside a layout that declares it, so findViewById returns null for views
     * in other layouts.
     */
    public static final int apList = R.id.ap_list;
    public static final int appBar = R.id.app_bar;
    public static final int applianceText = R.id.appliance_text;
    public static final int connectButton = R.id.connect_button;
    /**
     * container and fragmentContainer are distinct IDs, so code holding one cannot reach a view
     * declared with the other.
     */
    public static final int container = R.id.container;
    public static final int contentAppBar = R.id.content_app_bar;
    public static final int contentLayout = R.id.content_layout;
    public static final int footerAppBar = R.id.footer_app_bar;
    public static final int fragmentContainer = R.id.fragment_container;
    public static final int headerText = R.id.header_text;
    public static final int macLabel = R.id.mac_label;
    public static final int macText = R.id.mac_text;
    public static final int navToolbar = R.id.nav_toolbar;
    public static final int nextButton = R.id.next_button;
    /**
     * passwordEdit, ssidEdit and showPasswordCheck are separate IDs, and each is looked up on its
     * own.
     */
    public static final int passwordEdit = R.id.password_edit;
    public static final int primaryText = R.id.primary_text;
    public static final int productNameText = R.id.product_name_text;
    public static final int recyclerView = R.id.recycler_view;
    public static final int scrollView = R.id.scroll_view;
    public static final int searchApButton = R.id.search_ap_button;
    public static final int secondaryText = R.id.secondary_text;
    public static final int securitySpinner = R.id.security_spinner;
    public static final int setupButton = R.id.setup_button;
    public static final int setupCompleteButton = R.id.setup_complete_button;
    /**
     * setupCompleteMessage matches a StringIds field by name but holds a view ID; passing it to
     * getString would look up the wrong resource type.
     */
    public static final int setupCompleteMessage = R.id.setup_complete_message;
    public static final int showPasswordCheck = R.id.show_password_check;
    public static final int ssidEdit = R.id.ssid_edit;
    public static final int ssidText = R.id.ssid_text;
    public static final int subtitleText = R.id.subtitle_text;
    public static final int titleText = R.id.title_text;
    public static final int toolbar = R.id.toolbar;
    /**
     * viewIdAir, viewIdAirAsean, viewIdKitchen and viewIdWash are R.id values, despite the viewId
     * prefix they share with the fixed-number fields above.
     */
    public static final int viewIdAir = R.id.view_id_air;
    public static final int viewIdAirAsean = R.id.view_id_air_asean;
    public static final int viewIdKitchen = R.id.view_id_kitchen;
    public static final int viewIdWash = R.id.view_id_wash;
    public static final int webView = R.id.web_view;
    public static final int wifi5gHint = R.id.wifi5g_hint;
}
