/*
 * A JUnit rule over the cloud test bed. Before each test it saves the default time zone, switches
 * to Asia/Tokyo, starts the base bed and wraps its server in graph handlers; after the test it
 * stops the base and restores the zone. Tests add appliances, which registers them on the server
 * and mirrors them in the app's appliance list and preferences. Tests also set status frames on a
 * box's single device, always under the server lock.
 */
package jp.co.welrirel.hms.smartlink.graph;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import app.sytalin.BoxId;
import jp.co.welrirel.hms.smartlink.CloudTestBed;
import jp.co.welrirel.hms.smartlink.PrefStore;
import smartlink.appliance.Appliance;
import standin.CloudServer;
import standin.GraphHandlers;

/**
 * What the graph, electricity and consumable tests share: the cloud test bed in Japan's time
 * zone (the service counts days there), and appliances added to the account as the appliance
 * list would hold them.
 */
public final class GraphTestBed extends CloudTestBed {
    public static final String MODEL = "KC-G50";

    public GraphHandlers graph;
    private final ArrayList<Appliance> appliances = new ArrayList<>();
    private TimeZone zone;

    public GraphTestBed() {
        super("user-1", "Phone A");
    }

    @Override
    protected void before() throws Throwable {
        // The zone is saved first so after() can put it back. The switch comes before
        // super.before(), so everything the base bed sets up already sees Tokyo time.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        super.before();
        graph = GraphHandlers.of(server);
    }

    @Override
    protected void after() {
        // Teardown runs in reverse order: the base bed stops before the original zone returns.
        super.after();
        TimeZone.setDefault(zone);
    }

    /**
     * Adds a box holding one appliance of the type, registered with the appliance service under
     * applianceId, with the model's spec property, and returns it as the app's appliance list
     * holds it.
     */
    public Appliance addAppliance(String boxId, String type, String node, String object, int applianceId,
                                  String specProperty) throws Exception {
        addDevice(boxId, node, object, info(MODEL), label("Living " + type, "Living", type, ""));
        register(boxId, applianceId);
        // The spec line is stored under the MODEL key. Every added appliance uses MODEL, so a
        // second call replaces the first appliance's spec.
        app.getSharedPreferences("spec_property", Context.MODE_PRIVATE).edit()
                .putString(MODEL, "013501,2019," + MODEL + "," + specProperty + ",0").commit();
        Appliance appliance = new Appliance();
        appliance.applianceType = type;
        appliance.groupId = node;
        appliance.deviceId = object;
        appliance.token = new BoxId(boxId);
        appliance.modelCode = MODEL;
        appliance.displayName = "Living " + type;
        // Indexes start at 1 and follow the order of adding, so the second appliance gets 2. The
        // whole list is handed to the app each time, and the index is the key under which the
        // service's appliance id is saved.
        appliance.index = appliances.size() + 1;
        appliances.add(appliance);
        app.setRegisteredDevices(appliances);
        PrefStore.saveApplianceId(app, appliance.index, applianceId);
        return appliance;
    }

    /** The device of a box (its only appliance). */
    public CloudServer.Device device(String boxId) {
        synchronized (server) {
            // Returns the box's first device; each box the bed adds holds one.
            return server.boxes.get(boxId).devices.get(0);
        }
    }

    /** Sets a status code of the box's appliance as a frame (valueBinary) given in hex. */
    public void setFrame(String boxId, String statusCode, String hex) throws Exception {
        // device() takes the same lock again, which Java's reentrant monitors allow, so the status
        // and updatedAt change together.
        synchronized (server) {
            CloudServer.Device device = device(boxId);
            device.status.put(statusCode, binary(statusCode, hex));
            // Stamps the current time. A caller that wants another time overwrites it afterwards,
            // as the graph test does.
            device.updatedAt = new Date();
        }
    }
}
