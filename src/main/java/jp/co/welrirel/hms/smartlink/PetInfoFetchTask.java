/*
 * Fetches a JSON object over a prepared connection without sending a body and reports to an
 * ApiCallback under the tag "pet_info_get". On 200 it reads the text through the client's
 * readResponseBody and passes the parsed JSONObject to onComplete. Other statuses and caught
 * failures go to onError3, and the connection is disconnected in finally.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class PetInfoFetchTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient client;
    final HttpURLConnection httpConnection;
    final SmartLinkClient.ApiCallback callback;

    PetInfoFetchTask(SmartLinkClient outer, HttpURLConnection httpConnection, SmartLinkClient.ApiCallback callback) {
        outer.super();
        this.client = outer;
        this.httpConnection = httpConnection;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            try {
                // With no body to write, this call is what sends the request, so the connection
                // must already be fully configured.
                responseCode = client.getResponseCodeSafely(httpConnection, callback, "pet_info_get", ErrorCodes.GENERAL_ERROR_MESSAGE);

                // -3: the request was aborted
                if (responseCode == -3) {
                    // The finally block still runs on this return, so the connection is
                    // disconnected even though no result is delivered here.
                    return responseCode;
                }

                if (responseCode == 200) {
                    final String response = client.readResponseBody(httpConnection, false);
                    // A non-object body such as a JSON array throws JSONException here and is
                    // reported as a general error with -1, while execute returns 200.
                    final JSONObject responseJson = new JSONObject(response);
                    callback.onComplete("pet_info_get", responseJson);

                } else if (responseCode == ErrorCodes.UNAUTHORIZED_STATUS) {
                    callback.onError3("pet_info_get", responseCode, ErrorCodes.UNAUTHORIZED_MESSAGE);
                } else {
                    callback.onError3("pet_info_get", responseCode, ErrorCodes.GENERAL_ERROR_MESSAGE);
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                callback.onError3("pet_info_get", -1, ErrorCodes.TIMEOUT_MESSAGE);
            } catch (IOException e) {
                String msg = e.getMessage();
                if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
                    callback.onError3("pet_info_get", 401, ErrorCodes.UNAUTHORIZED_MESSAGE);
                    // Only this error path sets the returned value. A timeout or network error
                    // reports -1 but returns whatever status was already read, or 0.
                    responseCode = 401;
                } else {
                    e.printStackTrace();
                    callback.onError3("pet_info_get", -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError3("pet_info_get", -1, ErrorCodes.GENERAL_ERROR_MESSAGE);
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
