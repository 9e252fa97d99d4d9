/*
 * Converts a price string to a Double without throwing.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

/**
 * Reads the price point a bid-lift line item asks for.
 */
public final class PricePointParser {
    private PricePointParser() {
    }

    /** The price as a number ("120.5" gives 120.5), or null when it is missing or not a number. */
    public static Double parsePricePoint(String pricePoint) {
        if (pricePoint == null) {
            return null;
        }
        try {
            // Whitespace around the number is allowed; other forms Double accepts, such as "1e2"
            // (which gives 100.0) or "NaN", also pass.
            return Double.valueOf(pricePoint.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
