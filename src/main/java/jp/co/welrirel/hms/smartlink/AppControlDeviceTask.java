/*
 * Sends a JSON body over a prepared connection and reports the result to an ApiCallback under the
 * tag "appcontroldevice_" plus endpointSuffix. execute writes the body and reads the status
 * through the client's getResponseCodeSafely. On 201 it parses the text from readResponseBody and
 * calls onComplete; other statuses and caught failures go to onError3. The finally block
 * disconnects the connection, so each task runs once.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class AppControlDeviceTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient client;
    final HttpURLConnection httpConnection;
    final JSONObject requestBody;
    final SmartLinkClient.ApiCallback callback;
    final String endpointSuffix;

    AppControlDeviceTask(SmartLinkClient outer, HttpURLConnection httpConnection, JSONObject requestBody, SmartLinkClient.ApiCallback callback, String endpointSuffix) {
        // ApiRequest is an inner class of SmartLinkClient, so its constructor must be bound to
        // outer.
        outer.super();
        this.client = outer;
        this.httpConnection = httpConnection;
        this.requestBody = requestBody;
        this.callback = callback;
        this.endpointSuffix = endpointSuffix;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            try {
                // The writer is closed before the status is requested, since HttpURLConnection
                // refuses further output once the response is being read.
                OutputStreamWriter wr = new OutputStreamWriter(httpConnection.getOutputStream());
                wr.write(requestBody.toString());
                wr.close();

                responseCode = client.getResponseCodeSafely(httpConnection, callback, "appcontroldevice_" + endpointSuffix, ErrorCodes.GENERAL_ERROR_MESSAGE);

                // -3: the request was aborted
                if (responseCode == -3) {
                    // Returning here still runs the finally block, so the connection is
                    // disconnected, and this method itself calls no callback.
                    return responseCode;
                }

                if (responseCode == 201) {
                    String response = client.readResponseBody(httpConnection, false);
                    JSONObject apiResponse = new JSONObject(response);
                    callback.onComplete("appcontroldevice_" + endpointSuffix, apiResponse);
                } else if (responseCode == ErrorCodes.REGISTRATION_ERROR_STATUS) {
                    callback.onError3("appcontroldevice_" + endpointSuffix, responseCode, ErrorCodes.REGISTRATION_ERROR_MESSAGE);
                } else if (responseCode == ErrorCodes.UNAUTHORIZED_STATUS) {
                    callback.onError3("appcontroldevice_" + endpointSuffix, responseCode, ErrorCodes.UNAUTHORIZED_MESSAGE);
                } else {
                    // Any other status, 200 included, goes out as a general error carrying that
                    // status.
                    callback.onError3("appcontroldevice_" + endpointSuffix, responseCode, ErrorCodes.GENERAL_ERROR_MESSAGE);
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                callback.onError3("appcontroldevice_" + endpointSuffix, -1, ErrorCodes.TIMEOUT_MESSAGE);
            } catch (IOException e) {
                String msg = e.getMessage();
                if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
                    callback.onError3("appcontroldevice_" + endpointSuffix, 401, ErrorCodes.UNAUTHORIZED_MESSAGE);
                    // Only this path changes the return value. The other error paths report -1 but
                    // return the earlier responseCode, for example 201 when the body fails to
                    // parse.
                    responseCode = 401;
                } else {
                    e.printStackTrace();
                    callback.onError3("appcontroldevice_" + endpointSuffix, -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError3("appcontroldevice_" + endpointSuffix, -1, ErrorCodes.GENERAL_ERROR_MESSAGE);
            }
        } finally {
            if (httpConnection != null) {
                try {
                    httpConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return responseCode;
    }
}
