/*
 * Validates user-entered text and loads the code-point list such validation can match against.
 * Three pattern checks test for ASCII letters and digits, printable ASCII, or hiragana.
 * containsRestrictedChars scans each character against fixed code-point limits and against the
 * notifications list from AppModel. loadEmojiCodes builds a list of Integer code points from a
 * hexadecimal asset file.
 */
package smartlink.appliance;

import jp.co.welrirel.hms.smartlink.AppModel;

public abstract class InputValidator {
    /**
     * The anchors and + make an empty string fail; only 0-9, a-z and A-Z pass.
     */
    public static boolean isSingleByteNumOrAlpha(String input){
        return input.matches("^[0-9a-zA-Z]+$");
    }

    /**
     * Accepts space through tilde only, so tabs, newlines, non-ASCII text and an empty string all
     * fail.
     */
    public static boolean isSingleByteNumOrAlphaOrSymbol(String input) {
        return input.matches("^[\\u0020-\\u007E]+$");
    }

    /**
     * The int is boxed to Integer, so contains matches only entries equal as Integer, not Long or
     * String values.
     */
    public static boolean containsCode(int buffer, java.util.ArrayList list) {
        return list.contains(buffer);
    }

    /**
     * Covers the hiragana block plus U+30FC; an empty string fails.
     */
    public static boolean isHiragana(String input) {
        return input.matches("^[\\u3040-\\u309F\\u30FC]+$");
    }

    public static boolean containsRestrictedChars(String name) {
        java.util.ArrayList notifications;
        int ret;
        // i advances one char at a time, so a surrogate pair is seen first as its full code point
        // and then as its lone low surrogate.
        for(int i = 0; i < name.length(); i++) {
            ret = name.codePointAt(i);
            if(ret < 31 || ret == 127) {
                return true;
            }
            if(ret > 57344 && ret < 63743) {
                return true;
            }
            if(ret > 65536) {
                return true;
            }
            // The list is fetched again for every character scanned.
            notifications = AppModel.getInstance().getNotifications();
            if(containsCode(ret, notifications)) {
                return true;
            }
        }
        return false;
    }

    public static java.util.ArrayList loadEmojiCodes(android.content.Context context) {
        android.content.res.AssetManager assets = context.getResources().getAssets();
        String lineBuffer;
        Integer intBuffer;
        java.util.ArrayList ret;
        java.io.InputStream emojiCodeStream;
        java.io.BufferedReader emojiCodeBr;

        try {
            // A missing or unreadable asset yields null rather than an empty list.
            emojiCodeStream = assets.open("Emoji.csv");
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return null;
        }
        emojiCodeBr = new java.io.BufferedReader(new java.io.InputStreamReader(emojiCodeStream));
        ret = new java.util.ArrayList();
        try {
            while(true) {
                lineBuffer = emojiCodeBr.readLine();
                if(lineBuffer == null) {
                    break;
                }
                if(lineBuffer.length() == 0) {
                    continue;
                }
                try {
                    // Each line must be a bare hexadecimal number; for example "FF" adds 255,
                    // while a line with other text is skipped.
                    intBuffer = Integer.parseInt(lineBuffer, 16);
                    ret.add(intBuffer);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            // A read failure discards the codes already collected and returns null.
            return null;
        } finally {
            try {
                emojiCodeBr.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

}
