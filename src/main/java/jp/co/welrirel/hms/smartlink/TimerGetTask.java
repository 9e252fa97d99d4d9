/*
 * Fetches timer settings over a prepared HttpURLConnection and reports them to an ApiCallback
 * under the key timer_get. execute gets the status through the client's getResponseCodeSafely, and
 * on 200 parses the body into a JSONObject for onComplete. Any other status, timeout, I/O failure
 * or parse failure is sent to onError3 with a status or -1 and an ErrorCodes message. A non-null
 * connection is disconnected in finally on every path.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import jp.co.welrirel.hms.smartlink.SmartLinkClient.ApiCallback;
import jp.co.welrirel.hms.smartlink.SmartLinkClient.ApiRequest;

/**
 * タイマー設定取得のリクエストを実行する。<br>
 * HTTP Status Codeを返却する。
 * 
 * 
 */
class TimerGetTask extends ApiRequest{

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final ApiCallback callback;

    TimerGetTask(SmartLinkClient client, HttpURLConnection connection, ApiCallback callback) {
        // The qualified super call binds this inner ApiRequest subclass to client as its enclosing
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
            responseCode = client.getResponseCodeSafely(connection,
                    callback,
                    "timer_get",
                    ErrorCodes.UNKNOWN_ERROR);
            // The task returns -3 without calling the callback itself. The finally block still
            // disconnects the connection.
            if (responseCode == -3) {
                return responseCode;
            }
            if (responseCode == 200) {
                JSONObject json = new JSONObject(client.readResponseBody(connection, false));
                callback.onComplete("timer_get", json);
            } else {
                String message = responseCode == ErrorCodes.HTTP_UNAUTHORIZED
                        ? ErrorCodes.INVALID_TOKEN
                        : ErrorCodes.UNKNOWN_ERROR;
                callback.onError3("timer_get", responseCode, message);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("timer_get", -1, ErrorCodes.NETWORK_ERROR);
        } catch (IOException e) {
            // The message test decides between a token error (401, INVALID_TOKEN) and a generic
            // communication error (-1, SERVER_COMMUNICATION_ERROR).
            String msg = e.getMessage();
            if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                responseCode = 401;
                callback.onError3("timer_get", responseCode, ErrorCodes.INVALID_TOKEN);
            } else {
                e.printStackTrace();
                callback.onError3("timer_get", -1, ErrorCodes.SERVER_COMMUNICATION_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The callback gets -1 here, but responseCode keeps the status already read. A 200
            // whose body is not valid JSON makes execute return 200.
            callback.onError3("timer_get", -1, ErrorCodes.UNKNOWN_ERROR);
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
