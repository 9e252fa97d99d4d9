/*
 * Maps error strings to constants with fromValue and constants to public error codes with
 * toErrorCode. When the two are chained, an unknown or null string ends up as UNKNOWN.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

public enum ErrorType {
    SERVER_ERROR("server_error"),
    NO_ADS("no_ads"),
    BAD_REQUEST("bad_request");

    final String value;

    public static LorlevikErrorCode toErrorCode(ErrorType errorType) {
        if (errorType == null) {
            return LorlevikErrorCode.UNKNOWN;
        }
        switch (errorType) {
            case SERVER_ERROR:
                return LorlevikErrorCode.SERVER_ERROR;
            case NO_ADS:
                return LorlevikErrorCode.NO_ADS;
            case BAD_REQUEST:
                return LorlevikErrorCode.BAD_REQUEST;
            default:
                return LorlevikErrorCode.UNKNOWN;
        }
    }

    /**
     * Compares case-sensitively with equals, so "Server_Error" or null matches nothing and returns
     * null.
     */
    public static ErrorType fromValue(String errorType) {
        for (ErrorType type : ErrorType.values()) {
            if (type.value.equals(errorType)) {
                return type;
            }
        }
        return null;
    }

    ErrorType(String value) {
        this.value = value;
    }
}
