/*
 * Stand-in for an appliance in AP mode (its own Wi-Fi access point, waiting for the home Wi-Fi
 * settings), for tests and the launcher: on 127.0.0.1 at a free port it answers the app's
 * HostInfoClient with its host information (GET /get/hostinfo, JSON), its RSA public key
 * (GET /get/rsapubkey, X.509 bytes) and takes the home Wi-Fi settings (POST /set/wlaninfo),
 * which it decrypts with its own private key and keeps. The app reaches it through the setting
 * HostInfoClient reads: point it here with useForApp().
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class ApModeAppliance {

    /** Object code of the appliance class, e.g. "013001" for an air conditioner. */
    public final String eoj;
    public final String productName;
    public final String mac;
    /** The SSID of the appliance's own access point. */
    public final String ssid;
    public final boolean routerWifi5g;

    /** The home Wi-Fi settings last received, or null. */
    public volatile String receivedSsid;
    public volatile String receivedPassword;
    public volatile String receivedAuth;

    private final KeyPair keyPair;
    private HttpServer server;

    public ApModeAppliance(String eoj, String productName, String mac, String ssid, boolean routerWifi5g) {
        this.eoj = eoj;
        this.productName = productName;
        this.mac = mac;
        this.ssid = ssid;
        this.routerWifi5g = routerWifi5g;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/get/hostinfo", exchange -> {
            try {
                JSONObject info = new JSONObject()
                        .put("eoj", eoj)
                        .put("produce_name", productName)
                        .put("mac", mac)
                        .put("ssid", ssid)
                        .put("router_wifi5g", routerWifi5g);
                CloudServer.send(exchange, 200, "application/json", info.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                CloudServer.send(exchange, 500, "text/plain", new byte[0]);
            }
        });
        server.createContext("/get/rsapubkey", exchange ->
                CloudServer.send(exchange, 200, "application/octet-stream", keyPair.getPublic().getEncoded()));
        server.createContext("/set/wlaninfo", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                CloudServer.send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                byte[] plain = cipher.doFinal(CloudServer.readAll(exchange.getRequestBody()));
                JSONObject settings = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                receivedAuth = settings.optString("auth", null);
                receivedPassword = settings.optString("password", null);
                receivedSsid = settings.optString("ssid", null);
                CloudServer.send(exchange, 200, "text/plain", new byte[0]);
            } catch (GeneralSecurityException | JSONException e) {
                CloudServer.send(exchange, 400, "text/plain", new byte[0]);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:port", where the app finds this appliance. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's setting (HostInfoClient.baseUrl) at this appliance. */
    public void useForApp() {
        System.setProperty("wlanap.baseUrl", baseUrl());
    }
}
