/*
 * Error reasons with fixed numeric codes that are independent of declaration order.
 */
package jp.lorlevik.fluctsdk;

/**
 * Why an ad could not be loaded or shown. Each error has a fixed numeric code for logs and
 * messages.
 */
public enum LorlevikErrorCode {
    /**
     * Codes are grouped by tens: 0–6 for SDK state and configuration, 10s for no fill, 20s for
     * request and network, 30 for the browser, 40s for the WebView.
     */
    UNKNOWN(0),
    NOT_READY(1),
    ILLEGAL_STATE(2),
    UNSUPPORTED_OPERATION(3),
    UNSUPPORTED_DEVICE(4),
    WRONG_CONFIGURATION(5),
    INVALID_SERVER_PARAMETER(6),
    NO_ADS(10),
    NO_ADS_FOR_CHILD_USERS(11),
    BAD_REQUEST(20),
    SERVER_ERROR(21),
    CONNECTION_TIMEOUT(22),
    LOAD_FAILED(23),
    ADVERTISING_ID_UNAVAILABLE(24),
    BROWSER_NOT_FOUND(30),
    WEBVIEW_CRASHED(40),
    UNEXPECTED_WEBVIEW_RELEASE(41);

    /**
     * Use this, not ordinal(): NO_ADS has ordinal 7 but code 10.
     */
    private final int code;

    LorlevikErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
