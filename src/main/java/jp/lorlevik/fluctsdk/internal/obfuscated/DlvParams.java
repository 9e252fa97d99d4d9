/*
 * Holds the delivery values of one banner request as immutable fields and serialises them on
 * demand; no JSON is built until toString is called.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivery parameters of a banner request: SDK, app and advertising ID, plus the child flags.
 * toString() gives them as a JSON object, which the ad page receives as a script literal.
 */
public class DlvParams {
    public final String sdk;
    public final String sdkVersion;
    public final String appId;
    public final String ifa;
    private final boolean lmt;
    private final boolean child;
    private final boolean underage;

    DlvParams(String sdk, String sdkVersion, String appId, String ifa, boolean lmt, boolean child,
            boolean underage) {
        this.sdk = sdk;
        this.sdkVersion = sdkVersion;
        this.appId = appId;
        this.ifa = ifa;
        this.lmt = lmt;
        this.child = child;
        this.underage = underage;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("sdk", sdk);
            json.put("sv", sdkVersion);
            json.put("bundle", appId);
            // putOpt leaves the key out entirely when ifa is null, as when no advertising ID could
            // be read.
            json.putOpt("ifa", ifa);
            // The flags go out as strings, not JSON booleans: lmt as "1" or "0", and the child
            // flags as "true" or "false".
            json.put("lmt", lmt ? "1" : "0");
            json.put("child", child ? "true" : "false");
            json.put("underage", underage ? "true" : "false");
        } catch (JSONException e) {
            // Rethrown unchecked so that toString can keep the signature of Object.toString.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
