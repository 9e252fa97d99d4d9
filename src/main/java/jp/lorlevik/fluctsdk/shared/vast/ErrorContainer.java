/*
 * Plain holder pairing an ErrorCode wrapper with a message; nothing here checks that the value is
 * a known VAST code or that either field is non-null.
 */
package jp.lorlevik.fluctsdk.shared.vast;

/**
 * A VAST error: its numeric code and a message.
 */
public class ErrorContainer {
    public final ErrorCode errorCode;
    public final String message;

    public ErrorContainer(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /** A VAST error code such as 900 (undefined error). */
    public static class ErrorCode {
        public final int value;

        public ErrorCode(int value) {
            this.value = value;
        }
    }
}
