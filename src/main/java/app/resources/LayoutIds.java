/*
 * Layout IDs under names that differ from their resources, such as applianceList for
 * fragment_appliance_select; minPasswordLength is an R.integer ID, not a layout.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

public abstract class LayoutIds {
    public static int layoutIdA = 2131427340;

    public static final int applianceList = R.layout.fragment_appliance_select;
    public static final int applianceMenu = R.layout.fragment_select_presence_connection;
    public static final int applianceWeb = R.layout.fragment_connect_appliance;
    public static final int minPasswordLength = R.integer.min_password_length;
    public static final int wlan_wlanap_wifi_info = R.layout.wlan_wlanap_wifi_info;
}
