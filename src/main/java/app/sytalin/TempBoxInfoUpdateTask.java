/*
 * Posts settingApi.requestBody to setting/tempBoxInfo and tells the callback whether it was
 * accepted. execute writes and closes the body, then reads the status through
 * settingApi.getResponseCodeSafely. Success here is 201 Created rather than 200, and
 * ErrorCodes.TEMP_BOX_CODE is also reported through onComplete. The auth code and any other status
 * go to onError3. The shared connection is disconnected in finally on every path.
 */
package app.sytalin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;

class TempBoxInfoUpdateTask extends HttpApiClient.ApiRequest {

    final SettingApi settingApi;
    final HttpApiClient.ResponseCallback callback;

    TempBoxInfoUpdateTask(final SettingApi settingApi, final HttpApiClient.ResponseCallback callback) {
        settingApi.super();
        this.settingApi = settingApi;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            OutputStreamWriter out = new OutputStreamWriter(settingApi.connection.getOutputStream());
            out.write(settingApi.requestBody.toString());
            // Closing flushes the body, which must be fully written before the status is
            // requested.
            out.close();
            String suffixUrl = "setting/tempBoxInfo";
            responseCode = settingApi.getResponseCodeSafely(settingApi.connection, callback, suffixUrl, ErrorCodes.UNKNOWN_ERROR);
            // A -3 is returned with no callback call from here, and finally still runs.
            if (responseCode == -3) return responseCode;
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                callback.onComplete(suffixUrl, null);
            } else if (responseCode == ErrorCodes.ERROR_AUTH_CODE) {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else if (responseCode == ErrorCodes.TEMP_BOX_CODE) {
                // This status is treated as success, so the caller sees onComplete with a null
                // payload just as for 201.
                callback.onComplete(suffixUrl, null);
            } else {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.UNKNOWN_ERROR);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("setting/tempBoxInfo", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ex) {
            String error = ex.getMessage();
            if ((error != null) && error.contains(ErrorCodes.AUTH_FAILURE_MARKER)) {
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                callback.onError3("setting/tempBoxInfo", responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else {
                ex.printStackTrace();
                callback.onError3("setting/tempBoxInfo", -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
            }
        } finally {
            if (settingApi.connection != null) {
                try {
                    settingApi.connection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return responseCode;
    }
}
