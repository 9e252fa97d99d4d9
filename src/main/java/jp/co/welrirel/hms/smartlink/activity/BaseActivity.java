/*
 * A base activity that runs every dialog and every screen change through the activity lifecycle.
 * Progress, message and confirm dialogs use the managed-dialog API: showDialog with an id and a
 * Bundle leads to onCreateDialog on first use and onPrepareDialog on every use. While the activity
 * is not resumed, message and confirm requests, startActivity and finish are stored in pending
 * fields. onResume replays them in a fixed order: dialog first, then the stored intent, then
 * finish. For any screen other than the splash, onCreate sends the app back to the splash screen
 * when AppModel reports it was skipped.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.hms.smartlink.AppModel;

import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;

/**
 * Activityの基底クラス
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * メッセージ表示用コールバック
	 */
	public interface MessageCallback {
		/**
		 * Called from the message dialog's OK button, which always passes 0.
		 */
		void onDismissed(int which);
	}

	/**
	 * 確認ダイアログ用コールバック
	 */
	public interface ConfirmCallback {
		/**
		 * Called from the confirm dialog's buttons after the dialog is cancelled and dialogShowing
		 * is cleared.
		 */
		void onPositive();
		void onNegative();
	}

	// ダイアログID
	private final int progressDialogId = 101;
	/**
	 * These ids serve as case labels in onCreateDialog and onPrepareDialog, which is allowed
	 * because the fields are final with constant values.
	 */
	private final int messageDialogId = 102;
	private final int confirmDialogId = 103;

	// ダイアログ呼び出し時のパラメータ
	private final String messageKey = "MESSAGE";
	/**
	 * Button labels are stored only when non-null; onCreateDialog falls back to the OK and Cancel
	 * strings when they are absent.
	 */
	private final String positiveKey = "POSITIVE";
	private final String negativeKey = "NEGATIVE";
	/**
	 * Read with a default of true, so a confirm Bundle without this key gives a cancelable dialog.
	 */
	private final String cancelableKey = "CANCELABLE";

	// ダイアログ
	private ProgressDialog progressDialog = null;
	/**
	 * Shared by the message and confirm ids, so it refers to whichever alert was created last.
	 */
	private AlertDialog alertDialog = null;

	// ダイアログのコールバック
	private MessageCallback messageCallback = null;
	/**
	 * The button listeners read these fields when clicked, not when the dialog is built, so a
	 * later show call replaces the callback used by a dialog that is already on screen.
	 */
	private ConfirmCallback confirmCallback = null;

	/**
	 * Holds only the last intent started while the activity was not resumed; an earlier one is
	 * overwritten.
	 */
	private Intent pendingIntent;
	private boolean redirectedToSplash = false;
	/**
	 * Set at the end of onDestroy; after that, the show methods do nothing.
	 */
	private boolean destroyed = false;
	/**
	 * True between onResume and onPause; it decides whether a request runs now or waits for
	 * onResume.
	 */
	private boolean resumed = false;
	/**
	 * The two deferred dialog kinds share the one pendingMessage field, and onResume checks the
	 * message flag before the confirm flag.
	 */
	private boolean pendingMessageDialog = false;
	private boolean pendingConfirmDialog = false;
	private String pendingMessage;
	/**
	 * Cleared by dismissProgress, onCreate, onResume and every dialog's dismiss listener; it is
	 * set to true only through setDismissing.
	 */
	private boolean dismissing = false;
	/**
	 * Set to true only when a message dialog is shown, and cleared by the dialog button listeners.
	 */
	private boolean dialogShowing = false;
	private boolean pendingFinish = false;

	protected boolean pendingStateFlag = false;

	/**
	 * 進捗ダイアログを閉じる
	 */
	public void dismissProgress() {
		if (Logger.debugEnabled) Logger.debug(getClass(), ">> dismissProgress "	+ " mIsDestroy:" + destroyed );
		if ( !destroyed ) {
			// removeDialog discards the cached dialog, so the next showProgress builds a new one
			// through onCreateDialog.
			removeDialog(progressDialogId);
		}
		// The reference is cleared even after destruction, so isProgressShowing then returns
		// false.
		progressDialog = null;
		setDismissing(false);
	}

	/**
	 * 進捗ダイアログを表示する
	 * @param message : 表示メッセージ
	 */
	public void showProgress(final String message) {
		if (Logger.debugEnabled) Logger.debug(getClass(),  ">> showProgress "	+ " mIsDestroy:" + destroyed );
		if ( !destroyed ) {
			Bundle bundle = new Bundle();
			bundle.putString(messageKey, message);
			// The first call creates the dialog; later calls reuse the managed instance, and
			// onPrepareDialog updates its text.
			showDialog(progressDialogId, bundle);
		}
	}

	/**
	 * ダイアログ裏読みフラグのセット
	 * @param flag : フラグ
	 */
	public void setDismissing(boolean flag) {
		this.dismissing = flag;
	}

	/**
	 * キーボードを閉じる
	 * @param v : フォーカスを持っているView
	 */
	protected void hideKeyboard(View v){
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Uses the window token of the given view; HIDE_NOT_ALWAYS leaves alone a keyboard the
		// user opened explicitly.
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * ダイアログ裏読みフラグの取得
	 * @return : 状態
	 */
	public boolean isDismissing() {
		return dismissing;
	}

	/**
	 * ダイアログを表示する
	 * @param message : 表示メッセージ
	 * @param callback : コールバック
	 */
	public void showMessage(final String message,
							final MessageCallback callback) {
		if (Logger.debugEnabled) Logger.debug(getClass(),  ">> showMessage "	+ " mIsDestroy:" + destroyed  );
		// Only the activity that the navigator records as current (set in onResume) may show a
		// dialog; requests from any other activity are dropped without notice.
		BaseActivity current = ScreenNavigator.getInstance().getCurrentActivity();
		if ( !destroyed && current.equals(this)) {
			// The callback is stored before the resume check, so a deferred dialog replayed in
			// onResume still reports to it.
			messageCallback = callback;
			if ( resumed ) {
				Bundle bundle = new Bundle();
				bundle.putString(messageKey, message);
				showDialog(messageDialogId, bundle);
				dialogShowing = true;
			} else {
				// The message is deferred to onResume instead of being shown while in the
				// background.
				pendingMessageDialog = true;
				pendingMessage = message;
			}
		}
	}

	/**
	 * 進捗ダイアログが表示中かどうかの取得
	 * @return ステータス
	 */
	public boolean isProgressShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}

	/**
	 * スプラッシュ画面へのリダイレクトステータスの取得
	 * @return ステータス
	 */
	protected boolean isRedirected() {
		return this.redirectedToSplash;
	}

	/**
	 * ダイアログ表示状態の取得
	 * @return ステータス
	 */
	protected boolean isDialogShowing() {
		return dialogShowing;
	}

	/**
	 * 自身を返す
	 * @return 自身
	 */
	protected BaseActivity getSelf() {
		return this;
	}

	/**
	 * ダイアログ表示状態の設定
	 * @param showing : フラグ
	 */
	public void setDialogShowing(boolean showing) {
		dialogShowing = showing;
	}

	/**
	 * ダイアログを表示する
	 * @param message : 表示メッセージ
	 * @param positive : ポジティブボタン文字列
	 * @param negative : ネガティブボタン文字列
	 * @param cancelable : キャンセル可能フラグ
	 * @param callback : コールバック
	 */
	public void showConfirmMessage(final String message,
								   final String positive, final String negative,
								   final boolean cancelable, final ConfirmCallback callback) {
		if (Logger.debugEnabled) Logger.debug(getClass(),  ">> showConfirmMessage "	+ " mIsDestroy:" + destroyed);
		BaseActivity current = ScreenNavigator.getInstance().getCurrentActivity();
		// Follows the same current-activity and destroyed checks as showMessage, but leaves
		// dialogShowing unchanged.
		if ( !destroyed && current.equals(this)) {
			confirmCallback = callback;
			if ( resumed ) {
				Bundle bundle = new Bundle();
				bundle.putString(messageKey, message);
				if ( positive != null ) {
					bundle.putString(positiveKey, positive);
				}
				if ( negative != null ) {
					bundle.putString(negativeKey, negative);
				}
				bundle.putBoolean(cancelableKey, cancelable);

				showDialog(confirmDialogId, bundle);
			} else {
				// Only the text is deferred; the replay in onResume uses the default labels and a
				// cancelable dialog.
				pendingConfirmDialog = true;
				pendingMessage = message;
			}
		}
	}

	/**
	 * ダイアログを表示する
	 * @param message : 表示メッセージ
	 */
	public void showMessage(final String message) {
		// A null callback means OK only closes the dialog.
		showMessage(message, null);
	}

	/**
	 * onFinish
	 */
	@Override
	public void finish() {
		// バックグラウンド中に起動待ちのIntentがある場合はonResumeまでfinishを保留する
		if ( !resumed && pendingIntent != null ) {
			// onResume starts the pending intent before it calls super.finish, so the next screen
			// opens before this one closes.
			pendingFinish =true;
			if (Logger.debugEnabled) Logger.debug(getClass(), "finish for background");
		} else {
			super.finish();
			if (Logger.debugEnabled) Logger.debug(getClass(), "finish for foreground");
		}
	}

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		if (Logger.debugEnabled) Logger.debug(getClass(), "[[onCreate]]");
		super.onCreate(bundle);

		// The splash screen returns here so that it never redirects to itself.
		if ( this instanceof SplashActivity ) return;

		setDismissing(false);
		redirectedToSplash = false;
		AppModel model = AppModel.getInstance();
		if (model.isSplashSkipped()) {
			// スプラッシュ画面からやり直す
			if (Logger.debugEnabled) Logger.debug(getClass(), "[[LMK??]]");
			// While onCreate runs, resumed is still false, so the startActivity override stores
			// flowIntent and finish is deferred; both then run in onResume.
			redirectedToSplash = true;
			Intent flowIntent = new Intent( this, SplashActivity.class);
			flowIntent.setAction(Intent.ACTION_MAIN);
			flowIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(flowIntent);
			this.finish();
		}
	}

	/**
	 * onCreateDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		// args is read before the switch for every id, including ids handled by the superclass.
		String message = args.getString(messageKey);
		switch (id) {
			case progressDialogId :
				progressDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The progress dialog cannot be cancelled by the user; only dismissProgress
				// removes it.
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				// Each of the three dialogs clears the dismissing flag when it closes.
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(final DialogInterface dialog) {
						BaseActivity.this.setDismissing(false);
					}
				});
				dialog = progressDialog;
				break;

			case messageDialogId :
				AlertDialog.Builder messageBuilder =
						new AlertDialog.Builder(this, ProgressDialog.THEME_HOLO_LIGHT);
				messageBuilder.setMessage(message);
				messageBuilder.setPositiveButton(
						getString(StringIds2.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.cancel();
								BaseActivity.this.dialogShowing = false;
								if (messageCallback != null) {
									// The dialog is cancelled and the flag cleared before the
									// callback runs, so the callback may show another dialog.
									messageCallback.onDismissed(0);
								}
							}
						}
				);
				alertDialog = messageBuilder.create();
				// Because the dialog is not cancelable, the OK button is the only way to close it
				// and so to reach the callback.
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(final DialogInterface dialog) {
						BaseActivity.this.setDismissing(false);
					}
				});
				dialog = alertDialog;
				break;

			case confirmDialogId :
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this, ProgressDialog.THEME_HOLO_LIGHT);
				builder.setMessage(message);
				String positive = args.getString(positiveKey);
				if ( positive == null ) {
					// Default labels apply when the caller passed null, and also when a deferred
					// confirm is replayed.
					positive = getString(StringIds2.ok);
				}

				String negative = args.getString(negativeKey);
				if ( negative == null ) {
					negative = getString(StringIds2.cancel);
				}
				builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
						BaseActivity.this.dialogShowing = false;
						if (confirmCallback != null) {
							confirmCallback.onPositive();
						}
					}
				});
				builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
						BaseActivity.this.dialogShowing = false;
						if (confirmCallback != null) {
							confirmCallback.onNegative();
						}
					}
				});
				alertDialog = builder.create();
				// Back and outside touches are handled separately: Back follows the caller's flag,
				// but a touch outside never closes the dialog.
				alertDialog.setCancelable(args.getBoolean(cancelableKey, true));
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(final DialogInterface dialog) {
						BaseActivity.this.setDismissing(false);
					}
				});
				dialog = alertDialog;
				break;

			default:
				// Ids other than the three above are passed to the platform's default handling.
				dialog = super.onCreateDialog(id, args);
				break;

		}
		return dialog;
	}

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		if (Logger.debugEnabled) Logger.debug(getClass(), ">> Base onDestroy <<");
		super.onDestroy();
		// dismissProgress runs before destroyed is set, so removeDialog still executes during
		// teardown.
		dismissProgress();
		destroyed = true;
	}

	/**
	 * onPause
	 */
	@Override
	protected void onPause() {
		if (Logger.debugEnabled) Logger.debug(getClass(), ">> Base onPause <<");
		super.onPause();
		resumed = false;
	}

	/**
	 * onPrepareDialog
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle bundle) {
		// Runs on every showDialog call, including reuse of a cached dialog, but updates only the
		// text; a reused confirm dialog keeps the button labels from its first creation.
		switch (id) {
			case progressDialogId :
				String message = bundle.getString(messageKey);
				((ProgressDialog)dialog).setMessage(message);
				break;

			case messageDialogId :
			case confirmDialogId :
				message = bundle.getString(messageKey);
				((AlertDialog)dialog).setMessage(message);
				break;

			default :
				super.onPrepareDialog(id, dialog, bundle);
				break;
		}
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		if (Logger.debugEnabled) Logger.debug(getClass(), ">> Base onResume <<");
		super.onResume();
		resumed = true;
		setDismissing(false);
		// The current activity is recorded before the replay, so later show calls from this
		// activity pass their checks.
		ScreenNavigator.getInstance().setCurrentActivity(this);
		if ( pendingMessageDialog && pendingMessage != null ) {
			pendingMessageDialog = false;
			Bundle bundle = new Bundle();
			bundle.putString(messageKey, pendingMessage);
			showDialog(messageDialogId, bundle);
			dialogShowing = true;
			// Cleared after the replay so that a later pause and resume does not show the dialog
			// again.
			pendingMessage = null;
		} else if ( pendingConfirmDialog  && pendingMessage != null ) {
			pendingConfirmDialog = false;
			Bundle bundle = new Bundle();
			bundle.putString(messageKey, pendingMessage);
			showDialog(confirmDialogId, bundle);
			pendingMessage = null;
		}
		if ( this.pendingIntent != null ) {
			// Calls super directly and so bypasses the deferral in the override.
			super.startActivity(pendingIntent);
			if (Logger.debugEnabled)
				Logger.debug(getClass(), ">> Base onResume startActivity : "+pendingIntent);
			this.pendingIntent = null;
		}
		if ( this.pendingFinish ) {
			this.pendingFinish = false;
			if (Logger.debugEnabled)
				Logger.debug(getClass(), ">> Base onResume finish this Activity");
			// Calls super.finish directly because the overridden finish would defer again whenever
			// an intent was pending.
			super.finish();
		}
	}

	/**
	 * startActivity
	 */
	@Override
	public void startActivity(Intent intent) {
		// フォアグラウンドなら起動、バックグラウンドならonResumeまで保留する
		if ( resumed ) {
			// Runs only when resumed; otherwise the intent waits for onResume.
			super.startActivity(intent);
			if (Logger.debugEnabled) Logger.debug(getClass(), "startActivity foreground");
		} else {
			this.pendingIntent = intent;
			if (Logger.debugEnabled) Logger.debug(getClass(), "startActivity for background");
		}
	}
}
