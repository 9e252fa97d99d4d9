/*
 * Posts a JSON body for the "terminals" call and reports the outcome through the ApiCallback, also
 * recording an FCM token registration when one was supplied. execute writes the body, reads the
 * status through the owning SmartLinkClient, and on 201 Created parses the body read by the client
 * for onComplete before saving the registered flag in PrefStore. An unauthorized status maps to
 * ERROR_UNAUTHORIZED and others to ERROR_REQUEST_FAILED. Timeouts, I/O failures and unparsable
 * JSON report code -1, and the connection is always disconnected.
 */
package jp.co.welrirel.hms.smartlink;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

class TerminalsRequest extends SmartLinkClient.ApiRequest {

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final JSONObject body;
    private final SmartLinkClient.ApiCallback callback;
    /* FCM token; when set, its registration is recorded on success */
    private final String fcmToken;

    TerminalsRequest(SmartLinkClient client,
                     HttpURLConnection connection,
                     JSONObject body,
                     SmartLinkClient.ApiCallback callback,
                     String fcmToken) {
        // The qualified super call is required because ApiRequest is an inner class of
        // SmartLinkClient.
        client.super();
        this.client = client;
        this.connection = connection;
        this.body = body;
        this.callback = callback;
        this.fcmToken = fcmToken;
    }

    @Override
    public int execute() {
        int result = 0;
        try {
            // Send params by JSON format
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
            osw.write(body.toString());
            // Closing flushes the body before the status is read, after which HttpURLConnection
            // accepts no more output.
            osw.close();
            result = client.getResponseCodeSafely(connection, callback, "terminals", ErrorCodes.ERROR_REQUEST_FAILED);

            if (result == -3) {
                // -3 ends the request without a callback here
                return result;
            }
            // Only 201 counts as success; for example a 200 reply is reported as
            // ERROR_REQUEST_FAILED with code 200, and no token flag is saved.
            if (result == HttpURLConnection.HTTP_CREATED) {
                JSONObject json = new JSONObject(
                    client.readResponseBody(connection, false));
                // onComplete runs before the token flag is saved, so if the callback throws, the
                // flag stays unset.
                callback.onComplete("terminals", json);
                // Both null and an empty token skip the flag; for example, passing "" still
                // completes the request but records nothing.
                if (fcmToken != null && !TextUtils.isEmpty(fcmToken)) {
                    if (Logger.debugEnabled) {
                        Logger.debug(client.getClass(),
                            "Success to register FCM token in terminals");
                    }
                    // The flag is saved only after a 201 whose body parsed, so any error path
                    // leaves it untouched.
                    PrefStore.saveFcmTokenRegistered(AppModel.getInstance(), true);
                }
            } else {
                if (result == ErrorCodes.STATUS_UNAUTHORIZED) {
                    callback.onError3("terminals", result,
                        ErrorCodes.ERROR_UNAUTHORIZED);
                } else {
                    callback.onError3("terminals", result, ErrorCodes.ERROR_REQUEST_FAILED);
                }
            }
        } catch (SocketTimeoutException e) {
            // Caught before IOException, its superclass, so timeouts are reported as
            // ERROR_TIMEOUT.
            e.printStackTrace();
            callback.onError3("terminals", -1,
                ErrorCodes.ERROR_TIMEOUT);
        } catch (IOException e) {
            // An IOException whose message contains UNAUTHORIZED_MESSAGE counts as unauthorized,
            // with 401 used both as the code and as the result.
            if (e.getMessage() != null
                && e.getMessage().contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                result = 401;
                callback.onError3("terminals", 401,
                    ErrorCodes.ERROR_UNAUTHORIZED);
            } else {
                e.printStackTrace();
                callback.onError3("terminals", -1, ErrorCodes.ERROR_NETWORK);
            }
        } catch (JSONException e) {
            // Unparsable JSON is reported with code -1, and then neither onComplete nor the token
            // flag happens.
            e.printStackTrace();
            callback.onError3("terminals", -1, ErrorCodes.ERROR_REQUEST_FAILED);
        } finally {
            // Runs even on the -3 return, so the connection is always released.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Returns the status read, 401 for the message case, or 0 if the request failed before any
        // status.
        return result;
    }
}
