/*
 * Adds a timer by writing a JSON body to a prepared HttpURLConnection and reporting the result to
 * an ApiCallback. execute sends the body first, then gets the status from the client's
 * getResponseCodeSafely. A 201 is parsed and passed to onComplete under the key timers, and
 * HTTP_CONFLICT is reported under timer_update with TIMER_CONFLICT. Other statuses and failures go
 * to onError3 under timers, and a non-null connection is disconnected in finally.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import jp.co.welrirel.hms.smartlink.SmartLinkClient.ApiCallback;
import jp.co.welrirel.hms.smartlink.SmartLinkClient.ApiRequest;

/**
 * タイマー追加のリクエストを実行する。<br>
 * HTTP Status Codeを返却する。
 * 
 * 
 */
class TimerCreateTask extends ApiRequest{

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final JSONObject body;
    private final ApiCallback callback;

    TimerCreateTask(SmartLinkClient client, HttpURLConnection connection, JSONObject body, ApiCallback callback) {
        // ApiRequest is an inner class of SmartLinkClient, so client becomes the enclosing
        // instance through this qualified super call.
        client.super();
        this.client = client;
        this.connection = connection;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            // The body must be written and the writer closed before the status is requested.
            // Closing flushes the JSON onto the connection's output stream. An IOException here
            // skips the status read, so execute returns 0.
            OutputStreamWriter writer =
                    new OutputStreamWriter(connection.getOutputStream());

            writer.write(body.toString());
            writer.close();

            responseCode =
                    client.getResponseCodeSafely(connection,
                            callback,
                            "timers",
                            ErrorCodes.UNKNOWN_ERROR);
            if (responseCode == -3) {
                return responseCode;
            }
            // Only 201 counts as success. A 200 falls through to the generic branch and is
            // reported as UNKNOWN_ERROR.
            if (responseCode == 201) {
                JSONObject json = new JSONObject(client.readResponseBody(connection, false));
                callback.onComplete("timers", json);
            } else if (responseCode == ErrorCodes.HTTP_CONFLICT) {
                callback.onError3("timer_update",
                        responseCode,
                        ErrorCodes.TIMER_CONFLICT);
            } else {
                String message = responseCode == ErrorCodes.HTTP_UNAUTHORIZED
                        ? ErrorCodes.INVALID_TOKEN
                        : ErrorCodes.UNKNOWN_ERROR;
                callback.onError3("timers", responseCode, message);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("timers", -1, ErrorCodes.NETWORK_ERROR);
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                // This is a token failure found from the exception message. execute returns 401
                // although no status was read.
                responseCode = 401;
                callback.onError3("timers", responseCode, ErrorCodes.INVALID_TOKEN);
            } else {
                e.printStackTrace();
                callback.onError3("timers", -1, ErrorCodes.SERVER_COMMUNICATION_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("timers", -1, ErrorCodes.UNKNOWN_ERROR);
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
