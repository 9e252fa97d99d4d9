/*
 * Posts a JSON payload under the tag "enquete" and reports the result to an ApiCallback. After
 * writing the body it reads the status via getResponseCodeSafely. A 200 reply goes to onComplete
 * without reading or parsing the response body, which is why this task has no JSON error handling.
 * Other statuses and exceptions become onError3 calls, and the connection is disconnected in the
 * finally block.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class EnqueteTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient.ApiCallback callback;
    final JSONObject body;
    final HttpURLConnection connection;
    final SmartLinkClient client;

    EnqueteTask(SmartLinkClient toValue, HttpURLConnection connection, JSONObject body, SmartLinkClient.ApiCallback callback) {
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
                // The writer must be closed before the status is read, since fetching the response
                // code sends the request.
                OutputStreamWriter wr = new OutputStreamWriter(this.connection.getOutputStream());
                wr.write(this.body.toString());
                wr.close();
                responseCode = this.client.getResponseCodeSafely(this.connection, this.callback, "enquete", ErrorCodes.DEFAULT_ERROR);
                // -3: the failure has already been reported to the callback
                if (responseCode != -3) {
                    if (responseCode == 200) {
                        // Callers receive a null body for this tag on success.
                        this.callback.onComplete("enquete", null);
                    } else if (responseCode == ErrorCodes.UNAUTHORIZED_CODE) {
                        this.callback.onError3("enquete", responseCode, ErrorCodes.UNAUTHORIZED_TYPE);
                    } else {
                        this.callback.onError3("enquete", responseCode, ErrorCodes.DEFAULT_ERROR);
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // -1 stands for no HTTP status; execute returns 0 if the timeout hit during the
                // write.
                this.callback.onError3("enquete", -1, ErrorCodes.TIMEOUT_ERROR);
            } catch (IOException e2) {
                String message = e2.getMessage();
                if (message != null && message.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                    // Reported and returned as 401 so caller and callback agree.
                    responseCode = 401;
                    this.callback.onError3("enquete", 401, ErrorCodes.UNAUTHORIZED_TYPE);
                } else {
                    e2.printStackTrace();
                    this.callback.onError3("enquete", -1, ErrorCodes.IO_ERROR);
                }
            }
            return responseCode;
        } finally {
            if (this.connection != null) {
                try {
                    this.connection.disconnect();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }
}
