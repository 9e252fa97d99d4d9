/*
 * Stand-in for the cloud service's figures behind the graph, electricity and consumable screens:
 * the readings of each appliance over time (a reading is a copy of the appliance's status codes
 * at one moment; one is taken whenever the appliance's stored status has changed since the last
 * one, e.g. after control/deviceControl applied a write, and tests or the launcher may lay down
 * history with record), the day logs built from them (smartlink/v1/logs/{kind}), the daily and
 * monthly electricity use worked out from the cumulative energy readings (hems/pfApi/ta/data/
 * energy), the bill setting as the app reads it (setting/billSetting), the energy-saving runs
 * of an appliance within the asked period (smartlink/v1/appliances/{id}/energy_saving) and the
 * appliance's side of a consumable reset (resetConsumable, called by ControlHandlers). State is
 * kept in memory, in CloudServer and SmartLinkService where it already lives. Written for tests
 * and the launcher; not the real service.
 */
package standin;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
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

public class GraphHandlers {

    /** The appliance's status codes (hex) at one time. */
    public static class Reading {
        public final Date time;
        public final Map<String, String> codes;
        /** Status codes sent as binary frames, which the logs split into fields. */
        public final List<String> frames;

        Reading(Date time, Map<String, String> codes, List<String> frames) {
            this.time = time;
            this.codes = codes;
            this.frames = frames;
        }
    }

    static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
    /** Price per kWh of every hour until the app saves a bill setting for the box. */
    public static final double DEFAULT_UNIT_PRICE = 27.0;

    /**
     * Frame fields longer than one byte, as "code/offset" to length in bytes. Offsets count the
     * bytes of a frame from 1.
     */
    static final Map<String, Integer> WIDE_FIELDS = new LinkedHashMap<>();

    static {
        WIDE_FIELDS.put("F1/22", 4); // cumulative energy (Wh)
        WIDE_FIELDS.put("F1/28", 2); // count
        WIDE_FIELDS.put("FA/17", 2); // setting code and level
    }

    private final CloudServer server;
    /** Readings by device id, oldest first. */
    public final Map<Integer, List<Reading>> readings = new LinkedHashMap<>();

    /** Registers the routes with the server (called by its constructor). */
    GraphHandlers(CloudServer server) {
        this.server = server;
        server.route("GET", CloudServer.TA + "data/energy", server.loggedIn(this::energy));
        server.route("GET", CloudServer.TA + "setting/billSetting", server.loggedIn(this::getBillSetting));
        server.route("POST", CloudServer.TA + "setting/billSetting", server.loggedIn(this::postBillSetting));
        server.route("POST", SmartLinkService.V1 + "logs/{kind}", server.withBearer(this::logs));
        server.route("GET", SmartLinkService.V1 + "appliances/{applianceId}/energy_saving",
                server.withBearer(this::energySaving));
    }

    /** The handlers registered with a server. */
    public static GraphHandlers of(CloudServer server) {
        return server.graphs;
    }

    // ---- readings ---------------------------------------------------------------------------

    /** Records the appliance's current status codes as a reading taken at the given time. */
    public void record(String boxId, int deviceId, Date time) throws JSONException {
        synchronized (server) {
            record(server.boxes.get(boxId).device(deviceId), time);
        }
    }

    private void record(Device device, Date time) throws JSONException {
        Map<String, String> codes = new LinkedHashMap<>();
        List<String> frames = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : device.status.entrySet()) {
            JSONObject entry = e.getValue();
            String type = entry.optString("valueType");
            JSONObject value = entry.optJSONObject(type);
            if (value == null || value.isNull("code")) continue;
            codes.put(e.getKey(), value.getString("code"));
            if ("valueBinary".equals(type)) frames.add(e.getKey());
        }
        List<Reading> list = readingsOf(device);
        int at = list.size();
        while (at > 0 && list.get(at - 1).time.after(time)) at--;
        list.add(at, new Reading(time, codes, frames));
    }

    private List<Reading> readingsOf(Device device) {
        List<Reading> list = readings.get(device.deviceId);
        if (list == null) {
            list = new ArrayList<>();
            readings.put(device.deviceId, list);
        }
        return list;
    }

    /** Takes a reading of a device whose status changed after its last reading. */
    private void catchUp(Device device) throws JSONException {
        List<Reading> list = readingsOf(device);
        Date last = list.isEmpty() ? null : list.get(list.size() - 1).time;
        if (!device.status.isEmpty() && (last == null || device.updatedAt.after(last))) {
            record(device, device.updatedAt);
        }
    }

    /** The cumulative energy (Wh) of a reading: code 85, or the F1 frame's field at byte 22. */
    static long cumulative(Reading reading) {
        String hex = reading.codes.get("85");
        if (hex == null) {
            String f1 = reading.codes.get("F1");
            hex = f1 != null && f1.length() >= 50 ? f1.substring(42, 50) : null;
        }
        if (hex == null) return -1;
        try {
            return new BigInteger(hex, 16).longValue();
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Cumulative energy of the box's appliances at a time (the first reading before any). */
    private long cumulativeAt(Box box, Date time) {
        long sum = 0;
        for (Device device : box.devices) {
            List<Reading> list = readingsOf(device);
            long value = -1;
            for (Reading r : list) {
                long c = cumulative(r);
                if (c < 0) continue;
                if (value < 0 || !r.time.after(time)) value = c;
                if (r.time.after(time)) break;
            }
            if (value > 0) sum += value;
        }
        return sum;
    }

    private long usedBetween(Box box, Date from, Date to) {
        return Math.max(0, cumulativeAt(box, to) - cumulativeAt(box, from));
    }

    /**
     * Used counters of the consumables in an air cleaner's F1 frame (hex character ranges), by
     * the filter code a reset names.
     */
    static final Map<String, int[]> CONSUMABLE_COUNTERS = new LinkedHashMap<>();

    static {
        CONSUMABLE_COUNTERS.put("08", new int[] {30, 34}); // dust filter
        CONSUMABLE_COUNTERS.put("04", new int[] {34, 38}); // smell filter
        CONSUMABLE_COUNTERS.put("02", new int[] {58, 62}); // humidifying filter
        CONSUMABLE_COUNTERS.put("01", new int[] {74, 76}); // ion unit
        CONSUMABLE_COUNTERS.put("00", new int[] {62, 66}); // PCI unit
    }

    /**
     * The appliance's part of a consumable reset: a mode frame (F3) whose map flags code 12
     * (bit 7 of its first byte) names a consumable there, and the appliance sets that
     * consumable's used counter in F1 back to 0. Called when a control write is applied.
     */
    static void resetConsumable(Device device, String f3) throws JSONException {
        if (f3.length() < 24 || (Integer.parseInt(f3.substring(0, 2), 16) & 0x80) == 0) return;
        int[] field = CONSUMABLE_COUNTERS.get(f3.substring(22, 24));
        String f1 = ControlHandlers.code(device, "F1");
        if (field == null || f1 == null || f1.length() < field[1]) return;
        StringBuilder zero = new StringBuilder();
        for (int i = field[0]; i < field[1]; i++) zero.append('0');
        ControlHandlers.setBinary(device, "F1", f1.substring(0, field[0]) + zero + f1.substring(field[1]));
    }

    // ---- requests ---------------------------------------------------------------------------

    /** The box of an appliance registered with the appliance service by this account. */
    private Box applianceBox(Account account, String applianceId) throws JSONException {
        JSONObject appliance = server.smartLink.ownAppliance(applianceId, account);
        return appliance == null ? null : server.boxes.get(appliance.getString("token"));
    }

    /** A format of the appliance service's UTC stamps (yyyyMMdd'T'HHmmss'Z'). */
    private static SimpleDateFormat utc() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc;
    }

    /**
     * data/energy?cmd=daily&date=yyyyMM: the use of each day of that month (index = day), and
     * cmd=monthly&date=yyyy-yyyy: the use of each month of both years (index = month), in Wh.
     */
    private Response energy(Request request, Account account) throws Exception {
        Box box = server.pairedBox(account, request.query.get("id"));
        if (box == null) return Response.error(400, "invalid_box");
        for (Device device : box.devices) catchUp(device);
        String cmd = request.query.get("cmd");
        String date = String.valueOf(request.query.get("date"));
        if ("daily".equals(cmd)) {
            if (!date.matches("\\d{6}")) return Response.error(400, "invalid_date");
            return Response.json(200, new JSONObject().put("daily", new JSONArray().put(
                    dailyEntry(box, Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4))))));
        } else if ("monthly".equals(cmd)) {
            String[] years = date.split("\\D+");
            if (years.length != 2) return Response.error(400, "invalid_date");
            JSONArray monthly = new JSONArray();
            for (String year : years) monthly.put(monthlyEntry(box, Integer.parseInt(year)));
            return Response.json(200, new JSONObject().put("monthly", monthly));
        }
        return Response.error(400, "invalid_cmd");
    }

    private static Calendar tokyo(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TOKYO);
        c.clear();
        c.set(year, month - 1, day, 0, 0, 0);
        return c;
    }

    private JSONObject dailyEntry(Box box, int year, int month) throws JSONException {
        Calendar day = tokyo(year, month, 1);
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        JSONArray data = new JSONArray().put(0);
        for (int d = 1; d <= 31; d++) {
            if (d > days) {
                data.put(0);
                continue;
            }
            Date from = day.getTime();
            day.add(Calendar.DATE, 1);
            data.put(usedBetween(box, from, day.getTime()));
        }
        return energyEntry(String.format("%04d%02d", year, month), data);
    }

    private JSONObject monthlyEntry(Box box, int year) throws JSONException {
        JSONArray data = new JSONArray().put(0);
        for (int m = 1; m <= 12; m++) {
            Calendar to = tokyo(year, m, 1);
            to.add(Calendar.MONTH, 1);
            data.put(usedBetween(box, tokyo(year, m, 1).getTime(), to.getTime()));
        }
        return energyEntry(String.format("%04d", year), data);
    }

    private static JSONObject energyEntry(String date, JSONArray data) throws JSONException {
        return new JSONObject().put("date", date).put("sum", new JSONArray(data.toString()))
                .put("sensor", new JSONArray().put(new JSONObject().put("labelId", 0).put("energyKind", 0)
                        .put("data", data)));
    }

    /** The box's bill setting: the saved one, or the service's default tariff. */
    private Response getBillSetting(Request request, Account account) throws Exception {
        String boxId = request.query.get("boxId");
        if (server.pairedBox(account, boxId) == null) return Response.error(400, "invalid_box");
        JSONObject saved = account.billSettings.get(boxId);
        JSONObject setting = new JSONObject();
        if (saved != null) {
            setting.put("base", saved.get("base")).put("hour", saved.getJSONArray("hour"));
        } else {
            JSONArray hours = new JSONArray();
            for (int h = 0; h < 24; h++) hours.put(DEFAULT_UNIT_PRICE);
            setting.put("base", 0).put("hour", hours);
        }
        return Response.json(200, new JSONObject().put("billSetting", new JSONArray().put(setting)));
    }

    private Response postBillSetting(Request request, Account account) throws Exception {
        String boxId = request.query.get("boxId");
        if (server.pairedBox(account, boxId) == null) return Response.error(400, "invalid_box");
        JSONObject body = request.json();
        if (!body.has("base") || body.optJSONArray("hour") == null || body.getJSONArray("hour").length() != 24) {
            return Response.error(400, "invalid_bill_setting");
        }
        account.billSettings.put(boxId, body);
        return Response.empty(200);
    }

    /**
     * smartlink/v1/logs/{kind}: the readings of the appliance named by send_key between start and
     * end (yyyyMMdd'T'HHmmss'Z', UTC), each as its time and the fields of its status codes.
     */
    private Response logs(Request request, Account account) throws Exception {
        JSONObject body = request.json();
        Box box = applianceBox(account, body.optString("send_key", null));
        if (box == null) return Response.error(404, "appliance_not_found");
        SimpleDateFormat utc = utc();
        Date start;
        Date end;
        try {
            start = utc.parse(body.getString("start"));
            end = utc.parse(body.getString("end"));
        } catch (ParseException e) {
            return Response.error(400, "invalid_period");
        }
        JSONArray logs = new JSONArray();
        for (Device device : box.devices) {
            catchUp(device);
            for (Reading r : readingsOf(device)) {
                if (r.time.before(start) || !r.time.before(end)) continue;
                logs.put(new JSONObject().put("datetime", utc.format(r.time)).put("segments", segments(r)));
            }
        }
        JSONObject reply = new JSONObject().put("logs", logs);
        if ("aircon".equals(request.vars.get("kind"))) {
            // air conditioners also get the energy-saving runs of the period
            reply.put("appliance_id", body.getString("send_key"))
                    .put("energy_saving_list", savingRuns(Integer.parseInt(body.getString("send_key")), start, end));
        }
        return Response.json(200, reply);
    }

    /**
     * A status code sent as a single value is one segment at offset 0; a frame is split into its
     * fields, one byte each unless WIDE_FIELDS says otherwise, numbered from 1.
     */
    static JSONArray segments(Reading reading) throws JSONException {
        JSONArray segments = new JSONArray();
        for (Map.Entry<String, String> e : reading.codes.entrySet()) {
            String code = e.getKey();
            String hex = e.getValue();
            if (!reading.frames.contains(code)) {
                segments.put(new JSONObject().put("epc", code).put("offset", 0).put("value", hex));
                continue;
            }
            int bytes = hex.length() / 2;
            for (int offset = 1; offset <= bytes; ) {
                Integer wide = WIDE_FIELDS.get(code + "/" + offset);
                int width = wide != null && offset - 1 + wide <= bytes ? wide : 1;
                segments.put(new JSONObject().put("epc", code).put("offset", offset)
                        .put("value", hex.substring((offset - 1) * 2, (offset - 1 + width) * 2)));
                offset += width;
            }
        }
        return segments;
    }

    /** The energy-saving runs of the appliance that began between from and to (UTC stamps). */
    private Response energySaving(Request request, Account account) throws Exception {
        String applianceId = request.vars.get("applianceId");
        if (applianceBox(account, applianceId) == null) return Response.error(404, "appliance_not_found");
        SimpleDateFormat utc = utc();
        Date from;
        Date to;
        try {
            from = request.query.containsKey("from") ? utc.parse(request.query.get("from")) : new Date(0);
            to = request.query.containsKey("to") ? utc.parse(request.query.get("to")) : new Date(Long.MAX_VALUE);
        } catch (ParseException e) {
            return Response.error(400, "invalid_period");
        }
        return Response.json(200, new JSONObject().put("appliance_id", applianceId)
                .put("energy_saving_list", savingRuns(Integer.parseInt(applianceId), from, to)));
    }

    /** The stored energy-saving runs of an appliance that began between from and to. */
    private JSONArray savingRuns(int applianceId, Date from, Date to) throws JSONException, ParseException {
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        JSONArray stored = server.smartLink.energySaving.get(applianceId);
        JSONArray within = new JSONArray();
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject entry = stored.getJSONObject(i);
            Date begin = stamp.parse(entry.getString("begin"));
            if (!begin.before(from) && !begin.after(to)) within.put(entry);
        }
        return within;
    }
}
