/*
 * Sends the login request body held in the SettingApi, then reports the result through a
 * ResponseCallback under "setting/login/". A 200 completes with no body. The special and retry
 * status codes read an error body and derive the message from it. Other outcomes, including
 * timeouts and I/O or JSON failures, end in onError3 calls. The finally block disconnects the
 * connection whenever it is non-null.
 */
package app.sytalin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

class LoginTask extends HttpApiClient.ApiRequest {
    final SettingApi outer;
    final HttpApiClient.ResponseCallback callback;

    LoginTask(SettingApi settingApi, HttpApiClient.ResponseCallback responseCallback) {
        settingApi.super();
        outer = settingApi;
        callback = responseCallback;
    }

    @Override
    public int execute() {
        int i = 0;
        try {
            // The body is written and the writer closed before the status is requested, so the
            // request is complete before the response code is read.
            OutputStreamWriter out = new OutputStreamWriter(outer.connection.getOutputStream());
            out.write(outer.requestBody.toString());
            out.close();
            HttpApiClient client = outer;
            i = client.getResponseCodeSafely(client.connection, callback, "setting/login/", ErrorCodes.DEFAULT_MESSAGE);
            if(i == -3) {
                return i;
            }

            if (Logger.debugEnabled) Logger.debug(getClass(), String.format("Response code:%d", i));

            if (i == 200) {
                callback.onComplete("setting/login/", (JSONObject)null);
            } else if (i == ErrorCodes.SPECIAL_CODE) {
                outer.responseBody = new JSONObject(outer.readResponseBody(outer.connection, true));
                // The string getErrorCode returns for the parsed error body is passed as the
                // message instead of a fixed one.
                callback.onError3("setting/login/", i, SettingApi.getErrorCode(outer.responseBody));
            } else if(i == ErrorCodes.RETRY_CODE) {
                // read failures here are reported with the default message, not as I/O errors
                try {
                    outer.responseBody = new JSONObject(outer.readResponseBody(outer.connection, true));

                    String errorCode = SettingApi.getErrorCode(outer.responseBody);
                    // Only the success string is forwarded, and any other code is replaced by the
                    // default message. A JSONException from the parse above is not caught by the
                    // inner try, so it reaches the outer handler, which reports -1.
                    if(errorCode.equals(ErrorCodes.SUCCESS_STRING)) {
                        callback.onError3("setting/login/", i, errorCode);
                    } else {
                        callback.onError3("setting/login/", i, ErrorCodes.DEFAULT_MESSAGE);
                    }

                } catch (IOException readError) {
                    callback.onError3("setting/login/", i, ErrorCodes.DEFAULT_MESSAGE);
                }
            } else {
                callback.onError3("setting/login/", i, ErrorCodes.DEFAULT_MESSAGE);
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            callback.onError3("setting/login/", -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            String exceptionMsg = ioe.getMessage();
            if (exceptionMsg != null && exceptionMsg.contains(ErrorCodes.UNAUTHORIZED_TEXT)) {
                // A 401 carried only in the exception text is reported with the login message, and
                // 401 is returned.
                i = 401;
                callback.onError3("setting/login/", i, ErrorCodes.LOGIN_MESSAGE);
            } else {
                callback.onError3("setting/login/", -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            callback.onError3("setting/login/", -1, ErrorCodes.DEFAULT_MESSAGE);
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
