/*
 * Fetches all_messages over a connection prepared by the caller and reports the result through the
 * callback under that tag. execute gets the status from the client's getResponseCodeSafely, parses
 * a 200 body into a JSON object for onComplete, and sends other statuses and caught exceptions to
 * onError3 with an ErrorCodes message. The finally block disconnects the connection, so each task
 * serves one request.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

/**
 * 全メッセージ取得タスク
 */
class AllMessagesFetchTask extends SmartLinkClient.ApiRequest {
    private final HttpURLConnection connection;
    private final SmartLinkClient.ApiCallback callback;
    private final SmartLinkClient client;

    AllMessagesFetchTask(SmartLinkClient client, HttpURLConnection connection, SmartLinkClient.ApiCallback callback) {
        // ApiRequest is an inner class of SmartLinkClient, so the client must be passed as the
        // enclosing instance.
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
                    "all_messages", ErrorCodes.DEFAULT_ERROR_MESSAGE);
            // For -3 this method makes no callback, yet the finally block still disconnects.
            if (responseCode == -3)
                return responseCode;

            if (responseCode == 200) {
                String responseBody = client.readResponseBody(connection, false);
                JSONObject response = new JSONObject(responseBody);
                callback.onComplete("all_messages", response);
            } else if (responseCode == ErrorCodes.AUTH_ERROR_CODE) {
                callback.onError3("all_messages", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                callback.onError3("all_messages", responseCode, ErrorCodes.DEFAULT_ERROR_MESSAGE);
            }

        } catch (SocketTimeoutException e) {
            // This catch must come before IOException, its supertype; timeouts report -1 with
            // TIMEOUT_MESSAGE.
            e.printStackTrace();
            callback.onError3("all_messages", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null && errorMessage.contains(ErrorCodes.AUTH_ERROR_TEST)) {
                responseCode = 401;
                callback.onError3("all_messages", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                e.printStackTrace();
                callback.onError3("all_messages", -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } catch (JSONException e) {
            // A malformed body reports -1, but execute still returns 200 because responseCode was
            // already set.
            e.printStackTrace();
            callback.onError3("all_messages", -1, ErrorCodes.DEFAULT_ERROR_MESSAGE);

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
