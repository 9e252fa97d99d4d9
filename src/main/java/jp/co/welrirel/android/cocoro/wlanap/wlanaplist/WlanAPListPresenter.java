/*
 * Commands the list fragment sends its presenter: set the search mode as an ApListMode ordinal,
 * and join an access point.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import app.ui.Presenter;

interface WlanAPListPresenter extends Presenter {
    void setSearchMode(int mode);
    void connectAp(String ssid, String password);
}
