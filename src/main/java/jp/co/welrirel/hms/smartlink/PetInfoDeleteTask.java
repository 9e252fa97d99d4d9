/*
 * Issues a request that carries no body over a prepared connection and reports to an ApiCallback
 * under the tag "pet_info_delete". Success is 204, reported through onComplete with a null payload
 * since nothing is read. Other statuses and caught failures go to onError3, and the connection is
 * disconnected in finally.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;

class PetInfoDeleteTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient client;
    final HttpURLConnection httpConnection;
    final SmartLinkClient.ApiCallback callback;

    PetInfoDeleteTask(SmartLinkClient outer, HttpURLConnection httpConnection, SmartLinkClient.ApiCallback callback) {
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
                // No output is written, so the status is requested directly, and any request
                // method and headers have to be set on the connection before this call.
                responseCode = client.getResponseCodeSafely(httpConnection, callback, "pet_info_delete", ErrorCodes.GENERAL_ERROR_MESSAGE);

                // -3: the request was aborted
                if (responseCode == -3) {
                    return responseCode;
                }

                if (responseCode == 204) {
                    // 204 No Content - Success
                    callback.onComplete("pet_info_delete", null);
                } else if (responseCode == ErrorCodes.UNAUTHORIZED_STATUS) {
                    callback.onError3("pet_info_delete", responseCode, ErrorCodes.UNAUTHORIZED_MESSAGE);
                } else {
                    // Every status other than 204 and the unauthorized status, a 200 included, is
                    // reported as a general error.
                    callback.onError3("pet_info_delete", responseCode, ErrorCodes.GENERAL_ERROR_MESSAGE);
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                callback.onError3("pet_info_delete", -1, ErrorCodes.TIMEOUT_MESSAGE);
            } catch (IOException e) {
                String msg = e.getMessage();
                if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
                    callback.onError3("pet_info_delete", 401, ErrorCodes.UNAUTHORIZED_MESSAGE);
                    // A null message skips this check, so such an IOException is reported as a
                    // network error with -1.
                    responseCode = 401;
                } else {
                    e.printStackTrace();
                    callback.onError3("pet_info_delete", -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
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
