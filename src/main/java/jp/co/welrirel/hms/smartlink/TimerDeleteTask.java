/*
 * Completes a "timer_delete" call on a caller-prepared connection that carries no request body. It
 * reads the status via getResponseCodeSafely, treats 204 as success with a null payload, and sends
 * everything else to onError3. The finally block disconnects on every exit, including the early -3
 * return.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;

class TimerDeleteTask extends SmartLinkClient.ApiRequest {
    TimerDeleteTask(SmartLinkClient client, HttpURLConnection connection, SmartLinkClient.ApiCallback callback) {
        // Qualified call that binds client as the enclosing instance of the inner ApiRequest
        // class.
        client.super();
        this.client = client;
        this.connection = connection;
        this.callback = callback;
    }
    @Override
    public int execute() {
        int statusCode = 0;

        try {
            // Nothing is written first, so the request goes out exactly as the caller configured
            // the connection.
            statusCode = client.getResponseCodeSafely(connection, callback,
                    "timer_delete", ErrorCodes.GENERIC_ERROR);
            // -3: return without notifying the callback
            if (statusCode == -3) {
                return statusCode;
            }
            // Only 204 counts as success, so a 200 reply falls through to GENERIC_ERROR.
            if (statusCode == 204) {
                callback.onComplete("timer_delete", null);
            } else if (statusCode == ErrorCodes.AUTH_ERROR_STATUS) {
                callback.onError3("timer_delete",
                        statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                callback.onError3("timer_delete",
                        statusCode, ErrorCodes.GENERIC_ERROR);
            }
        } catch (SocketTimeoutException e) {
            // Caught before IOException, its superclass, so timeouts report TIMEOUT_ERROR.
            e.printStackTrace();
            callback.onError3("timer_delete", -1, ErrorCodes.TIMEOUT_ERROR);
        } catch (IOException e) {
            String errorResponse = e.getMessage();
            if ((errorResponse != null) && (errorResponse.contains(ErrorCodes.AUTH_ERROR_MESSAGE)
            )) {
                statusCode = 401;
                callback.onError3("timer_delete", statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                e.printStackTrace();
                // The callback sees -1, while the return value stays 0 when no status was read.
                callback.onError3("timer_delete", -1, ErrorCodes.CONNECTION_ERROR);
            }
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return statusCode;
    }

    final SmartLinkClient client;
    final HttpURLConnection connection;
    final SmartLinkClient.ApiCallback callback;
}
