/*
 * Builds and starts the device control HTTP calls and parses their JSON replies into holder
 * classes. Each request method wraps the caller's callback in a RequestDispatcher unless it
 * already is one. It then builds a query URL from the terminal and box id values, opens and
 * configures an HttpURLConnection, and hands it with a task to AsyncRequestTask. The two POST
 * methods first store their body in requestBody2, which the task copies in its constructor, so the
 * field must be filled before the task is made. The nested classes turn reply objects into device,
 * status, property and control-result data.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ApplianceHelper;
import smartlink.appliance.Logger;

public class DeviceControlApi extends HttpApiClient {
	/**
	 * Body for the next POST task. ControlTask and ControlResultTask take it when they are made,
	 * so each sends the body prepared with it.
	 */
	JSONObject requestBody2;
	/**
	 * Written by every task just before it calls onComplete with a 200 reply, so it holds the
	 * reply of whichever task on this api succeeded last.
	 */
	JSONObject response;

	public ControlList createControlList() {
		return new ControlList();
	}

	public DeviceInfo createDeviceInfo() {
		return new DeviceInfo();
	}

	public ControlStatus createControlStatus() {
		return new ControlStatus();
	}

	/**
	 * The factory takes the code before valueType, while the constructor takes valueType first, so
	 * the arguments are reordered here.
	 */
	public PropertyStatus createPropertyStatus(String statusCode, String code, int valueType) {
		return new PropertyStatus(statusCode, valueType, code);
	}

	public DeviceStatus createDeviceStatus() {
		return new DeviceStatus();
	}

	/**
	 * Posts the given request ids to control/controlResult. It returns 0 once the task is handed
	 * to AsyncRequestTask and -1 when setting up the URL, connection or body fails. Either way,
	 * outcomes reach the callback, which by then is the dispatcher. Example: ids {"a","b"} give
	 * the body {"resultList":[{"id":"a"},{"id":"b"}]}, and an empty array gives an empty
	 * resultList.
	 */
	public int fetchControlResult(BoxId boxId, TagValue terminal, String[] ids, ResponseCallback callback) {
		// The check is on the exact class, so only a RequestDispatcher itself skips wrapping, and
		// a subclass is wrapped like any other callback. The new dispatcher is started with the
		// same arguments, and itself as callback, before the request below is set up.
		if (callback.getClass() != RequestDispatcher.class) {
			RequestDispatcher dispatcher = new RequestDispatcher(callback);
			dispatcher.startPairs(boxId, terminal, ids, dispatcher);
			callback = dispatcher;
		}

		try {

			String endpoint = "control/controlResult";
			// Query values are appended as given, with no URL encoding.
			String urlStr = getTaApiUrl() + endpoint + "?" + "boxId" + "=" + boxId.getValue() + "&" + "appSecret"
					+ "=" + terminal.getValue();
			URL url = new URL(urlStr);

			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "機器制御結果取得要求");
			}

			if (Logger.traceEnabled) {
				// Everything from appSecret= up to the next & is masked, so ?boxId=5&appSecret=x
				// is logged as ?boxId=5&appSecret=***.
				Logger.verbose(getClass(), urlStr.replaceAll("appSecret=[^&]*", "appSecret=***"));
			}

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("POST");
			// With redirects off, a 3xx reply reaches the task as its status code and lands in the
			// GENERIC_ERROR branch.
			connection.setInstanceFollowRedirects(false);
			// Both limits are 30 seconds, and a read timeout reaches the task as
			// SocketTimeoutException.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			connection.setDoInput(true);
			// Required so the task can get the output stream and write its body.
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", userAgent);

			// A new object on each call, so a task already made keeps the body it copied.
			requestBody2 = new JSONObject();
			JSONArray idList = new JSONArray();
			for (int i = 0; i < ids.length; i += 1) {
				// Index i follows the loop, so the list keeps the order of ids.
				idList.put(i, new JSONObject().put("id", ids[i]));

				if (Logger.debugEnabled) {
					Logger.debug(getClass(), "idList[" + i + "] = " + ids[i]);
				}
			}
			requestBody2.put("resultList", idList);

			AsyncRequestTask requestTask = new AsyncRequestTask();
			// Built only after requestBody2 is complete, because the task's constructor copies the
			// field.
			requestTask.execute(new ControlResultTask(this, connection, callback));

		} catch (MalformedURLException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/controlResult", -1, errorMessage);
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.IO_ERROR;
			callback.onError3("control/controlResult", -1, errorMessage);
			return -1;
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/controlResult", -1, errorMessage);
			return -1;
		}
		return 0;
	}

	/**
	 * Sends a device control request.
	 *
	 * @param boxId       the box id
	 * @param terminal    the terminal
	 * @param returnUrl   passed on to the dispatcher
	 * @param controlList the control list
	 * @param callback    the callback
	 * @return 0 if the request was started, -1 on error
	 */
	public int sendControl(BoxId boxId, TagValue terminal, String returnUrl,
						   JSONArray controlList, ResponseCallback callback) {
		// Only a callback whose exact class is not RequestDispatcher is wrapped, and the
		// dispatcher is started before the request is set up.
		if (callback.getClass() != RequestDispatcher.class) {
			RequestDispatcher dispatcher = new RequestDispatcher(callback);
			dispatcher.startArray(boxId, terminal, returnUrl, controlList, dispatcher);
			callback = dispatcher;
		}

		try {

			String endpoint = "control/deviceControl";
			String urlStr = getTaApiUrl() + endpoint + "?" + "appSecret"
					+ "=" + terminal.getValue() + "&"
					+ "boxId" + "=" + boxId.getValue();
			URL url = new URL(urlStr);

			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "機器制御要求");
			}

			if (Logger.traceEnabled) {
				Logger.verbose(getClass(), urlStr.replaceAll("appSecret=[^&]*", "appSecret=***"));
			}

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("POST");
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", userAgent);
			requestBody2 = new JSONObject();
			// The body has a single key, controlList, which holds the caller's array.
			requestBody2.put("controlList", controlList);

			if (Logger.traceEnabled) {
				// toString(4) indents by four spaces for the log only, and the task sends the
				// compact toString form.
				Logger.verbose(getClass(), requestBody2.toString(4));
			}

			AsyncRequestTask requestTask = new AsyncRequestTask();
			// The task is made after requestBody2 is set, so it copies this control body.
			requestTask.execute(new ControlTask(this, connection, callback));

		} catch (MalformedURLException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/deviceControl", -1, errorMessage);
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.IO_ERROR;
			callback.onError3("control/deviceControl", -1, errorMessage);
			return -1;
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/deviceControl", -1, errorMessage);
			return -1;
		}
		return 0;
	}

	/**
	 * Requests the properties of a device.
	 *
	 * @param boxId         the box id
	 * @param terminal      the terminal
	 * @param sytalinNode   the SYTALIN node
	 * @param sytalinObject the SYTALIN object
	 * @param readLatest    value of the status parameter
	 * @param callback      the callback
	 * @return 0 if the request was started, -1 on error
	 */
	public int getProperty(BoxId boxId, TagValue terminal, String sytalinNode, String sytalinObject, boolean readLatest,
						   ResponseCallback callback) {
		// Unlike the POST methods, this builds no body and sets no content headers, because the
		// task only reads the reply.
		if (callback.getClass() != RequestDispatcher.class) {
			RequestDispatcher dispatcher = new RequestDispatcher(callback);
			dispatcher.startFlag(boxId, terminal, sytalinNode, sytalinObject, readLatest, dispatcher);
			callback = dispatcher;
		}

		try {

			String endpoint = "control/deviceProperty";
			String urlStr = getTaApiUrl() + endpoint;
			urlStr += "?";
			urlStr += "appSecret";
			urlStr += "=";
			urlStr += terminal.getValue();
			urlStr += "&";
			urlStr += "boxId";
			urlStr += "=";
			urlStr += boxId.toString();
			urlStr += "&";
			urlStr += "sytalinNode";
			urlStr += "=";
			urlStr += sytalinNode;
			urlStr += "&";
			urlStr += "sytalinObject";
			urlStr += "=";
			urlStr += sytalinObject;
			urlStr += "&";
			urlStr += "status";
			urlStr += "=";
			// The flag becomes the literal status=true or status=false.
			urlStr += (readLatest ? "true" : "false");
			URL url = new URL(urlStr);

			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "プロパティ取得要求");
			}

			if (Logger.traceEnabled) {
				Logger.verbose(getClass(), urlStr.replaceAll("appSecret=[^&]*", "appSecret=***"));
			}

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Output stays disabled, and PropertyTask never writes to the connection.
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("User-Agent", userAgent);

			AsyncRequestTask requestTask = new AsyncRequestTask();
			requestTask.execute(new PropertyTask(this, connection, callback));

		} catch (MalformedURLException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/deviceProperty", -1, errorMessage);
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.IO_ERROR;
			callback.onError3("control/deviceProperty", -1, errorMessage);
			return -1;
		}
		return 0;
	}

	/**
	 * Requests the status of a device.
	 *
	 * @param boxId         the box id
	 * @param terminal      the terminal
	 * @param sytalinNode   the SYTALIN node
	 * @param sytalinObject the SYTALIN object
	 * @param callback      the callback
	 * @return 0 if the request was started, -1 on error
	 */
	public int getStatus(BoxId boxId, TagValue terminal, String sytalinNode, String sytalinObject, ResponseCallback callback) {
		// Same flow as getProperty but without the status flag, and the dispatcher is started with
		// startPair.
		if (callback.getClass() != RequestDispatcher.class) {
			RequestDispatcher dispatcher = new RequestDispatcher(callback);
			dispatcher.startPair(boxId, terminal, sytalinNode, sytalinObject, dispatcher);
			callback = dispatcher;
		}

		try {

			String endpoint = "control/deviceStatus";
			// sytalinNode and sytalinObject are appended unencoded, like the other query values.
			String urlStr = getTaApiUrl() + endpoint + "?" + "appSecret"
					+ "=" + terminal.getValue() + "&" + "boxId" + "=" + boxId.toString()
					+ "&" + "sytalinNode" + "=" + sytalinNode
					+ "&" + "sytalinObject" + "=" + sytalinObject;
			URL url = new URL(urlStr);

			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "ステータス取得要求");
			}

			if (Logger.traceEnabled) {
				Logger.verbose(getClass(), urlStr.replaceAll("appSecret=[^&]*", "appSecret=***"));
			}

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("User-Agent", userAgent);

			AsyncRequestTask requestTask = new AsyncRequestTask();
			// StatusTask reads the reply, stores it in response and reports it through the
			// callback.
			requestTask.execute(new StatusTask(this, connection, callback));

		} catch (MalformedURLException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.GENERIC_ERROR;
			callback.onError3("control/deviceStatus", -1, errorMessage);
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			String errorMessage = ErrorCodes.IO_ERROR;
			callback.onError3("control/deviceStatus", -1, errorMessage);
			return -1;
		}
		return 0;
	}

	/**
	 * One device's status snapshot. statuses maps each statusCode string to its PropertyStatus.
	 */
	public static class DeviceStatus {
		/**
		 * The zone in which the propertyUpdatedAt text is read.
		 */
		private static final TimeZone tokyoZone = TimeZone.getTimeZone("Asia/Tokyo");

		private int deviceId;
		private String sytalinNode;
		private String sytalinObject;
		private int registerLevel;
		/**
		 * Raw text from the reply. It stays null when the key is missing or JSON null.
		 */
		private String propertyUpdatedAt;

		public HashMap statuses;

		public DeviceStatus() {
		}

		/**
		 * Parses propertyUpdatedAt as Tokyo wall-clock time and returns a UTC Calendar for that
		 * instant. For example, 09:00:00 in Tokyo gives UTC fields of 00:00:00. Any exception,
		 * including one from an unset value, yields null. Text after the seconds is not read, so a
		 * trailing offset is ignored.
		 */
		public Calendar getPropertyUpdatedTime() {
			try {
				// propertyUpdatedAtは、日本時間から、UTCに自前で変換する。
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				sdf.setTimeZone(tokyoZone);
				Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				utc.setTime(sdf.parse(propertyUpdatedAt));
				return utc;
			} catch (Exception ex) {
				return null;
			}
		}

		/**
		 * deviceId, sytalinNode, sytalinObject, registerLevel and status are required. A missing
		 * key throws JSONException, leaving the fields read before it already set.
		 */
		public void fromJson(JSONObject json) throws JSONException {
			deviceId = json.getInt("deviceId");
			sytalinNode = json.getString("sytalinNode");
			sytalinObject = json.getString("sytalinObject");
			registerLevel = json.getInt("registerLevel");
			// isNull is true for a missing key as well as for JSON null, and either case leaves
			// propertyUpdatedAt as it was.
			if (!json.isNull("propertyUpdatedAt")) {
				propertyUpdatedAt = json.getString("propertyUpdatedAt");
			}

			JSONArray statusJson = json.getJSONArray("status");
			// A new map replaces the previous one. A statusCode repeated in the array keeps only
			// its last entry.
			statuses = new HashMap();
			for (int i = 0; i < statusJson.length(); i += 1) {
				PropertyStatus status = new PropertyStatus();
				status.fromJson(statusJson.getJSONObject(i));
				statuses.put(status.getStatusCode(), status);
			}
			return;
		}
	}

	/**
	 * Full description of one device: identity, label and catalogue fields, the property
	 * descriptors it offers and, when the reply has them, its current statuses.
	 */
	public static class DeviceInfo {
		private static final TimeZone tokyoZone = TimeZone.getTimeZone("Asia/Tokyo");
		public int deviceId;
		public String sytalinNode;
		public String sytalinObject;
		public int registerLevel;
		private String propertyUpdatedAt;
		/**
		 * Filled from the JSON key label.
		 */
		public String label2;
		public String className;
		public String maker;
		public String series;
		public String model;
		public String place;

		public ArrayList properties;
		/**
		 * Stays null unless the reply carries a non-null status array.
		 */
		public HashMap statuses = null;

		public String getModel() {
			return model;
		}

		public Calendar getPropertyUpdatedTime() {
			try {
				// propertyUpdatedAtは、日本時間から、UTCに自前で変換する。
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				sdf.setTimeZone(tokyoZone);
				Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				utc.setTime(sdf.parse(propertyUpdatedAt));
				return utc;
			} catch (Exception ex) {
				return null;
			}
		}

		/**
		 * Every key except propertyUpdatedAt and status is required, and a missing one throws
		 * JSONException after the earlier fields are already set. properties is rebuilt in array
		 * order.
		 */
		public void fromJson(JSONObject json) throws JSONException {
			deviceId = json.getInt("deviceId");
			sytalinNode = json.getString("sytalinNode");
			sytalinObject = json.getString("sytalinObject");
			registerLevel = json.getInt("registerLevel");
			if (!json.isNull("propertyUpdatedAt")) {
				propertyUpdatedAt = json.getString("propertyUpdatedAt");
			}
			label2 = json.getString("label");
			className = json.getString("className");
			maker = json.getString("maker");
			series = json.getString("series");
			model = json.getString("model");
			place = json.getString("place");
			JSONArray properties = json.getJSONArray("property");
			this.properties = new ArrayList();
			for (int i = 0; i < properties.length(); i += 1) {
				PropertyDescriptor p = new PropertyDescriptor();
				p.fromJson(properties.getJSONObject(i));
				this.properties.add(p);
			}

			// Unlike DeviceStatus, a missing or null status is accepted here.
			if (json.has("status") && !json.isNull("status")) {
				JSONArray statusJson = json.getJSONArray("status");
				statuses = new HashMap();
				for (int i = 0; i < statusJson.length(); i += 1) {
					PropertyStatus status = new PropertyStatus();
					status.fromJson(statusJson.getJSONObject(i));
					statuses.put(status.getStatusCode(), status);
				}
			}
		}
	}

	/**
	 * State of one control request. fromJson requires all five keys, reading requestId from id and
	 * cancelledBy from cancelled_by.
	 */
	public static class ControlStatus {
		private String requestId;
		private String status;
		private String message;
		private String cancelledBy;
		private String errorCode;

		public String getStatus() {
			return status;
		}

		public String getErrorCode() {
			return errorCode;
		}

		public void fromJson(JSONObject json) throws JSONException {
			requestId = json.getString("id");
			status = json.getString("status");
			message = json.getString("message");
			cancelledBy = json.getString("cancelled_by");
			errorCode = json.getString("errorCode");
			return;
		}
	}

	public static class ControlList {
		private HashMap results = null;

		public ControlList() {
			results = new HashMap();
		}

		/**
		 * Returns a new list with one ControlResult per controlList element, in array order. An
		 * empty array gives an empty list. A missing controlList, id or errorCode throws
		 * JSONException.
		 */
		public ArrayList parseControlResults(JSONObject json) throws JSONException {
			ArrayList res = new ArrayList();

			JSONArray controlList = json.getJSONArray("controlList");
			for (int i = 0; i < controlList.length(); i += 1) {
				JSONObject result = controlList.getJSONObject(i);
				ControlResult r = new ControlResult();
				r.fromJson(result);
				res.add(r);
			}
			return res;
		}

		public static class ControlResult {
			public String deviceId;
			public String errorCode;

			public ControlResult() {
			}

			public void fromJson(JSONObject json) throws JSONException {
				// deviceId is read from the key id.
				deviceId = json.getString("id");
				errorCode = json.getString("errorCode");
			}
		}
	}

	/**
	 * One status code with a value of one of three kinds: SingleValue (0), RangeValue (1) or
	 * BinaryValue (2). It can be built from raw bytes with fromBytes, from reply JSON with
	 * fromJson, or from a code and text through the public constructor.
	 */
	public static class PropertyStatus {
		// value kind per status code (0: single, 1: range); other codes are binary
		private static HashMap valueTypes = new HashMap() {
			{
				put("80", 0);
				put("88", 0);
				put("A0", 0);
				put("CF", 0);

				put("B3", 1);
				put("BA", 1);
				put("BB", 1);
			}
		};
		// whether the single byte of a range code is read as unsigned
		private static HashMap boolFlags = new HashMap() {
			{
				// Each code mapped to 1 in valueTypes needs an entry here, because fromBytes
				// unboxes this lookup and a missing entry would throw NullPointerException.
				put("B3", true);
				put("BA", true);
				put("BB", false);
			}
		};

		public static abstract class PropertyValue {
			int valueType;

			public abstract String getCode();
		}

		/**
		 * Picks the kind from valueTypes and falls back to binary for unknown codes. A range code
		 * with exactly one byte becomes a RangeValue, and any other length falls back to
		 * BinaryValue. Example: code BB with byte 0xF6 is read as signed, giving code -10, while
		 * B3 with the same byte gives 246.
		 */
		public static PropertyStatus fromBytes(String code, byte[] data) {
			int defaultType = 2;
			PropertyStatus status = new PropertyStatus();
			status.statusCode = code;
			int targetTypeAb = valueTypes.containsKey(code) ? (Integer) valueTypes.get(code) : defaultType;

			switch (targetTypeAb) {
				case 0:
					status.value = new SingleValue(data);
					break;
				case 1:
					if (data.length == 1) {
						boolean bField = (Boolean) boolFlags.get(code);
						status.value = new RangeValue(data[0], bField);
					} else
						status.value = new BinaryValue(data);

					break;
				default:
					status.value = new BinaryValue(data);
			}

			return status;
		}

		private String statusCode;

		/**
		 * Null after the private constructor until fromBytes, fromJson or a field assignment in a
		 * constructor sets it.
		 */
		private PropertyValue value;

		/**
		 * The as* methods cast without checking, so check getValueType first, or the wrong kind
		 * throws ClassCastException.
		 */
		public BinaryValue asBinary() {
			return (BinaryValue) value;
		}

		public String getStatusCode() {
			return statusCode;
		}

		public RangeValue asRange() {
			return (RangeValue) value;
		}

		public SingleValue asSingle() {
			return (SingleValue) value;
		}

		/**
		 * Throws ApiException carrying the status code when the value holds no code.
		 */
		public String requireValue() throws ApiException {
			if (value.getCode() == null)
				throw new ApiException(getStatusCode());
			return value.getCode();
		}

		public PropertyValue getValue() {
			return value;
		}

		public int getValueType() {
			return value.valueType;
		}

		/**
		 * Used by fromBytes and by the outer classes' fromJson, which fill the fields afterwards.
		 */
		private PropertyStatus() {
		}

		public static class SingleValue extends PropertyValue {
			String code;

			/**
			 * Empty value for fromJson or the public PropertyStatus constructor to fill.
			 */
			public SingleValue() {
				valueType = 0;
				code = null;
			}

			@Override
			public String getCode() {
				return code;
			}

			public void fromJson(JSONObject json) throws JSONException {
				// A missing key or JSON null both give a null code.
				code = json.isNull("code") ? null : json.getString("code");
				return;
			}

			public JSONObject toJson() throws JSONException {
				JSONObject json = new JSONObject();
				// org.json drops a key whose value is null, so a null code is written as no code
				// key, and fromJson reads that back as null.
				json.put("code", code);
				return json;
			}

			/**
			 * code is the hex text of data produced by ApplianceHelper.bytesToHex.
			 */
			public SingleValue(byte data[]) {
				valueType = 0;
				code = ApplianceHelper.bytesToHex(data);
			}

		}

		public static class RangeValue extends PropertyValue {
			String type;
			String code;

			public RangeValue() {
				valueType = 1;
				// Default type for an empty range value, which fromJson overwrites with the
				// reply's type.
				type = "int";
				code = null;
			}

			@Override
			public String getCode() {
				return code;
			}

			public void fromJson(JSONObject json) throws JSONException {
				type = json.getString("type");
				code = json.isNull("code") ? null : json.getString("code");
				return;
			}

			public JSONObject toJson() throws JSONException {
				JSONObject json = new JSONObject();
				json.put("type", type);
				json.put("code", code);
				return json;
			}

			/**
			 * The byte is sign-extended to int, and masking with 0xff maps it to 0..255 instead of
			 * -128..127.
			 */
			public RangeValue(byte data, boolean isUnsigned) {
				valueType = 1;
				int n = data;
				if (isUnsigned) {
					n &= 0xff;
				}
				code = Integer.toString(n);
			}
		}

		public static class BinaryValue extends PropertyValue {
			String code;

			public BinaryValue() {
				valueType = 2;
				code = null;
			}

			@Override
			public String getCode() {
				return code;
			}

			/**
			 * offset is a 1-based byte position and len a byte count, at two characters per byte.
			 * Example: code A1B2C3 with getHexSlice(2, 1) gives os 2 and substring(2, 4), which is
			 * B2. An offset below 1 or a slice past the end throws
			 * StringIndexOutOfBoundsException.
			 */
			public String getHexSlice(int offset, int len) {
				int os = (offset - 1) * 2;
				return code.substring(os, os + len * 2);
			}

			public void fromJson(JSONObject json) throws JSONException {
				code = json.getString("code");
				code = (json.isNull("code") ? null : json.getString("code"));
			}

			public JSONObject toJson() throws JSONException {
				JSONObject json = new JSONObject();
				json.put("code", code);
				return json;
			}

			public BinaryValue(byte[] data) {
				valueType = 2;
				code = ApplianceHelper.bytesToHex(data);
			}
		}

		/**
		 * valueType names the key that holds the value object, so valueRange reads
		 * json.valueRange. An unrecognised name leaves value as it was, which is null on a new
		 * instance.
		 */
		public void fromJson(JSONObject json) throws JSONException {
			statusCode = json.getString("statusCode");
			String valueTypeName = json.getString("valueType");
			if (valueTypeName.compareTo("valueSingle") == 0) {
				JSONObject values = json.getJSONObject("valueSingle");
				SingleValue singleValue = new SingleValue();
				singleValue.fromJson(values);
				value = singleValue;
				value.valueType = 0;
			} else if (valueTypeName.compareTo("valueRange") == 0) {
				JSONObject values = json.getJSONObject("valueRange");
				RangeValue range = new RangeValue();
				range.fromJson(values);
				value = range;
				value.valueType = 1;
			} else if (valueTypeName.compareTo("valueBinary") == 0) {
				JSONObject values = json.getJSONObject("valueBinary");
				BinaryValue b = new BinaryValue();
				b.fromJson(values);
				value = b;
				value.valueType = 2;
			}
		}

		/**
		 * Mirrors fromJson by writing valueType and the value object under the key of the same
		 * name. value must be set, because getValueType reads it.
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("statusCode", statusCode);
			switch (getValueType()) {
				case 0:
					json.put("valueType", "valueSingle");
					json.put("valueSingle", asSingle().toJson());
					break;
				case 1:
					json.put("valueType", "valueRange");
					json.put("valueRange", asRange().toJson());
					break;
				case 2:
					json.put("valueType", "valueBinary");
					json.put("valueBinary", asBinary().toJson());
					break;
			}
			return json;
		}

		/**
		 * hex is stored as the code unchanged for every kind. A valueType other than 0, 1 or 2
		 * leaves value null.
		 */
		public PropertyStatus(String statusCode, int valueType, String hex) {
			this.statusCode = statusCode;
			switch (valueType) {
				case 0:
					SingleValue singleValue = new SingleValue();
					value = singleValue;
					singleValue.code = hex;
					break;
				case 1:
					RangeValue rangeValue = new RangeValue();
					value = rangeValue;
					rangeValue.code = hex;
					break;
				case 2:
					BinaryValue binaryValue = new BinaryValue();
					value = binaryValue;
					binaryValue.code = hex;
					break;
			}
		}
	}

	/**
	 * Describes one property a device offers: its name, status code, the get, set and inf flags,
	 * and the allowed values for its kind.
	 */
	public static class PropertyDescriptor {
		private String statusName;
		private String statusCode;
		private boolean gettable;
		private boolean settable;
		private boolean notifiable;
		private ArrayList singleValues;
		private RangeDescriptor rangeValue;
		private BinaryDescriptor binaryValue;

		public PropertyDescriptor() {
		}

		/**
		 * Only the field for the named valueType is filled, and it is set to null when its key is
		 * absent. An unknown valueType leaves all three value fields unchanged. The get, set and
		 * inf keys are required booleans.
		 */
		public void fromJson(JSONObject json) throws JSONException {
			statusName = json.getString("statusName");
			statusCode = json.getString("statusCode");
			gettable = json.getBoolean("get");
			settable = json.getBoolean("set");
			notifiable = json.getBoolean("inf");
			String valueTypeName = json.getString("valueType");
			if (valueTypeName.compareTo("valueSingle") == 0) {
				if (json.has("valueSingle")) {
					singleValues = new ArrayList();
					JSONArray valueSingles = json.getJSONArray("valueSingle");
					for (int i = 0; i < valueSingles.length(); i += 1) {
						JSONObject jsonObject = valueSingles.getJSONObject(i);
						SingleDescriptor singleValue = new SingleDescriptor();
						singleValue.fromJson(jsonObject);
						singleValues.add(singleValue);
					}
				} else {
					singleValues = null;
				}
			} else if (valueTypeName.compareTo("valueRange") == 0) {
				if (json.has("valueRange")) {
					JSONObject values = json.getJSONObject("valueRange");
					RangeDescriptor range = new RangeDescriptor();
					range.fromJson(values);
					rangeValue = range;
				} else {
					rangeValue = null;
				}
			} else if (valueTypeName.compareTo("valueBinary") == 0) {
				if (json.has("valueBinary")) {
					JSONObject values = json.getJSONObject("valueBinary");
					BinaryDescriptor b = new BinaryDescriptor();
					b.fromJson(values);
					binaryValue = b;
				} else {
					binaryValue = null;
				}
			}
		}

		/**
		 * valueType uses the same 0, 1, 2 numbering as the PropertyStatus value kinds.
		 */
		public static abstract class ValueDescriptor {
			int valueType;

			public ValueDescriptor() {
			}
		}

		public static class SingleDescriptor extends ValueDescriptor {
			String name;
			String code;

			public SingleDescriptor() {
				valueType = 0;
			}

			public void fromJson(JSONObject json) throws JSONException {
				name = json.getString("name");
				code = json.getString("code");
				return;
			}
		}

		/**
		 * min, max and step are kept as the strings given, and all five keys are required.
		 */
		public static class RangeDescriptor extends ValueDescriptor {
			String type;
			String min;
			String max;
			String step;
			String unit;

			public RangeDescriptor() {
				valueType = 1;
			}

			public void fromJson(JSONObject json) throws JSONException {
				type = json.getString("type");
				min = json.getString("min");
				max = json.getString("max");
				step = json.getString("step");
				unit = json.getString("unit");
				return;
			}
		}

		public static class BinaryDescriptor extends ValueDescriptor {
			String data;

			public BinaryDescriptor() {
				valueType = 2;
			}

			public void fromJson(JSONObject json) throws JSONException {
				data = json.getString("data");
				return;
			}
		}
	}
}
