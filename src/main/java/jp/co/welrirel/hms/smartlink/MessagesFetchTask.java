/*
 * Retrieves messages on a connection set up beforehand and signals the result to the callback with
 * the tag "messages". execute turns the status from getResponseCodeSafely into either onComplete
 * with the parsed JSON body, for 200, or onError3 with the status and an ErrorCodes message.
 * Thrown timeouts, I/O and JSON errors become onError3 calls too, and the connection is
 * disconnected in finally afterwards.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

/**
 * メッセージ取得タスク
 */
class MessagesFetchTask extends SmartLinkClient.ApiRequest {
    private final HttpURLConnection connection;
    private final SmartLinkClient.ApiCallback callback;
    private final SmartLinkClient client;

    MessagesFetchTask(SmartLinkClient client, HttpURLConnection connection, SmartLinkClient.ApiCallback callback) {
        client.super();
        this.client = client;
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            // The -3 check right after this read keeps that value from reaching the default
            // onError3 branch below.
            responseCode = client.getResponseCodeSafely(connection, callback,
                    "messages", ErrorCodes.DEFAULT_ERROR_MESSAGE);
            if (responseCode == -3)
                return responseCode;

            if (responseCode == 200) {
                String responseBody = client.readResponseBody(connection, false);
                JSONObject response = new JSONObject(responseBody);
                callback.onComplete("messages", response);
            } else if (responseCode == ErrorCodes.AUTH_ERROR_CODE) {
                callback.onError3("messages", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                callback.onError3("messages", responseCode, ErrorCodes.DEFAULT_ERROR_MESSAGE);
            }

        } catch (SocketTimeoutException e) {
            // Listed before IOException, which it extends, so timeouts are told apart and reported
            // as -1.
            e.printStackTrace();
            callback.onError3("messages", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null && errorMessage.contains(ErrorCodes.AUTH_ERROR_TEST)) {
                // Example: an IOException whose message contains AUTH_ERROR_TEST sets 401, which
                // is both reported and returned.
                responseCode = 401;
                callback.onError3("messages", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                e.printStackTrace();
                callback.onError3("messages", -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("messages", -1, ErrorCodes.DEFAULT_ERROR_MESSAGE);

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

        return responseCode;
    }

}
