/*
 * Sends a JSON body over a prepared connection and reports to an ApiCallback under the tag
 * "pet_info". It writes the body, gets the status from the client's getResponseCodeSafely and on
 * 201 passes the parsed body to onComplete. Otherwise it calls onError3, and it disconnects in
 * finally.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class PetInfoCreateTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient client;
    final HttpURLConnection httpConnection;
    final JSONObject requestBody;
    final SmartLinkClient.ApiCallback callback;

    PetInfoCreateTask(SmartLinkClient outer, HttpURLConnection httpConnection, JSONObject requestBody, SmartLinkClient.ApiCallback callback) {
        outer.super();
        this.client = outer;
        this.httpConnection = httpConnection;
        this.requestBody = requestBody;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            try {
                OutputStreamWriter wr = new OutputStreamWriter(httpConnection.getOutputStream());
                wr.write(requestBody.toString());
                wr.close();

                // The tag passed here is the same one given to every callback below, so a caller
                // can match results to this request.
                responseCode = client.getResponseCodeSafely(httpConnection, callback, "pet_info", ErrorCodes.GENERAL_ERROR_MESSAGE);

                // -3: the request was aborted
                if (responseCode == -3) {
                    return responseCode;
                }

                if (responseCode == 201) {
                    final String response = client.readResponseBody(httpConnection, false);
                    // A body that is not a JSON object throws JSONException, which is reported as
                    // a general error with code -1 while execute still returns 201.
                    final JSONObject responseJson = new JSONObject(response);
                    callback.onComplete("pet_info", responseJson);

                } else if (responseCode == ErrorCodes.REGISTRATION_ERROR_STATUS) {
                    // The registration-error status gets its own message; the fetch, update and
                    // delete tasks have no such branch.
                    callback.onError3("pet_info", responseCode, ErrorCodes.REGISTRATION_ERROR_MESSAGE);
                } else if (responseCode == ErrorCodes.UNAUTHORIZED_STATUS) {
                    callback.onError3("pet_info", responseCode, ErrorCodes.UNAUTHORIZED_MESSAGE);
                } else {
                    callback.onError3("pet_info", responseCode, ErrorCodes.GENERAL_ERROR_MESSAGE);
                }

            } catch (SocketTimeoutException e) {
                // SocketTimeoutException must precede the IOException catch, since Java rejects a
                // catch for a subclass placed after its superclass.
                e.printStackTrace();
                callback.onError3("pet_info", -1, ErrorCodes.TIMEOUT_MESSAGE);
            } catch (IOException e) {
                String msg = e.getMessage();
                // The marker in the exception message is treated as an authorization failure,
                // reported and returned as 401. A null message falls through to the network-error
                // branch.
                if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
                    callback.onError3("pet_info", 401, ErrorCodes.UNAUTHORIZED_MESSAGE);
                    responseCode = 401;
                } else {
                    e.printStackTrace();
                    callback.onError3("pet_info", -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError3("pet_info", -1, ErrorCodes.GENERAL_ERROR_MESSAGE);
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
