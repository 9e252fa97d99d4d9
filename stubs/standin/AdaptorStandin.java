/*
 * Stand-in for an appliance adaptor on the home network, for tests and the launcher: it answers
 * the app's discovery on UDP (its node's object list and product code, then each appliance's
 * maker code, model, base information, year and versions), the app's TCP commands (handshake,
 * then HMAC-framed adaptor information, cloud registration, firmware update, lamp flashing and
 * link clearing), takes firmware images over HTTP, and, once registered, reports its appliance's
 * status to the stand-in cloud (ApplianceHandlers). It listens on 127.0.0.1 at the ports
 * app.discovery.LanSettings names. The HMAC key is the app's own: it is taken through the app's
 * CloudClient, never written here.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.discovery.CloudClient;
import app.discovery.LanSettings;

public class AdaptorStandin {

    /** One appliance behind the adaptor. */
    public static class Unit {
        /** Object code, e.g. {0x01, 0x30, 0x01} for an air conditioner. */
        public final byte[] eoj;
        public final String model;
        public final int year;
        /** Base information (0xF0); byte 4 is the base information code. */
        public byte[] baseInfo = {0x00, 0x00, 0x00, 0x00, 0x15, 0x00, 0x00, 0x00};
        /** Firmware versions (0xFD): a count, then four versions of four bytes. */
        public byte[] versions = new byte[17];
        /** What the adaptor reports as status code 80 (operation status). */
        public volatile String status80 = "30";

        Unit(byte[] eoj, String model, int year) {
            this.eoj = eoj;
            this.model = model;
            this.year = year;
        }

        public String eojHex() {
            return String.format("%02X%02X%02X", eoj[0] & 0xff, eoj[1] & 0xff, eoj[2] & 0xff);
        }
    }

    private static final byte[] NODE_PROFILE = {0x0E, (byte) 0xF0, 0x01};

    public final String productCode;
    public final byte[] mac;
    /** Adaptor version: major, minor, build. */
    public volatile int[] version = {1, 2, 3};
    /** The box the adaptor is registered in, or null. */
    public volatile String boxId;
    public final List<Unit> units = Collections.synchronizedList(new ArrayList<Unit>());
    /** Command codes received over TCP, in order. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
    /** The last firmware image received. */
    public volatile byte[] image;

    private final ApplianceHandlers cloud;
    private final Signer signer = new Signer();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private HttpServer http;
    private ScheduledExecutorService statusReporter;

    public AdaptorStandin(String productCode, byte[] mac, ApplianceHandlers cloud) {
        this.productCode = productCode;
        this.mac = mac;
        this.cloud = cloud;
    }

    public Unit addAppliance(int classGroup, int classCode, int instance, String model, int year) {
        Unit unit = new Unit(new byte[] {(byte) classGroup, (byte) classCode, (byte) instance}, model, year);
        units.add(unit);
        return unit;
    }

    /** The MAC address as the app posts it: lowercase hex pairs joined by dashes. */
    public String macText() {
        return String.format("%02x-%02x-%02x-%02x-%02x-%02x", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(loopback, LanSettings.adaptorUdpPort()));
        tcp = new ServerSocket(LanSettings.adaptorTcpPort(), 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, LanSettings.adaptorHttpPort()), 0);
        http.createContext("/image/", exchange -> {
            image = CloudServer.readAll(exchange.getRequestBody());
            if (image.length >= 264) {
                version = new int[] {image[260] & 0xff, image[261] & 0xff,
                        ((image[262] & 0xff) << 8) | (image[263] & 0xff)};
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        thread("adaptor-udp", this::serveUdp);
        thread("adaptor-tcp", this::serveTcp);
        statusReporter = Executors.newSingleThreadScheduledExecutor();
        statusReporter.scheduleWithFixedDelay(this::reportStatus, 0, 200, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (udp != null) udp.close();
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
        }
        if (http != null) http.stop(0);
        if (statusReporter != null) statusReporter.shutdownNow();
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private void reportStatus() {
        String box = boxId;
        if (box == null || cloud == null) return;
        synchronized (units) {
            for (Unit unit : units) {
                cloud.reportStatus(box, "0EF001", unit.eojHex(), "80", unit.status80);
            }
        }
    }

    // ---- UDP: discovery -------------------------------------------------------------------------

    private void serveUdp() {
        byte[] buffer = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
                }
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers a property request (service 0x62): 10 81, transaction id, source and destination
     * objects, service, count, then code, length and data for each property.
     */
    private byte[] answer(byte[] f) {
        if (f.length < 12 || f[0] != 0x10 || f[1] != (byte) 0x81 || f[10] != 0x62) return null;
        byte[] asker = Arrays.copyOfRange(f, 4, 7);
        byte[] asked = Arrays.copyOfRange(f, 7, 10);
        Unit unit = null;
        if (asked[0] != NODE_PROFILE[0] || asked[1] != NODE_PROFILE[1]) {
            synchronized (units) {
                for (Unit u : units) if (Arrays.equals(u.eoj, asked)) unit = u;
            }
            if (unit == null) return null;
        }
        ByteArrayOutputStream props = new ByteArrayOutputStream();
        int count = 0;
        int pos = 12;
        for (int i = 0; i < (f[11] & 0xff) && pos + 1 < f.length; i++) {
            byte code = f[pos];
            pos += 2 + (f[pos + 1] & 0xff);
            byte[] data = unit == null ? nodeProperty(code) : unitProperty(unit, code);
            // In ECHONET Lite, a node that cannot answer some requested properties replies with
            // Get_SNA (0x52) and lists those properties with length zero. This stub instead leaves
            // them out and still replies 0x72 with a smaller count.
            if (data == null) continue;
            props.write(code);
            props.write(data.length);
            props.write(data, 0, data.length);
            count++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(f, 0, 4);
        out.write(asked, 0, 3);
        out.write(asker, 0, 3);
        out.write(0x72);
        out.write(count);
        byte[] body = props.toByteArray();
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private byte[] nodeProperty(byte code) {
        switch (code & 0xff) {
            case 0xD6: {
                synchronized (units) {
                    byte[] list = new byte[1 + 3 * units.size()];
                    list[0] = (byte) units.size();
                    for (int i = 0; i < units.size(); i++) System.arraycopy(units.get(i).eoj, 0, list, 1 + 3 * i, 3);
                    return list;
                }
            }
            case 0x8C:
                return text12(productCode);
            default:
                return null;
        }
    }

    private static byte[] unitProperty(Unit unit, byte code) {
        switch (code & 0xff) {
            case 0x8A:
                return new byte[] {0x00, 0x00, 0x05};
            case 0x8C:
                return text12(unit.model);
            case 0xF0:
                return unit.baseInfo;
            case 0xFC:
                return new byte[] {0x00, (byte) (unit.year >> 8), (byte) unit.year};
            case 0xFD:
                return unit.versions;
            default:
                return null;
        }
    }

    /** Twelve bytes of ASCII, padded with zeros. */
    private static byte[] text12(String text) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 12);
    }

    // ---- TCP: commands ----------------------------------------------------------------------------

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                final Socket socket = tcp.accept();
                thread("adaptor-command", () -> serveCommand(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveCommand(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.readFully(new byte[8]);
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            ByteArrayOutputStream hello = new ByteArrayOutputStream();
            hello.write(random);
            hello.write(MessageDigest.getInstance("MD5").digest(random));
            out.write(hello.toByteArray());
            out.flush();

            byte[] command = new byte[36];
            in.readFully(command);
            byte[] code = Arrays.copyOfRange(command, 34, 36);
            if (!Arrays.equals(Arrays.copyOfRange(command, 2, 34), signer.sign(concat(random, code)))) {
                return;
            }
            int c = ((code[0] & 0xff) << 8) | (code[1] & 0xff);
            commands.add(c);
            out.write(reply(random, run(c)));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Status 0 and the command's result bytes. */
    private byte[] run(int code) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        switch (code) {
            case 2: {
                int[] v = version;
                out.write(v[0]);
                out.write(v[1]);
                out.write(v[2] >> 8);
                out.write(v[2]);
                out.write(0);
                out.write(0);
                byte[] key = new byte[256];
                String box = boxId;
                if (box != null) {
                    byte[] text = box.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(text, 0, key, 0, text.length);
                }
                out.write(key, 0, key.length);
                out.write(mac, 0, 6);
                break;
            }
            case 3: {
                // 0 registered, 2 not in registration mode yet (the app retries)
                if (boxId == null && cloud != null) boxId = cloud.registerAdaptor(macText());
                out.write(0);
                out.write(boxId != null ? 0 : 2);
                break;
            }
            case 8:
                boxId = null;
                out.write(0);
                out.write(0);
                break;
            default:
                // 4 firmware update (the image follows over HTTP), 5 lamp flashing
                out.write(0);
                out.write(0);
                break;
        }
        return out.toByteArray();
    }

    /** Length, HMAC of the random value and the data, then the data. */
    private byte[] reply(byte[] random, byte[] data) throws IOException {
        int length = 34 + data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(length >> 8);
        out.write(length);
        out.write(signer.sign(concat(random, data)));
        out.write(data);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Signs with the adaptor key exactly as the app's CloudClient does. */
    private static final class Signer extends CloudClient {
        Signer() {
            super(null, 0, "", null);
        }

        byte[] sign(byte[] data) {
            return computeHmac(data, 0, data.length);
        }
    }
}
