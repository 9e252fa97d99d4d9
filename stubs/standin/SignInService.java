/*
 * Stand-in for the member sign-in service the member login (CloudLinkManager, HttpsRequestTask)
 * talks to: the sign-in API under v1/devices/dmf/ (login, token, cloudkey, userinfo) and its
 * sign-in pages. It runs over HTTPS on 127.0.0.1 at a free port, with a self-signed certificate
 * made once per JVM by the JDK's keytool; starting it makes this JVM trust that certificate. Its
 * pages play the browser step: they sign in the one member set here and answer with the redirect
 * to the app's callback address that a real sign-in ends with. A token of the home appliance
 * service's sign-in is made known to the stand-in cloud (CloudServer.addMember), which the app
 * then logs in with. Written for tests and the launcher; not the real service.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SignInService {
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    /** The member the sign-in pages sign in. */
    public static class Member {
        public final String memberNo;
        public final String userName;
        public final String mailAddr;
        public final String zipCd;

        public Member(String memberNo, String userName, String mailAddr, String zipCd) {
            this.memberNo = memberNo;
            this.userName = userName;
            this.mailAddr = mailAddr;
            this.zipCd = zipCd;
        }
    }

    /** A sign-in under way or done: "cm" (member site) or "hms" (home appliance service). */
    private static class Grant {
        final String kind;

        Grant(String kind) {
            this.kind = kind;
        }
    }

    public Member member;
    /** Every request served, as "METHOD path", for tests. */
    public final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final CloudServer cloud;
    private final Map<String, Grant> requestTokens = new LinkedHashMap<>();
    private final Map<String, String> pageTokens = new LinkedHashMap<>();
    private final Map<String, Grant> accessTokens = new LinkedHashMap<>();
    /** Cloud keys handed out, by key: "cm" or "hms". */
    public final Map<String, String> cloudKeys = new LinkedHashMap<>();
    private HttpsServer server;

    /** cloud: the stand-in cloud that learns the tokens of the appliance service's sign-in. */
    public SignInService(CloudServer cloud, Member member) {
        this.cloud = cloud;
        this.member = member;
    }

    public synchronized void start() throws Exception {
        File store = keyStore();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        CloudServer.serveAll(server, this::serve);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** https://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The key store of the server certificate (CN and address 127.0.0.1), made once per JVM; the
     * JVM is told to trust it before it first uses TLS.
     */
    private static synchronized File keyStore() throws Exception {
        String path = System.getProperty("standin.signin.keystore");
        if (path != null && new File(path).isFile()) {
            return new File(path);
        }
        File store = new File(Files.createTempDirectory("standin-signin").toFile(), "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD),
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "7")
                .redirectErrorStream(true).start();
        CloudServer.readAll(process.getInputStream());
        if (process.waitFor() != 0 || !store.isFile()) {
            throw new IOException("keytool could not make the stand-in certificate");
        }
        System.setProperty("standin.signin.keystore", store.getPath());
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return store;
    }

    // ---- requests ---------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        String body;
        String location = null;
        try {
            String path = CloudServer.trim(exchange.getRequestURI().getPath());
            String method = exchange.getRequestMethod();
            requestLog.add(method + " " + path);
            Map<String, String> query = CloudServer.parseQuery(exchange.getRequestURI().getRawQuery());
            String text = new String(CloudServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject out = new JSONObject();
            synchronized (this) {
                if (method.equals("GET") && path.equals("v1/devices/dmf/login")) {
                    String token = "R" + UUID.randomUUID();
                    requestTokens.put(token, new Grant(null));
                    status = 200;
                    body = out.put("requestToken", token).toString();
                } else if (method.equals("GET") && (path.equals("sic-front/sso/cm/login") || path.equals("sic-front/sso/hms/login"))) {
                    // the browser step: the member signs in and the page sends the browser back
                    Grant grant = requestTokens.get(query.get("requestToken"));
                    String callback = query.get("callbackUri");
                    if (grant == null || callback == null || member == null) {
                        status = 400;
                        body = "<html><body>Sign-in request not known.</body></html>";
                    } else {
                        String kind = path.contains("/hms/") ? "hms" : "cm";
                        requestTokens.put(query.get("requestToken"), new Grant(kind));
                        String pageToken = "P" + UUID.randomUUID();
                        pageTokens.put(pageToken, query.get("requestToken"));
                        status = 302;
                        location = callback + "?tempAccToken=" + pageToken;
                        body = "";
                    }
                } else if (method.equals("GET") && path.equals("sic-front/sso/logout")) {
                    String callback = query.get("callbackUri");
                    status = callback == null ? 400 : 302;
                    location = callback;
                    body = "";
                } else if (method.equals("POST") && path.equals("v1/devices/dmf/token")) {
                    String requestToken = pageTokens.remove(in.optString("tempAccToken"));
                    Grant grant = requestToken == null ? null : requestTokens.remove(requestToken);
                    if (grant == null || !requestToken.equals(in.optString("requestToken"))) {
                        status = 401;
                        body = out.put("message", "invalid token").toString();
                    } else {
                        String access = "A" + UUID.randomUUID();
                        accessTokens.put(access, grant);
                        out.put("tempAccessToken", access);
                        if ("hms".equals(grant.kind)) {
                            out.put("memberNo", member.memberNo);
                            cloud.addMember(member.memberNo, access, member.mailAddr, member.zipCd);
                        }
                        status = 200;
                        body = out.toString();
                    }
                } else if (method.equals("POST") && path.equals("v1/devices/dmf/cloudkey")) {
                    Grant grant = accessTokens.get(in.optString("tempAccessToken"));
                    if (grant == null) {
                        status = 401;
                        body = out.put("message", "invalid token").toString();
                    } else {
                        String key = "K" + UUID.randomUUID();
                        cloudKeys.put(key, grant.kind);
                        status = 200;
                        body = out.put("cloudKey", key).toString();
                    }
                } else if (method.equals("GET") && path.startsWith("v1/devices/dmf/userinfo/")) {
                    String key = path.substring("v1/devices/dmf/userinfo/".length());
                    if (!cloudKeys.containsKey(key)) {
                        status = 404;
                        body = out.put("message", "unknown cloud key").toString();
                    } else {
                        status = 200;
                        body = out.put("userName", member.userName).put("mailAddr", member.mailAddr).toString();
                    }
                } else if (method.equals("DELETE") && path.startsWith("v1/devices/dmf/cloudkey/")) {
                    String key = path.substring("v1/devices/dmf/cloudkey/".length());
                    String access = cloudKeys.remove(key) == null ? "" : "A" + UUID.randomUUID();
                    status = 200;
                    body = out.put("tempAccessToken", access).toString();
                } else {
                    status = 404;
                    body = out.put("message", "not found").toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "{\"message\":\"server error\"}";
        }
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        CloudServer.send(exchange, status, body.startsWith("<") ? "text/html; charset=utf-8"
                : "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
