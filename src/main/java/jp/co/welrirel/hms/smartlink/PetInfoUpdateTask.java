/*
 * Sends a JSON body over a prepared connection and reports to an ApiCallback under the tag
 * "pet_info_update". Success is 200, reported through onComplete with a null payload because the
 * response body is never read. Other statuses and caught failures go to onError3, and finally
 * disconnects the connection.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class PetInfoUpdateTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient client;
    final HttpURLConnection httpConnection;
    final JSONObject requestBody;
    final SmartLinkClient.ApiCallback callback;

    PetInfoUpdateTask(SmartLinkClient outer, HttpURLConnection httpConnection, JSONObject requestBody, SmartLinkClient.ApiCallback callback) {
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
                // A failure while opening or writing the output stream lands in the IOException
                // handlers below, so it is reported like any failed exchange.
                OutputStreamWriter wr = new OutputStreamWriter(httpConnection.getOutputStream());
                wr.write(requestBody.toString());
                wr.close();

                responseCode = client.getResponseCodeSafely(httpConnection, callback, "pet_info_update", ErrorCodes.GENERAL_ERROR_MESSAGE);

                // -3: the request was aborted
                if (responseCode == -3) {
                    return responseCode;
                }

                if (responseCode == 200) {
                    // 200 OK - Success
                    callback.onComplete("pet_info_update", null);
                } else if (responseCode == ErrorCodes.UNAUTHORIZED_STATUS) {
                    callback.onError3("pet_info_update", responseCode, ErrorCodes.UNAUTHORIZED_MESSAGE);
                } else {
                    // Unlike the create task, 201 is not success here and is reported as a general
                    // error with that status.
                    callback.onError3("pet_info_update", responseCode, ErrorCodes.GENERAL_ERROR_MESSAGE);
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                callback.onError3("pet_info_update", -1, ErrorCodes.TIMEOUT_MESSAGE);
            } catch (IOException e) {
                // No JSONException handler is needed because the response is never parsed. This
                // branch turns an exception message containing the unauthorized marker into a
                // reported and returned 401.
                String msg = e.getMessage();
                if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
                    callback.onError3("pet_info_update", 401, ErrorCodes.UNAUTHORIZED_MESSAGE);
                    responseCode = 401;
                } else {
                    e.printStackTrace();
                    callback.onError3("pet_info_update", -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
                }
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
