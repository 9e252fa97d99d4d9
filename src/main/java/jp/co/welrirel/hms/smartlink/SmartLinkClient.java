/*
 * Each public method picks a path label, an HTTP method, a path under the service address and an
 * optional JSON body, then calls send. send opens the connection through openConnection and starts
 * a task built by the supplied RequestBuilder. The service address is static and set by configure,
 * so every instance shares it, and configure must run before the first request. Bodies are
 * assembled here but written by the tasks. Failures before a task starts are reported
 * synchronously through onError3 with ErrorCodes.requestError or ioError.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sytalin.HttpApiClient;
import smartlink.appliance.CountedLabel;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;
import smartlink.appliance.UrlConfig;

/**
 * Client of the appliance service: users, terminals, appliances and their notice settings,
 * timers, cooperations, pets, messages, events, controls, weather, surveys, logs and energy
 * saving. Every request method opens its connection here, hands it to its task and runs the task
 * on a worker thread (HttpApiClient.AsyncRequestTask); the task reports through the callback under
 * its path label. A method returns 0 once the task is started, or -1 after it has already told the
 * callback that the request could not be built.
 * <p>
 * Paths sit under {serviceUrl}smartlink/v1/. The first argument of most methods identifies the
 * account and is sent as a bearer token.
 */
public class SmartLinkClient extends HttpApiClient {
    /**
     * Static and shared by all instances. Until configure runs it is null, so openConnection
     * builds a URL starting with the text null and no protocol. That URL fails as
     * MalformedURLException, which send reports as requestError.
     */
    private static String serviceUrl;

    /**
     * Path label of the weather request running now; NamedGetTask reports under it.
     */
    String weatherErrorKey;

    /**
     * Takes the service address from config, for every client.
     */
    public static void configure(UrlConfig config) {
        // Replaces the address for all clients at once, including ones already created; requests
        // started afterwards use the new value.
        serviceUrl = config.getHmsUrl();
        if (Logger.debugEnabled) Logger.debug(SmartLinkClient.class, "serviceUrl:" + serviceUrl);
    }

    /**
     * The service address, which its web pages (surveys) are also under.
     */
    public static String getDeviceId() {
        // Returns the same static address that configure stored, or null before configure has run.
        return serviceUrl;
    }

    /**
     * Empty subtypes that give this client's callers their own names for the base request and
     * callback types.
     */
    public abstract class ApiRequest extends HttpApiClient.ApiRequest {
    }

    public interface ApiCallback extends HttpApiClient.ResponseCallback {
    }

    /**
     * For requests whose result is an object parsed by the task.
     */
    public interface ObjectCallback {
        void onSuccess(String path, Object result);

        /**
         * getEnergySaving calls this with code -1 and ErrorCodes.requestError when the connection
         * cannot be opened.
         */
        void onError(String path, int code, String message);
    }

    private interface RequestBuilder {
        /**
         * Lets send put off creating the task until the connection exists. Each public method
         * passes a lambda that captures its own body and callback.
         */
        HttpApiClient.ApiRequest build(HttpURLConnection connection);
    }

    // ---- users and terminals ----------------------------------------------------------------

    public int postUser(String userId, ApiCallback callback) {
        // The account id is both the bearer token and the only input. No body is given, so the
        // connection is not opened for output.
        return send("users", "POST", "users", userId, null, callback,
                connection -> new UsersFetchTask(this, connection, callback));
    }

    public int registerTerminal(String userId, ApiCallback callback) {
        // The push id is read when the method is called. It is passed to the task as well as
        // written into the body built from it.
        final String pushId = PrefStore.getGcmId(AppModel.getInstance());
        JSONObject body = terminalBody(pushId);
        return send("terminals", "POST", "terminals", userId, body, callback,
                connection -> new TerminalsRequest(this, connection, body, callback, pushId));
    }

    public int updateTerminal(String userId, String terminalId, ApiCallback callback) {
        final String pushId = PrefStore.getGcmId(AppModel.getInstance());
        JSONObject body = terminalBody(pushId);
        // Sends the same body as registerTerminal, but as a PUT to the existing terminal's path,
        // reported under terminal_update.
        return send("terminal_update", "PUT", "terminals/" + terminalId, userId, body, callback,
                connection -> new TerminalUpdateTask(this, connection, body, callback, pushId));
    }

    private JSONObject terminalBody(String pushId) {
        JSONObject body = new JSONObject();
        try {
            // Describes this phone to the service: model, fixed OS name, OS release and push id. A
            // null push id is sent as an empty string, so the push_id key is always present.
            body.put("name", Build.MODEL);
            body.put("os", "Android");
            body.put("os_version", Build.VERSION.RELEASE);
            body.put("push_id", pushId == null ? "" : pushId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    // ---- appliances -------------------------------------------------------------------------

    /**
     * Registers the appliance whose pairing token is given with the terminal. The reply lists the
     * appliance under "appliances" with its appliance_id.
     */
    public int registerCocoroAppliance(String userId, String terminalId, String token, ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // The token is the only body field. It is posted under the terminal's path, so the new
            // appliance is tied to that terminal.
            body.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return send("appliances", "POST", "terminals/" + terminalId + "/appliances", userId, body,
                callback, connection -> new AppliancesTask(this, connection, body, callback));
    }

    /**
     * Reads the notice settings of an appliance on this terminal; with advertising the reply also
     * carries the advertising flag.
     */
    public int getAppliance(String userId, String terminalId, String applianceId, boolean advertising,
                            ApiCallback callback) {
        // advertising is sent in the query as 1 or 0. The ids go into the path unencoded, so they
        // must not contain characters that need escaping.
        return send("appliance_get", "GET", "terminals/" + terminalId + "/appliances/" + applianceId
                        + "?advertising=" + (advertising ? 1 : 0), userId, null, callback,
                connection -> new ApplianceGetTask(this, connection, callback));
    }

    /**
     * Stores the notice settings of an appliance on this terminal. A null value leaves that
     * notice out; watch covers both temperature entries, whose labels go as their param.
     * advertising -1 is not sent.
     */
    public int putAppliance(String userId, String terminalId, String applianceId, String remocon,
                            String weather, String watch, String airCleaner, String human,
                            String airConditioner, CountedLabel temperatureHigh, CountedLabel temperatureLow,
                            CountedLabel airCleanerLevel, int advertising, ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // Builds one notification_list entry for each non-null notice, in this fixed order.
            // Only air_cleaner carries a param, its level label.
            JSONArray notices = new JSONArray();
            addNotice(notices, "remocon", remocon, null);
            addNotice(notices, "weather", weather, null);
            addNotice(notices, "air_cleaner", airCleaner, airCleanerLevel);
            addNotice(notices, "human", human, null);
            addNotice(notices, "air_conditioner", airConditioner, null);
            body.put("notification_list", notices);
            // watch is the value of both watch entries, each with its own threshold label. Without
            // watch, no watch_list key is sent at all, not even an empty list.
            if (watch != null) {
                JSONArray watchList = new JSONArray();
                addNotice(watchList, "temperature_high", watch, temperatureHigh);
                addNotice(watchList, "temperature_low", watch, temperatureLow);
                body.put("watch_list", watchList);
            }
            // -1 means the advertising flag is left out; any other value, such as 0 or 1, is sent
            // as given.
            if (advertising != -1) {
                body.put("advertising", advertising);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reports a build failure synchronously under the same label the task would use, and
            // returns -1 without opening a connection.
            callback.onError3("appliance_update", -1, ErrorCodes.requestError);
            return -1;
        }
        return send("appliance_update", "PUT", "terminals/" + terminalId + "/appliances/" + applianceId,
                userId, body, callback, connection -> new ApplianceUpdateTask(this, connection, body, callback));
    }

    /**
     * Skips a null value entirely. Otherwise it appends the name and value, plus the param label
     * when a param is given, with a null label written as an empty string. For example, name human
     * with a null param yields an entry holding only name and value.
     */
    private static void addNotice(JSONArray list, String name, String value, CountedLabel param)
            throws JSONException {
        if (value == null) {
            return;
        }
        JSONObject entry = new JSONObject();
        entry.put("name", name);
        entry.put("value", value);
        if (param != null) {
            entry.put("param", param.label == null ? "" : param.label);
        }
        list.put(entry);
    }

    /**
     * Asks for the attachments (consumables) of the appliance and their state.
     */
    public int requestStatus(String userId, String applianceId, ApiCallback callback) {
        return send("attachments", "GET", "appliances/" + applianceId + "/attachments", userId, null,
                callback, connection -> new AttachmentsFetchTask(this, connection, callback));
    }

    /**
     * Asks the appliance to start a sensor job ("deodorant", "humid_measure"); the reply carries
     * the job's id.
     */
    public int sendApplianceControl(String userId, String applianceId, String control, ApiCallback callback) {
        // An empty JSON object is still passed as the body, so the connection is opened for output
        // with the JSON content type. The control name appears in both the path and the label, for
        // example appcontroldevice_deodorant.
        JSONObject body = new JSONObject();
        return send("appcontroldevice_" + control, "POST",
                "appliances/" + applianceId + "/controls/" + control, userId, body, callback,
                connection -> new AppControlDeviceTask(this, connection, body, callback, control));
    }

    public int sendApplianceEvent(String userId, String terminalId, ApiCallback callback, String command,
                                  List applianceIds) {
        // Delegates with null data, so the body carries only command and appliance_ids.
        return sendApplianceEvent(userId, terminalId, callback, command, applianceIds, null);
    }

    /**
     * Reports an event (a command such as "gpsin") of this terminal for the given appliances, with
     * optional data.
     */
    public int sendApplianceEvent(String userId, String terminalId, ApiCallback callback, String command,
                                  List applianceIds, JSONObject data) {
        JSONObject body = new JSONObject();
        try {
            body.put("command", command);
            // The list is copied element by element into a JSON array, in list order.
            body.put("appliance_ids", new JSONArray(applianceIds));
            if (data != null) {
                body.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("appevents", -1, ErrorCodes.requestError);
            return -1;
        }
        return send("appevents", "POST", "terminals/" + terminalId + "/appevents", userId, body, callback,
                connection -> new AppEventsTask(this, connection, body, callback));
    }

    // ---- timers -----------------------------------------------------------------------------

    public int getTimers(String userId, String applianceId, ApiCallback callback) {
        // The four timer methods share the path appliances/{applianceId}/timers, with the timer id
        // appended for PUT and DELETE. The timer object is handed to send and the task as the
        // whole body, as is.
        return send("timer_get", "GET", "appliances/" + applianceId + "/timers", userId, null, callback,
                connection -> new TimerGetTask(this, connection, callback));
    }

    public int postTimer(String userId, String applianceId, JSONObject timer, ApiCallback callback) {
        return send("timers", "POST", "appliances/" + applianceId + "/timers", userId, timer, callback,
                connection -> new TimerCreateTask(this, connection, timer, callback));
    }

    public int putTimer(String userId, String applianceId, String timerId, JSONObject timer,
                        ApiCallback callback) {
        return send("timer_update", "PUT", "appliances/" + applianceId + "/timers/" + timerId, userId,
                timer, callback, connection -> new TimerUpdateTask(this, connection, timer, callback));
    }

    public int deleteTimer(String userId, String applianceId, String timerId, ApiCallback callback) {
        return send("timer_delete", "DELETE", "appliances/" + applianceId + "/timers/" + timerId, userId,
                null, callback, connection -> new TimerDeleteTask(this, connection, callback));
    }

    // ---- cooperations -----------------------------------------------------------------------

    public int getCooperations(String userId, ApiCallback callback) {
        // Both cooperation calls run under the account alone. Deleting addresses one cooperation
        // by its id in the path.
        return send("cooperations_get", "GET", "cooperations", userId, null, callback,
                connection -> new CooperationsGetTask(this, connection, callback));
    }

    public int deleteCooperation(String userId, String cooperationId, ApiCallback callback) {
        return send("cooperations_delete", "DELETE", "cooperations/" + cooperationId, userId, null,
                callback, connection -> new CooperationsDeleteTask(this, connection, callback));
    }

    // ---- pets -------------------------------------------------------------------------------

    public int getPetInfo(String userId, String applianceId, ApiCallback callback) {
        // Reading goes by appliance. Creating, updating and deleting go by appliance type, plus
        // the pet id for the last two, under pet_info.
        return send("pet_info_get", "GET", "appliances/" + applianceId + "/pet_info", userId, null,
                callback, connection -> new PetInfoFetchTask(this, connection, callback));
    }

    public int postPetInfo(String userId, String applianceType, JSONObject pet, ApiCallback callback) {
        return send("pet_info", "POST", "pet_info/" + applianceType, userId, pet, callback,
                connection -> new PetInfoCreateTask(this, connection, pet, callback));
    }

    public int putPetInfo(String userId, String applianceType, String petId, JSONObject pet,
                          ApiCallback callback) {
        return send("pet_info_update", "PUT", "pet_info/" + applianceType + "/" + petId, userId, pet,
                callback, connection -> new PetInfoUpdateTask(this, connection, pet, callback));
    }

    public int deletePetInfo(String userId, String applianceType, String petId, ApiCallback callback) {
        return send("pet_info_delete", "DELETE", "pet_info/" + applianceType + "/" + petId, userId, null,
                callback, connection -> new PetInfoDeleteTask(this, connection, callback));
    }

    // ---- messages ---------------------------------------------------------------------------

    /**
     * Messages to this account about appliances of the given type.
     */
    public int getAllTerminalMessages(String userId, String applianceType, ApiCallback callback) {
        // The appliance type is URL-encoded into the query, so spaces and symbols in it reach the
        // server intact. A null type is sent as the text null.
        return send("all_messages", "GET", "messages?appliance_type=" + encode(applianceType), userId, null,
                callback, connection -> new AllMessagesRequest(this, connection, callback));
    }

    public int getApplianceMessages(String userId, String applianceType, String applianceId,
                                    ApiCallback callback) {
        // Uses the same query as getAllTerminalMessages, narrowed to one appliance by the path.
        return send("messages", "GET", "appliances/" + applianceId + "/messages?appliance_type="
                        + encode(applianceType), userId, null, callback,
                connection -> new MessagesFetchTask(this, connection, callback));
    }

    public int getAnnouncements(String userId, ApiCallback callback) {
        return send("announcements", "GET", "announcements", userId, null, callback,
                connection -> new AnnouncementsFetchTask(this, connection, callback));
    }

    /**
     * Records what the user did with a message received on this terminal.
     */
    public int postMessageLog(String userId, String terminalId, String applianceId, JSONObject message,
                              ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // The message object is nested under message as given, beside the appliance id.
            body.put("appliance_id", applianceId);
            body.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("message_log", -1, ErrorCodes.requestError);
            return -1;
        }
        return send("message_log", "POST", "terminals/" + terminalId + "/message_logs", userId, body,
                callback, connection -> new MessageLogRequest(this, connection, body, callback));
    }

    // ---- weather ----------------------------------------------------------------------------

    /**
     * The weather of an observation area on a date (yyyyMMdd), reported as "weather".
     */
    public int getWeather(String areaCode, String date, ApiCallback callback) {
        // Set before send because NamedGetTask serves both weather calls and tells them apart only
        // through this field. A later weather call on the same client overwrites it.
        weatherErrorKey = "weather";
        // userId is null, so openConnection adds no Authorization header. The area code and the
        // date are both URL-encoded.
        return send(weatherErrorKey, "GET", "weather/" + encode(areaCode) + "?date=" + encode(date), null,
                null, callback, connection -> new NamedGetTask(this, connection, callback));
    }

    /**
     * The current weather, points and forecast of an area, reported as "current_weather".
     */
    public int getCurrentWeather(String areaCode, ApiCallback callback) {
        weatherErrorKey = "current_weather";
        return send(weatherErrorKey, "GET", "weather/" + encode(areaCode) + "/current", null, null,
                callback, connection -> new NamedGetTask(this, connection, callback));
    }

    // ---- surveys, logs, energy saving -------------------------------------------------------

    public int postEnquete(String userId, String terminalId, ApiCallback callback, String applianceId,
                           JSONObject answer) {
        JSONObject body = new JSONObject();
        try {
            // The terminal id travels in the body here, not in the path as in the other terminal
            // requests.
            body.put("terminal_id", terminalId);
            body.put("appliance_id", applianceId);
            body.put("answer", answer);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("enquete", -1, ErrorCodes.requestError);
            return -1;
        }
        return send("enquete", "POST", "enquete", userId, body, callback,
                connection -> new EnqueteTask(this, connection, body, callback));
    }

    /**
     * Air conditioner logs between two times; newModel selects the newer frame layout.
     */
    public int requestAirConLogs(String start, String end, String hemsId, String sendId, String sendKey,
                                 boolean newModel, ApiCallback callback) {
        // The account token is hemsId, which is also written into the body. newModel is added as a
        // JSON boolean on top of the shared log fields.
        JSONObject body = logsBody(start, end, hemsId, sendId, sendKey);
        try {
            body.put("new_model", newModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both log requests report under get_logs, so a callback shared between them cannot tell
        // them apart by label.
        return send("get_logs", "POST", "logs/aircon", hemsId, body, callback,
                connection -> new GetLogsTask(this, connection, body, callback));
    }

    public int requestApplianceLogs(String start, String end, String hemsId, String sendId, String sendKey,
                                    ApiCallback callback) {
        JSONObject body = logsBody(start, end, hemsId, sendId, sendKey);
        return send("get_logs", "POST", "logs/appliance", hemsId, body, callback,
                connection -> new GetLogsRequest(this, connection, body, callback));
    }

    /**
     * Fields are copied as given. JSONObject.put with a null value removes the key, so a null
     * argument is simply absent from the body.
     */
    private static JSONObject logsBody(String start, String end, String hemsId, String sendId, String sendKey) {
        JSONObject body = new JSONObject();
        try {
            body.put("start", start);
            body.put("end", end);
            body.put("hems_id", hemsId);
            body.put("send_id", sendId);
            body.put("send_key", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * The energy saving of an appliance between the billing and settlement dates.
     */
    public int getEnergySaving(String from, String to, String userId, String applianceId,
                               ObjectCallback callback) {
        // Does not go through send, because its callback is an ObjectCallback with onError rather
        // than onError3. It opens the connection itself and reports every open failure, a
        // malformed address included, as requestError. It returns 0 as soon as the task is queued.
        HttpURLConnection connection;
        try {
            connection = openConnection("GET", "appliances/" + applianceId + "/energy_saving?from="
                    + encode(from) + "&to=" + encode(to), userId, false);
        } catch (IOException ex) {
            ex.printStackTrace();
            callback.onError("energy_saving", -1, ErrorCodes.requestError);
            return -1;
        }
        new AsyncRequestTask().execute(new EnergySavingTask(this, connection, callback));
        return 0;
    }

    // ---- connection -------------------------------------------------------------------------

    /**
     * Opens the connection and runs the task built on it. body, when given, is written by the
     * task.
     */
    private int send(String label, String method, String path, String userId, JSONObject body,
                     HttpApiClient.ResponseCallback callback, RequestBuilder builder) {
        HttpURLConnection connection;
        try {
            // body != null decides whether openConnection opens the request for output and adds
            // the JSON content type; an empty object still counts as a body.
            connection = openConnection(method, path, userId, body != null);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            // A malformed address is reported as requestError. Any other I/O failure while opening
            // is reported as ioError. In both cases the task is never built.
            callback.onError3(label, -1, ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            callback.onError3(label, -1, ErrorCodes.ioError);
            return -1;
        }
        // The builder runs on the calling thread; only the task's work moves to the worker thread.
        new AsyncRequestTask().execute(builder.build(connection));
        return 0;
    }

    private HttpURLConnection openConnection(String method, String path, String userId, boolean withBody)
            throws IOException {
        // Built by plain concatenation, so serviceUrl must end with a slash and path must already
        // carry any query. For example, path appliances/A1/timers gives
        // {serviceUrl}smartlink/v1/appliances/A1/timers.
        String url = serviceUrl + "smartlink/v1/" + path;
        if (Logger.traceEnabled) Logger.verbose(this.getClass(), method + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 3xx answer reaches the task as is instead of being
        // re-sent elsewhere.
        connection.setInstanceFollowRedirects(false);
        // Connecting and each read give up after 30000 ms.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        // userAgent is inherited from HttpApiClient and is read for each request.
        connection.setRequestProperty("User-Agent", userAgent);
        if (userId != null) {
            // The account id is used directly as the bearer token. A null id, as in the weather
            // calls, sends no Authorization header.
            connection.setRequestProperty("Authorization", "Bearer " + userId);
        }
        if (withBody) {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Only requests with a body are opened for output, so a GET or DELETE without a body
            // stays a plain request.
            connection.setDoOutput(true);
        }
        return connection;
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns null into the text null before encoding. Spaces become plus
            // signs, so "a b&c" becomes "a+b%26c". UTF-8 is always supported, so the catch returns
            // the raw text only in theory.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }
}
