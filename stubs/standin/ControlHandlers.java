/*
 * Stand-in for the appliance side of the cloud service's control paths, as the control screens
 * use them: control/deviceControl applies the status writes an app sends to the appliance's
 * stored status codes (single and range values replace the stored value; the frame properties
 * FA and F3 are merged by their property bit maps, so only the flagged bytes change), keeps the
 * values derived from one another consistent (80 and B0 in F1, the FA set temperature in B3) and
 * records a result that control/controlResult answers; the appliance service's app controls
 * (smartlink/v1/appliances/{id}/controls/{name}) get a result the same way; the timers of an
 * appliance refuse a second timer at the same time with 409 and the list names the next timer;
 * the home page (app/home/) lists the appliances and their power state. State lives in CloudServer and
 * SmartLinkService; this class holds only two switches tests use to make the appliance time out
 * or refuse. Written for tests and the launcher; not the real service.
 */
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.CloudServer.Account;
import standin.CloudServer.Box;
import standin.CloudServer.Device;
import standin.CloudServer.Request;
import standin.CloudServer.Response;

public class ControlHandlers {

    private final CloudServer server;

    /**
     * When set, the next control request is not applied and its reply carries this errorCode
     * (for example "device_timeout": the appliance did not answer in time).
     */
    public volatile String nextControlErrorCode;
    /**
     * When set, the next control request is not applied and its result reads status "error" with
     * this errorCode (for example "rejected_by_device").
     */
    public volatile String nextResultErrorCode;
    /** Every status write received, in order, with its statusCode upper-cased. */
    public final List<JSONObject> received = new ArrayList<>();

    /** Registers the routes with the server (called by its constructor). */
    ControlHandlers(CloudServer server) {
        this.server = server;
        server.route("POST", CloudServer.TA + "control/deviceControl", server.loggedIn(this::deviceControl));
        server.route("GET", SmartLinkService.V1 + "appliances/{applianceId}/timers", server.withBearer(this::listTimers));
        server.route("POST", SmartLinkService.V1 + "appliances/{applianceId}/timers",
                server.withBearer((request, account) -> saveTimer(request, account, null)));
        server.route("PUT", SmartLinkService.V1 + "appliances/{applianceId}/timers/{timerId}",
                server.withBearer((request, account) -> saveTimer(request, account, request.vars.get("timerId"))));
        server.route("POST", SmartLinkService.V1 + "appliances/{applianceId}/controls/{control}",
                server.withBearer(this::appControl));
        server.route("GET", "app/home", this::homePage);
    }

    /** The handlers registered with a server (tests use them to switch the appliance's faults). */
    public static ControlHandlers of(CloudServer server) {
        return server.control;
    }

    // ---- control/deviceControl ----------------------------------------------------------------

    private Response deviceControl(Request request, Account account) throws Exception {
        Box box = server.pairedBox(account, request.query.get("boxId"));
        if (box == null) return Response.error(400, "invalid_box");

        JSONArray controlList = request.json().getJSONArray("controlList");
        JSONArray replies = new JSONArray();
        for (int i = 0; i < controlList.length(); i++) {
            JSONObject control = controlList.getJSONObject(i);
            Device device = box.device(control.getString("sytalinNode"), control.getString("sytalinObject"));
            String id = "C" + server.ids.incrementAndGet();
            JSONObject result = new JSONObject().put("id", id).put("message", "").put("cancelled_by", "");
            String replyError = null;
            if (device == null) {
                result.put("status", "error").put("errorCode", "no_response");
            } else if (nextControlErrorCode != null) {
                replyError = nextControlErrorCode;
                nextControlErrorCode = null;
                result.put("status", "error").put("errorCode", replyError);
            } else if (nextResultErrorCode != null) {
                result.put("status", "error").put("errorCode", nextResultErrorCode);
                nextResultErrorCode = null;
            } else {
                JSONArray status = control.getJSONArray("status");
                for (int j = 0; j < status.length(); j++) {
                    apply(device, status.getJSONObject(j));
                }
                device.updatedAt = new Date();
                if (device.info.has("sytalinProperty")) device.info.put("sytalinProperty", propertyFrame(device));
                result.put("status", "success").put("errorCode", JSONObject.NULL);
            }
            server.controls.put(id, result);
            replies.put(new JSONObject().put("id", id).put("errorCode", replyError == null ? JSONObject.NULL : replyError));
        }
        return Response.json(200, new JSONObject().put("controlList", replies));
    }

    /** Applies one status write to the appliance's stored status. */
    void apply(Device device, JSONObject entry) throws JSONException {
        String code = entry.getString("statusCode").trim().toUpperCase();
        String valueType = entry.getString("valueType");
        JSONObject written = new JSONObject(entry.toString()).put("statusCode", code);
        received.add(written);
        String value = written.getJSONObject(valueType).isNull("code") ? null
                : written.getJSONObject(valueType).getString("code").toUpperCase();
        if (value == null) return;
        written.getJSONObject(valueType).put("code", value);

        String stored = code(device, code);
        if ("FA".equals(code) && stored != null) {
            setBinary(device, code, mergeSettingsFrame(stored, value));
        } else if ("F3".equals(code) && stored != null) {
            setBinary(device, code, mergeModeFrame(stored, value));
            GraphHandlers.resetConsumable(device, value);
        } else if (("F1".equals(code) || "F2".equals(code)) && value.matches("0*")) {
            // an all-zero measurement frame is a request to report, not a value
            return;
        } else {
            device.status.put(code, written);
        }

        boolean airCon = device.status.containsKey("B3");
        if (airCon) {
            String f1 = code(device, "F1");
            if ("80".equals(code) && f1 != null && f1.length() >= 4) {
                setBinary(device, "F1", ("30".equals(value) ? "41" : "31") + f1.substring(2));
            } else if ("B0".equals(code) && f1 != null && f1.length() >= 4) {
                setBinary(device, "F1", f1.substring(0, 2) + value + f1.substring(4));
            } else if ("FA".equals(code) && flagged(value, 27)) {
                int halfDegrees = Integer.parseInt(value.substring(52, 54), 16);
                device.status.put("B3", new JSONObject().put("statusCode", "B3").put("valueType", "valueRange")
                        .put("valueRange", new JSONObject().put("type", "int").put("code", String.valueOf(halfDegrees / 2))));
            } else if ("B3".equals(code)) {
                String fa = code(device, "FA");
                if (fa != null && fa.length() >= 54) {
                    String half = String.format("%02X", Integer.parseInt(value, 10) * 2);
                    setBinary(device, "FA", fa.substring(0, 52) + half + fa.substring(54));
                }
            }
        }
    }

    /**
     * The appliance's status as the property frame the box reports in its device list
     * (sytalinProperty): header 10 81, transaction 0000, source and destination objects, service
     * 72 (a read reply), the property count, then each property as code, length and data. Single
     * and binary values are hex; range values are decimal numbers sent as one byte.
     */
    public static String propertyFrame(Device device) throws JSONException {
        StringBuilder props = new StringBuilder();
        int count = 0;
        for (JSONObject entry : device.status.values()) {
            String valueType = entry.getString("valueType");
            JSONObject value = entry.getJSONObject(valueType);
            if (value.isNull("code")) continue;
            String hex = "valueRange".equals(valueType)
                    ? String.format("%02X", Integer.parseInt(value.getString("code")) & 0xff)
                    : value.getString("code");
            props.append(entry.getString("statusCode")).append(String.format("%02X", hex.length() / 2)).append(hex);
            count++;
        }
        String object = (device.sytalinObject + "000000").substring(0, 6);
        return ("10810000" + object + "05FF01" + "72" + String.format("%02X", count) + props).toUpperCase();
    }

    /** The stored code of a status, or null. */
    static String code(Device device, String statusCode) throws JSONException {
        JSONObject entry = device.status.get(statusCode);
        if (entry == null) return null;
        JSONObject value = entry.getJSONObject(entry.getString("valueType"));
        return value.isNull("code") ? null : value.getString("code");
    }

    static void setBinary(Device device, String statusCode, String hex) throws JSONException {
        device.status.put(statusCode, new JSONObject().put("statusCode", statusCode).put("valueType", "valueBinary")
                .put("valueBinary", new JSONObject().put("code", hex.toUpperCase())));
    }

    /**
     * Bit of the FA property map (0 = leftmost bit of byte 2) that flags property code c (17..80):
     * codes 17-51 use bits 0-34, codes 52-54 share bit 35, codes 55-80 use bits 36-61.
     */
    static int settingsBit(int c) {
        return c <= 51 ? c - 17 : c <= 54 ? 35 : c - 19;
    }

    static boolean flagged(String frame, int c) {
        int bit = settingsBit(c);
        int mapByte = Integer.parseInt(frame.substring(4 + (bit / 8) * 2, 6 + (bit / 8) * 2), 16);
        return (mapByte & (0x80 >> (bit % 8))) != 0;
    }

    /** Copies the bytes of the written FA frame whose codes its map flags; code c is byte c-1. */
    static String mergeSettingsFrame(String stored, String written) {
        StringBuilder merged = new StringBuilder(stored);
        for (int c = 17; c <= 80; c++) {
            int at = (c - 1) * 2;
            if (at + 2 > written.length() || at + 2 > merged.length()) break;
            if (flagged(written, c)) merged.replace(at, at + 2, written.substring(at, at + 2));
        }
        return merged.toString();
    }

    /**
     * Copies the bytes of the written F3 frame whose codes its map flags. The map is bytes 0-3;
     * code c (5..27) is bit (c-5)%8, counted from the low end, of byte (c-5)/8, and its value is
     * byte c-1. Code 13 carries the on/off mask.
     */
    static String mergeModeFrame(String stored, String written) {
        StringBuilder merged = new StringBuilder(stored);
        for (int c = 5; c <= 27; c++) {
            int bit = c - 5;
            int mapByte = Integer.parseInt(written.substring((bit / 8) * 2, (bit / 8) * 2 + 2), 16);
            int at = (c - 1) * 2;
            if ((mapByte & (1 << (bit % 8))) != 0 && at + 2 <= written.length() && at + 2 <= merged.length()) {
                merged.replace(at, at + 2, written.substring(at, at + 2));
            }
        }
        return merged.toString();
    }

    // ---- app controls of the appliance service ------------------------------------------------

    private JSONObject ownAppliance(Request request, Account account) throws JSONException {
        return server.smartLink.ownAppliance(request.vars.get("applianceId"), account);
    }

    /** An app control (deodorant, pet humidity measurement...) answered like a device control. */
    private Response appControl(Request request, Account account) throws Exception {
        JSONObject appliance = ownAppliance(request, account);
        if (appliance == null) return Response.error(404, "appliance_not_found");
        String id = String.valueOf(server.ids.incrementAndGet());
        JSONObject job = new JSONObject().put("id", id).put("appliance_id", appliance.getInt("appliance_id"))
                .put("control", request.vars.get("control")).put("body", request.json());
        server.smartLink.sensorJobs.add(job);
        JSONObject result = new JSONObject().put("id", id).put("message", "").put("cancelled_by", "");
        if (nextResultErrorCode != null) {
            result.put("status", "error").put("errorCode", nextResultErrorCode);
            nextResultErrorCode = null;
        } else {
            result.put("status", "success").put("errorCode", JSONObject.NULL);
        }
        server.controls.put(id, result);
        return Response.json(201, new JSONObject().put("id", id));
    }

    // ---- timers -------------------------------------------------------------------------------

    /** The list, with next_timer_id naming the enabled timer that fires first from now (0: none). */
    private Response listTimers(Request request, Account account) throws Exception {
        JSONObject appliance = ownAppliance(request, account);
        if (appliance == null) return Response.error(404, "appliance_not_found");
        JSONArray list = new JSONArray();
        int nextId = 0;
        long nextIn = Long.MAX_VALUE;
        for (JSONObject timer : server.smartLink.timersOf(appliance).values()) {
            list.put(timer);
            if (!timer.optBoolean("enabled", false)) continue;
            long in = minutesUntil(timer);
            if (in >= 0 && in < nextIn) {
                nextIn = in;
                nextId = timer.getInt("timer_id");
            }
        }
        return Response.json(200, new JSONObject().put("next_timer_id", nextId).put("timers", list));
    }

    /**
     * Minutes from now until the timer fires, in its time zone (Tokyo when it names none), or -1
     * when it has no time or no day it may run on.
     */
    static long minutesUntil(JSONObject timer) throws JSONException {
        String time = timer.optString("time", "");
        if (!time.matches("\\d{1,2}:\\d{2}")) return -1;
        String[] hm = time.split(":");
        TimeZone zone = TimeZone.getTimeZone(timer.optString("timezone", "Asia/Tokyo"));
        Calendar now = Calendar.getInstance(zone);
        JSONObject repetition = timer.optJSONObject("repetition");
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        boolean anyDay = false;
        if (repetition != null) {
            for (String d : days) anyDay |= repetition.optBoolean(d, false);
        }
        for (int ahead = 0; ahead <= 7; ahead++) {
            Calendar at = (Calendar) now.clone();
            at.add(Calendar.DAY_OF_MONTH, ahead);
            at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            at.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            if (at.before(now)) continue;
            if (anyDay && !repetition.optBoolean(days[at.get(Calendar.DAY_OF_WEEK) - 1], false)) continue;
            return (at.getTimeInMillis() - now.getTimeInMillis()) / 60000;
        }
        return -1;
    }

    /** Adds (timerId null) or replaces a timer; another timer at the same time is a conflict. */
    private Response saveTimer(Request request, Account account, String timerId) throws Exception {
        JSONObject appliance = ownAppliance(request, account);
        if (appliance == null) return Response.error(404, "appliance_not_found");
        Map<Integer, JSONObject> timers = server.smartLink.timersOf(appliance);
        Integer id = null;
        if (timerId != null) {
            try {
                id = Integer.valueOf(timerId);
            } catch (NumberFormatException e) {
                return Response.error(404, "not_found");
            }
            if (!timers.containsKey(id)) return Response.error(404, "not_found");
        }
        JSONObject timer = request.json();
        for (JSONObject other : timers.values()) {
            if (id != null && other.getInt("timer_id") == id) continue;
            if (other.optString("time").equals(timer.optString("time")) && sharesDay(other, timer)) {
                return Response.error(409, "timer_conflict");
            }
        }
        if (id == null) {
            id = server.ids.incrementAndGet();
            timers.put(id, timer.put("timer_id", id));
            return Response.json(201, timer);
        }
        timers.put(id, timer.put("timer_id", id));
        return Response.empty(204);
    }

    /** True when the two timers can fire on a common day (a one-off timer fires on any day). */
    private static boolean sharesDay(JSONObject a, JSONObject b) {
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        JSONObject ra = a.optJSONObject("repetition");
        JSONObject rb = b.optJSONObject("repetition");
        boolean anyA = false;
        boolean anyB = false;
        for (String d : days) {
            anyA |= ra != null && ra.optBoolean(d, false);
            anyB |= rb != null && rb.optBoolean(d, false);
        }
        if (!anyA || !anyB) return true;
        for (String d : days) {
            if (ra.optBoolean(d, false) && rb.optBoolean(d, false)) return true;
        }
        return false;
    }

    // ---- home page ----------------------------------------------------------------------------

    /** The service's home page: the appliances of every box and their power state. */
    private Response homePage(Request request) throws Exception {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Home</title></head><body><h1>Home</h1><ul>");
        for (Box box : server.boxes.values()) {
            for (Device device : box.devices) {
                String power = code(device, "80");
                html.append("<li>").append(CloudServer.escape(device.labelData.optString("name", String.valueOf(device.deviceId))))
                        .append(": ").append("30".equals(power) ? "on" : "31".equals(power) ? "off" : "-").append("</li>");
            }
        }
        html.append("</ul><p>").append(CloudServer.escape(CloudServer.time(new Date()))).append("</p></body></html>");
        return Response.text(200, "text/html; charset=utf-8", html.toString());
    }
}
