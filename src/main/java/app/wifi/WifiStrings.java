/*
 * Holds constants only; the private constructor keeps the class from being instantiated.
 */
package app.wifi;

/**
 * Error texts of the AP-mode Wi-Fi setup.
 */
public final class WifiStrings {
    public static final String rsaKeyDecodeFailed = "the appliance's public key could not be read";

    private WifiStrings() {
    }
}
