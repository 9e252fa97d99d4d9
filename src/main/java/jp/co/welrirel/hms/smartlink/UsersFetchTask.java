/*
 * Sends the users request on a prepared connection and reports to the callback under the tag
 * "users". Unlike the other fetch tasks in this package, success here is status 201, whose body is
 * parsed as a JSON object and handed to onComplete. Every other status except -3 goes to onError3,
 * exceptions also end in onError3, and finally disconnects the connection.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

/**
 * usersリクエストのタスク（成功時は201）
 */
class UsersFetchTask extends SmartLinkClient.ApiRequest {
    private final HttpURLConnection connection;
    private final SmartLinkClient.ApiCallback callback;
    private final SmartLinkClient client;

    UsersFetchTask(SmartLinkClient client, HttpURLConnection connection, SmartLinkClient.ApiCallback callback) {
        // Passes the client as the enclosing instance required by the inner ApiRequest superclass.
        client.super();
        this.client = client;
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            responseCode = client.getResponseCodeSafely(connection, callback,
                    "users", ErrorCodes.DEFAULT_ERROR_MESSAGE);
            if (responseCode == -3)
                return responseCode;

            // Only 201 counts as success; a 200 would fall through to the default error branch
            // with code 200.
            if (responseCode == 201) {
                String responseBody = client.readResponseBody(connection, false);
                JSONObject response = new JSONObject(responseBody);
                callback.onComplete("users", response);
            } else if (responseCode == ErrorCodes.AUTH_ERROR_CODE) {
                callback.onError3("users", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                callback.onError3("users", responseCode, ErrorCodes.DEFAULT_ERROR_MESSAGE);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("users", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null && errorMessage.contains(ErrorCodes.AUTH_ERROR_TEST)) {
                // Text-matched auth failure: reported as 401 and returned, while other I/O errors
                // report -1.
                responseCode = 401;
                callback.onError3("users", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                e.printStackTrace();
                callback.onError3("users", -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("users", -1, ErrorCodes.DEFAULT_ERROR_MESSAGE);

        } finally {
            // connectionを確実にクローズ
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Returns the status read, 401 for the auth-text case, or 0 if the status read itself
        // threw.
        return responseCode;
    }

}
