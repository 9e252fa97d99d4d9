/*
 * Reads an appliance resource over a prepared HTTP connection and reports to an ApiCallback under
 * the tag "appliance_get". Status lookup goes through getResponseCodeSafely on the enclosing
 * SmartLinkClient. A 200 reply is parsed as JSON and handed to onComplete, while other statuses
 * and exceptions become onError3 calls. The connection is disconnected in the finally block after
 * the status code is returned.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class ApplianceGetTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient.ApiCallback callback;
    final HttpURLConnection connection;
    final SmartLinkClient client;

    ApplianceGetTask(SmartLinkClient toValue, HttpURLConnection connection, SmartLinkClient.ApiCallback callback) {
        // The superclass is an inner class of SmartLinkClient and needs this enclosing instance.
        toValue.super();
        this.client = toValue;
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            try {
                // Nothing is written first, so this call is what sends the request.
                responseCode = this.client.getResponseCodeSafely(this.connection, this.callback, "appliance_get", ErrorCodes.DEFAULT_ERROR);
                // -3: the failure has already been reported to the callback
                if (responseCode != -3) {
                    if (responseCode == 200) {
                        JSONObject body = new JSONObject(this.client.readResponseBody(this.connection, false));
                        this.callback.onComplete("appliance_get", body);
                    } else if (responseCode == ErrorCodes.UNAUTHORIZED_CODE) {
                        this.callback.onError3("appliance_get", responseCode, ErrorCodes.UNAUTHORIZED_TYPE);
                    } else {
                        this.callback.onError3("appliance_get", responseCode, ErrorCodes.DEFAULT_ERROR);
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                this.callback.onError3("appliance_get", -1, ErrorCodes.TIMEOUT_ERROR);
            } catch (IOException e2) {
                String message = e2.getMessage();
                if (message != null && message.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                    // Mapping the unauthorized message to 401 lets the return value agree with the
                    // error passed to the callback.
                    responseCode = 401;
                    this.callback.onError3("appliance_get", 401, ErrorCodes.UNAUTHORIZED_TYPE);
                } else {
                    e2.printStackTrace();
                    this.callback.onError3("appliance_get", -1, ErrorCodes.IO_ERROR);
                }
            } catch (JSONException e3) {
                e3.printStackTrace();
                // Reached when a 200 body is not valid JSON; the callback gets -1 while execute
                // still returns the 200 assigned earlier.
                this.callback.onError3("appliance_get", -1, ErrorCodes.DEFAULT_ERROR);
            }
            return responseCode;
        } finally {
            if (this.connection != null) {
                try {
                    // Failures here are only printed, leaving the computed return value in place.
                    this.connection.disconnect();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
        }
    }
}
