/*
 * Posts a JSON body over a caller-prepared connection for the "cooperations" request and reports
 * the result to the callback under that name. Status 201 parses the reply into a JSONObject for
 * onComplete. The auth status, any other status, timeouts, I/O failures and JSON failures go to
 * onError3 with a code from ErrorCodes. The finally block disconnects on every exit, including the
 * early -3 return.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class CooperationsTask extends SmartLinkClient.ApiRequest {
    CooperationsTask(SmartLinkClient client, HttpURLConnection connection, JSONObject body, SmartLinkClient.ApiCallback callback) {
        // Qualified superclass call that binds the client as the enclosing instance of the inner
        // ApiRequest class.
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
                    "cooperations", ErrorCodes.GENERIC_ERROR);
            // -3: return without notifying the callback
            if (statusCode == -3) {
                return statusCode;
            }
            if (statusCode == 201) {
                // If parsing fails, the JSONException branch reports -1 with GENERIC_ERROR while
                // execute still returns 201.
                JSONObject response = new JSONObject(client.readResponseBody(connection, false));
                callback.onComplete("cooperations", response);
            } else if (statusCode == ErrorCodes.AUTH_ERROR_STATUS) {
                callback.onError3("cooperations", statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                callback.onError3("cooperations", statusCode, ErrorCodes.GENERIC_ERROR);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("cooperations", -1, ErrorCodes.TIMEOUT_ERROR);
        } catch (IOException e) {
            String errorResponse = e.getMessage();
            if ((errorResponse != null) && (errorResponse.contains(ErrorCodes.AUTH_ERROR_MESSAGE)
            )) {
                // An auth marker in the I/O message turns the failure into a 401 that is both
                // reported and returned.
                statusCode = 401;
                callback.onError3("cooperations", statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                e.printStackTrace();
                callback.onError3("cooperations", -1, ErrorCodes.CONNECTION_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("cooperations", -1, ErrorCodes.GENERIC_ERROR);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the HTTP status, -3, 401 from the message match, or 0 when a failure came before
        // any status was read.
        return statusCode;
    }


    final SmartLinkClient client;
    final HttpURLConnection connection;
    final JSONObject body;
    final SmartLinkClient.ApiCallback callback;
}
