/*
 * Sends the prepared inquiry request and reports its outcome. execute writes the client's stored
 * JSON body to the client's connection and reads the status. It reports success or an error code
 * through the callback, and its finally block disconnects the connection.
 */
package app.sytalin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class InquiryTask extends HttpApiClient.ApiRequest {
    final InquiryNumberClient client;
    final HttpApiClient.ResponseCallback callback;

    InquiryTask(InquiryNumberClient client, HttpApiClient.ResponseCallback callback) {
        // Needed because ApiRequest is an inner class of HttpApiClient; the client becomes its
        // enclosing instance.
        client.super();
        this.client = client;
        this.callback = callback;
    }

    /**
     * Runs on the AsyncRequestTask worker thread, so the callbacks are invoked there too. Returns
     * the HTTP status, -3 when getResponseCodeSafely already reported, 401 for a token error, or 0
     * when an exception struck before a status was read.
     */
    @Override
    public int execute() {
        int responseCode = 0;

        try {
            OutputStreamWriter writer = new OutputStreamWriter(this.client.connection.getOutputStream());
            writer.write(this.client.requestBody.toString());
            // Closing flushes the body; the request completes when the status is first read.
            writer.close();
            responseCode = this.client.getResponseCodeSafely(this.client.connection, this.callback, "ccs-pf/api/inquiryNumber", ErrorCodes.unknownErrorMessage);
            // The error was already reported and the connection closed; the finally block still
            // disconnects again.
            if(responseCode == -3) {
                return responseCode;
            }

            if(responseCode == 200) {
                this.client.responseBody = new JSONObject(this.client.readResponseBody(this.client.connection, false));
                this.callback.onComplete("ccs-pf/api/inquiryNumber", this.client.responseBody);
            } else {
                // authRequiredState gets the auth message; any other non-200 status gets the
                // generic one.
                if(responseCode == ErrorCodes.authRequiredState) {
                    this.callback.onError3("ccs-pf/api/inquiryNumber", responseCode, ErrorCodes.authErrorMessage);
                } else {
                    this.callback.onError3("ccs-pf/api/inquiryNumber", responseCode, ErrorCodes.unknownErrorMessage);
                }
            }
        } catch (SocketTimeoutException e) {
            // This handler must stay ahead of the IOException one, because SocketTimeoutException
            // is a subclass of IOException.
            e.printStackTrace();
            this.callback.onError3("ccs-pf/api/inquiryNumber", -1, ErrorCodes.httpErrorMessage);
        } catch (IOException e) {
            String message = e.getMessage();
            // An IOException whose message contains the token marker is treated as an HTTP 401,
            // both in the report and in the returned value.
            if(message != null && message.contains(ErrorCodes.tokenErrorMarker)) {
                responseCode = 401;
                this.callback.onError3("ccs-pf/api/inquiryNumber", 401, ErrorCodes.authErrorMessage);
            } else {
                e.printStackTrace();
                this.callback.onError3("ccs-pf/api/inquiryNumber", -1, ErrorCodes.networkErrorMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.callback.onError3("ccs-pf/api/inquiryNumber", -1, ErrorCodes.unknownErrorMessage);
        } finally {
            if(this.client.connection != null) {
                try {
                    this.client.connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return responseCode;
    }
}
