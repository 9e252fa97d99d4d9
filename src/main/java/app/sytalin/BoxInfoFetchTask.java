/*
 * Calls setting/boxInfo and reports only whether the call succeeded, without reading the response
 * body. execute gets the status through settingApi.getResponseCodeSafely on the shared
 * settingApi.connection. It routes that status either to onComplete with a null payload or to
 * onError3. Besides the auth code, ErrorCodes.ERROR_CODE_OTHER gets its own message. Exceptions
 * are mapped to -1 or 401 for the callback, and the connection is disconnected in finally.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;

class BoxInfoFetchTask extends HttpApiClient.ApiRequest {

    final SettingApi settingApi;
    final HttpApiClient.ResponseCallback callback;

    BoxInfoFetchTask(final SettingApi settingApi, final HttpApiClient.ResponseCallback callback) {
        // This binds settingApi as the enclosing instance of the inner ApiRequest class.
        settingApi.super();
        this.settingApi = settingApi;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            String suffixUrl = "setting/boxInfo";
            responseCode = settingApi.getResponseCodeSafely(
                    settingApi.connection,
                    callback,
                    suffixUrl,
                    ErrorCodes.UNKNOWN_ERROR);
            // A -3 is returned straight away without any callback call from this method, and
            // finally still disconnects.
            if (responseCode == -3) return responseCode;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                callback.onComplete(suffixUrl, null);
            } else if (responseCode == ErrorCodes.ERROR_AUTH_CODE) {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else if (responseCode == ErrorCodes.ERROR_CODE_OTHER) {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.ERROR_OTHER_MESSAGE);
            } else {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.UNKNOWN_ERROR);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("setting/boxInfo", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ex) {
            String error = ex.getMessage();
            // Only an IOException whose message contains the auth-failure marker is treated as
            // 401. A null message falls through to the generic network error.
            if (error != null && error.contains(ErrorCodes.AUTH_FAILURE_MARKER)) {
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                callback.onError3("setting/boxInfo", responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else {
                ex.printStackTrace();
                callback.onError3("setting/boxInfo", -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
            }
        } finally {
            if (settingApi.connection != null) {
                try {
                    settingApi.connection.disconnect();
                } catch (Exception disconnectError) {
                    disconnectError.printStackTrace();
                }

            }

        }

        // Stays 0 if the exception came before getResponseCodeSafely returned, even though the
        // callback was given -1.
        return responseCode;
    }
}
