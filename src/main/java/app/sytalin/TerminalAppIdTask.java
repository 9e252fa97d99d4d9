/*
 * Fetches the terminal app id over the SettingApi's connection and reports it through a
 * ResponseCallback under "setting/terminalAppId/". A 200 body is parsed into the shared
 * responseBody field and passed to onComplete. Any other status, timeout, I/O failure or JSON
 * failure becomes an onError3 call. Afterwards the connection is disconnected whenever it is
 * non-null.
 */
package app.sytalin;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class TerminalAppIdTask extends HttpApiClient.ApiRequest {
    final SettingApi outer;
    final HttpApiClient.ResponseCallback callback;

    TerminalAppIdTask(SettingApi settingApi, HttpApiClient.ResponseCallback responseCallback) {
        // Binds this inner ApiRequest to the given SettingApi as its enclosing instance.
        settingApi.super();
        outer = settingApi;
        callback = responseCallback;
    }

    @Override
    public int execute() {
        int i = 0;
        try {
            HttpApiClient client = outer;
            i = client.getResponseCodeSafely(client.connection, callback, "setting/terminalAppId/", ErrorCodes.DEFAULT_MESSAGE);
            if(i == -3) {
                return i;
            }

            if(i == 200) {
                outer.responseBody = new JSONObject(outer.readResponseBody(outer.connection, false));
                callback.onComplete("setting/terminalAppId/", outer.responseBody);
            } else if(i == ErrorCodes.SPECIAL_CODE) {
                callback.onError3("setting/terminalAppId/", i, ErrorCodes.DEFAULT_MESSAGE);
            } else {
                callback.onError3("setting/terminalAppId/", i, ErrorCodes.DEFAULT_MESSAGE);
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            callback.onError3("setting/terminalAppId/", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ioe) {
            String exceptionMsg = ioe.getMessage();
            // A 401 detected from the exception text is also reported with the default message,
            // and 401 is returned.
            if (exceptionMsg != null && exceptionMsg.contains(ErrorCodes.UNAUTHORIZED_TEXT)) {
                i = 401;
                callback.onError3("setting/terminalAppId/", i, ErrorCodes.DEFAULT_MESSAGE);
            } else {
                ioe.printStackTrace();
                callback.onError3("setting/terminalAppId/", -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            callback.onError3("setting/terminalAppId/", -1, ErrorCodes.DEFAULT_MESSAGE);
        } finally {
            if(outer.connection != null) {
                try {
                    outer.connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return i;
    }
}
