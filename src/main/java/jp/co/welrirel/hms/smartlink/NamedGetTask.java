package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import jp.co.welrirel.hms.smartlink.SmartLinkClient.ApiCallback;
import jp.co.welrirel.hms.smartlink.SmartLinkClient.ApiRequest;

/**
 * A background API GET request task whose request key is taken from the client.
 *
 * <p>
 * This request:
 * </p>
 * <ul>
 * <li>Uses the given {@link HttpURLConnection}</li>
 * <li>Handles network, timeout, authentication and JSON parsing errors</li>
 * <li>Delegates results to an {@link ApiCallback}</li>
 * <li>Returns the HTTP status code</li>
 * </ul>
 *
 */
class NamedGetTask extends ApiRequest {

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final ApiCallback callback;

    /**
     * Constructor for NamedGetTask.
     *
     * @param client
     *            The client that provides the request key.
     * @param connection
     *            An HTTPURLConnection.
     * @param callback
     *            Objects that implement {@link ApiCallback}.
     */
    NamedGetTask(SmartLinkClient client, HttpURLConnection connection, ApiCallback callback) {
        // ApiRequest is an inner class, so this client is passed as the enclosing instance.
        client.super();
        this.client = client;
        this.connection = connection;
        this.callback = callback;
    }

    /**
     * Every callback uses client.weatherErrorKey, read from the client at the time of each call.
     * The returned value is the HTTP status, except -3 and the mapped 401. A 200 whose body fails
     * to parse still returns 200, while the callback gets -1 and UNKNOWN_ERROR.
     */
    @Override
    public int execute() {
        int responseCode = 0;
        try {
            responseCode = client.getResponseCodeSafely(connection,
                    callback,
                    client.weatherErrorKey,
                    ErrorCodes.UNKNOWN_ERROR);
            // On -3 this task still notifies the callback, reporting -1 and
            // SERVER_COMMUNICATION_ERROR, but execute returns -3 unchanged.
            if (responseCode == -3) {
                callback.onError3(client.weatherErrorKey,
                        -1,
                        ErrorCodes.SERVER_COMMUNICATION_ERROR);
                return responseCode;
            }
            if (responseCode == 200) {
                JSONObject json = new JSONObject(client.readResponseBody(connection, false));
                callback.onComplete(client.weatherErrorKey, json);
            } else {
                // Only 401 maps to INVALID_TOKEN. Every other non-200 status is UNKNOWN_ERROR.
                String message = responseCode == ErrorCodes.HTTP_UNAUTHORIZED
                        ? ErrorCodes.INVALID_TOKEN
                        : ErrorCodes.UNKNOWN_ERROR;
                callback.onError3(client.weatherErrorKey, responseCode, message);
            }
        } catch (SocketTimeoutException e) {
            // This handler must stay before the IOException handler, since SocketTimeoutException
            // is a subclass of it.
            e.printStackTrace();
            callback.onError3(client.weatherErrorKey, -1,
                    ErrorCodes.NETWORK_ERROR);
        } catch (IOException e) {
            String msg = e.getMessage();
            // When the IOException message contains the unauthorized text, the method reports and
            // returns 401. Other IO failures return the status already read, or 0.
            if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                responseCode = 401;
                callback.onError3(client.weatherErrorKey, responseCode, ErrorCodes.INVALID_TOKEN);
            } else {
                e.printStackTrace();
                callback.onError3(client.weatherErrorKey, -1,
                        ErrorCodes.SERVER_COMMUNICATION_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3(client.weatherErrorKey, -1,
                    ErrorCodes.UNKNOWN_ERROR);
        } finally {
            // Runs after every path, including the -3 return. A failing disconnect is only
            // printed, so it does not replace the return value.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return responseCode;
    }

}
