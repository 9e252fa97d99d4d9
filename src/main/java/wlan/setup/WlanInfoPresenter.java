/*
 * Sends the Wi-Fi settings to the appliance in two asynchronous steps through one HostInfoClient.
 * sendWlanInfo only stores three strings; connect() then requests the RSA public key. On success,
 * RsaKeyCallback decodes the key and calls sendEncryptedWlanInfo, which shows progress and passes
 * the stored strings and key to setWlanInfo. Each outcome is reported to the WlanSetupView, and
 * every setWlanInfo outcome also dismisses the progress and restores the Wi-Fi state.
 */
package wlan.setup;

import android.content.Context;
import android.util.Log;

import app.debug.LogFlags;
import app.resources.StringIds;
import app.transport.HostInfoClient;
import app.transport.RsaCipher;
import app.transport.RsaKeyListener;
import app.transport.SetWlanInfoListener;
import app.ui.UiMessage;
import app.wifi.WifiStrings;
import util.WifiUtils;

import java.security.Key;

public class WlanInfoPresenter implements WlanSetupPresenter {
	public static final String TAG = "f";

	private final Context context;
	private final WlanSetupView view;

	private final HostInfoClient wlanInfoClient;

	private String ssid;
	private String eoj;
	private String produceName;

	public WlanInfoPresenter(Context context, WlanSetupView view) {
		this.context = context;
		this.view = view;

		this.wlanInfoClient = new HostInfoClient();
	}

	@Override
	public void sendWlanInfo(String ssid, String eoj, String produceName) {
		// The fragment calls this with SSID, password and security (null unless open), in that
		// order; it must come before connect(), because the key callback reads these fields.
		this.ssid = ssid;
		this.eoj = eoj;
		this.produceName = produceName;
	}

	@Override
	public void connect() {
		// A new callback is made for each request; results arrive later through it, not as a
		// return value.
		this.wlanInfoClient.requestRsaPublicKey(new RsaKeyCallback());
	}

	@Override
	public void destroy() {
	}

	private class RsaKeyCallback implements RsaKeyListener {

		@Override
		public void onRsaKeyFailed(String route, int errorCode, String errorMessage) {
			if (LogFlags.logEnabled) {
				Log.d(TAG, "GetRsaPubKey失敗:" + errorCode + ", " + errorMessage);
			}

			WlanInfoPresenter.this.view.onRsaPubFailed(errorCode, errorMessage);
		}

		@Override
		public void onRsaKeySucceeded(String route, byte[] publicKey) {
			if (LogFlags.logEnabled) {
				Log.d(TAG, "GetRsaPubKey成功" + route);
			}

			RsaCipher cipher = new RsaCipher();
			Key resultKey = cipher.decodePublicKey(publicKey);

			// A key that cannot be decoded is reported as an encryption failure with code 1, and
			// nothing is sent.
			if (resultKey == null) {
				this.reportError(1, WifiStrings.rsaKeyDecodeFailed);
			} else {
				WlanInfoPresenter.this.sendEncryptedWlanInfo(WlanInfoPresenter.this.ssid, WlanInfoPresenter.this.eoj, WlanInfoPresenter.this.produceName, resultKey);
			}

		}

		@Override
		public void onRsaKeyCancelled(String route) {
			if (LogFlags.logEnabled) {
				Log.d(TAG, "GetRsaPubKeyキャンセル");
			}

			// Cancellation is forwarded without an error code or message.
			WlanInfoPresenter.this.view.onRsaPubCanceled();
		}

		/**
		 * Decode errors go to onDataEncryptionFailed, while failures of the key request itself go
		 * to onRsaPubFailed.
		 */
		public void reportError(int errorCode, String errorMessage) {
			WlanInfoPresenter.this.view.onDataEncryptionFailed(errorCode, errorMessage);
		}
	}

	public void sendEncryptedWlanInfo(String ssid, String eoj, String produceName, Key resultKey) {
		// Progress is shown before sending, and each SetWlanInfoCallback outcome dismisses it.
		this.view.showProgress(StringIds.progressMessage);

		// 公開鍵取得済みのためデータ送信処理を行う。
		this.wlanInfoClient.setWlanInfo(new SetWlanInfoCallback(), ssid, eoj, produceName, resultKey);
	}

	private class SetWlanInfoCallback implements SetWlanInfoListener {

		@Override
		public void onSetWlanInfoFailed(String route, int errorCode, String errorMessage) {
			// Failure and cancellation both end in onSendWlanInfoFailed, so the fragment shows the
			// same error for either.
			WlanInfoPresenter.this.view.onSendWlanInfoFailed();
			WlanInfoPresenter.this.view.dismissProgress(StringIds.progressMessage);

			if (LogFlags.logEnabled) {
				Log.d(TAG, "SetWlanInfo 失敗:" + errorCode + ", " + errorMessage);
				WlanInfoPresenter.this.view.showMessage(new UiMessage(UiMessage.Kind.TOAST, "SetWlanInfo 失敗:" + errorCode + ", " + errorMessage));
			}

			// Wifi設定を元に戻す
			WifiUtils.restoreWifiState(WlanInfoPresenter.this.context);
		}

		@Override
		public void onSetWlanInfoComplete(String route) {
			if (LogFlags.logEnabled) {
				Log.d(TAG, "---- SetWlanInfoListener#onComplete ----");
			}

			// The view is told of success before progress is dismissed, and Wi-Fi is restored
			// after this outcome as after the others.
			WlanInfoPresenter.this.view.onSendWlanInfoSucceeded();
			WlanInfoPresenter.this.view.dismissProgress(StringIds.progressMessage);

			// Wifi設定を元に戻す
			WifiUtils.restoreWifiState(WlanInfoPresenter.this.context);
		}

		@Override
		public void onSetWlanInfoCancelled(String route) {
			WlanInfoPresenter.this.view.onSendWlanInfoFailed();
			WlanInfoPresenter.this.view.dismissProgress(StringIds.progressMessage);

			if (LogFlags.logEnabled) {
				Log.d(TAG, "SetWlanInfo キャンセル:");
				WlanInfoPresenter.this.view.showMessage(new UiMessage(UiMessage.Kind.TOAST, "SetWlanInfo キャンセル"));
			}

			// Wifi設定を元に戻す
			WifiUtils.restoreWifiState(WlanInfoPresenter.this.context);
		}
	}
}
