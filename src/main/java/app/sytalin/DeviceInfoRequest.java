/*
 * Fetches device information over the request already prepared on settingApi.connection and parses
 * a 200 reply into a JSON object kept in settingApi.responseBody. It reports at most one outcome
 * to the callback, under the key "setting/deviceInfo_GET". A status equal to
 * ErrorCodes.STATUS_UNAUTHORIZED maps to UNAUTHORIZED, a timeout to TIMEOUT, other I/O errors to
 * CONNECTION_FAILED, and unparsable JSON or any other status to REQUEST_FAILED. The finally block
 * disconnects the connection, so each instance uses it once.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class DeviceInfoRequest extends HttpApiClient.ApiRequest {

        private final SettingApi settingApi;
        private final HttpApiClient.ResponseCallback callback;

        DeviceInfoRequest(SettingApi settingApi, HttpApiClient.ResponseCallback callback) {
            // ApiRequest is an inner class of HttpApiClient, so this qualified super call makes
            // settingApi the enclosing instance.
            settingApi.super();
            this.settingApi = settingApi;
            this.callback = callback;
        }

        @Override
        public int execute() {
            int responseCode = 0;
            try {
                responseCode = settingApi.getResponseCodeSafely(settingApi.connection,
                        callback, "setting/deviceInfo_GET", ErrorCodes.REQUEST_FAILED);

                // On -3 the method returns without calling the callback itself, and the finally
                // block still disconnects.
                if(responseCode == -3)
                    return   responseCode;

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // A success body is read with the flag false, while failure reads elsewhere
                    // pass true. A non-JSON body throws JSONException and is reported as -1
                    // REQUEST_FAILED, yet execute still returns 200.
                    settingApi.responseBody = new JSONObject(settingApi.readResponseBody(settingApi.connection,false));
                    callback.onComplete("setting/deviceInfo_GET", settingApi.responseBody);
                } else if (responseCode == ErrorCodes.STATUS_UNAUTHORIZED) {
                    callback.onError3("setting/deviceInfo_GET", responseCode, ErrorCodes.UNAUTHORIZED);
                } else {
                    callback.onError3("setting/deviceInfo_GET", responseCode, ErrorCodes.REQUEST_FAILED);
                }
            } catch (SocketTimeoutException e) {
                // This catch must come before the IOException catch because IOException is its
                // superclass.
                e.printStackTrace();
                callback.onError3("setting/deviceInfo_GET", -1, ErrorCodes.TIMEOUT);
            } catch (IOException e) {
                String msg = e.getMessage();
                // An I/O error whose message contains AUTH_FAILURE_MESSAGE counts as a 401. It is
                // reported as UNAUTHORIZED and 401 becomes the return value. Other I/O errors
                // leave responseCode as it was.
                if(msg != null && msg.contains(ErrorCodes.AUTH_FAILURE_MESSAGE)){
                    callback.onError3("setting/deviceInfo_GET", HttpURLConnection.HTTP_UNAUTHORIZED, ErrorCodes.UNAUTHORIZED);
                    responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                }else {
                    e.printStackTrace();
                    callback.onError3("setting/deviceInfo_GET", -1, ErrorCodes.CONNECTION_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError3("setting/deviceInfo_GET", -1, ErrorCodes.REQUEST_FAILED);
            } finally {
                if (settingApi.connection != null) {
                    try {
                        settingApi.connection.disconnect();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns the status that was read, -3, 401 for the auth-message case, or 0 when the
            // failure came before any status arrived.
            return responseCode;
        }
    }
