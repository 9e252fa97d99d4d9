/*
 * Copies five fields out of a host-info JSONObject into a holder that only exposes getters. parse
 * is the only place the fields are assigned.
 */
package app.transport;

import org.json.JSONObject;

/**
 * The appliance's host information, read from the JSON it answers on its host-info route.
 * Missing fields read as "" (false for the 5 GHz flag).
 */
public class HostInfoParser {
    private String eoj;
    private String produceName;
    private String mac;
    private String ssid;
    private boolean routerWifi5g;

    /**
     * This is the only way to fill the fields; an instance made with new HostInfoParser() has null
     * strings.
     */
    public static HostInfoParser parse(JSONObject data) {
        HostInfoParser parser = new HostInfoParser();
        parser.eoj = data.optString("eoj");
        parser.produceName = data.optString("produce_name");
        parser.mac = data.optString("mac");
        parser.ssid = data.optString("ssid");
        parser.routerWifi5g = data.optBoolean("router_wifi5g");
        return parser;
    }

    public String getEoj() {
        return eoj;
    }

    public String getProduceName() {
        return produceName;
    }

    public String getMac() {
        return mac;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isRouterWifi5g() {
        return routerWifi5g;
    }
}
