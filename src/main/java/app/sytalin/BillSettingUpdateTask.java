/*
 * Sends the JSON request body held on the shared SettingApi to setting/billSetting and reports the
 * outcome through the given callback. execute writes settingApi.requestBody to
 * settingApi.connection, asks settingApi.getResponseCodeSafely for the status, and maps that
 * status to onComplete or onError3. The connection and the body must be set on settingApi before
 * execute runs, and the connection is disconnected in finally whatever the outcome. The return
 * value is the status code, or 401 for an auth-marked IOException, or 0 when an exception happened
 * before a status was read.
 */
package app.sytalin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;

class BillSettingUpdateTask extends HttpApiClient.ApiRequest {

    final SettingApi settingApi;
    final HttpApiClient.ResponseCallback callback;

    BillSettingUpdateTask(final SettingApi settingApi, final HttpApiClient.ResponseCallback callback) {
        // This is a qualified superclass call: ApiRequest is an inner class, so settingApi becomes
        // its enclosing instance.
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
            // Closing flushes the written body before getResponseCodeSafely reads the status.
            out.close();
            String suffixUrl = "setting/billSetting";
            responseCode = settingApi.getResponseCodeSafely(
                    settingApi.connection,
                    callback,
                    suffixUrl,
                    ErrorCodes.UNKNOWN_ERROR);
            // A -3 goes back to the caller with no callback call from this method, and the finally
            // block still disconnects.
            if (responseCode == -3) return responseCode;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                callback.onComplete(suffixUrl, null);
            } else if (responseCode == ErrorCodes.ERROR_AUTH_CODE) {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.UNKNOWN_ERROR);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("setting/billSetting", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ex) {
            String error = ex.getMessage();
            if ((error != null) && error.contains(ErrorCodes.AUTH_FAILURE_MARKER)) {
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                callback.onError3("setting/billSetting", responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else {
                ex.printStackTrace();
                callback.onError3("setting/billSetting", -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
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
