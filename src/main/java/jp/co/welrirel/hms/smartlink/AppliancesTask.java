/*
 * Posts a JSON body over a caller-prepared connection for the "appliances" request and reads the
 * status via getResponseCodeSafely. On 201 it parses the reply body into a JSONObject and hands it
 * to onComplete. Other statuses and failures go to onError3 under the same name. The finally block
 * disconnects on every exit, including the early -3 return.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class AppliancesTask extends SmartLinkClient.ApiRequest {
    AppliancesTask(SmartLinkClient client, HttpURLConnection connection, JSONObject body, SmartLinkClient.ApiCallback callback) {
        // ApiRequest is an inner class, so this qualified call binds the client as its enclosing
        // instance.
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
                    "appliances", ErrorCodes.GENERIC_ERROR);
            // -3: return without notifying the callback
            if (statusCode == -3) {
                return statusCode;
            }
            if (statusCode == 201) {
                // A reply that is not valid JSON throws JSONException, which is reported as -1
                // with GENERIC_ERROR while execute still returns 201.
                JSONObject response = new JSONObject(client.readResponseBody(connection, false));

                callback.onComplete("appliances", response);
            } else if (statusCode == ErrorCodes.AUTH_ERROR_STATUS) {
                callback.onError3("appliances", statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                callback.onError3("appliances", statusCode, ErrorCodes.GENERIC_ERROR);
            }
        } catch (SocketTimeoutException e) {
            // Caught ahead of IOException, its superclass, so timeouts are reported as
            // TIMEOUT_ERROR.
            e.printStackTrace();
            callback.onError3("appliances", -1, ErrorCodes.TIMEOUT_ERROR);
        } catch (IOException e) {
            String errorResponse = e.getMessage();
            if ((errorResponse != null) && (errorResponse.contains(ErrorCodes.AUTH_ERROR_MESSAGE)
            )) {
                // An I/O error whose message contains the auth marker is reported and returned as
                // 401.
                statusCode = 401;
                callback.onError3("appliances", statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                e.printStackTrace();
                // The callback sees -1, but the return value stays 0 unless a status was already
                // read.
                callback.onError3("appliances", -1, ErrorCodes.CONNECTION_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("appliances", -1, ErrorCodes.GENERIC_ERROR);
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
