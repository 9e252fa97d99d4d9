/*
 * Produces the HTML page for an ad unit by filling a fixed template. The template holds a debug
 * flag, the given base script, an external loader script, and a queued command that sets features,
 * config and optional targeting before loading the group into the unit's div. createHtml turns the
 * numbers into strings, picks the debug flag, wraps the targeting call and logs the config string
 * before handing everything to buildHtml.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import java.util.Locale;

import jp.lorlevik.fluctsdk.shared.LogWriter;

public class HtmlBuilder implements AdViewCallbacks {
    private static final String TAG = "j";

    /**
     * Values are inserted as-is. dlvParams and setTargetingBulk become JavaScript expressions,
     * groupId sits inside a double-quoted string, and lorlevikUnitId is both an object key and a CSS
     * class suffix.
     */
    private static String buildHtml(String width, String lorlevikUnitId, String isDebug, String scriptBase, String featuresWidth, String featuresHeight, String dlvParams, String setTargetingBulk, String groupId) {
        // The same unit id builds both the div's class and the selector passed to
        // loadByGroupAndDisplay, so the loaded ad is placed in that div; e.g. id 123 gives a class
        // ending in -123 and the entry {123: "." plus that class}.
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "  <meta name=\"viewport\" " +
                "content=\"width=" + width + ", initial-scale=1.0, user-scalable=no\"/>" +
                "</head>" +
                "<body style=\"padding: 0; margin: 0; overflow: hidden;\">" +
                "  <div class=\"lorlevik-unit-" + lorlevikUnitId + "\" style=\"overflow: hidden;\"></div>" +
                "  <script type=\"text/javascript\">" +
                "    window.lorlevikSdkEnv = {'isDebug': " + isDebug + "};" +
                "  </script>" +
                "  <script type=\"text/javascript\">" + scriptBase + "  </script>" +
                "  <script type=\"text/javascript\" src=\"https://cdn.example/p.js\"></script>" +
                "  <script type=\"text/javascript\">" +
                "    lorlevikAdScript.cmd.push(function (cmd) {" +
                "      cmd.lorlevikSDK.enableFeaturesForSDK({width: " + featuresWidth + ", height: " + featuresHeight + "});" +
                "      cmd.setConfig({dlvParams: " + dlvParams + "});" +
                "      " +
                        setTargetingBulk +
                "      cmd.loadByGroupAndDisplay(" +
                "        \"" + groupId + "\"," +
                "        {" + lorlevikUnitId + ": \".lorlevik-unit-" + lorlevikUnitId + "\"}" +
                "      );" +
                "    });" +
                "  </script>" +
                "</body>" +
                "</html>";
    }

    @Override
    public String createHtml(String groupId, String lorlevikUnitId, DlvParams dlvParams, String scriptBase, int width, int featureWidth, int featureHeight, String setTargetingBulk, LogWriter log) {
        // dlvParams is rendered with toString and inlined as a JavaScript expression, so its
        // toString must produce valid script such as an object literal.
        String payload = dlvParams.toString();

        log.debug(TAG, String.format(Locale.ROOT, "DlvParams: `%s`", payload));
        // A null setTargetingBulk leaves that slot empty; otherwise a value such as {a:1} becomes
        // cmd.setTargetingBulk({a:1}); inside the queued command.
        return buildHtml(
                String.valueOf(width),
                lorlevikUnitId,
                DeviceInfoUtils.isDebugBuild() ? "true" : "false",
                scriptBase,
                String.valueOf(featureWidth),
                String.valueOf(featureHeight),
                payload,
                setTargetingBulk == null ? "" : String.format(Locale.ROOT, "cmd.setTargetingBulk(%s);", setTargetingBulk),
                groupId
        );
    }
}
