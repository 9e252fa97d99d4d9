/*
 * Receives the main-thread outcome of a host-info GET. onError gets -1 for a timeout or I/O
 * failure, the HTTP status otherwise, or 200 with ErrorMessages.UNKNOWN when the body is not a
 * JSON object.
 */
package app.transport;

import org.json.JSONObject;

/**
 * Result of HostInfoClient.requestHostInfo. uniqueId is the route that was asked.
 */
public interface HostInfoResultListener {
    void onSuccess(String uniqueId, JSONObject data);

    void onError(String uniqueId, int resultCode, String errorMessage);

    void onCancel(String uniqueId);
}
