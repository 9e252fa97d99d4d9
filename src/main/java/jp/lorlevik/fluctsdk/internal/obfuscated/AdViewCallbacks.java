/*
 * The contract for producing the HTML page a banner WebView loads, from the IDs, delivery
 * parameters, script base, sizes, targeting string and log.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * Builds the HTML page a banner WebView loads.
 */
public interface AdViewCallbacks {
    String createHtml(String groupId, String lorlevikUnitId, DlvParams dlvParams, String scriptBase, int width,
            int featureWidth, int featureHeight, String setTargetingBulk, LogWriter log);
}
