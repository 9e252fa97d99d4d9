/*
 * Posts a JSON body on an already opened HttpURLConnection for the "ad_id" call and reports the
 * outcome through the ApiCallback. execute writes the body, asks the owning SmartLinkClient for
 * the status code, and maps 204 to onComplete with no JSON. An unauthorized status maps to
 * ERROR_UNAUTHORIZED and any other status to ERROR_REQUEST_FAILED. Timeouts and other I/O failures
 * become error callbacks with code -1, and the connection is disconnected on every exit.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class AdIdRequest extends SmartLinkClient.ApiRequest {

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final JSONObject body;
    private final SmartLinkClient.ApiCallback callback;

    AdIdRequest(SmartLinkClient client,
                HttpURLConnection connection,
                JSONObject body,
                SmartLinkClient.ApiCallback callback) {
        // The qualified super call is required because ApiRequest is an inner class of
        // SmartLinkClient, so each request is bound to the client instance it works through.
        client.super();
        this.client = client;
        this.connection = connection;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public int execute() {
        int result = 0;

        try {
            // Send params by JSON format
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
            osw.write(body.toString());
            // Closing the writer flushes the body onto the connection; this must finish before the
            // status is read, since HttpURLConnection allows no writing once the response is
            // requested.
            osw.close();
            result = client.getResponseCodeSafely(connection, callback, "ad_id", ErrorCodes.ERROR_REQUEST_FAILED);

            if (result == -3) {
                // -3 ends the request without a callback here
                return result;
            }
            // Success here is 204 No Content, so a 200 reply is reported as ERROR_REQUEST_FAILED,
            // and onComplete receives null instead of a parsed body.
            if (result == HttpURLConnection.HTTP_NO_CONTENT) {
                callback.onComplete("ad_id", null);
            } else {
                if (result == ErrorCodes.STATUS_UNAUTHORIZED) {
                    callback.onError3("ad_id", result,
                        ErrorCodes.ERROR_UNAUTHORIZED);
                } else {
                    callback.onError3("ad_id", result, ErrorCodes.ERROR_REQUEST_FAILED);
                }
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // report ERROR_TIMEOUT instead of ERROR_NETWORK.
            e.printStackTrace();
            callback.onError3("ad_id", -1,
                ErrorCodes.ERROR_TIMEOUT);
        } catch (IOException e) {
            // An unauthorized reply can surface as an IOException whose message contains
            // UNAUTHORIZED_MESSAGE; the result is then set to 401 so the returned value matches
            // the error reported.
            if (e.getMessage() != null
                && e.getMessage().contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                result = 401;
                callback.onError3("ad_id", 401,
                    ErrorCodes.ERROR_UNAUTHORIZED);
            } else {
                // IOException
                e.printStackTrace();
                callback.onError3("ad_id", -1, ErrorCodes.ERROR_NETWORK);
            }
        } finally {
            // The finally block also runs on the -3 early return, so the connection is released on
            // every path.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Returns the status that was read, 401 for the message-detected case, or the initial 0
        // when no status arrived before a failure.
        return result;
    }
}
