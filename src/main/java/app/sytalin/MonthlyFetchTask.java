/*
 * Performs the network half of a monthly energy request on the connection that
 * EnergyApi.fetchMonthly prepared. A 200 reply is parsed as JSON, stored in the shared
 * responseBody field and passed to onComplete under the name "monthly". Other status codes,
 * timeouts, I/O failures and bad JSON go to onError3. The connection is always disconnected in the
 * finally block before the status code is returned.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class MonthlyFetchTask extends HttpApiClient.ApiRequest {
    final HttpApiClient.ResponseCallback callback;
    final EnergyApi energyApi;

    MonthlyFetchTask(EnergyApi energyApi, HttpApiClient.ResponseCallback callback) {
        // The qualified super call supplies the EnergyApi as the enclosing instance that the inner
        // ApiRequest class requires.
        energyApi.super();
        this.energyApi = energyApi;
        this.callback = callback;
    }


    @Override // app.sytalin.HttpApiClient.ApiRequest
    public int execute() {
        HttpApiClient.ResponseCallback responseCallback;
        String format;
        int responseCode = 0;
        try {
            try {
                responseCode = this.energyApi.getResponseCodeSafely(this.energyApi.connection, this.callback, "monthly", ErrorCodes.ERROR_GENERIC);
                // When the helper returns -3 nothing is reported from this method, and -3 is
                // returned as is.
                if (responseCode != -3) {
                    if (responseCode == 200) {
                        EnergyApi energyApi = this.energyApi;
                        energyApi.responseBody = new JSONObject(energyApi.readResponseBody(energyApi.connection, false));
                        this.callback.onComplete("monthly", this.energyApi.responseBody);
                    } else {
                        if (responseCode == ErrorCodes.UNAUTHORIZED_STATUS) {
                            responseCallback = this.callback;
                            format = ErrorCodes.ERROR_UNAUTHORIZED;
                        } else {
                            responseCallback = this.callback;
                            format = ErrorCodes.ERROR_GENERIC;
                        }
                        responseCallback.onError3("monthly", responseCode, format);
                    }
                }
            } catch (SocketTimeoutException e) {
                // Kept before the IOException catch since SocketTimeoutException extends it;
                // swapping the order would make timeouts unreachable here.
                e.printStackTrace();
                this.callback.onError3("monthly", -1, ErrorCodes.ERROR_TIMEOUT);
            } catch (IOException e2) {
                String message = e2.getMessage();
                // A message containing the unauthorized marker is treated as status 401, which
                // becomes both the callback code and the return value.
                if (message != null && message.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
                    responseCode = 401;
                    this.callback.onError3("monthly", 401, ErrorCodes.ERROR_UNAUTHORIZED);
                } else {
                    e2.printStackTrace();
                    this.callback.onError3("monthly", -1, ErrorCodes.ERROR_NETWORK);
                }
            } catch (JSONException e3) {
                // Invalid JSON in a 200 body lands here after responseCode was set to 200, so 200
                // is returned alongside a generic error callback.
                e3.printStackTrace();
                this.callback.onError3("monthly", -1, ErrorCodes.ERROR_GENERIC);
            }
        } finally {
            HttpURLConnection connection = this.energyApi.connection;
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
        }
        return responseCode;
    }
}
