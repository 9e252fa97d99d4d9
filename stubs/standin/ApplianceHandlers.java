/*
 * Stand-in for the cloud service's side of adding appliances and updating their firmware: the
 * temporary box an app posts before an adaptor registers (setting/tempBoxInfo), the adaptor's own
 * registration with the cloud (called by the LAN stand-in, AdaptorStandin), the status an adaptor
 * reports once its appliance is registered, the firmware lists (vu/adp_firm_info.xml,
 * ku/0130/info.xml, ku/0135/info.xml) and images, and the guide pages the app shows (pairing,
 * firmware update, Wi-Fi reset). State is kept in memory and guarded by the CloudServer's lock.
 * Written for tests and the launcher; not the real service.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApplianceHandlers {

    /** One firmware file offered for an adaptor model. */
    public static class Firmware {
        public final String model;
        public final String version;
        public final String fileName;
        public final String eoj;
        public final String modelYear;
        public final byte[] image;

        public Firmware(String model, String version, String fileName, String eoj, String modelYear, byte[] image) {
            this.model = model;
            this.version = version;
            this.fileName = fileName;
            this.eoj = eoj;
            this.modelYear = modelYear;
            this.image = image;
        }
    }

    /** One body firmware entry of ku/{eoj}/info.xml: a version per rom id. */
    public static class BodyFirmware {
        public final String model;
        public final Map<Integer, String> versions = new LinkedHashMap<>();
        public final Map<Integer, Integer> updateMinutes = new LinkedHashMap<>();

        public BodyFirmware(String model) {
            this.model = model;
        }
    }

    private final CloudServer server;
    /** Temporary boxes posted by apps, by the adaptor's MAC address (tempMonitoringId). */
    public final Map<String, JSONObject> tempBoxes = new LinkedHashMap<>();
    /** Adaptor firmware offered in vu/adp_firm_info.xml. */
    public final List<Firmware> adaptorFirmware = new ArrayList<>();
    /** Body firmware offered in ku/0130/info.xml and ku/0135/info.xml; none gives 404. */
    public final Map<String, List<BodyFirmware>> bodyFirmware = new LinkedHashMap<>();

    public ApplianceHandlers(CloudServer server) {
        this.server = server;
        addRoutes();
        addPages();
    }

    private void addRoutes() {
        // The app posts the adaptor's MAC address before asking the adaptor to register; in mode 1
        // it also names the box the adaptor is to join.
        server.route("POST", CloudServer.TA + "setting/tempBoxInfo", server.loggedIn((request, account) -> {
            JSONObject tempBox = request.json();
            String mac = tempBox.optString("tempMonitoringId");
            if (mac.isEmpty()) return CloudServer.Response.error(400, "invalid_parameter");
            tempBoxes.put(mac, tempBox);
            return CloudServer.Response.empty(201);
        }));
        server.route("GET", "vu/adp_firm_info.xml", request -> xml(adaptorListXml()));
        server.route("GET", "ku/{eoj}/info.xml", request -> {
            List<BodyFirmware> list = bodyFirmware.get(request.vars.get("eoj"));
            return list == null ? CloudServer.Response.error(404, "not_found") : xml(bodyListXml(list));
        });
        server.route("GET", "vu/image/{file}", request -> {
            for (Firmware firmware : adaptorFirmware) {
                if (firmware.fileName.equals(request.vars.get("file"))) {
                    return new CloudServer.Response(200, "application/octet-stream", firmware.image);
                }
            }
            return CloudServer.Response.error(404, "not_found");
        });
    }

    private static CloudServer.Response xml(String text) {
        return CloudServer.Response.text(200, "text/xml; charset=utf-8", text);
    }

    private String adaptorListXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<firmwareList>\n");
        for (Firmware f : adaptorFirmware) {
            xml.append("  <firmware model=\"").append(f.model).append("\">\n")
                    .append("    <element version=\"").append(f.version).append("\" uri=\"")
                    .append(server.baseUrl()).append("vu/image/").append(f.fileName)
                    .append("\" eoj=\"").append(f.eoj).append("\" modelyear=\"").append(f.modelYear)
                    .append("\"/>\n  </firmware>\n");
        }
        return xml.append("</firmwareList>\n").toString();
    }

    private static String bodyListXml(List<BodyFirmware> list) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<firmwareList>\n");
        for (BodyFirmware f : list) {
            xml.append("  <firmware model=\"").append(f.model).append("\">\n");
            for (Map.Entry<Integer, String> v : f.versions.entrySet()) {
                Integer minutes = f.updateMinutes.get(v.getKey());
                xml.append("    <rom romid=\"").append(v.getKey()).append("\" version=\"").append(v.getValue())
                        .append("\"").append(minutes == null ? "" : " update_minute=\"" + minutes + "\"")
                        .append("/>\n");
            }
            xml.append("  </firmware>\n");
        }
        return xml.append("</firmwareList>\n").toString();
    }

    // ---- what the adaptor does with the cloud -------------------------------------------------

    /**
     * An adaptor asks to be registered. It succeeds once an app has posted a temporary box for the
     * adaptor's MAC address: the adaptor joins the box named there, or a new box. Returns the box
     * id, or null while there is no temporary box (the adaptor is not in registration mode).
     */
    public String registerAdaptor(String mac) {
        synchronized (server) {
            JSONObject tempBox = tempBoxes.remove(mac);
            if (tempBox == null) return null;
            String boxId = tempBox.optString("boxId", "");
            if (boxId.isEmpty()) boxId = "B" + server.ids.incrementAndGet();
            server.addBox(boxId, null);
            return boxId;
        }
    }

    /**
     * An adaptor reports one status code of its appliance. Nothing happens until the app has
     * registered the appliance in the box.
     */
    public void reportStatus(String boxId, String node, String object, String statusCode, String hex) {
        synchronized (server) {
            CloudServer.Box box = server.boxes.get(boxId);
            CloudServer.Device device = box == null ? null : box.device(node, object);
            if (device == null) return;
            try {
                server.setStatus(boxId, device.deviceId, statusCode, hex);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- pages ---------------------------------------------------------------------------------

    private void addPages() {
        server.files.put("terms/air/indexPairing.html", CloudServer.page("Pairing",
                "<p>Press the button, then the adaptor's lamp flashes.</p>"
                        + "<button onclick=\"airMessage.pairingFlashLed()\">Next</button>"));
        server.files.put("terms/air/indexFirmUpdate.html", CloudServer.page("Firmware update",
                "<p>Keep the appliance switched on during the update.</p>"
                        + "<button onclick=\"airMessage.firmUpdate()\">Update</button>"));
        server.files.put("terms/air/ja/wlanInitialize/AirConditionerProcedure.html", CloudServer.page("Air conditioner Wi-Fi reset",
                "<p>Hold the adaptor button for ten seconds until the lamp goes out.</p>"));
        server.files.put("terms/air/ja/wlanInitialize/AirCleanButtonSelect.html", CloudServer.page("Air purifier Wi-Fi reset",
                "<p>Choose the buttons of your air purifier.</p>"
                        + "<button onclick=\"airMessage.selectAirCleanId('a')\">Type A</button>"));
    }
}
