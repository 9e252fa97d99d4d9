/*
 * Presenter contract that takes the entered Wi-Fi values and a separate connect call.
 */
package wlan.setup;

import app.ui.Presenter;

interface WlanSetupPresenter extends Presenter {
    void sendWlanInfo(String ssid, String password, String auth);

    void connect();
}
