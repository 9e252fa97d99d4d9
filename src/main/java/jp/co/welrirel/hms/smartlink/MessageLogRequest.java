/*
 * Posts a JSON body for the "message_log" call and reports the outcome through the ApiCallback.
 * execute writes the body, reads the status through the owning SmartLinkClient, and on 201 Created
 * parses the body read by the client into a JSONObject for onComplete. Other statuses map to
 * ERROR_REJECTED, ERROR_UNAUTHORIZED or ERROR_REQUEST_FAILED, and each carries the status as its
 * code. Timeouts, I/O failures and unparsable JSON report code -1, and the connection is
 * disconnected on every exit.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class MessageLogRequest extends SmartLinkClient.ApiRequest {

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final JSONObject body;
    private final SmartLinkClient.ApiCallback callback;

    MessageLogRequest(SmartLinkClient client,
                      HttpURLConnection connection,
                      JSONObject body,
                      SmartLinkClient.ApiCallback callback) {
        // The qualified super call binds this inner ApiRequest to the given client instance.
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
            // The writer is closed before the status is read so that the whole body is flushed; no
            // output is possible after the response is requested.
            osw.close();
            result = client.getResponseCodeSafely(connection, callback, "message_log", ErrorCodes.ERROR_REQUEST_FAILED);

            if (result == -3) {
                // -3 ends the request without a callback here
                return result;
            }
            // Success is 201 Created here, so a 200 reply is reported as ERROR_REQUEST_FAILED with
            // code 200.
            if (result == HttpURLConnection.HTTP_CREATED) {
                JSONObject json = new JSONObject(
                    client.readResponseBody(connection, false));

                callback.onComplete("message_log", json);
            } else {
                // This request alone also maps STATUS_REJECTED to its own error; each status
                // matches at most one branch, and unknown ones fall through to
                // ERROR_REQUEST_FAILED.
                if (result == ErrorCodes.STATUS_REJECTED) {
                    callback.onError3("message_log", result,
                        ErrorCodes.ERROR_REJECTED);
                } else if (result == ErrorCodes.STATUS_UNAUTHORIZED) {
                    callback.onError3("message_log", result,
                        ErrorCodes.ERROR_UNAUTHORIZED);
                } else {
                    callback.onError3("message_log", result, ErrorCodes.ERROR_REQUEST_FAILED);
                }
            }
        } catch (SocketTimeoutException e) {
            // Caught ahead of IOException, its superclass, so timeouts get ERROR_TIMEOUT.
            e.printStackTrace();
            callback.onError3("message_log", -1,
                ErrorCodes.ERROR_TIMEOUT);
        } catch (IOException e) {
            // An IOException whose message contains UNAUTHORIZED_MESSAGE is treated as an
            // unauthorized reply, and both the callback code and the returned result are 401.
            if (e.getMessage() != null
                && e.getMessage().contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                result = 401;
                callback.onError3("message_log", 401,
                    ErrorCodes.ERROR_UNAUTHORIZED);
            } else {
                // IOException
                e.printStackTrace();
                callback.onError3("message_log", -1,
                    ErrorCodes.ERROR_NETWORK);
            }
        } catch (JSONException e) {
            // A body that is not a JSON object is reported as ERROR_REQUEST_FAILED with code -1.
            e.printStackTrace();
            callback.onError3("message_log", -1,
                ErrorCodes.ERROR_REQUEST_FAILED);
        } finally {
            // The connection is released even on the -3 early return.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // The returned value is the status read, 401 in the message case, or 0 if nothing was read
        // before a failure.
        return result;
    }
}
