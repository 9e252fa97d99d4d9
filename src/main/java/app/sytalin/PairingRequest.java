/*
 * Requests pairing over settingApi.connection, where status 201 is success and its JSON body is
 * stored in settingApi.responseBody and passed to the callback under "setting/pairing/". Every
 * other status except ErrorCodes.STATUS_UNAUTHORIZED reads the JSON error body and forwards the
 * server's code, falling back to a code picked from the status when the server gives none. The
 * same body-reading fallback runs again when the status read or a body read throws an I/O error,
 * so a failed exchange can still surface the server's code. Failures with no better code, timeouts
 * included, report PAIRING_FAILED.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

class PairingRequest extends HttpApiClient.ApiRequest {

        private final SettingApi settingApi;
        private final HttpApiClient.ResponseCallback callback;

        PairingRequest(SettingApi settingApi, HttpApiClient.ResponseCallback callback) {
            settingApi.super();
            this.settingApi = settingApi;
            this.callback = callback;
        }

        @Override
        public int execute() {
            int responseCode = 0;
            try {
                // PAIRING_FAILED is passed as the fallback code for this status read.
                responseCode = settingApi.getResponseCodeSafely(settingApi.connection,
                        callback, "setting/pairing/", ErrorCodes.PAIRING_FAILED);

                // On -3 nothing is reported from this method, and finally still disconnects.
                if(responseCode == -3)
                    return   responseCode;

                if (responseCode == 201) {
                    // The success body is read with the flag false, and a non-JSON body lands in
                    // the JSONException catch as -1 PAIRING_FAILED.
                    settingApi.responseBody = new JSONObject(settingApi.readResponseBody(settingApi.connection,false));
                    callback.onComplete("setting/pairing/", settingApi.responseBody);
                } else if (responseCode == ErrorCodes.STATUS_UNAUTHORIZED) {
                    callback.onError3("setting/pairing/", responseCode, ErrorCodes.UNAUTHORIZED);
                } else {
                    // An I/O error from this read goes to the IOException handler below. That
                    // handler reads the body again, and at that point responseCode already holds
                    // the real status.
                    settingApi.responseBody = new JSONObject(settingApi.readResponseBody(settingApi.connection, true));
                    String code = SettingApi.getErrorCode(settingApi.responseBody);

                    if(Logger.errorEnabled)  Logger.error(getClass(), String.format("Pairing failed!code:%d:%s",responseCode,code));
                    // A non-empty server code is reported as it stands. Otherwise STATUS_INVALID
                    // gives DEVICE_INFO_FAILED, STATUS_REFUSED gives PAIRING_REFUSED, and for
                    // example a 500 with an empty code gives PAIRING_FAILED.
                    if (code.length() != 0) {
                        callback.onError3("setting/pairing/", responseCode, code);
                    } else {
                        code = ErrorCodes.PAIRING_FAILED;
                        if(responseCode == ErrorCodes.STATUS_INVALID){
                            code = ErrorCodes.DEVICE_INFO_FAILED;
                        }else if(responseCode == ErrorCodes.STATUS_REFUSED){
                            code = ErrorCodes.PAIRING_REFUSED;
                        }
                        callback.onError3("setting/pairing/", responseCode, code );
                    }
                }
            } catch(SocketTimeoutException e) {
                e.printStackTrace();
                // A timeout reports PAIRING_FAILED rather than TIMEOUT.
                callback.onError3("setting/pairing/", -1, ErrorCodes.PAIRING_FAILED);
            } catch (IOException e) {
                String msg = e.getMessage();
                if(msg != null && msg.contains(ErrorCodes.AUTH_FAILURE_MESSAGE)){
                    callback.onError3("setting/pairing/", HttpURLConnection.HTTP_UNAUTHORIZED, ErrorCodes.UNAUTHORIZED);
                    responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                }else {
                    try {
                        // Even without the auth message, the error body is read with the flag true
                        // in case the server sent a code.
                        String content = settingApi.readResponseBody(settingApi.connection, true);
                        // The length check keeps an empty body away from the JSON parser and
                        // reports it as -1 PAIRING_FAILED.
                        if(content.length() != 0) {
                            settingApi.responseBody = new JSONObject(content);
                            String code = SettingApi.getErrorCode(settingApi.responseBody);

                            // If the exception came from getResponseCodeSafely, responseCode is still
                            // 0, so 0 is what gets logged and reported here.
                            if(Logger.errorEnabled)  Logger.error(getClass(), String.format("Pairing failed!code:%d:%s",responseCode,code));
                            // This is the same mapping as the status branch. When responseCode is
                            // still 0, no status check matches, so an empty server code becomes
                            // PAIRING_FAILED.
                            if (code.length() != 0) {
                                callback.onError3("setting/pairing/", responseCode, code);
                            } else {
                                code = ErrorCodes.PAIRING_FAILED;
                                if(responseCode == ErrorCodes.STATUS_INVALID){
                                    code = ErrorCodes.DEVICE_INFO_FAILED;
                                }else if(responseCode == ErrorCodes.STATUS_REFUSED){
                                    code = ErrorCodes.PAIRING_REFUSED;
                                }
                                callback.onError3("setting/pairing/", responseCode, code);
                            }
                        }else{
                            callback.onError3("setting/pairing/", -1, ErrorCodes.PAIRING_FAILED);
                        }
                    }catch (JSONException e1) {
                        e1.printStackTrace();
                        // This catch reports responseCode, which is 0 when no status was read,
                        // while the neighbouring catches report -1.
                        callback.onError3("setting/pairing/", responseCode, ErrorCodes.PAIRING_FAILED);
                    }catch (IOException e1) {
                        e1.printStackTrace();
                        // If the error body cannot be read either, the failure is reported as -1
                        // PAIRING_FAILED.
                        callback.onError3("setting/pairing/", -1, ErrorCodes.PAIRING_FAILED);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError3("setting/pairing/", -1, ErrorCodes.PAIRING_FAILED);
            } finally {
                if (settingApi.connection != null) {
                    try {
                        settingApi.connection.disconnect();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns the status, -3, 401 for the auth-message case, or 0 when no status was read.
            return responseCode;
        }
    }
