/*
 * Stand-in for the appliance service the app reaches through SmartLinkClient (paths under
 * smartlink/v1/, the account named by "Authorization: Bearer <terminalAppId or userId>"):
 * users, terminals, registered appliances and their notice settings, attachments, timer removal,
 * cooperations, pets, messages, events and message logs, all kept in memory. It also keeps the
 * timers, sensor jobs, weather and energy-saving runs that ControlHandlers, NoticeHandlers and
 * GraphHandlers serve. Part of CloudServer; not the real service.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.CloudServer.Account;
import standin.CloudServer.Request;
import standin.CloudServer.Response;

public class SmartLinkService {
    static final String V1 = "smartlink/v1/";

    private final CloudServer server;

    /** Accounts that posted themselves as users, by terminalAppId. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Terminals by terminal_id: {terminal_id, owner, name, os, os_version, push_id}. */
    public final Map<Integer, JSONObject> terminals = new LinkedHashMap<>();
    /** Registered appliances by appliance_id: {appliance_id, token, terminal_id, owner}. */
    public final Map<Integer, JSONObject> appliances = new LinkedHashMap<>();
    /** Notice settings by appliance_id: {notification_list, watch_list, advertising}. */
    public final Map<Integer, JSONObject> noticeSettings = new LinkedHashMap<>();
    /** Timers by appliance_id, then timer_id. */
    public final Map<Integer, Map<Integer, JSONObject>> timers = new LinkedHashMap<>();
    /** Cooperations by cooperation_id: {cooperation_id, owner, appliances:[{appliance_id}]}. */
    public final Map<Integer, JSONObject> cooperations = new LinkedHashMap<>();
    /** Pets by pet_id: {pet_id, owner, appliance_type, ...what the app sent}. */
    public final Map<String, JSONObject> pets = new LinkedHashMap<>();
    /** Messages: {owner (null for all), appliance_type, appliance_id, ...}. */
    public final List<JSONObject> messages = new ArrayList<>();
    public final List<JSONObject> announcements = new ArrayList<>();
    /** Attachments (consumables) by appliance_id. */
    public final Map<Integer, JSONArray> attachments = new LinkedHashMap<>();
    public final List<JSONObject> events = new ArrayList<>();
    public final List<JSONObject> messageLogs = new ArrayList<>();
    public final List<JSONObject> sensorJobs = new ArrayList<>();
    /** Weather by area code (the day's points) and by "code/current"; NoticeHandlers serves it. */
    public final Map<String, JSONObject> weather = new LinkedHashMap<>();
    /** Energy saving entries by appliance_id (energy_saving_list); GraphHandlers serves them. */
    public final Map<Integer, JSONArray> energySaving = new LinkedHashMap<>();

    /** Registers the routes with the server (called by its constructor). */
    SmartLinkService(CloudServer server) {
        this.server = server;
        addRoutes();
    }

    private int nextId() {
        return server.ids.incrementAndGet();
    }

    private void route(String method, String pattern, CloudServer.SessionHandler handler) {
        server.route(method, V1 + pattern, server.withBearer(handler));
    }

    /** A registered appliance of the account by its id (as sent), or null. */
    JSONObject ownAppliance(String applianceId, Account account) throws JSONException {
        int id;
        try {
            id = Integer.parseInt(applianceId);
        } catch (NumberFormatException e) {
            return null;
        }
        JSONObject appliance = appliances.get(id);
        return appliance != null && appliance.getString("owner").equals(account.terminalAppId) ? appliance : null;
    }

    private JSONObject ownAppliance(Request request, Account account) throws JSONException {
        return ownAppliance(request.vars.get("applianceId"), account);
    }

    private static int intVar(Request request, String name) {
        try {
            return Integer.parseInt(request.vars.get(name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONArray list(Iterable<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) array.put(item);
        return array;
    }

    private void addRoutes() {
        // users and terminals
        route("POST", "users", (request, account) -> {
            JSONObject user = users.get(account.terminalAppId);
            if (user == null) {
                user = new JSONObject().put("user_id", account.userId).put("terminal_app_id", account.terminalAppId);
                users.put(account.terminalAppId, user);
            }
            return Response.json(201, user);
        });
        route("POST", "terminals", (request, account) -> {
            int id = nextId();
            JSONObject terminal = request.json().put("terminal_id", id).put("owner", account.terminalAppId);
            terminals.put(id, terminal);
            return Response.json(201, terminal);
        });
        route("PUT", "terminals/{terminalId}", (request, account) -> {
            JSONObject terminal = terminals.get(intVar(request, "terminalId"));
            if (terminal == null || !terminal.getString("owner").equals(account.terminalAppId)) {
                return Response.error(404, "not_found");
            }
            JSONObject body = request.json();
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                terminal.put(key, body.get(key));
            }
            return Response.json(200, terminal);
        });

        // appliances registered with a terminal, and their notice settings
        route("POST", "terminals/{terminalId}/appliances", (request, account) -> {
            int terminalId = intVar(request, "terminalId");
            if (!terminals.containsKey(terminalId)) return Response.error(404, "not_found");
            String token = request.json().getString("token");
            JSONObject appliance = null;
            for (JSONObject a : appliances.values()) {
                if (a.getString("token").equals(token) && a.getString("owner").equals(account.terminalAppId)) appliance = a;
            }
            if (appliance == null) {
                int id = nextId();
                appliance = new JSONObject().put("appliance_id", id).put("token", token)
                        .put("terminal_id", terminalId).put("owner", account.terminalAppId);
                appliances.put(id, appliance);
            }
            return Response.json(201, new JSONObject().put("appliances", new JSONArray().put(appliance)));
        });
        route("GET", "terminals/{terminalId}/appliances/{applianceId}", (request, account) -> {
            JSONObject appliance = ownAppliance(request, account);
            if (appliance == null) return Response.error(404, "appliance_not_found");
            JSONObject stored = noticeSettings.get(appliance.getInt("appliance_id"));
            JSONObject reply = new JSONObject().put("appliance_id", appliance.getInt("appliance_id"))
                    .put("notification_list", stored != null ? stored.optJSONArray("notification_list") : new JSONArray());
            if (stored != null && stored.has("watch_list")) reply.put("watch_list", stored.getJSONArray("watch_list"));
            if ("1".equals(request.query.get("advertising"))) {
                reply.put("advertising", stored != null ? stored.optInt("advertising", 0) : 0);
            }
            return Response.json(200, reply);
        });
        route("PUT", "terminals/{terminalId}/appliances/{applianceId}", (request, account) -> {
            JSONObject appliance = ownAppliance(request, account);
            if (appliance == null) return Response.error(404, "appliance_not_found");
            int id = appliance.getInt("appliance_id");
            JSONObject stored = noticeSettings.get(id);
            if (stored == null) {
                stored = new JSONObject().put("notification_list", new JSONArray());
                noticeSettings.put(id, stored);
            }
            JSONObject body = request.json();
            merge(stored.getJSONArray("notification_list"), body.optJSONArray("notification_list"));
            if (body.has("watch_list")) {
                if (!stored.has("watch_list")) stored.put("watch_list", new JSONArray());
                merge(stored.getJSONArray("watch_list"), body.getJSONArray("watch_list"));
            }
            if (body.has("advertising")) stored.put("advertising", body.getInt("advertising"));
            return Response.json(200, stored);
        });
        route("GET", "appliances/{applianceId}/attachments", (request, account) -> {
            JSONObject appliance = ownAppliance(request, account);
            if (appliance == null) return Response.error(404, "appliance_not_found");
            JSONArray items = attachments.get(appliance.getInt("appliance_id"));
            return Response.json(200, new JSONObject().put("attachments", items != null ? items : new JSONArray()));
        });
        route("POST", "terminals/{terminalId}/appevents", (request, account) -> {
            JSONObject event = request.json().put("event_id", nextId())
                    .put("terminal_id", intVar(request, "terminalId")).put("owner", account.terminalAppId);
            events.add(event);
            return Response.json(201, event);
        });

        // timers (listed, added and changed by ControlHandlers)
        route("DELETE", "appliances/{applianceId}/timers/{timerId}", (request, account) -> {
            JSONObject appliance = ownAppliance(request, account);
            if (appliance == null || timersOf(appliance).remove(intVar(request, "timerId")) == null) {
                return Response.error(404, "not_found");
            }
            return Response.empty(204);
        });

        // cooperations
        route("GET", "cooperations", (request, account) -> {
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject c : cooperations.values()) if (c.getString("owner").equals(account.terminalAppId)) own.add(c);
            return Response.json(200, new JSONObject().put("cooperations", list(own)));
        });
        route("DELETE", "cooperations/{cooperationId}", (request, account) -> {
            JSONObject c = cooperations.get(intVar(request, "cooperationId"));
            if (c == null || !c.getString("owner").equals(account.terminalAppId)) return Response.error(404, "not_found");
            cooperations.remove(intVar(request, "cooperationId"));
            return Response.empty(204);
        });

        // pets
        route("GET", "appliances/{applianceId}/pet_info", (request, account) -> {
            if (ownAppliance(request, account) == null) return Response.error(404, "appliance_not_found");
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject p : pets.values()) if (p.getString("owner").equals(account.terminalAppId)) own.add(p);
            return Response.json(200, new JSONObject().put("pet_info", list(own)));
        });
        route("POST", "pet_info/{applianceType}", (request, account) -> {
            String id = String.valueOf(nextId());
            JSONObject pet = request.json().put("pet_id", id).put("owner", account.terminalAppId)
                    .put("appliance_type", request.vars.get("applianceType"));
            pets.put(id, pet);
            return Response.json(201, pet);
        });
        route("PUT", "pet_info/{applianceType}/{petId}", (request, account) -> {
            JSONObject pet = pets.get(request.vars.get("petId"));
            if (pet == null || !pet.getString("owner").equals(account.terminalAppId)) return Response.error(404, "not_found");
            JSONObject updated = request.json().put("pet_id", request.vars.get("petId"))
                    .put("owner", account.terminalAppId).put("appliance_type", request.vars.get("applianceType"));
            pets.put(request.vars.get("petId"), updated);
            return Response.json(200, updated);
        });
        route("DELETE", "pet_info/{applianceType}/{petId}", (request, account) -> {
            JSONObject pet = pets.get(request.vars.get("petId"));
            if (pet == null || !pet.getString("owner").equals(account.terminalAppId)) return Response.error(404, "not_found");
            pets.remove(request.vars.get("petId"));
            return Response.empty(204);
        });

        // messages
        route("GET", "messages", (request, account) ->
                Response.json(200, new JSONObject().put("messages", list(messagesFor(account, request, -1)))));
        route("GET", "appliances/{applianceId}/messages", (request, account) ->
                Response.json(200, new JSONObject().put("messages",
                        list(messagesFor(account, request, intVar(request, "applianceId"))))));
        route("GET", "announcements", (request, account) ->
                Response.json(200, new JSONObject().put("announcements", list(announcements))));
        route("POST", "terminals/{terminalId}/message_logs", (request, account) -> {
            JSONObject log = request.json().put("log_id", nextId())
                    .put("terminal_id", intVar(request, "terminalId")).put("owner", account.terminalAppId);
            messageLogs.add(log);
            return Response.json(201, log);
        });
    }

    /** The timers of an appliance by timer_id. */
    Map<Integer, JSONObject> timersOf(JSONObject appliance) throws JSONException {
        int id = appliance.getInt("appliance_id");
        Map<Integer, JSONObject> map = timers.get(id);
        if (map == null) {
            map = new LinkedHashMap<>();
            timers.put(id, map);
        }
        return map;
    }

    private List<JSONObject> messagesFor(Account account, Request request, int applianceId) {
        String type = request.query.get("appliance_type");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : messages) {
            String owner = m.optString("owner", null);
            if (owner != null && !owner.equals(account.terminalAppId)) continue;
            if (type != null && m.has("appliance_type") && !type.equals(m.optString("appliance_type"))) continue;
            if (applianceId >= 0 && m.optInt("appliance_id", applianceId) != applianceId) continue;
            found.add(m);
        }
        return found;
    }

    /** Entries are matched by name; a sent entry replaces the stored one of that name. */
    private static void merge(JSONArray stored, JSONArray sent) throws JSONException {
        if (sent == null) return;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject entry = sent.getJSONObject(i);
            boolean replaced = false;
            for (int j = 0; j < stored.length(); j++) {
                if (stored.getJSONObject(j).getString("name").equals(entry.getString("name"))) {
                    stored.put(j, entry);
                    replaced = true;
                }
            }
            if (!replaced) stored.put(entry);
        }
    }
}
