/*
 * Supplies the playable video types as one comma-separated value for requests.
 */
package jp.lorlevik.fluctsdk.shared;

import java.util.Arrays;

import jp.lorlevik.fluctsdk.LorlevikUtils;

/**
 * The video MIME types the SDK can play, as sent in ad requests.
 */
public enum SupportedMime {
    MP4("video/mp4"),
    THREE_GPP("video/3gpp"),
    WEBM("video/webm");

    private final String type;

    SupportedMime(String type) {
        this.type = type;
    }

    /** The types joined with commas, e.g. "video/mp4,video/3gpp,video/webm". */
    public static String getDlvParam() {
        String[] types = new String[values().length];
        // Built in declaration order, so adding a constant extends the value and reordering the
        // constants changes it.
        for (int i = 0; i < types.length; i++) {
            types[i] = values()[i].type;
        }
        return LorlevikUtils.join(",", Arrays.asList(types));
    }
}
