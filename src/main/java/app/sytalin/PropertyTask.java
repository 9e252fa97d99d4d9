/*
 * Runs the GET that getProperty prepared against control/deviceProperty. It reads the status
 * through getResponseCodeSafely, parses a 200 body into api.response and hands it to onComplete,
 * and sends every other outcome to onError3 with a code and message. Unlike the POST tasks, it
 * writes no body and logs no non-200 codes. The finally block disconnects the connection on every
 * path, including the early return on -3.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

class PropertyTask extends HttpApiClient.ApiRequest {
	final DeviceControlApi api;
	final HttpURLConnection connection;
	final HttpApiClient.ResponseCallback callback;

	PropertyTask(DeviceControlApi api, HttpURLConnection connection, HttpApiClient.ResponseCallback callback) {
		// The qualified super call constructs the inner ApiRequest for this api.
		api.super();
		this.api = api;
		this.connection = connection;
		this.callback = callback;
	}

	@Override
	public int execute() {
		// Kept when an exception arrives before a code is read, so the result is then 0, or 401 in
		// the marker case.
		int responseCode = 0;
		try {
			// リクエスト
			responseCode = api.getResponseCodeSafely(connection, callback, "control/deviceProperty",
					ErrorCodes.GENERIC_ERROR);
			if (responseCode == -3) {
				return -3;
			}
			if (responseCode == 200) {
				String response = api.readResponseBody(connection, false);
				api.response = new JSONObject(response);
				callback.onComplete("control/deviceProperty", api.response);
			} else if (responseCode == ErrorCodes.UNAUTHORIZED_CODE) {
				callback.onError3("control/deviceProperty", responseCode, ErrorCodes.UNAUTHORIZED_MESSAGE);
			} else {
				callback.onError3("control/deviceProperty", responseCode, ErrorCodes.GENERIC_ERROR);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.TIMEOUT_ERROR;
			callback.onError3("control/deviceProperty", -1, errorMessage);
		} catch (IOException e) {
			String s = e.getMessage();
			// Treats an exception whose text holds the unauthorized marker like a 401 reply.
			if (s != null && s.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
				callback.onError3("control/deviceProperty", 401, ErrorCodes.UNAUTHORIZED_MESSAGE);
				responseCode = 401;
			} else {
				e.printStackTrace();
				String errorMessage = ErrorCodes.IO_ERROR;
				callback.onError3("control/deviceProperty", -1, errorMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/deviceProperty", -1, errorMessage);
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
		return responseCode;
	};
}
