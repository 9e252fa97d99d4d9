/*
 * Fixed banner sizes, each with a string id matched by fromId and public width and height in dp.
 */
package jp.lorlevik.fluctsdk;

/**
 * Banner sizes a layout can name with app:adSize, in dp.
 */
public enum LorlevikAdSize {
    BANNER_320x50("320x50", 320, 50),
    BANNER_320x100("320x100", 320, 100),
    RECTANGLE_300x250("300x250", 300, 250);

    private final String id;
    public final Integer widthInDp;
    public final Integer heightInDp;

    LorlevikAdSize(String id, Integer widthInDp, Integer heightInDp) {
        this.id = id;
        this.widthInDp = widthInDp;
        this.heightInDp = heightInDp;
    }

    /** The size named by id ("320x50"), or null for an unknown id. */
    public static LorlevikAdSize fromId(String id) {
        // A linear search over the three constants; a null or unknown id matches none and gives
        // null, e.g. fromId("300x250") gives RECTANGLE_300x250, fromId("728x90") gives null.
        for (LorlevikAdSize size : values()) {
            if (size.id.equals(id)) {
                return size;
            }
        }
        return null;
    }
}
