/*
 * Immutable value of five public final strings; nothing parses or checks them, so any field may be
 * null, and frequency or level must be parsed before any arithmetic.
 */
package model;

/**
 * One access point found by a Wi-Fi scan; frequency (MHz) and level (dBm) are kept as text.
 */
public class WifiScanItem {
    public final String ssid;
    public final String bssid;
    public final String capabilities;
    public final String frequency;
    public final String level;

    public WifiScanItem(String ssid, String bssid, String capabilities, String frequency, String level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.frequency = frequency;
        this.level = level;
    }
}
