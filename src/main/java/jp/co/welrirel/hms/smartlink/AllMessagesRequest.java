/*
 * Fetches the "all_messages" reply on an already opened connection without sending a body, and
 * reports through the ApiCallback. On 200 the client reads the body, and it is parsed into a
 * JSONObject that is handed to onComplete. An unauthorized status maps to ERROR_UNAUTHORIZED and
 * any other status to ERROR_REQUEST_FAILED. Timeouts, other I/O failures and unparsable JSON each
 * become onError3 with code -1, and the connection is always disconnected afterwards.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class AllMessagesRequest extends SmartLinkClient.ApiRequest {

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final SmartLinkClient.ApiCallback callback;

    AllMessagesRequest(SmartLinkClient client,
                       HttpURLConnection connection,
                       SmartLinkClient.ApiCallback callback) {
        // A qualified super call is needed because ApiRequest is an inner class of
        // SmartLinkClient.
        client.super();
        this.client = client;
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int result = 0;

        try {
            // Get response
            result = client.getResponseCodeSafely(connection, callback, "all_messages", ErrorCodes.ERROR_REQUEST_FAILED);
            // Unlike the posting requests, nothing is written first, so the status helper is the
            // first call in this method to use the connection.
            if (result == -3) {
                // -3 ends the request without a callback here
                return result;
            }
            if (result == HttpURLConnection.HTTP_OK) {
                // The JSONObject constructor throws JSONException when the text is not a JSON
                // object; that case is caught below.
                JSONObject json = new JSONObject(
                    client.readResponseBody(connection, false));

                callback.onComplete("all_messages", json);
            } else {
                if (result == ErrorCodes.STATUS_UNAUTHORIZED) {
                    callback.onError3("all_messages", result,
                        ErrorCodes.ERROR_UNAUTHORIZED);
                } else {
                    callback.onError3("all_messages", result, ErrorCodes.ERROR_REQUEST_FAILED);
                }
            }
        } catch (SocketTimeoutException e) {
            // Caught before IOException, its superclass, so a timeout is reported as ERROR_TIMEOUT
            // and not as ERROR_NETWORK.
            e.printStackTrace();
            callback.onError3("all_messages", -1,
                ErrorCodes.ERROR_TIMEOUT);
        } catch (IOException e) {
            // An unauthorized reply raised as an IOException is recognized by its message and
            // reported as 401, with the result set to match.
            if (e.getMessage() != null
                && e.getMessage().contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                result = 401;
                callback.onError3("all_messages", 401,
                    ErrorCodes.ERROR_UNAUTHORIZED);
            } else {
                // IOException
                e.printStackTrace();
                callback.onError3("all_messages", -1,
                    ErrorCodes.ERROR_NETWORK);
            }
        } catch (JSONException e) {
            // A body that cannot be parsed is reported as ERROR_REQUEST_FAILED with code -1.
            e.printStackTrace();
            callback.onError3("all_messages", -1,
                ErrorCodes.ERROR_REQUEST_FAILED);
        } finally {
            // Runs on every exit, including the -3 return, so the connection is always released.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

        }
        return result;
    }
}
