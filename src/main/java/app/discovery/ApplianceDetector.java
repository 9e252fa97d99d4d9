/*
 * Runs discovery in stages over shared state. start clears the client map and launches a UDP
 * broadcast. onFirstStage registers one CloudClient per answering address, and onDevice looks that
 * client up, reads the adaptor's information over TCP, copies it onto the Appliance and hands it
 * back to the client. The clients map is shared with the broadcaster's thread and is guarded by
 * synchronizing on the map itself. The listener field is replaced on every start and passed to
 * each client created during that run.
 */
package app.discovery;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import app.sytalin.BoxId;

import smartlink.appliance.Appliance;
import smartlink.appliance.Logger;

/**
 * Looks for appliance adaptors on the home network. One run broadcasts a request for each node's
 * object list, probes the air conditioners and air cleaners each node lists, reads each adaptor's
 * information over TCP, and reports every appliance found to the listener, then the end of the
 * run.
 */
public class ApplianceDetector implements DiscoveryHandler {

    private DetectListener listener;
    /** One adaptor client per node address, created when the node answers the broadcast. */
    private final Map<InetAddress, CloudClient> clients = new HashMap<InetAddress, CloudClient>();
    /**
     * Incremented before each run, so the first request carries 1. As a short it wraps from 32767
     * to -32768.
     */
    private short tid = 0;

    /**
     * Starts one run on a background thread. The listener hears onDetect for each appliance,
     * onDetectFailed for errors, and onDetectFinished once the run has ended.
     */
    public void start(DetectListener listener) {
        this.listener = listener;
        // Clients from an earlier run are dropped. The lock is needed because handler calls arrive
        // from the broadcaster's thread.
        synchronized (clients) {
            clients.clear();
        }
        Frame request = new Frame(++tid);
        // From a controller (0x05FE) to every node profile (0x0EF0): its object list and its
        // adaptor product code.
        request.setSourceObject((byte) 0x05, (byte) 0xFE, (byte) 0x01);
        request.setDestObject(new SytalinFrame.ObjectCode((byte) 0x0E, (byte) 0xF0, (byte) 0x01));
        request.setService((byte) 0x62);
        request.setProperties(new SytalinFrame.FrameProperty[] {
                new SytalinFrame.FrameProperty((byte) 0xD6, null),
                request.productCodeProperty()
        });
        // The broadcast runs on its own thread, so start returns at once and results arrive only
        // through the handler methods below.
        new Thread(new UdpBroadcaster(LanSettings.localUdpPort(), null, request, this)).start();
    }

    @Override
    public void onFirstStage(InetAddress address, String productCode) {
        synchronized (clients) {
            // A second answer from the same address replaces that address's client.
            clients.put(address, new CloudClient(address, LanSettings.adaptorTcpPort(), productCode, listener));
        }
    }

    /**
     * Reads the adaptor's information before the appliance is reported: its MAC address, its
     * version, the box id it is registered under (null when it has none) and its manufacture year.
     */
    @Override
    public void onDevice(InetAddress address, Appliance appliance) {
        CloudClient client;
        synchronized (clients) {
            client = clients.get(address);
        }
        // An appliance from an address that never passed the first stage is ignored, and the
        // listener is not told.
        if (client == null) {
            return;
        }
        CloudClient.DeviceInfo info = new CloudClient.DeviceInfo();
        // The lock was released before this TCP read, so a slow adaptor does not block callbacks
        // for other nodes.
        int ret = client.getDeviceInfo(info);
        if (ret != 0) {
            if (Logger.errorEnabled) {
                Logger.error(getClass(), "getDeviceInfo failed: " + ret + " from " + address);
            }
            // The failed appliance is dropped; later devices still go through this method.
            listener.onDetectFailed(ret);
            return;
        }
        appliance.extra = info.macAddr;
        appliance.tag = info.version;
        // The cloud key is a zero-terminated ASCII string; an empty one means no box yet.
        int length = 0;
        // The key runs to the first zero byte or to the array's end. For example, bytes 'A','B',0
        // give length 2 and the id "AB".
        while (length < info.cloudKey.length && info.cloudKey[length] != 0) {
            length++;
        }
        appliance.token = length == 0 ? null
                : new BoxId(new String(info.cloudKey, 0, length, Charset.forName("US-ASCII")));
        // The probe's year goes to description; manufactureYear takes the base information code,
        // as Appliance.loadManufactureYear does for appliances read from the server.
        appliance.description = appliance.manufactureYear;
        appliance.manufactureYear = appliance.baseInfoCode;
        client.onDetect(appliance);
    }

    @Override
    public void onComplete(InetAddress address) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "detection complete: " + address);
        }
    }

    @Override
    public void onDrop(InetAddress address) {
        if (Logger.warnEnabled) {
            Logger.warn(getClass(), "frame dropped from " + address);
        }
    }

    @Override
    public void onFinished() {
        listener.onDetectFinished();
    }

    @Override
    public void onError(int code) {
        listener.onDetectFailed(code);
    }
}
