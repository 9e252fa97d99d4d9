/*
 * Fetches the terminal settings as JSON and passes the parsed object to the callback. suffixUrl is
 * declared before the try so that every callback, including those from the catch blocks, uses the
 * same setting/terminal_GET tag. On 200 the body is read with settingApi.readResponseBody, parsed,
 * and stored in settingApi.responseBody, which is then given to onComplete. Other statuses and
 * exceptions go to onError3, and settingApi.connection is disconnected in finally whatever
 * happens.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class TerminalFetchTask extends HttpApiClient.ApiRequest {

    final SettingApi settingApi;
    final HttpApiClient.ResponseCallback callback;

    TerminalFetchTask(final SettingApi settingApi, final HttpApiClient.ResponseCallback callback) {
        settingApi.super();
        this.settingApi = settingApi;
        this.callback = callback;
    }

    @Override
    public int execute() {
        // The callback receives this _GET tag as its first argument, not the setting/terminal tag
        // that TerminalUpdateTask uses.
        String suffixUrl = "setting/terminal_GET";
        int responseCode = 0;
        try {
            responseCode = settingApi.getResponseCodeSafely(
                    settingApi.connection,
                    callback,
                    suffixUrl,
                    ErrorCodes.UNKNOWN_ERROR);
            // A -3 returns at once with no callback call from this method, and finally still
            // disconnects.
            if (responseCode == -3) return responseCode;

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String result = settingApi.readResponseBody(settingApi.connection, false);
                // A body that is not valid JSON lands in the JSONException catch: the callback
                // gets -1, but execute returns 200.
                settingApi.responseBody = new JSONObject(result);
                callback.onComplete(suffixUrl, settingApi.responseBody);
            } else if (responseCode == ErrorCodes.ERROR_AUTH_CODE) {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.UNKNOWN_ERROR);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3(suffixUrl, -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ex) {
            String error = ex.getMessage();
            if ((error != null) && error.contains(ErrorCodes.AUTH_FAILURE_MARKER)) {
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                callback.onError3(suffixUrl, responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else {
                ex.printStackTrace();
                callback.onError3(suffixUrl, -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3(suffixUrl, -1, ErrorCodes.UNKNOWN_ERROR);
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
