/*
 * Fetches energy-saving data over a prepared HTTP connection and reports it to an ObjectCallback
 * under the tag "energy_saving". getResponseCodeSafely accepts only an ApiCallback, so the task
 * wraps itself in a ForwardingListener that routes early failures to this ObjectCallback's
 * onError. A 200 body is read as a string, optionally logged, parsed into EnergySavingInfo and
 * passed to onSuccess. Other statuses, timeouts and I/O failures go to onError, and the connection
 * is disconnected in the finally block.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import jp.co.welrirel.hms.smartlink.energysaving.EnergySavingInfo;

import smartlink.appliance.Logger;
import smartlink.appliance.ErrorCodes;

class EnergySavingTask extends SmartLinkClient.ApiRequest {
    final SmartLinkClient.ObjectCallback callback;
    final HttpURLConnection connection;
    final SmartLinkClient client;

    EnergySavingTask(SmartLinkClient toValue, HttpURLConnection connection, SmartLinkClient.ObjectCallback callback) {
        // The superclass is an inner class of SmartLinkClient and needs this enclosing instance.
        toValue.super();
        this.client = toValue;
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            try {
                // With the forwarding listener in place, a -3 result means onError has already
                // been called on this task's callback.
                responseCode = this.client.getResponseCodeSafely(this.connection, new ForwardingListener(this), "energy_saving", ErrorCodes.DEFAULT_ERROR);
                // -3: the failure has already been reported to the callback
                if (responseCode != -3) {
                    if (responseCode == 200) {
                        String body = this.client.readResponseBody(this.connection, false);
                        // The raw body is logged before parsing and only when debug logging is on.
                        if (Logger.debugEnabled) {
                            Logger.debug(getClass(), body);
                        }
                        EnergySavingInfo info = EnergySavingInfo.parse(body);
                        this.callback.onSuccess("energy_saving", info);
                    } else if (responseCode == ErrorCodes.UNAUTHORIZED_CODE) {
                        this.callback.onError("energy_saving", responseCode, ErrorCodes.UNAUTHORIZED_TYPE);
                    } else {
                        this.callback.onError("energy_saving", responseCode, ErrorCodes.DEFAULT_ERROR);
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                this.callback.onError("energy_saving", -1, ErrorCodes.TIMEOUT_ERROR);
            } catch (IOException e2) {
                String message = e2.getMessage();
                if (message != null && message.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                    // An unauthorized reply seen only in the exception message is reported and
                    // returned as 401.
                    responseCode = 401;
                    this.callback.onError("energy_saving", 401, ErrorCodes.UNAUTHORIZED_TYPE);
                } else {
                    e2.printStackTrace();
                    this.callback.onError("energy_saving", -1, ErrorCodes.IO_ERROR);
                }
            }
            return responseCode;
        } finally {
            if (this.connection != null) {
                // Disconnect errors are printed and dropped, so the status code is still returned.
                try {
                    this.connection.disconnect();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }
}
