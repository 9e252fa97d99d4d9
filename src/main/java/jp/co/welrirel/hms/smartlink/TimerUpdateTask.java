/*
 * Writes the JSON body for a "timer_update" call to a caller-prepared connection, reads the status
 * via getResponseCodeSafely and reports to the callback under that name. A 204 succeeds with a
 * null payload, and the timer-specific error status, the auth status and any other status each get
 * their own onError3 code. The finally block disconnects on every exit, including the early -3
 * return.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class TimerUpdateTask extends SmartLinkClient.ApiRequest {
    TimerUpdateTask(SmartLinkClient client, HttpURLConnection connection, JSONObject body, SmartLinkClient.ApiCallback callback) {
        // Binds client as the enclosing instance of the inner ApiRequest superclass.
        client.super();
        this.client = client;
        this.connection = connection;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int statusCode = 0;

        try {
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(body.toString());
            wr.close();
            statusCode = client.getResponseCodeSafely(connection, callback,
                    "timer_update", ErrorCodes.GENERIC_ERROR);
            // -3: return without notifying the callback
            if (statusCode == -3) {
                return statusCode;
            }
            // Only 204 is success here, so a 200 reply is reported as GENERIC_ERROR.
            if (statusCode == 204) {
                callback.onComplete("timer_update", null);
            } else if (statusCode == ErrorCodes.TIMER_UPDATE_ERROR_STATUS) {
                // Checked ahead of the auth status, so this branch wins if the two status
                // constants are equal.
                callback.onError3("timer_update", statusCode, ErrorCodes.TIMER_UPDATE_ERROR);
            } else if (statusCode == ErrorCodes.AUTH_ERROR_STATUS) {
                callback.onError3("timer_update",
                        statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                callback.onError3("timer_update", statusCode, ErrorCodes.GENERIC_ERROR);
            }
        } catch (SocketTimeoutException e) {
            // Ahead of IOException, its superclass, so timeouts get TIMEOUT_ERROR.
            e.printStackTrace();
            callback.onError3("timer_update", -1, ErrorCodes.TIMEOUT_ERROR);
        } catch (IOException e) {
            String errorResponse = e.getMessage();
            if ((errorResponse != null) && (errorResponse.contains(ErrorCodes.AUTH_ERROR_MESSAGE)
            )) {
                statusCode = 401;
                callback.onError3("timer_update", statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                e.printStackTrace();
                // The callback gets -1, while execute returns 0 unless a status was read before
                // the failure.
                callback.onError3("timer_update", -1, ErrorCodes.CONNECTION_ERROR);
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
    final JSONObject body;
    final SmartLinkClient.ApiCallback callback;
}
