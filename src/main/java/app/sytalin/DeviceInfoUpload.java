/*
 * Uploads settingApi.requestBody over settingApi.connection and reports at most one outcome to the
 * callback under "setting/deviceInfo", without reading any response body. Only status 201 counts
 * as success. ErrorCodes.STATUS_UNAUTHORIZED maps to UNAUTHORIZED and STATUS_INVALID to
 * DEVICE_INFO_INVALID. Every other status, a timeout or an I/O error maps to DEVICE_INFO_FAILED,
 * except an I/O message naming an authentication failure, which becomes 401 UNAUTHORIZED.
 * requestBody must be set before execute, because its toString is the text written.
 */
package app.sytalin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;

class DeviceInfoUpload extends HttpApiClient.ApiRequest {
        private final SettingApi settingApi;
        private final HttpApiClient.ResponseCallback callback;

        DeviceInfoUpload(SettingApi settingApi, HttpApiClient.ResponseCallback callback) {
            settingApi.super();
            this.settingApi = settingApi;
            this.callback = callback;
        }

        @Override
        public int execute() {
            int responseCode = 0;
            try {
                // The body must be written and the writer closed before the status is read,
                // because HttpURLConnection accepts no more output once the response is requested.
                // This writer uses the platform default charset.
                OutputStreamWriter outputStream = new OutputStreamWriter(settingApi.connection.getOutputStream());
                outputStream.write(settingApi.requestBody.toString());
                outputStream.close();
                // DEVICE_INFO_FAILED is the fallback code here, matching this request's own
                // failure branches below.
                responseCode = settingApi.getResponseCodeSafely(settingApi.connection,
                        callback, "setting/deviceInfo", ErrorCodes.DEVICE_INFO_FAILED);

                // -3 returns without a callback from this method, and finally still disconnects.
                if(responseCode == -3)
                    return   responseCode;

                if (responseCode == 201) {
                    callback.onComplete("setting/deviceInfo", null);
                } else if (responseCode == ErrorCodes.STATUS_UNAUTHORIZED) {
                    callback.onError3("setting/deviceInfo", responseCode, ErrorCodes.UNAUTHORIZED);
                } else if (responseCode == ErrorCodes.STATUS_INVALID) {
                    callback.onError3("setting/deviceInfo", responseCode, ErrorCodes.DEVICE_INFO_INVALID);
                } else {
                    callback.onError3("setting/deviceInfo", responseCode, ErrorCodes.DEVICE_INFO_FAILED);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A timeout reports DEVICE_INFO_FAILED rather than TIMEOUT, so the caller sees it
                // as an ordinary upload failure.
                callback.onError3("setting/deviceInfo", -1, ErrorCodes.DEVICE_INFO_FAILED);
            } catch (IOException e) {
                String msg = e.getMessage();
                if(msg != null && msg.contains(ErrorCodes.AUTH_FAILURE_MESSAGE)) {
                    callback.onError3("setting/deviceInfo", HttpURLConnection.HTTP_UNAUTHORIZED, ErrorCodes.UNAUTHORIZED);
                    responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                }else {
                    e.printStackTrace();
                    callback.onError3("setting/deviceInfo", -1, ErrorCodes.DEVICE_INFO_FAILED);
                }
            }finally {
                if (settingApi.connection != null) {
                    try {
                        settingApi.connection.disconnect();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // 0 comes back when the write or the status read failed before any status arrived,
            // unless the message named an authentication failure.
            return responseCode;
        }
    }
