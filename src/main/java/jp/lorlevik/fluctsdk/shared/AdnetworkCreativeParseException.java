/*
 * A checked exception that pairs a message with a LorlevikErrorCode, so the code reaches the log
 * even when only the exception is passed on.
 */
package jp.lorlevik.fluctsdk.shared;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

/**
 * Thrown by a custom event whose creative parameters cannot be used; carries the error code to log.
 */
public class AdnetworkCreativeParseException extends Exception {
    public final LorlevikErrorCode errorCode;

    public AdnetworkCreativeParseException(LorlevikErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
