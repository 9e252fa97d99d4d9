/*
 * onSetWlanInfoFailed also comes straight from setWlanInfo, on the calling thread with code -1,
 * when the request cannot be prepared.
 */
package app.transport;

/**
 * Result of HostInfoClient.setWlanInfo, reported by WlanInfoTask.
 */
public interface SetWlanInfoListener {
    void onSetWlanInfoComplete(String route);

    void onSetWlanInfoFailed(String route, int errorCode, String errorMessage);

    void onSetWlanInfoCancelled(String route);
}
