/*
 * Posts a JSON query under the tag "get_logs" and delivers the JSON reply to an ApiCallback. The
 * body is written and closed first, then the status comes from getResponseCodeSafely on the
 * enclosing SmartLinkClient. A 200 reply is parsed and passed to onComplete. Other statuses,
 * timeouts, I/O failures and unparseable replies become onError3 calls, and the connection is
 * disconnected in the finally block.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class GetLogsTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient.ApiCallback callback;
    final JSONObject body;
    final HttpURLConnection connection;
    final SmartLinkClient client;

    GetLogsTask(SmartLinkClient toValue, HttpURLConnection connection, JSONObject body, SmartLinkClient.ApiCallback callback) {
        // The superclass is an inner class of SmartLinkClient and needs this enclosing instance.
        toValue.super();
        this.client = toValue;
        this.connection = connection;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            try {
                // The output must be fully written and closed before the status read below sends
                // the request.
                OutputStreamWriter wr = new OutputStreamWriter(this.connection.getOutputStream());
                wr.write(this.body.toString());
                wr.close();
                responseCode = this.client.getResponseCodeSafely(this.connection, this.callback, "get_logs", ErrorCodes.DEFAULT_ERROR);
                // -3: the failure has already been reported to the callback
                if (responseCode != -3) {
                    if (responseCode == 200) {
                        // A malformed body jumps to the JSONException handler, so the callback
                        // gets -1 while execute still returns 200.
                        JSONObject body = new JSONObject(this.client.readResponseBody(this.connection, false));
                        this.callback.onComplete("get_logs", body);
                    } else if (responseCode == ErrorCodes.UNAUTHORIZED_CODE) {
                        this.callback.onError3("get_logs", responseCode, ErrorCodes.UNAUTHORIZED_TYPE);
                    } else {
                        this.callback.onError3("get_logs", responseCode, ErrorCodes.DEFAULT_ERROR);
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                this.callback.onError3("get_logs", -1, ErrorCodes.TIMEOUT_ERROR);
            } catch (IOException e2) {
                String message = e2.getMessage();
                if (message != null && message.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                    // Reported and returned as 401 so caller and callback agree.
                    responseCode = 401;
                    this.callback.onError3("get_logs", 401, ErrorCodes.UNAUTHORIZED_TYPE);
                } else {
                    e2.printStackTrace();
                    this.callback.onError3("get_logs", -1, ErrorCodes.IO_ERROR);
                }
            } catch (JSONException e3) {
                e3.printStackTrace();
                this.callback.onError3("get_logs", -1, ErrorCodes.DEFAULT_ERROR);
            }
            return responseCode;
        } finally {
            if (this.connection != null) {
                try {
                    // Disconnect failures are only printed, keeping the status code as the result.
                    this.connection.disconnect();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
        }
    }
}
