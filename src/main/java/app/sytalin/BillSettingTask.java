/*
 * Fetches the bill setting resource over the SettingApi's prepared connection and reports the
 * outcome through a ResponseCallback under the "setting/billSetting_GET" key. execute reads the
 * status first and parses a JSON body only on 200, storing it in the SettingApi's shared
 * responseBody field. Timeouts, I/O failures and parse failures become onError3 calls. The finally
 * block disconnects the connection whenever it is non-null.
 */
package app.sytalin;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class BillSettingTask extends HttpApiClient.ApiRequest {
    final SettingApi outer;
    final HttpApiClient.ResponseCallback callback;

    BillSettingTask(SettingApi settingApi, HttpApiClient.ResponseCallback responseCallback) {
        // ApiRequest is an inner class of HttpApiClient, so the SettingApi passed in becomes this
        // request's enclosing instance.
        settingApi.super();
        outer = settingApi;
        callback = responseCallback;
    }

    @Override
    public int execute() {
        int i = 0;
        try {
            HttpApiClient client = outer;
            i = client.getResponseCodeSafely(client.connection, callback, "setting/billSetting_GET", ErrorCodes.DEFAULT_MESSAGE);
            // No callback is made here on -3, but the return still runs the finally block, so the
            // connection is still disconnected.
            if (i == -3) {
                return i;
            }
            if (i == 200) {
                outer.responseBody = new JSONObject(outer.readResponseBody(outer.connection, false));
                callback.onComplete("setting/billSetting_GET", outer.responseBody);
            } else if (i == ErrorCodes.SPECIAL_CODE) {
                callback.onError3("setting/billSetting_GET", i, ErrorCodes.SPECIAL_MESSAGE);
            } else {
                callback.onError3("setting/billSetting_GET", i, ErrorCodes.DEFAULT_MESSAGE);
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            // The callback gets -1, but the method returns whatever i held when the timeout hit,
            // which is 0 if it came before the status was read.
            callback.onError3("setting/billSetting_GET", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ioe) {
            String exceptionMsg = ioe.getMessage();
            if (exceptionMsg != null && exceptionMsg.contains(ErrorCodes.UNAUTHORIZED_TEXT)) {
                i = 401;
                callback.onError3("setting/billSetting_GET", i, ErrorCodes.SPECIAL_MESSAGE);
            } else {
                ioe.printStackTrace();
                callback.onError3("setting/billSetting_GET", -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            callback.onError3("setting/billSetting_GET", -1, ErrorCodes.DEFAULT_MESSAGE);
        } finally {
            if (outer.connection != null) {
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
