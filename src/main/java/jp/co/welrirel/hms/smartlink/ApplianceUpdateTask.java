/*
 * Writes a JSON body to a caller-prepared connection, reads the status via the client's
 * getResponseCodeSafely, and reports the "appliance_update" outcome to the callback through
 * onComplete or onError3. A 200 completes with no payload, and the finally block disconnects on
 * every exit, including the early -3 return.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class ApplianceUpdateTask extends SmartLinkClient.ApiRequest {
    ApplianceUpdateTask(SmartLinkClient client, HttpURLConnection connection, JSONObject body, SmartLinkClient.ApiCallback callback) {
        // Qualified superclass call: ApiRequest is an inner class of SmartLinkClient, so the given
        // client becomes its enclosing instance.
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
            // Closing the writer completes the request body before the status is requested.
            wr.close();
            statusCode = client.getResponseCodeSafely(connection, callback,
                    "appliance_update", ErrorCodes.GENERIC_ERROR);
            // -3: return without notifying the callback
            if (statusCode == -3) {
                return statusCode;
            }
            if (statusCode == 200) {
                callback.onComplete("appliance_update", null);
            } else if (statusCode == ErrorCodes.AUTH_ERROR_STATUS) {
                callback.onError3("appliance_update",
                        statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                callback.onError3("appliance_update",
                        statusCode, ErrorCodes.GENERIC_ERROR);
            }
        } catch (SocketTimeoutException e) {
            // This catch precedes IOException, its superclass, so timeouts report TIMEOUT_ERROR
            // instead of CONNECTION_ERROR.
            e.printStackTrace();
            callback.onError3("appliance_update", -1, ErrorCodes.TIMEOUT_ERROR);
        } catch (IOException e) {
            String errorResponse = e.getMessage();
            if ((errorResponse != null) && (errorResponse.contains(ErrorCodes.AUTH_ERROR_MESSAGE)
            )) {
                // An I/O error message containing the auth marker maps to 401, which is both
                // reported to the callback and returned.
                statusCode = 401;
                callback.onError3("appliance_update", statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                e.printStackTrace();
                // The callback gets -1 here, while execute returns whatever statusCode held, which
                // is 0 if no status had been read.
                callback.onError3("appliance_update", -1, ErrorCodes.CONNECTION_ERROR);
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
        // Example: a 500 reply reaches the last branch, so the callback gets ("appliance_update",
        // 500, GENERIC_ERROR) and 500 is returned.
        return statusCode;
    }

    final SmartLinkClient client;
    final HttpURLConnection connection;
    final JSONObject body;
    final SmartLinkClient.ApiCallback callback;
}
