/*
 * Fills terminalAppId, then appName, from JSON. getString throws JSONException for a missing key,
 * and only appName has a getter.
 */
package app.sytalin;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalAppInfo {
    private String terminalAppId;

    private String appName;

    public String getAppName() {
        return appName;
    }

    public void load(JSONObject json) throws JSONException {
        terminalAppId = json.getString("terminalAppId");
        appName = json.getString("appName");
    }
}
