/*
 * Sorts a failed request into one error code for the app, and looks at the exception before the
 * response.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import java.net.SocketTimeoutException;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

/**
 * Maps a failed ad server request to the error reported to the app.
 */
public final class ErrorCodeMapper {
    private ErrorCodeMapper() {
    }

    /**
     * A timeout gives CONNECTION_TIMEOUT and any other exception LOAD_FAILED. Without an
     * exception the status decides: 204 NO_ADS, 400 BAD_REQUEST, 5xx SERVER_ERROR, else UNKNOWN.
     */
    public static LorlevikErrorCode toErrorCode(HttpResponse response, Exception exception) {
        // This test comes before the general exception test, since a timeout is also an exception.
        if (exception instanceof SocketTimeoutException) {
            return LorlevikErrorCode.CONNECTION_TIMEOUT;
        }
        if (exception != null) {
            return LorlevikErrorCode.LOAD_FAILED;
        }
        // No exception and no response gives UNKNOWN.
        if (response == null) {
            return LorlevikErrorCode.UNKNOWN;
        }
        int status = response.getStatusCode();
        if (status == 204) {
            return LorlevikErrorCode.NO_ADS;
        }
        if (status == 400) {
            return LorlevikErrorCode.BAD_REQUEST;
        }
        // Any status from 500 up, e.g. 503, gives SERVER_ERROR; statuses such as 404, or even 200,
        // fall through to UNKNOWN.
        if (status >= 500) {
            return LorlevikErrorCode.SERVER_ERROR;
        }
        return LorlevikErrorCode.UNKNOWN;
    }
}
