/*
 * Queries the pairing status over settingApi.connection. A 200 completes with no body under
 * "setting/pairing/", the same key PairingRequest uses, so the key alone does not tell the
 * callback which request finished. ErrorCodes.STATUS_UNAUTHORIZED maps to UNAUTHORIZED,
 * STATUS_PAIRING_ERROR to PAIRING_STATE_ERROR, and any other status to REQUEST_FAILED. A timeout
 * gives TIMEOUT, and an I/O error gives CONNECTION_FAILED unless its message names an
 * authentication failure.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;

class PairingStatusRequest extends HttpApiClient.ApiRequest {

        private final SettingApi settingApi;
        private final HttpApiClient.ResponseCallback callback;

        PairingStatusRequest(SettingApi settingApi, HttpApiClient.ResponseCallback callback) {
            settingApi.super();
            this.settingApi = settingApi;
            this.callback = callback;
        }

        @Override
        public int execute() {
            int responseCode = 0;
            try {
                responseCode = settingApi.getResponseCodeSafely(settingApi.connection,
                        callback, "setting/pairing/", ErrorCodes.REQUEST_FAILED);

                // -3 returns without a callback from this method, and finally still disconnects.
                if(responseCode == -3)
                    return   responseCode;

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    callback.onComplete("setting/pairing/", null);
                } else if (responseCode == ErrorCodes.STATUS_UNAUTHORIZED) {
                    callback.onError3("setting/pairing/", responseCode, ErrorCodes.UNAUTHORIZED);
                } else if (responseCode == ErrorCodes.STATUS_PAIRING_ERROR) {
                    callback.onError3("setting/pairing/", responseCode, ErrorCodes.PAIRING_STATE_ERROR);
                } else {
                    callback.onError3("setting/pairing/", responseCode, ErrorCodes.REQUEST_FAILED);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                callback.onError3("setting/pairing/", -1, ErrorCodes.TIMEOUT);
            } catch (IOException e) {
                String msg = e.getMessage();
                if(msg != null && msg.contains(ErrorCodes.AUTH_FAILURE_MESSAGE)){
                    callback.onError3("setting/pairing/", HttpURLConnection.HTTP_UNAUTHORIZED, ErrorCodes.UNAUTHORIZED);
                    // This 401 is what execute returns for the auth-message case.
                    responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                }else {
                    e.printStackTrace();
                    callback.onError3("setting/pairing/", -1, ErrorCodes.CONNECTION_FAILED);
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
            // 0 means the failure came before any status was read.
            return responseCode;
        }
    }
