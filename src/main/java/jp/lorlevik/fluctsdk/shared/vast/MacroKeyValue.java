/*
 * Collects macro names and values in insertion order through the static merge helpers. replace
 * then substitutes every [NAME] occurrence in a URL with the URL-encoded value, and macros with no
 * entry stay in the URL unchanged.
 */
package jp.lorlevik.fluctsdk.shared.vast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;

/**
 * VAST macros ([TIMESTAMP], [REASON], ...) and their values, replaced in tracking URLs.
 */
public class MacroKeyValue {
    private final Map<String, String> values = new LinkedHashMap<>();

    /** Adds the macros every tracking URL may use: the current time and a cache buster. */
    public static void mergeBasic(MacroKeyValue macros) {
        macros.values.put("TIMESTAMP",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date()));
        // Math.random() * 90_000_000 truncates to 0..89_999_999, and adding 10_000_000 gives an
        // eight-digit number from 10_000_000 to 99_999_999.
        macros.values.put("CACHEBUSTING", String.valueOf((int) (Math.random() * 90_000_000) + 10_000_000));
    }

    /** Adds the reason a verification was not executed. */
    public static void mergeAdVerification(MacroKeyValue macros, AdVerificationErrorReason reason) {
        macros.values.put("REASON", String.valueOf(reason.code));
    }

    /** The URL with each known [MACRO] replaced by its URL-encoded value. */
    public String replace(String url) {
        String replaced = url;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            replaced = replaced.replace("[" + entry.getKey() + "]", LorlevikUtils.urlEncode(entry.getValue()));
        }
        return replaced;
    }
}
