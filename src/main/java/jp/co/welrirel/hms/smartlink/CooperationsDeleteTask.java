/*
 * Sends a cooperation-settings delete over a prepared HttpURLConnection and reports the outcome to
 * an ApiCallback under the key cooperations_delete. execute reads the status through the client's
 * getResponseCodeSafely and treats 204 as success with a null payload. It maps other statuses and
 * I/O failures to onError3 codes and disconnects a non-null connection in finally. The returned
 * int is the status, -3 passed through, 401 for an I/O failure whose message carries
 * UNAUTHORIZED_MESSAGE, or 0 when an exception comes before any status is read.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;
import jp.co.welrirel.hms.smartlink.SmartLinkClient.ApiCallback;
import jp.co.welrirel.hms.smartlink.SmartLinkClient.ApiRequest;

/**
 * 連携設定 削除のリクエストを実行する。<br>
 * HTTP Status Codeを返却する。
 * 
 * 
 */
class CooperationsDeleteTask extends ApiRequest{

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final ApiCallback callback;

    CooperationsDeleteTask(SmartLinkClient client, HttpURLConnection connection, ApiCallback callback) {
        // ApiRequest is an inner class of SmartLinkClient, so this qualified super call binds the
        // new task to client as its enclosing instance.
        client.super();
        this.client = client;
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public int execute() {
        // This stays 0 if getResponseCodeSafely throws. For example, a timeout gives the callback
        // -1 and NETWORK_ERROR, while execute itself returns 0.
        int responseCode = 0;
        try {
            responseCode = client.getResponseCodeSafely(connection,
                    callback,
                    "cooperations_delete",
                    ErrorCodes.UNKNOWN_ERROR);
            if (responseCode == -3) {
                return responseCode;
            }
            if (responseCode == 204) {
                callback.onComplete("cooperations_delete", null);
            } else {
                String message = responseCode == ErrorCodes.HTTP_UNAUTHORIZED
                        ? ErrorCodes.INVALID_TOKEN
                        : ErrorCodes.UNKNOWN_ERROR;
                callback.onError3("cooperations_delete", responseCode, message);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("cooperations_delete", -1, ErrorCodes.NETWORK_ERROR);
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                responseCode = 401;
                callback.onError3("cooperations_delete", responseCode, ErrorCodes.INVALID_TOKEN);
            } else {
                e.printStackTrace();
                callback.onError3("cooperations_delete", -1, ErrorCodes.SERVER_COMMUNICATION_ERROR);
            }
        } finally {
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
