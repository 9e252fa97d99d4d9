package app.discovery;

import java.net.InetAddress;

import smartlink.appliance.Appliance;

/**
 * Hears what the UDP broadcaster and its probes find, one call per event and sender address.
 */
public interface DiscoveryHandler extends DiscoveryListener {

    /** A node answered the broadcast with its adaptor product code. */
    void onFirstStage(InetAddress address, String productCode);

    /** One appliance of the node answered the probe. */
    void onDevice(InetAddress address, Appliance appliance);

    /** Every appliance of the node has answered. */
    void onComplete(InetAddress address);

    /** A frame from the node was rejected. */
    void onDrop(InetAddress address);
}
