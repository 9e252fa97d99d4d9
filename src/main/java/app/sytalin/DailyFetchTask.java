/*
 * Runs the network half of a daily energy request on the connection that EnergyApi.fetchDaily
 * already set up. It reads the status code, parses a 200 body as JSON into the shared responseBody
 * field and passes it to the callback under the name "daily", and maps other outcomes to onError3.
 * The connection is disconnected in the finally block on every path, and the status code is
 * returned.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class DailyFetchTask extends HttpApiClient.ApiRequest {
    final HttpApiClient.ResponseCallback callback;
    final EnergyApi energyApi;

    DailyFetchTask(EnergyApi energyApi, HttpApiClient.ResponseCallback callback) {
        // ApiRequest is an inner class of HttpApiClient, so the qualified super call binds this
        // task to the given EnergyApi as its enclosing instance.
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
                responseCode = this.energyApi.getResponseCodeSafely(this.energyApi.connection, this.callback, "daily", ErrorCodes.ERROR_GENERIC);
                // A -3 result ends the method with no callback from here; the code is still
                // returned.
                if (responseCode != -3) {
                    if (responseCode == 200) {
                        EnergyApi energyApi = this.energyApi;
                        energyApi.responseBody = new JSONObject(energyApi.readResponseBody(energyApi.connection, false));
                        this.callback.onComplete("daily", this.energyApi.responseBody);
                    } else {
                        if (responseCode == ErrorCodes.UNAUTHORIZED_STATUS) {
                            responseCallback = this.callback;
                            format = ErrorCodes.ERROR_UNAUTHORIZED;
                        } else {
                            responseCallback = this.callback;
                            format = ErrorCodes.ERROR_GENERIC;
                        }
                        responseCallback.onError3("daily", responseCode, format);
                    }
                }
            } catch (SocketTimeoutException e) {
                // This catch must stay ahead of the IOException one, because
                // SocketTimeoutException is a subclass and would otherwise be reported as a plain
                // network error.
                e.printStackTrace();
                this.callback.onError3("daily", -1, ErrorCodes.ERROR_TIMEOUT);
            } catch (IOException e2) {
                String message = e2.getMessage();
                // An IOException whose message carries the unauthorized marker is reported and
                // returned as 401 with the unauthorized error instead of as a network failure.
                if (message != null && message.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
                    responseCode = 401;
                    this.callback.onError3("daily", 401, ErrorCodes.ERROR_UNAUTHORIZED);
                } else {
                    e2.printStackTrace();
                    this.callback.onError3("daily", -1, ErrorCodes.ERROR_NETWORK);
                }
            } catch (JSONException e3) {
                // Reached when a 200 body is not valid JSON; responseCode already holds 200 here,
                // so the method returns 200 while the callback receives an error.
                e3.printStackTrace();
                this.callback.onError3("daily", -1, ErrorCodes.ERROR_GENERIC);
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
