/*
 * Sends the body that SettingApi prepared over SettingApi's open connection, then reports the
 * result through the response callback. execute writes the body and reads the status with
 * getResponseCodeSafely. A 200 or 201 goes to onComplete; other statuses and I/O failures go to
 * onError3 with a message from ErrorCodes. The connection is disconnected in the finally block, so
 * this happens on every exit, including the early returns.
 */
package app.sytalin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import smartlink.appliance.ErrorCodes;

class DeviceInfoUploader extends HttpApiClient.ApiRequest {

    final SettingApi settingApi;
    final HttpApiClient.ResponseCallback callback;

    DeviceInfoUploader(SettingApi settingApi, HttpApiClient.ResponseCallback callback) {
        // ApiRequest is an inner class, so this qualified super call makes settingApi its
        // enclosing instance.
        settingApi.super();
        this.settingApi = settingApi;
        this.callback = callback;
    }

    @Override
    public int execute() {
        String url = "setting/deviceInfo";
        // A caught timeout or plain I/O error leaves status at 0, so execute returns 0 even though
        // the callback was given -1.
        int status = 0;
        try {
            OutputStreamWriter outputStreamWriter =
                    new OutputStreamWriter(settingApi.connection.getOutputStream());
            outputStreamWriter.write(settingApi.requestBody.toString());
            // Closing the writer flushes the body before the response code is requested.
            outputStreamWriter.close();

            status = settingApi.getResponseCodeSafely(settingApi.connection, callback, url, ErrorCodes.DEFAULT_MESSAGE);
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                // A status of -3 returns at once and onError3 is not called.
                if (status == -3) {
                    return status;
                }
                String message = ErrorCodes.DEFAULT_MESSAGE;
                if (status == ErrorCodes.SPECIAL_STATUS) {
                    message = ErrorCodes.SPECIAL_MESSAGE;
                }
                callback.onError3(url, status, message);
                return status;
            }

            callback.onComplete(url, null);
        } catch (SocketTimeoutException timeout) {
            timeout.printStackTrace();
            callback.onError3(url, -1, ErrorCodes.TIMEOUT_MESSAGE);
        } catch (IOException ioError) {
            String message = ioError.getMessage();
            // An IOException whose message contains AUTH_ERROR_TEXT is reported and returned as
            // 401 with SPECIAL_MESSAGE.
            if (message != null && message.contains(ErrorCodes.AUTH_ERROR_TEXT)) {
                status = 401;
                callback.onError3(url, status, ErrorCodes.SPECIAL_MESSAGE);
            } else {
                ioError.printStackTrace();
                callback.onError3(url, -1, ErrorCodes.IO_ERROR_MESSAGE);
            }
        } finally {
            if (settingApi.connection != null) {
                try {
                    settingApi.connection.disconnect();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
        }

        return status;
    }
}
