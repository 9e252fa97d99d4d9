/*
 * Requests announcements on a caller-supplied connection and passes the outcome to the callback
 * tagged "announcements". The status comes from getResponseCodeSafely; 200 leads to reading the
 * body, parsing it as JSON and calling onComplete, while an auth status or any other code leads to
 * onError3. Exceptions are turned into onError3 calls with -1 or 401, and the connection is
 * disconnected in finally.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

/**
 * お知らせ取得タスク
 */
class AnnouncementsFetchTask extends SmartLinkClient.ApiRequest {
    private final HttpURLConnection connection;
    private final SmartLinkClient.ApiCallback callback;
    private final SmartLinkClient client;

    AnnouncementsFetchTask(SmartLinkClient client, HttpURLConnection connection, SmartLinkClient.ApiCallback callback) {
        // Qualified super call: ApiRequest is an inner class, so it needs this client as its outer
        // instance.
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
                    "announcements", ErrorCodes.DEFAULT_ERROR_MESSAGE);
            // Returned straight away without a callback from this task; the finally block still
            // runs.
            if (responseCode == -3)
                return responseCode;

            if (responseCode == 200) {
                String responseBody = client.readResponseBody(connection, false);
                JSONObject response = new JSONObject(responseBody);
                callback.onComplete("announcements", response);
            } else if (responseCode == ErrorCodes.AUTH_ERROR_CODE) {
                callback.onError3("announcements", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                callback.onError3("announcements", responseCode, ErrorCodes.DEFAULT_ERROR_MESSAGE);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("announcements", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null && errorMessage.contains(ErrorCodes.AUTH_ERROR_TEST)) {
                // Auth failures can also surface as an IOException whose message contains
                // AUTH_ERROR_TEST; they are reported and returned as 401.
                responseCode = 401;
                callback.onError3("announcements", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                e.printStackTrace();
                callback.onError3("announcements", -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("announcements", -1, ErrorCodes.DEFAULT_ERROR_MESSAGE);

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

        // Returns 0 when getResponseCodeSafely itself threw, unless the auth-text case set 401.
        return responseCode;
    }

}
