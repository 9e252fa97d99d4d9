/*
 * Posts a JSON body for the "get_logs" call on an already opened connection and reports the
 * outcome through the ApiCallback. execute writes and closes the body, reads the status through
 * the owning SmartLinkClient, and on 200 parses the body read by the client into a JSONObject for
 * onComplete. An unauthorized status maps to ERROR_UNAUTHORIZED and other statuses to
 * ERROR_REQUEST_FAILED. Timeouts, other I/O failures and unparsable JSON each produce onError3
 * with code -1, and the connection is disconnected in all cases.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class GetLogsRequest extends SmartLinkClient.ApiRequest {

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final JSONObject body;
    private final SmartLinkClient.ApiCallback callback;

    GetLogsRequest(SmartLinkClient client,
                   HttpURLConnection connection,
                   JSONObject body,
                   SmartLinkClient.ApiCallback callback) {
        // ApiRequest is an inner class of SmartLinkClient, so its constructor needs this qualified
        // super call on the client instance.
        client.super();
        this.client = client;
        this.connection = connection;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int result = 0;

        try {
            // Send params by JSON format
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
            osw.write(body.toString());
            // Closing flushes the body; it must come before the status is read, because
            // HttpURLConnection refuses output once the response is requested.
            osw.close();

            // Get response
            result = client.getResponseCodeSafely(connection, callback, "get_logs", ErrorCodes.ERROR_REQUEST_FAILED);
            if (result == -3) {
                // -3 ends the request without a callback here
                return result;
            }
            // Only 200 counts as success; for example a 201 or 204 reply falls to the else branch
            // and is reported as ERROR_REQUEST_FAILED with that status.
            if (result == HttpURLConnection.HTTP_OK) {
                // A reply that is not a JSON object makes this constructor throw JSONException,
                // which is handled below.
                JSONObject json = new JSONObject(
                    client.readResponseBody(connection, false));

                callback.onComplete("get_logs", json);
            } else {
                if (result == ErrorCodes.STATUS_UNAUTHORIZED) {
                    callback.onError3("get_logs", result,
                        ErrorCodes.ERROR_UNAUTHORIZED);
                } else {
                    callback.onError3("get_logs", result, ErrorCodes.ERROR_REQUEST_FAILED);
                }
            }
        } catch (SocketTimeoutException e) {
            // This catch must precede the IOException one, since SocketTimeoutException extends
            // IOException.
            e.printStackTrace();
            callback.onError3("get_logs", -1,
                ErrorCodes.ERROR_TIMEOUT);
        } catch (IOException e) {
            // Unauthorized replies that arrive as an IOException carrying UNAUTHORIZED_MESSAGE are
            // reported as 401, and the returned result is set to 401 too.
            if (e.getMessage() != null
                && e.getMessage().contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                result = 401;
                callback.onError3("get_logs", 401,
                    ErrorCodes.ERROR_UNAUTHORIZED);
            } else {
                // IOException
                e.printStackTrace();
                callback.onError3("get_logs", -1,
                    ErrorCodes.ERROR_NETWORK);
            }
        } catch (JSONException e) {
            // Unparsable JSON is reported with code -1 and ERROR_REQUEST_FAILED.
            e.printStackTrace();
            callback.onError3("get_logs", -1,
                ErrorCodes.ERROR_REQUEST_FAILED);
        } finally {
            // The finally block runs even after the -3 early return, so no path leaves the
            // connection open.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // The result is the status that was read, 401 for the message case, or 0 when the failure
        // came before any status.
        return result;
    }
}
