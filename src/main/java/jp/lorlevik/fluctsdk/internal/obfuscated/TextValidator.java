/*
 * A whitespace-aware check for empty text.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

/**
 * Checks text read from VAST elements.
 */
public final class TextValidator {
    private TextValidator() {
    }

    /** Non-null and not only whitespace. */
    public static boolean isValid(String text) {
        // Example: "  " gives false and " a " gives true.
        return text != null && !text.trim().isEmpty();
    }
}
