/*
 * Sends the terminal_update JSON body over a caller-prepared connection, reads the status via
 * getResponseCodeSafely and reports the outcome to the callback under that name. On 200 it parses
 * the reply for onComplete and, when an FCM token was supplied, records in PrefStore that the
 * token is registered. Errors map to onError3 codes, and the finally block disconnects on every
 * exit, including the early -3 return.
 */
package jp.co.welrirel.hms.smartlink;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Logger;
import smartlink.appliance.ErrorCodes;

class TerminalUpdateTask extends SmartLinkClient.ApiRequest {
    TerminalUpdateTask(SmartLinkClient client, HttpURLConnection connection, JSONObject body, SmartLinkClient.ApiCallback callback, String fcmToken) {
        // Binds client as the enclosing instance of the inner ApiRequest superclass.
        client.super();
        this.client = client;
        this.connection = connection;
        this.body = body;
        this.callback = callback;
        // May be null or empty; in that case a success leaves the registered flag untouched.
        this.fcmToken = fcmToken;
    }

    @Override
    public int execute() {
        int statusCode = 0;

        try {
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(body.toString());
            wr.close();
            statusCode = client.getResponseCodeSafely(connection, callback,
                    "terminal_update", ErrorCodes.GENERIC_ERROR);
            // -3: return without notifying the callback
            if (statusCode == -3) {
                return statusCode;
            }
            if (statusCode == 200) {
                // A malformed reply throws JSONException before onComplete, so neither the success
                // callback nor the saved flag happens, and the callback gets -1 with
                // GENERIC_ERROR.
                JSONObject response = new JSONObject(client.readResponseBody(connection, false));
                callback.onComplete("terminal_update", response);
                if ((fcmToken != null) && !TextUtils.isEmpty(fcmToken)) {
                    if (Logger.debugEnabled) {
                        Logger.debug(client.getClass(), "Success to register FCM token in terminal_update");
                    }
                    // This is saved only after onComplete returns, so a runtime exception thrown
                    // by the callback skips it.
                    PrefStore.saveFcmTokenRegistered(AppModel.getInstance(), true);
                }
            } else if (statusCode == ErrorCodes.AUTH_ERROR_STATUS) {
                callback.onError3("terminal_update", statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                callback.onError3("terminal_update", statusCode, ErrorCodes.GENERIC_ERROR);
            }
        } catch (SocketTimeoutException e) {
            // Precedes the IOException catch because SocketTimeoutException is its subclass.
            e.printStackTrace();
            callback.onError3("terminal_update", -1, ErrorCodes.TIMEOUT_ERROR);
        } catch (IOException e) {
            String errorResponse = e.getMessage();
            if ((errorResponse != null) && (errorResponse.contains(ErrorCodes.AUTH_ERROR_MESSAGE))) {
                // An auth marker in the message means the failure is reported and returned as 401.
                statusCode = 401;
                callback.onError3("terminal_update", statusCode, ErrorCodes.AUTH_ERROR);
            } else {
                e.printStackTrace();
                // The callback gets -1, while execute returns 0 unless a status had already been
                // read.
                callback.onError3("terminal_update", -1, ErrorCodes.CONNECTION_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("terminal_update", -1, ErrorCodes.GENERIC_ERROR);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return statusCode;
    }

    final SmartLinkClient client;
    final HttpURLConnection connection;
    final JSONObject body;
    final SmartLinkClient.ApiCallback callback;
    final String fcmToken;
}
