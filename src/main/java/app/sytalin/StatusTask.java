/*
 * Runs the GET that getStatus prepared against control/deviceStatus and reports the outcome
 * through the callback. A 200 body is parsed into api.response and passed to onComplete. Other
 * codes are logged when error logging is on and reported with GENERIC_ERROR, or with
 * UNAUTHORIZED_MESSAGE for the unauthorized code. Timeouts, I/O and JSON failures are reported
 * with -1. The finally block disconnects the connection on every path, even after the early return
 * on -3.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

class StatusTask extends HttpApiClient.ApiRequest {
	final DeviceControlApi api;
	final HttpURLConnection connection;
	final HttpApiClient.ResponseCallback callback;

	StatusTask(DeviceControlApi api, HttpURLConnection connection, HttpApiClient.ResponseCallback callback) {
		// ApiRequest is an inner class, so the task is created through this api instance.
		api.super();
		this.api = api;
		this.connection = connection;
		this.callback = callback;
	}

	@Override
	public int execute() {
		int responseCode = 0;
		try {
			// リクエスト
			responseCode = api.getResponseCodeSafely(connection, callback, "control/deviceStatus",
					ErrorCodes.GENERIC_ERROR);
			if (responseCode == -3) {
				return -3;
			}
			if (responseCode == 200) {
				String response = api.readResponseBody(connection, false);
				// The parsed reply replaces the api's shared response field before onComplete
				// receives the same object.
				api.response = new JSONObject(response);
				callback.onComplete("control/deviceStatus", api.response);
			} else if (responseCode == ErrorCodes.UNAUTHORIZED_CODE) {
				callback.onError3("control/deviceStatus", responseCode, ErrorCodes.UNAUTHORIZED_MESSAGE);
			} else {
				if (Logger.errorEnabled) {
					Logger.error(getClass(), "HTTP Error:" + responseCode);
				}
				callback.onError3("control/deviceStatus", responseCode, ErrorCodes.GENERIC_ERROR);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.TIMEOUT_ERROR;
			callback.onError3("control/deviceStatus", -1, errorMessage);
		} catch (IOException e) {
			String s = e.getMessage();
			// The unauthorized marker in the exception text is reported and returned as 401.
			if (s != null && s.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
				callback.onError3("control/deviceStatus", 401, ErrorCodes.UNAUTHORIZED_MESSAGE);
				responseCode = 401;
			} else {
				e.printStackTrace();
				String errorMessage = ErrorCodes.IO_ERROR;
				callback.onError3("control/deviceStatus", -1, errorMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/deviceStatus", -1, errorMessage);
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
