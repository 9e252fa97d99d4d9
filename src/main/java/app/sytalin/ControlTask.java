/*
 * Writes the control-list body that sendControl stored on the api to control/deviceControl and
 * maps the reply onto the callback. A 200 body is parsed into api.response and handed to
 * onComplete. An unauthorized code or marker goes to onError3 with UNAUTHORIZED_MESSAGE. Other
 * codes are logged and reported with GENERIC_ERROR, and timeouts, I/O and JSON failures are
 * reported with code -1. The connection arrives set up for POST with output enabled, and the
 * finally block disconnects it on every exit, including the early return on -3.
 */
package app.sytalin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

/**
 * Posts the body prepared with it to control/deviceControl and reports the outcome. Return values
 * follow the same rules as PropertyTask.
 */
class ControlTask extends HttpApiClient.ApiRequest {
	final DeviceControlApi api;

	final HttpURLConnection connection;

	final HttpApiClient.ResponseCallback callback;

	final JSONObject requestBody;

	ControlTask(DeviceControlApi api, HttpURLConnection connection, HttpApiClient.ResponseCallback callback) {
		// ApiRequest is an inner class of HttpApiClient, so the task is built through this api
		// instance.
		api.super();
		this.api = api;
		this.connection = connection;
		this.callback = callback;
		// The body is taken now, so a request prepared later on the same api does not replace it.
		this.requestBody = api.requestBody2;
	}

	@Override
	public int execute() {
		int responseCode = 0;
		try {
			// 転送の準備
			// メッセージBODY設定
			OutputStreamWriter oStreamWriter = new OutputStreamWriter(connection.getOutputStream());
			oStreamWriter.write(requestBody.toString());
			oStreamWriter.close();

			// リクエスト
			responseCode = api.getResponseCodeSafely(connection, callback, "control/deviceControl", ErrorCodes.GENERIC_ERROR);
			if (responseCode == -3) {
				return -3;
			}
			if (responseCode == 200) {
				String response = api.readResponseBody(connection, false);
				// The same object is stored on the shared api field and passed to onComplete, so a
				// later successful task on this api replaces the field.
				api.response = new JSONObject(response);
				callback.onComplete("control/deviceControl", api.response);
			} else if (responseCode == ErrorCodes.UNAUTHORIZED_CODE) {
				callback.onError3("control/deviceControl", responseCode, ErrorCodes.UNAUTHORIZED_MESSAGE);
			} else {
				if (Logger.errorEnabled) {
					Logger.error(getClass(), "HTTP Error:" + responseCode);
				}
				callback.onError3("control/deviceControl", responseCode, ErrorCodes.GENERIC_ERROR);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.TIMEOUT_ERROR;
			callback.onError3("control/deviceControl", -1, errorMessage);
		} catch (IOException e) {
			String s = e.getMessage();
			// Without a status code, the exception text is the only sign of an unauthorized reply,
			// and it is returned as 401.
			if (s != null && s.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
				callback.onError3("control/deviceControl", 401, ErrorCodes.UNAUTHORIZED_MESSAGE);
				responseCode = 401;
			} else {
				e.printStackTrace();
				String errorMessage = ErrorCodes.IO_ERROR;
				callback.onError3("control/deviceControl", -1, errorMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/deviceControl", -1, errorMessage);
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
