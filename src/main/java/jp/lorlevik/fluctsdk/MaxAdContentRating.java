/*
 * Content rating limits, each with the label sent in requests.
 */
package jp.lorlevik.fluctsdk;

/**
 * The highest content rating of ads a request accepts; label is sent as the "rate" parameter.
 */
public enum MaxAdContentRating {
    LESS_THAN_THIRTEEN("lt13"),
    LESS_THAN_FIFTEEN("lt15"),
    FOR_EVERYONE("all");

    /**
     * The request carries the label, while a parcel carries name().
     */
    public final String label;

    MaxAdContentRating(String label) {
        this.label = label;
    }
}
