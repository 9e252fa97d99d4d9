/*
 * Receives the main-thread outcome of the public-key GET. errorCode is -1 on a timeout or I/O
 * failure and the HTTP status otherwise.
 */
package app.transport;

/**
 * Result of HostInfoClient.requestRsaPublicKey; publicKey holds the appliance's X.509 key bytes.
 */
public interface RsaKeyListener {
    void onRsaKeySucceeded(String route, byte[] publicKey);

    void onRsaKeyFailed(String route, int errorCode, String errorMessage);

    void onRsaKeyCancelled(String route);
}
