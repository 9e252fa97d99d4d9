/*
 * Fetches cooperation-settings information over a prepared HttpURLConnection and reports it to an
 * ApiCallback under the key cooperations_get. execute gets the status from the client's
 * getResponseCodeSafely. On 200 it reads the body with the client's readResponseBody and passes it
 * to onComplete as a JSONObject. Every other status, timeout, I/O failure or JSON parse failure
 * goes to onError3, and a non-null connection is disconnected in finally on every path, including
 * the early -3 return.
 */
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
 * 连携设定情报取得のリクエストを実行する。<br>
 * HTTP Status Codeを返却する。
 * 
 * 
 */
class CooperationsGetTask extends ApiRequest{

    private final SmartLinkClient client;
    private final HttpURLConnection connection;
    private final ApiCallback callback;

    CooperationsGetTask(SmartLinkClient client, HttpURLConnection connection, ApiCallback callback) {
        // The qualified super call makes client the enclosing SmartLinkClient instance of this
        // inner ApiRequest subclass.
        client.super();
        this.client = client;
        this.connection = connection;
        this.callback = callback;
    }

    /**
     * Reports the outcome through the callback once and returns responseCode. For example, a 200
     * whose body is not valid JSON sends -1 and UNKNOWN_ERROR to the callback, but execute still
     * returns 200.
     */
    @Override
    public int execute() {
        int responseCode = 0;
        try {
            responseCode = client.getResponseCodeSafely(connection,
                    callback,
                    "cooperations_get",
                    ErrorCodes.UNKNOWN_ERROR);
            // A -3 is returned at once with no callback call in this method, but the finally block
            // still runs and disconnects the connection.
            if (responseCode == -3) {
                return responseCode;
            }
            if (responseCode == 200) {
                // The body is read and parsed only for a 200. Any other status reaches onError3
                // without the body being read.
                JSONObject json = new JSONObject(client.readResponseBody(connection, false));
                callback.onComplete("cooperations_get", json);
            } else {
                String message = responseCode == ErrorCodes.HTTP_UNAUTHORIZED
                        ? ErrorCodes.INVALID_TOKEN
                        : ErrorCodes.UNKNOWN_ERROR;
                callback.onError3("cooperations_get", responseCode, message);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onError3("cooperations_get", -1, ErrorCodes.NETWORK_ERROR);
        } catch (IOException e) {
            String msg = e.getMessage();
            // An IOException whose message contains UNAUTHORIZED_MESSAGE counts as a token
            // failure. execute then returns 401 even though no status was read, and the stack
            // trace is not printed.
            if (msg != null && msg.contains(ErrorCodes.UNAUTHORIZED_MESSAGE)) {
                responseCode = 401;
                callback.onError3("cooperations_get", responseCode, ErrorCodes.INVALID_TOKEN);
            } else {
                e.printStackTrace();
                callback.onError3("cooperations_get", -1, ErrorCodes.SERVER_COMMUNICATION_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("cooperations_get", -1, ErrorCodes.UNKNOWN_ERROR);
        } finally {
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
