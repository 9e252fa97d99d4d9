/*
 * Stand-in for the appliance cloud service the app talks to. It runs on 127.0.0.1 at a free port,
 * keeps accounts, sessions, terminals, boxes, appliances and their status codes in memory, applies
 * what the app sends to that state and answers from it. This class serves the accounts, boxes,
 * pairing, appliances and control results of the cloud API under hems/pfApi/ta/, the terms
 * version (terms/version.xml) and the files it stores (property CSVs under
 * app/static/air/property/, pages); its parts serve the rest: ControlHandlers (control writes,
 * timers, app controls), GraphHandlers (energy, bill setting, logs, energy saving),
 * ApplianceHandlers (temporary boxes, firmware), NoticeHandlers (surveys, weather),
 * SmartLinkService (the appliance service of SmartLinkClient, smartlink/v1/...), ApModeGuidePages
 * and DemoSpecFiles. It also holds the HTTP helpers the other stand-ins share. Written for tests
 * and the launcher; not the real service.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches each loopback HTTP request against the registered routes in the order they were added,
 * by method and slash-separated path with any trailing slash dropped, fills {name} parts into
 * Request.vars, and otherwise answers a GET from the files map or replies 404 not_found. Every
 * handler runs while holding the server's monitor, so handlers change the in-memory maps
 * (accounts, sessions, boxes, controls, files) one at a time, and a handler that throws becomes a
 * 500 server_error. The hems/pfApi/ta/ routes need an appSecret query value added through
 * addAppSecret and a SESSION cookie from setting/login. That login needs a terminalAppId from
 * setting/terminalAppId, plus either a temporary token added by addMember (used once) or an
 * account that already has a userId. The smartlink routes instead name the account by a bearer
 * token that is its terminalAppId or its userId. baseUrl reads the port of the started server, so
 * start must come first.
 */
public class CloudServer {

    // ---- requests, responses and routes ----------------------------------------------------

    /** One request as the handlers see it; vars holds the {name} parts of the route. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> vars = new LinkedHashMap<>();
        public final String body;
        final HttpExchange exchange;

        Request(HttpExchange exchange, String path, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.body = body;
            query.putAll(parseQuery(exchange.getRequestURI().getRawQuery()));
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public JSONObject json() throws JSONException {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }

        /** The value of a cookie the client sent, or null. */
        public String cookie(String name) {
            List<String> all = exchange.getRequestHeaders().get("Cookie");
            if (all == null) return null;
            for (String line : all) {
                for (String part : line.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            }
            return null;
        }

        /** The token of an "Authorization: Bearer ..." header, or null. */
        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }
    }

    public static class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object json) {
            return new Response(status, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response empty(int status) {
            return new Response(status, null, new byte[0]);
        }

        /** An error body carrying the server's errorCode, as the app reads it. */
        public static Response error(int status, String errorCode) {
            try {
                return json(status, new JSONObject().put("errorCode", errorCode));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = trim(pattern).split("/");
            this.handler = handler;
        }

        boolean matches(String method, String[] path, Map<String, String> vars) {
            if (!this.method.equals(method) || path.length != parts.length) return false;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}")) {
                    vars.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    vars.clear();
                    return false;
                }
            }
            return true;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    /** Every request served, as "METHOD path", for tests. */
    public final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    /**
     * Adds a handler for a method and a path under the root, e.g. "smartlink/v1/timers/{id}".
     * A trailing slash in the request path is ignored.
     */
    public synchronized void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** Each part registers its own routes and files; no two parts serve the same route. */
    public CloudServer() {
        notices = new NoticeHandlers(this);
        applianceHandlers = new ApplianceHandlers(this);
        control = new ControlHandlers(this);
        graphs = new GraphHandlers(this);
        smartLink = new SmartLinkService(this);
        addCloudApiRoutes();
        ApModeGuidePages.addTo(this);
        DemoSpecFiles.addTo(this);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveAll(server, this::serve);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = trim(exchange.getRequestURI().getPath());
            Request request = new Request(exchange, path,
                    new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            requestLog.add(request.method + " " + path);
            response = dispatch(request, path.split("/"));
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, "server_error");
        }
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        send(exchange, response.status, response.contentType, response.body);
    }

    private Response dispatch(Request request, String[] path) throws Exception {
        List<Route> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(routes);
        }
        for (Route route : snapshot) {
            if (route.matches(request.method, path, request.vars)) {
                synchronized (this) {
                    return route.handler.handle(request);
                }
            }
        }
        synchronized (this) {
            // anything else stored as a file: property CSVs (spec_versions.csv and the files it
            // names), pages
            String content = "GET".equals(request.method) ? files.get(request.path) : null;
            if (content != null) {
                String type = request.path.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
                return Response.text(200, type, content);
            }
        }
        return Response.error(404, "not_found");
    }

    // ---- state ------------------------------------------------------------------------------

    /** One app installation as the cloud knows it, named by its terminalAppId. */
    public static class Account {
        public final String terminalAppId;
        public String userId;
        public String nickname = "";
        public boolean ownerFlag = true;
        public String zipCd = "";
        public String mailAddr = "";
        /** Last body of POST setting/terminal, or null. */
        public JSONObject terminal;
        /** Bill settings by box. */
        public final Map<String, JSONObject> billSettings = new LinkedHashMap<>();

        Account(String terminalAppId) {
            this.terminalAppId = terminalAppId;
        }
    }

    /** An adaptor box with its appliances (sytalinData); boxId is also the pairing token. */
    public static class Box {
        public final String boxId;
        public boolean maxFlag;
        public boolean pairingFlag;
        public final List<String> terminalAppIds = new ArrayList<>();
        public final List<Device> devices = new ArrayList<>();

        Box(String boxId) {
            this.boxId = boxId;
        }

        public Device device(int deviceId) {
            for (Device d : devices) if (d.deviceId == deviceId) return d;
            return null;
        }

        public Device device(String node, String object) {
            for (Device d : devices) {
                if (d.sytalinNode.equalsIgnoreCase(node) && d.sytalinObject.equalsIgnoreCase(object)) return d;
            }
            return null;
        }
    }

    /** An appliance behind a box; status maps a status code ("80", "B0"...) to its entry. */
    public static class Device {
        public int deviceId;
        public String sytalinNode;
        public String sytalinObject;
        public JSONObject info = new JSONObject();
        public JSONObject labelData = new JSONObject();
        public JSONArray properties = new JSONArray();
        public final Map<String, JSONObject> status = new LinkedHashMap<>();
        public int registerLevel = 1;
        public Date updatedAt = new Date();
    }

    public final Map<String, String> appSecrets = new LinkedHashMap<>();
    /** Members of the sign-in service by the temporary token they log in with. */
    public final Map<String, SignInService.Member> tempTokens = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, String> sessions = new LinkedHashMap<>();
    public final Map<String, Box> boxes = new LinkedHashMap<>();
    /** Control requests by id: {id, status, message, cancelled_by, errorCode}. */
    public final Map<String, JSONObject> controls = new LinkedHashMap<>();
    /** Files served as they are, by path under the root (property CSVs, terms pages). */
    public final Map<String, String> files = new LinkedHashMap<>();
    public String termsVersion = "1.0";
    final AtomicInteger ids = new AtomicInteger(1000);
    /** Survey pages and answers, weather areas. */
    public final NoticeHandlers notices;
    /** Temporary boxes, adaptor registration, firmware lists and guide pages. */
    public final ApplianceHandlers applianceHandlers;
    final ControlHandlers control;
    final GraphHandlers graphs;
    /** State of the appliance service (smartlink/v1/). */
    public final SmartLinkService smartLink;

    // ---- hooks for tests --------------------------------------------------------------------

    /** Allows requests that carry this app secret. */
    public synchronized void addAppSecret(String appSecret) {
        appSecrets.put(appSecret, appSecret);
    }

    /** A member whose sign-in gave the app this temporary access token. */
    public synchronized void addMember(String memberNo, String tempToken, String mailAddr, String zipCd) {
        tempTokens.put(tempToken, new SignInService.Member(memberNo, "", mailAddr, zipCd));
    }

    public synchronized Account account(String terminalAppId) {
        return accounts.get(terminalAppId);
    }

    /** Creates an account as setting/terminalAppId would. */
    public synchronized Account newAccount() {
        Account account = new Account("T" + UUID.randomUUID().toString().replace("-", ""));
        accounts.put(account.terminalAppId, account);
        return account;
    }

    /** Adds a box paired with the account (null pairs it with nobody). */
    public synchronized Box addBox(String boxId, String terminalAppId) {
        Box box = boxes.get(boxId);
        if (box == null) {
            box = new Box(boxId);
            boxes.put(boxId, box);
        }
        if (terminalAppId != null && !box.terminalAppIds.contains(terminalAppId)) {
            box.terminalAppIds.add(terminalAppId);
        }
        return box;
    }

    /**
     * Adds an appliance to a box. info holds maker, series, model, serialNumber; labelData the
     * label (id, place, name, deviceType, zipCd, yomi).
     */
    public synchronized Device addDevice(String boxId, String node, String object, JSONObject info,
                                         JSONObject labelData) {
        Device device = new Device();
        device.deviceId = ids.incrementAndGet();
        device.sytalinNode = node;
        device.sytalinObject = object;
        if (info != null) device.info = info;
        if (labelData != null) device.labelData = labelData;
        addBox(boxId, null).devices.add(device);
        return device;
    }

    /** Sets one status code of an appliance to a single value given in hex. */
    public synchronized void setStatus(String boxId, int deviceId, String statusCode, String hex) throws JSONException {
        Device device = boxes.get(boxId).device(deviceId);
        device.status.put(statusCode, new JSONObject().put("statusCode", statusCode)
                .put("valueType", "valueSingle").put("valueSingle", new JSONObject().put("code", hex)));
        device.updatedAt = new Date();
    }

    /** The hex code an appliance holds for a status code, or null. */
    public synchronized String statusCode(String boxId, int deviceId, String statusCode) throws JSONException {
        return ControlHandlers.code(boxes.get(boxId).device(deviceId), statusCode);
    }

    // ---- cloud API: hems/pfApi/ta/ ----------------------------------------------------------

    static final String TA = "hems/pfApi/ta/";

    /** The account of the session cookie, or null when there is no valid session. */
    Account session(Request request) {
        String id = request.cookie("SESSION");
        String terminalAppId = id == null ? null : sessions.get(id);
        return terminalAppId == null ? null : accounts.get(terminalAppId);
    }

    private boolean secretOk(Request request) {
        String secret = request.query.get("appSecret");
        return secret != null && appSecrets.containsKey(secret);
    }

    /** Wraps a handler that needs a known app secret and a logged-in session. */
    Handler loggedIn(SessionHandler handler) {
        return request -> {
            if (!secretOk(request)) return Response.error(403, "invalid_app_secret");
            Account account = session(request);
            if (account == null) return Response.error(401, "invalid_token");
            return handler.handle(request, account);
        };
    }

    interface SessionHandler {
        Response handle(Request request, Account account) throws Exception;
    }

    /** The account named by an "Authorization: Bearer" token: its terminalAppId or its userId. */
    Account caller(Request request) {
        String token = request.bearer();
        if (token == null) return null;
        Account account = accounts.get(token);
        if (account != null) return account;
        for (Account a : accounts.values()) {
            if (token.equals(a.userId)) return a;
        }
        return null;
    }

    /** Wraps a handler of the appliance service (smartlink/v1/), which needs a known bearer. */
    Handler withBearer(SessionHandler handler) {
        return request -> {
            Account account = caller(request);
            if (account == null) return Response.error(401, "invalid_token");
            return handler.handle(request, account);
        };
    }

    /** The box of the query's boxId, when the account is paired with it. */
    private Box pairedBox(Request request, Account account) {
        return pairedBox(account, request.query.get("boxId"));
    }

    Box pairedBox(Account account, String boxId) {
        Box box = boxId == null ? null : boxes.get(boxId);
        return box != null && box.terminalAppIds.contains(account.terminalAppId) ? box : null;
    }

    private void addCloudApiRoutes() {
        route("GET", "terms/version.xml", request -> Response.text(200, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><terms><version>" + termsVersion + "</version></terms>"));
        route("GET", TA + "setting/terminalAppId", request -> {
            if (!secretOk(request)) return Response.error(403, "invalid_app_secret");
            return Response.json(200, new JSONObject().put("terminalAppId", newAccount().terminalAppId));
        });
        route("POST", TA + "setting/login", request -> {
            if (!secretOk(request)) return Response.error(403, "login_refused");
            JSONObject body = request.json();
            Account account = accounts.get(body.optString("terminalAppId"));
            if (account == null) return Response.error(401, "invalid_account");
            if (body.has("tempAccToken")) {
                SignInService.Member member = tempTokens.remove(body.getString("tempAccToken"));
                if (member == null) return Response.error(401, "invalid_token");
                account.userId = member.memberNo;
                account.mailAddr = member.mailAddr;
                account.zipCd = member.zipCd;
            } else if (account.userId == null) {
                return Response.error(401, "login_failed");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, account.terminalAppId);
            return Response.empty(200).header("Set-Cookie", "SESSION=" + session + "; Path=/");
        });
        route("GET", TA + "setting/userInfo", loggedIn((request, account) -> {
            Account asked = accounts.get(request.query.get("terminalAppId"));
            if (asked == null || asked.userId == null || !asked.userId.equals(account.userId)) {
                return Response.error(404, "user_not_found");
            }
            return Response.json(200, new JSONObject().put("userId", asked.userId)
                    .put("nickname", asked.nickname).put("ownerFlag", asked.ownerFlag)
                    .put("zipCd", asked.zipCd).put("mailAddr", asked.mailAddr));
        }));
        route("POST", TA + "setting/terminal", loggedIn((request, account) -> {
            JSONObject body = request.json();
            account.terminal = body;
            account.nickname = body.optString("name", account.nickname);
            return Response.empty(200);
        }));
        route("GET", TA + "setting/terminal", loggedIn((request, account) -> {
            List<Account> listed = new ArrayList<>();
            String boxId = request.query.get("boxId");
            if ("self".equals(request.query.get("mode")) || boxId == null) {
                listed.add(account);
            } else {
                Box box = boxes.get(boxId);
                if (box != null) for (String id : box.terminalAppIds) listed.add(accounts.get(id));
            }
            JSONArray list = new JSONArray();
            for (Account a : listed) {
                if (a == null || a.terminal == null) continue;
                JSONObject info = a.terminal;
                list.put(new JSONObject().put("terminalAppId", a.terminalAppId)
                        .put("name", info.optString("name")).put("os", info.optString("os"))
                        .put("osVersion", info.optString("osVersion")).put("pushId", info.optString("pushId"))
                        .putOpt("notifySettingUpdate", a.terminal.optJSONObject("notifySettingUpdate"))
                        .putOpt("notifyStatusChange", a.terminal.optJSONArray("notifyStatusChange")));
            }
            return Response.json(200, new JSONObject().put("terminal", list));
        }));
        route("GET", TA + "setting/boxInfo", loggedIn((request, account) -> {
            JSONArray list = new JSONArray();
            for (Box box : boxes.values()) {
                if (box.terminalAppIds.contains(account.terminalAppId)) list.put(boxJson(box));
            }
            return Response.json(200, new JSONObject().put("box", list));
        }));
        // deleteBox: the account lets go of the box
        route("PUT", TA + "setting/boxInfo", loggedIn((request, account) -> {
            Box box = pairedBox(request, account);
            if (box == null) return Response.error(404, "box_not_found");
            box.terminalAppIds.remove(account.terminalAppId);
            return Response.empty(200);
        }));
        route("POST", TA + "setting/pairing", loggedIn((request, account) -> {
            Box box = boxes.get(request.query.get("boxId"));
            if (box == null) return Response.error(400, "invalid_box");
            if (!box.terminalAppIds.contains(account.terminalAppId)) box.terminalAppIds.add(account.terminalAppId);
            box.pairingFlag = true;
            return Response.json(201, new JSONObject().put("boxId", box.boxId)
                    .put("pairedTerminalNum", box.terminalAppIds.size()));
        }));
        // deletePairing: the named terminal leaves the box
        route("PUT", TA + "setting/pairing", loggedIn((request, account) -> {
            Box box = pairedBox(request, account);
            if (box == null) return Response.error(404, "box_not_found");
            box.terminalAppIds.remove(request.query.get("terminalAppId"));
            return Response.empty(200);
        }));
        route("GET", TA + "setting/deviceInfo", loggedIn((request, account) -> {
            Box box = pairedBox(request, account);
            if (box == null) return Response.error(404, "box_not_found");
            return Response.json(200, new JSONObject().put("sytalinData", devicesJson(box)));
        }));
        // POST adds the appliance (or updates it), PUT updates a known one
        route("POST", TA + "setting/deviceInfo", loggedIn((request, account) -> saveDevice(request, account, true)));
        route("PUT", TA + "setting/deviceInfo", loggedIn((request, account) -> saveDevice(request, account, false)));
        route("POST", TA + "control/controlResult", loggedIn((request, account) -> {
            JSONArray asked = request.json().getJSONArray("resultList");
            JSONArray results = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                JSONObject result = controls.get(asked.getJSONObject(i).getString("id"));
                if (result != null) results.put(result);
            }
            return Response.json(200, new JSONObject().put("resultList", results));
        }));
        route("GET", TA + "control/deviceStatus", loggedIn((request, account) -> {
            Device device = requestedDevice(request, account);
            if (device == null) return Response.error(404, "appliance_not_found");
            return Response.json(200, new JSONObject().put("deviceStatus", statusJson(device)));
        }));
        route("GET", TA + "control/deviceProperty", loggedIn((request, account) -> {
            Device device = requestedDevice(request, account);
            if (device == null) return Response.error(404, "appliance_not_found");
            JSONObject json = statusJson(device);
            JSONObject label = device.labelData;
            json.put("label", label.optString("name")).put("className", label.optString("deviceType"))
                    .put("maker", device.info.optString("maker")).put("series", device.info.optString("series"))
                    .put("model", device.info.optString("model")).put("place", label.optString("place"))
                    .put("property", device.properties);
            return Response.json(200, new JSONObject().put("deviceProperty", json));
        }));
    }

    private Response saveDevice(Request request, Account account, boolean add) throws Exception {
        Box box = pairedBox(request, account);
        if (box == null) return Response.error(400, "invalid_box");
        JSONObject body = request.json();
        JSONObject data = body.getJSONObject("sytalinData");
        Device device = box.device(data.getString("sytalinNode"), data.getString("sytalinObject"));
        if (device == null && !add) return Response.error(400, "device_not_found");
        if (device == null) {
            device = addDevice(box.boxId, data.getString("sytalinNode"), data.getString("sytalinObject"), null, null);
        }
        device.info = data;
        if (body.optJSONObject("labelData") != null) device.labelData = body.getJSONObject("labelData");
        // the service numbers each label; the app reads the id back but never sends it
        if (!device.labelData.has("id")) device.labelData.put("id", device.deviceId);
        return Response.empty(add ? 201 : 200);
    }

    private Device requestedDevice(Request request, Account account) {
        Box box = pairedBox(request, account);
        return box == null ? null : box.device(request.query.get("sytalinNode"), request.query.get("sytalinObject"));
    }

    JSONObject boxJson(Box box) throws JSONException {
        JSONArray terminals = new JSONArray();
        for (String id : box.terminalAppIds) {
            Account a = accounts.get(id);
            String appName = a != null && a.terminal != null ? a.terminal.optString("appName") : "";
            terminals.put(new JSONObject().put("terminalAppId", id).put("appName", appName));
        }
        return new JSONObject().put("boxId", box.boxId).put("maxFlag", box.maxFlag)
                .put("pairingFlag", box.pairingFlag).put("pairedTerminalNum", box.terminalAppIds.size())
                .put("terminalAppInfo", terminals).put("sytalinData", devicesJson(box));
    }

    JSONArray devicesJson(Box box) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : box.devices) {
            JSONObject json = new JSONObject(d.info.toString());
            json.put("deviceId", d.deviceId).put("sytalinNode", d.sytalinNode).put("sytalinObject", d.sytalinObject)
                    .put("propertyUpdatedAt", time(d.updatedAt)).put("labelData", d.labelData);
            for (String key : new String[] {"maker", "series", "model", "serialNumber"}) {
                if (!json.has(key)) json.put(key, "");
            }
            list.put(json);
        }
        return list;
    }

    private JSONObject statusJson(Device device) throws JSONException {
        JSONArray status = new JSONArray();
        for (JSONObject entry : device.status.values()) status.put(entry);
        return new JSONObject().put("deviceId", device.deviceId).put("sytalinNode", device.sytalinNode)
                .put("sytalinObject", device.sytalinObject).put("registerLevel", device.registerLevel)
                .put("propertyUpdatedAt", time(device.updatedAt)).put("status", status);
    }

    /** Times as the service writes them: Tokyo local time without an offset. */
    static String time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(date);
    }

    // ---- helpers, shared by the stand-ins ----------------------------------------------------

    static String trim(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** The name=value pairs of a raw query string, decoded. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Serves every path of server with handler, on a pool of threads, and starts it. */
    static void serveAll(HttpServer server, HttpHandler handler) {
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Sends a reply (no Content-Type when type is null; no body when it is empty or 204). */
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean noBody = status == 204 || body.length == 0;
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** A plain guide page with a title and an HTML body. */
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h1>" + title + "</h1>" + body + "</body></html>";
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
