package wlan.setup;

import app.ui.MessageView;

/**
 * WLAN設定画面にMessage表示を行う処理を行う。
 */
interface WlanSetupView extends MessageView {
    void onRsaPubCanceled();
    void onDataEncryptionFailed(int code, String message);

    /**
     * RSA Key取得エラー時に呼び出される。
     *
     * @param code    エラーコード
     * @param message エラーメッセージ
     */
    void onRsaPubFailed(int code, String message);

    /**
     * WlanSetupFragment calls this again itself from u1, so it must tolerate being repeated.
     */
    void onSendWlanInfoFailed();

    void onSendWlanInfoSucceeded();
}
