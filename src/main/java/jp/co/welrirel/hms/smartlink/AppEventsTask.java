/*
 * Sends one JSON payload over an already prepared HTTP connection and reports the outcome to an
 * ApiCallback under the tag "appevents". execute writes the body, asks the enclosing
 * SmartLinkClient for the status through getResponseCodeSafely, parses a 201 reply as JSON for
 * onComplete, and turns other statuses and exceptions into onError3 calls. The connection serves a
 * single exchange and is disconnected in the finally block on every path.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class AppEventsTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient.ApiCallback callback;
    final JSONObject body;
    final HttpURLConnection connection;
    final SmartLinkClient client;

    AppEventsTask(SmartLinkClient toValue, HttpURLConnection connection, JSONObject body, SmartLinkClient.ApiCallback callback) {
        // ApiRequest is an inner class of SmartLinkClient, so its constructor needs this enclosing
        // instance.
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
                // The body is written and the writer closed before the status is read, because
                // asking HttpURLConnection for the response code sends the request. The writer
                // uses the platform default charset.
                OutputStreamWriter wr = new OutputStreamWriter(this.connection.getOutputStream());
                wr.write(this.body.toString());
                wr.close();
                responseCode = this.client.getResponseCodeSafely(this.connection, this.callback, "appevents", ErrorCodes.DEFAULT_ERROR);
                // -3: the failure has already been reported to the callback
                if (responseCode != -3) {
                    // This endpoint counts only 201 as success; every other status, including 200,
                    // goes to onError3.
                    if (responseCode == 201) {
                        JSONObject body = new JSONObject(this.client.readResponseBody(this.connection, false));
                        this.callback.onComplete("appevents", body);
                    } else if (responseCode == ErrorCodes.UNAUTHORIZED_CODE) {
                        this.callback.onError3("appevents", responseCode, ErrorCodes.UNAUTHORIZED_TYPE);
                    } else {
                        this.callback.onError3("appevents", responseCode, ErrorCodes.DEFAULT_ERROR);
                    }
                }
            } catch (SocketTimeoutException e) {
                // This handler must precede the IOException one, since SocketTimeoutException is
                // its subclass and the compiler rejects the reverse order.
                e.printStackTrace();
                this.callback.onError3("appevents", -1, ErrorCodes.TIMEOUT_ERROR);
            } catch (IOException e2) {
                String message = e2.getMessage();
                if (message != null && message.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                    // An unauthorized reply can surface only as an IOException message, so 401 is
                    // set here to make the returned value match the reported error.
                    responseCode = 401;
                    this.callback.onError3("appevents", 401, ErrorCodes.UNAUTHORIZED_TYPE);
                } else {
                    e2.printStackTrace();
                    this.callback.onError3("appevents", -1, ErrorCodes.IO_ERROR);
                }
            } catch (JSONException e3) {
                e3.printStackTrace();
                this.callback.onError3("appevents", -1, ErrorCodes.DEFAULT_ERROR);
            }
            return responseCode;
        } finally {
            if (this.connection != null) {
                try {
                    // Disconnect errors are swallowed so they cannot replace the value already
                    // chosen by the return.
                    this.connection.disconnect();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
        }
    }
}
