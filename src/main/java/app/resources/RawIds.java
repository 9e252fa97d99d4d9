/*
 * Despite the class name, every final field here holds an R.layout ID named after its layout. The
 * numeric fields above them are reassignable fixed numbers not tied to R.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

public abstract class RawIds {
    /**
     * Gaps between these numbers mean no value can be derived from its neighbour. They stay as
     * written when R is regenerated, so they must be matched by hand.
     */
    public static int rawIdA = 2131558438;
    public static int rawIdB = 2131558447;
    public static int rawIdC = 2131558456;
    public static int rawIdD = 2131558467;
    public static int rawIdE = 2131558530;
    public static int rawIdF = 2131558534;
    public static int rawIdG = 2131558537;
    public static int rawIdH = 2131558538;
    public static int rawIdI = 2131558539;
    public static int rawIdJ = 2131558540;
    public static int rawIdK = 2131558541;
    public static int rawIdL = 2131558542;
    public static int rawIdM = 2131558543;
    public static int rawIdN = 2131558544;

    public static final int activityApplianceMain = R.layout.activity_appliance_main;
    public static final int activityGetHostInfoResult = R.layout.activity_get_host_info_result;
    public static final int activityWlanApList = R.layout.activity_wlan_ap_list;
    public static final int apmodeCardListItem = R.layout.apmode_card_list_item;
    /**
     * cardItem and apmodeCardListItem are the same ID. fragmentApplianceSelect,
     * fragmentSelectPresenceConnection and fragmentConnectAppliance equal LayoutIds.applianceList,
     * applianceMenu and applianceWeb.
     */
    public static final int cardItem = R.layout.apmode_card_list_item;
    public static final int fragmentApplianceSelect = R.layout.fragment_appliance_select;
    public static final int fragmentConnectAppliance = R.layout.fragment_connect_appliance;
    public static final int fragmentSelectPresenceConnection = R.layout.fragment_select_presence_connection;
    public static final int fragmentSetupComplete = R.layout.fragment_setup_complete;
    public static final int fragmentSelectRouterKind = R.layout.fragment_select_router_kind;
    public static final int fragmentWlanApList = R.layout.fragment_wlan_ap_list;
    public static final int hostInfoResult = R.layout.host_info_result;
    public static final int itemWlanAp = R.layout.item_wlan_ap;
    public static final int wlanSetup = R.layout.wlan_setup;
}
