/*
 * Fetches box information as JSON from setting/boxInfo and hands the parsed object to the
 * callback. execute reads the status through settingApi.getResponseCodeSafely. Only on 200 does it
 * read the body with settingApi.readResponseBody, parse it, and store the result in
 * settingApi.responseBody before passing that same object to onComplete. Other statuses and all
 * exceptions go to onError3, and settingApi.connection is disconnected in finally on every path.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class BoxInfoFetchJsonTask extends HttpApiClient.ApiRequest {

    final SettingApi settingApi;
    final HttpApiClient.ResponseCallback callback;

    BoxInfoFetchJsonTask(final SettingApi settingApi, final HttpApiClient.ResponseCallback callback) {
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
            // A -3 status returns at once with no callback call here, and the finally block still
            // runs.
            if (responseCode == -3) return responseCode;

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String result = settingApi.readResponseBody(settingApi.connection, false);
                // If parsing fails, the JSONException catch reports -1 to the callback, but
                // execute still returns 200 because responseCode was already set.
                settingApi.responseBody = new JSONObject(result);
                callback.onComplete(suffixUrl, settingApi.responseBody);
            } else if (responseCode == ErrorCodes.ERROR_AUTH_CODE) {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else {
                callback.onError3(suffixUrl, responseCode, ErrorCodes.UNKNOWN_ERROR);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("setting/boxInfo", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ex) {
            String error = ex.getMessage();
            if ((error != null) && error.contains(ErrorCodes.AUTH_FAILURE_MARKER)) {
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                callback.onError3("setting/boxInfo", responseCode, ErrorCodes.ERROR_AUTH_MESSAGE);
            } else {
                ex.printStackTrace();
                callback.onError3("setting/boxInfo", -1, ErrorCodes.NETWORK_ERROR_MESSAGE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("setting/boxInfo", -1, ErrorCodes.UNKNOWN_ERROR);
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
