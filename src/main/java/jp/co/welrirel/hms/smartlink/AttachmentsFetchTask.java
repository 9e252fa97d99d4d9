/*
 * Downloads the attachments resource through an open HttpURLConnection and reports to the callback
 * under the tag "attachments". The flow is a status check via the client, then, for 200, the body
 * is read by readResponseBody and parsed into a JSONObject for onComplete. Non-success statuses
 * and timeout, I/O or JSON errors each end in onError3, and the connection is released in finally.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

/**
 * 添付ファイル取得タスク
 */
class AttachmentsFetchTask extends SmartLinkClient.ApiRequest {
    private final HttpURLConnection connection;
    private final SmartLinkClient.ApiCallback callback;
    private final SmartLinkClient client;

    AttachmentsFetchTask(SmartLinkClient client, HttpURLConnection connection, SmartLinkClient.ApiCallback callback) {
        // The enclosing SmartLinkClient instance is required by the inner ApiRequest superclass.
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
                    "attachments", ErrorCodes.DEFAULT_ERROR_MESSAGE);
            if (responseCode == -3)
                return responseCode;

            if (responseCode == 200) {
                String responseBody = client.readResponseBody(connection, false);
                JSONObject response = new JSONObject(responseBody);
                callback.onComplete("attachments", response);
            } else if (responseCode == ErrorCodes.AUTH_ERROR_CODE) {
                // The auth status keeps its own code but gets AUTH_ERROR_MESSAGE instead of the
                // default text.
                callback.onError3("attachments", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                callback.onError3("attachments", responseCode, ErrorCodes.DEFAULT_ERROR_MESSAGE);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("attachments", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null && errorMessage.contains(ErrorCodes.AUTH_ERROR_TEST)) {
                responseCode = 401;
                callback.onError3("attachments", responseCode, ErrorCodes.AUTH_ERROR_MESSAGE);
            } else {
                e.printStackTrace();
                callback.onError3("attachments", -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } catch (JSONException e) {
            // A parsing failure is reported as -1 with the default message, while the returned
            // value stays 200.
            e.printStackTrace();
            callback.onError3("attachments", -1, ErrorCodes.DEFAULT_ERROR_MESSAGE);

        } finally {
            // connectionを確実にクローズ
            if (connection != null) {
                // Errors thrown while disconnecting are only printed, so they cannot replace the
                // result already reported.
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
