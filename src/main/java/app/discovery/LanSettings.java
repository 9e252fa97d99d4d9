/*
 * Every getter reads its system property again on each call, so a change applies from the next
 * call. An absent or non-integer value gives the default. The local and adaptor UDP ports share
 * the default 8766, so both ends use one port unless a property separates them.
 */
package app.discovery;

/**
 * Where the app meets appliance adaptors on the home network. Each value can be changed through a
 * system property, so that the app and a stand-in adaptor can run on one machine.
 */
public final class LanSettings {

    private LanSettings() {
    }

    /** Network interface whose broadcast address discovery sends to. */
    public static String interfaceName() {
        return System.getProperty("smartlink.lan.interface", "wlan0");
    }

    /** Local UDP port the app listens on during discovery. */
    public static int localUdpPort() {
        return Integer.getInteger("smartlink.lan.localUdpPort", 8766);
    }

    /** UDP port adaptors answer discovery on. */
    public static int adaptorUdpPort() {
        return Integer.getInteger("smartlink.lan.adaptorUdpPort", 8766);
    }

    /** TCP port of an adaptor's command service. */
    public static int adaptorTcpPort() {
        return Integer.getInteger("smartlink.lan.adaptorTcpPort", 8765);
    }

    /** HTTP port an adaptor takes firmware images on. */
    public static int adaptorHttpPort() {
        return Integer.getInteger("smartlink.lan.adaptorHttpPort", 8767);
    }
}
