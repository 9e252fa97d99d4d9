/*
 * Sends the request-id body that fetchControlResult stored on the api to control/controlResult and
 * turns the reply into callback calls. A 200 body is parsed, kept in api.response and passed to
 * onComplete; other codes, timeouts, I/O and JSON failures go to onError3. The connection comes
 * configured from the api, and this task disconnects it on every exit. execute returns the HTTP
 * code, the -3 passed up from getResponseCodeSafely, 401 for the marker case, or 0 when a failure
 * comes before any code is read.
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

class ControlResultTask extends HttpApiClient.ApiRequest {
	final DeviceControlApi api;

	final HttpURLConnection connection;

	final HttpApiClient.ResponseCallback callback;

	final JSONObject requestBody;

	ControlResultTask(DeviceControlApi api, HttpURLConnection connection, HttpApiClient.ResponseCallback callback) {
		// The qualified super call is needed because ApiRequest is an inner class of
		// HttpApiClient, so each task is bound to this api.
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
			responseCode = api.getResponseCodeSafely(connection, callback, "control/controlResult",
					ErrorCodes.GENERIC_ERROR);
			// The task makes no callback of its own for -3, but the finally block still
			// disconnects.
			if (responseCode == -3) {
				return -3;
			}
			if (responseCode == 200) {
				String response = api.readResponseBody(connection, false);
				api.response = new JSONObject(response);
				callback.onComplete("control/controlResult", api.response);
			} else if (responseCode == ErrorCodes.UNAUTHORIZED_CODE) {
				callback.onError3("control/controlResult", responseCode, ErrorCodes.UNAUTHORIZED_MESSAGE);
			} else {
				if (Logger.errorEnabled) {
					Logger.error(getClass(), "HTTP Error:" + responseCode);
				}
				callback.onError3("control/controlResult", responseCode, ErrorCodes.GENERIC_ERROR);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.TIMEOUT_ERROR;
			callback.onError3("control/controlResult", -1, errorMessage);
		} catch (IOException e) {
			String s = e.getMessage();
			// A message holding the unauthorized marker is handled like a 401 reply: same message,
			// and 401 is returned.
			if (s != null && s.contains(ErrorCodes.UNAUTHORIZED_MARKER)) {
				callback.onError3("control/controlResult", 401, ErrorCodes.UNAUTHORIZED_MESSAGE);
				responseCode = 401;
			} else {
				e.printStackTrace();
				String errorMessage = ErrorCodes.IO_ERROR;
				callback.onError3("control/controlResult", -1, errorMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/controlResult", -1, errorMessage);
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
