/*
 * Writes settingApi.requestBody to setting/terminal and reports through the callback whether the
 * server answered 200. execute must write and close the body before it asks
 * settingApi.getResponseCodeSafely for the status. It then maps 200 to onComplete with a null
 * payload, the auth code to onError3 with the auth message, and any other status to onError3 as
 * unknown. Timeouts and other IO failures report -1, an auth-marker message reports 401, and the
 * shared connection is disconnected in finally.
 */
package app.sytalin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;

class TerminalUpdateTask extends HttpApiClient.ApiRequest {

    final SettingApi settingApi;
    final HttpApiClient.ResponseCallback callback;

    TerminalUpdateTask(final SettingApi settingApi, final HttpApiClient.ResponseCallback callback) {
        // ApiRequest is an inner class, so settingApi is passed as its enclosing instance.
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
            // Closing flushes the body, which must be fully written before getResponseCodeSafely reads
            // the status.
            out.close();
            String suffixUrl = "setting/terminal";
            responseCode = settingApi.getResponseCodeSafely(
                    settingApi.connection,
                    callback,
                    suffixUrl,
                    ErrorCodes.UNKNOWN_ERROR);
            // A -3 goes straight back to the caller without a callback call here.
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
            callback.onError3("setting/terminal", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ex) {
            String error = ex.getMessage();
            if ((error != null) && error.contains(ErrorCodes.AUTH_FAILURE_MARKER)) {
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                callback.onError3("setting/terminal", responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else {
                ex.printStackTrace();
                callback.onError3("setting/terminal", -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
            }
        } finally {
            // The null check covers a connection that was never set on settingApi. A failing
            // disconnect is only printed, so it cannot replace the returned status.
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
