/*
 * Logs in by writing settingApi.requestBody to settingApi.connection and then reading the status.
 * A 200 completes with no body. On an unauthorized or refused status, the JSON error body is read
 * into settingApi.responseBody and its code is extracted with SettingApi.getErrorCode. The inner
 * try maps exceptions to error codes, and the outer try only guarantees the disconnect, so the
 * early -3 return and every catch still close the connection.
 */
package app.sytalin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

/**
 * Sends the login body and reports the outcome once through the callback under "setting/login/".
 * Returns the HTTP status, -3 as given by getResponseCodeSafely, 401 when the connection error names
 * an authentication failure, or 0 when no status was read.
 */
class LoginRequest extends HttpApiClient.ApiRequest {

        private final SettingApi settingApi;
        private final HttpApiClient.ResponseCallback callback;

        LoginRequest(SettingApi settingApi, HttpApiClient.ResponseCallback callback) {
            settingApi.super();
            this.settingApi = settingApi;
            this.callback = callback;
        }

        @Override
        public int execute() {
            int responseCode = 0;
            try {
                try {
                    // The body is written and the writer closed before the status is read, because
                    // the response cannot be requested while output is still pending.
                    OutputStreamWriter outputStream = new OutputStreamWriter(settingApi.connection.getOutputStream());
                    outputStream.write(settingApi.requestBody.toString());
                    outputStream.close();
                    responseCode = settingApi.getResponseCodeSafely(settingApi.connection,
                            callback, "setting/login/", ErrorCodes.REQUEST_FAILED);

                    // -3 skips all reporting in this method, and the outer finally still
                    // disconnects.
                    if(responseCode == -3)
                        return   responseCode;

                    // The debugEnabled check keeps the format string from being built when debug
                    // logging is off.
                    if(Logger.debugEnabled)  Logger.debug(getClass(),String.format("Response code:%d",responseCode));
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        callback.onComplete("setting/login/", null);
                    } else if (responseCode == ErrorCodes.STATUS_UNAUTHORIZED) {
                        // For an unauthorized status, the server's own error code is forwarded
                        // unchanged. If reading fails with an I/O error, the IOException catch
                        // below reports -1 CONNECTION_FAILED unless the message names an
                        // authentication failure.
                        settingApi.responseBody = new JSONObject(settingApi.readResponseBody(settingApi.connection, true));
                        String code1 = SettingApi.getErrorCode(settingApi.responseBody);
                        callback.onError3("setting/login/", responseCode, code1);
                    } else if (responseCode == ErrorCodes.STATUS_REFUSED) {
                        // This inner try catches only IOException, so an unreadable refused body
                        // still reports the real status. A non-JSON body instead throws
                        // JSONException and reaches the outer handler as -1 REQUEST_FAILED.
                        try {
                            settingApi.responseBody = new JSONObject(settingApi.readResponseBody(settingApi.connection, true));
                            String code = SettingApi.getErrorCode(settingApi.responseBody);
                            // Only LOGIN_REFUSED is passed through. For example, STATUS_REFUSED
                            // with body code LOGIN_REFUSED reports that code, while any other
                            // server code on that status reports REQUEST_FAILED.
                            if(code.equals(ErrorCodes.LOGIN_REFUSED)) {
                                callback.onError3("setting/login/", responseCode,code);
                            }else{
                                callback.onError3("setting/login/", responseCode, ErrorCodes.REQUEST_FAILED);
                            }
                        } catch (IOException e) {
                            // the error body could not be read
                            callback.onError3("setting/login/", responseCode, ErrorCodes.REQUEST_FAILED);
                        }
                    } else {
                        callback.onError3("setting/login/", responseCode, ErrorCodes.REQUEST_FAILED);
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    callback.onError3("setting/login/", -1, ErrorCodes.TIMEOUT);
                } catch (IOException e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if(msg != null && msg.contains(ErrorCodes.AUTH_FAILURE_MESSAGE)){
                        // Here the auth-message I/O error maps to LOGIN_UNAUTHORIZED, not the
                        // UNAUTHORIZED used by the other requests, and 401 becomes the return
                        // value.
                        callback.onError3("setting/login/", HttpURLConnection.HTTP_UNAUTHORIZED, ErrorCodes.LOGIN_UNAUTHORIZED);
                        responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                    }else {
                        // responseCode is not reset. An I/O error while reading the unauthorized
                        // body therefore returns that status even though -1 was reported.
                        callback.onError3("setting/login/", -1, ErrorCodes.CONNECTION_FAILED);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON parse failure reports -1 REQUEST_FAILED, while the value returned
                    // stays the status already read.
                    callback.onError3("setting/login/", -1, ErrorCodes.REQUEST_FAILED);
                }
            } finally {
                if (settingApi.connection != null) {
                    try {
                        settingApi.connection.disconnect();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return responseCode;
        }
    }
