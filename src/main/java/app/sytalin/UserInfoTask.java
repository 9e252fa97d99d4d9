/*
 * Fetches user info over the SettingApi's connection and reports it through a ResponseCallback
 * under "setting/userInfo". Only a 200 response is read and parsed into the SettingApi's shared
 * responseBody field before onComplete is called. Other statuses and every caught failure become
 * onError3 calls, and the finally block disconnects the connection.
 */
package app.sytalin;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class UserInfoTask extends HttpApiClient.ApiRequest {
    final SettingApi outer;
    final HttpApiClient.ResponseCallback callback;

    UserInfoTask(SettingApi settingApi, HttpApiClient.ResponseCallback responseCallback) {
        settingApi.super();
        outer = settingApi;
        callback = responseCallback;
    }

    @Override
    public int execute() {
        int i = 0;
        try {
            HttpApiClient client = outer;
            i = client.getResponseCodeSafely(client.connection, callback, "setting/userInfo", ErrorCodes.DEFAULT_MESSAGE);
            // No callback is invoked here for -3, and the early return still passes through
            // finally.
            if(i == -3) {
                return i;
            }

            if(i == 200) {
                outer.responseBody = new JSONObject(outer.readResponseBody(outer.connection, false));
                callback.onComplete("setting/userInfo", outer.responseBody);
            } else if(i == ErrorCodes.SPECIAL_CODE) {
                callback.onError3("setting/userInfo", i, ErrorCodes.SPECIAL_MESSAGE);
            } else {
                callback.onError3("setting/userInfo", i, ErrorCodes.DEFAULT_MESSAGE);
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            callback.onError3("setting/userInfo", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ioe) {
            // An unauthorized failure that surfaces as an IOException is recognized by its message
            // text, reported like the special status, and returned as 401.
            String exceptionMsg = ioe.getMessage();
            if (exceptionMsg != null && exceptionMsg.contains(ErrorCodes.UNAUTHORIZED_TEXT)) {
                i = 401;
                callback.onError3("setting/userInfo", i, ErrorCodes.SPECIAL_MESSAGE);
            } else {
                ioe.printStackTrace();
                callback.onError3("setting/userInfo", -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            callback.onError3("setting/userInfo", -1, ErrorCodes.DEFAULT_MESSAGE);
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
