/*
 * Shows the terms-of-use screen and, once the user ticks the agreement box and presses agree, logs
 * in and moves on to the nickname screen or the appliance list. onCreate copies navigation and
 * notification extras from the launching Intent into fields, wires the buttons, then lets
 * handleInitialState act on the launch mode; onNewIntent refreshes the notification fields.
 * Agreeing logs in either with the stored account through checkPolicy or through the external
 * login flow in startLogin, whose result feeds registerWithToken; both paths report to
 * AuthCallback. Error dialogs are posted through a MessageQueueHandler whose pause, resume and
 * discardQueued calls follow onPause, onResume and onDestroy.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.LoginManager;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.demo.DemoApplianceListActivity;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;

import auth.LoginClient;
import auth.LoginRequestBuilder;
import authenticator.LoginState;

import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.AccountRepositoryFactory;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import core.StringIds;
import smartlink.appliance.StringIds2;
import core.ViewIds;

import app.util.MessageQueueHandler;

import dialogs.DialogUtils;

/**
 * Implements the dialog result listener for the dialogs shown with DialogUtils.showMessage; their
 * results are ignored here.
 */
public class UserPolicyActivity extends BaseActivity implements DialogUtils.ResultListener {

	/**
	 * Launch mode read from the "initial" extra: handleInitialState logs in at once with the
	 * stored account, and isInitialMode makes the login callbacks use the in-screen progress
	 * layout instead of a progress dialog.
	 */
	protected static final int INITIAL_LAUNCH_PREV = 0;

	/**
	 * Launch mode that shows a review-the-terms toast; pressing agree then logs in with the stored
	 * account, not through the external login.
	 */
	protected static final int INITIAL_LAUNCH_CHECK = 1;

	/**
	 * Default launch mode when the extra is absent; pressing agree starts the external login flow.
	 */
	protected static final int INITIAL_LAUNCH_NORMAL = 2;

	/**
	 * Created in onCreate after the redirect check, so it stays null when onCreate returns early,
	 * which is why the lifecycle methods test it.
	 */
	private MessageQueueHandler handler;
	private Button agreeButton;

	/**
	 * Reset to INITIAL_LAUNCH_NORMAL after any login error, so a retried agree goes through
	 * startLogin.
	 */
	private int initialState = INITIAL_LAUNCH_NORMAL;

	//ユーザ規約のバージョンをSharedPrefencesに保存するために必要
	private String termsVersion = null;

	private boolean loginPending = false;

	// 通知から起動したかどうかのフラグ
	private boolean launchFromNotif = false;
	// applianceId
	private int applianceIdFromNotif = 0;
	// 遷移先のactivity
	private String toActivityFromNotif = "";
	// 通知ログ
	private int notificationLog = 0;
	// 通知種別
	private String notificationType = "";
	// 選択地域
	private String notificationSelectedArea = "";
	// スキームのパラメーター
	private Map schemeParams = new HashMap<>();
	// プッシュ通知関連のパラメーター
	protected NotificationAction.NotificationParams notificationParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When redirected, no layout, listeners or handler are set up.
		if (isRedirected()) {
			return;
		}

		setContentView(LayoutIds2.activity_user_policy);

		Intent intent = getIntent();
		// toActivityFromNotif keeps its previous value when the extra is absent, while the other
		// string and map fields become null and the ints fall back to 0.
		if (intent != null) {
			// ログイン後に遷移する画面のパラメーター取得
			launchFromNotif = intent.getBooleanExtra("extra_launch_from_notif", false);
			applianceIdFromNotif = intent.getIntExtra("extra_applianceid_from_notif", 0);
			String val = intent.getStringExtra("extra_to_activity_from_notif");

			if (val != null) {
				toActivityFromNotif = val;
			}

			notificationParams = intent.getParcelableExtra("extra_notification_params");
			notificationLog = intent.getIntExtra("extra_notification_log", 0);
			notificationType = intent.getStringExtra("extra_notification_type");
			notificationSelectedArea = intent.getStringExtra("extra_notification_selected_area");
			schemeParams = (Map) intent.getSerializableExtra("extra_scheme_params");


			//policy
			initialState = intent.getIntExtra("initial", INITIAL_LAUNCH_NORMAL);
			// Stays null when the caller passed no version; the agree handler then saves nothing.
			termsVersion = intent.getStringExtra("terms_version");
		}

		/* init action bar */
		Toolbar toolbar = findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(StringIds2.title_user_policy);
		}

		handler = new MessageQueueHandler(true);

		// Opens the agreement page in whatever app handles ACTION_VIEW for the URL.
		findViewById(ViewIds.text_terms_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/support/cloud/air/app_agreement.html"));
				startActivity(intent);
			}
		});

		agreeButton = (Button) findViewById(ViewIds.button_agree);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Logger.debugEnabled) Logger.debug(getClass(), ">> onClick <<");
				// The dismissing flag makes later taps no-ops, so a double tap cannot start two
				// logins.
				if (isDismissing()) {
					return;
				}
				setDismissing(true);

				//規約バージョンがあれば保存する
				if(!TextUtils.isEmpty(termsVersion)) {
					// The version is stored before login starts, so it stays stored even if the
					// login then fails.
					PrefStore.saveVermsVersion(getApplicationContext(), termsVersion);
				}

				//規約見直しからの遷移の場合は保存済みの会員番号でログインし、それ以外は認証画面からログインする
				if (initialState == INITIAL_LAUNCH_CHECK || initialState == INITIAL_LAUNCH_PREV) {
					checkPolicy();
				} else {
					startLogin();
				}
			}
		});

		CheckBox checkBox = (CheckBox) findViewById(ViewIds.checkbox_agree);

		// This must come after setOnClickListener, which makes the view clickable again; the
		// button stays unclickable until the box is checked.
		agreeButton.setBackgroundResource(ImageIds.button_background_disabled);
		agreeButton.setClickable(false);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Background and clickability always change together, so the look matches whether
				// a tap is accepted.
				if (checked) {
					agreeButton.setBackgroundResource(ImageIds.button_background_enabled);
					agreeButton.setClickable(true);
				} else {
					agreeButton.setBackgroundResource(ImageIds.button_background_disabled);
					agreeButton.setClickable(false);
				}

			}
		});

		Button cancelButton = (Button) findViewById(ViewIds.button_create_account);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDismissing()) {
					return;
				}
				// Same guard as the agree button, so account creation is opened once.
				setDismissing(true);
				ScreenNavigator.getInstance().openIclubCreateAccount(UserPolicyActivity.this);
			}
		});

		Button iclubLoginButton = (Button) findViewById(ViewIds.button_iclub_login);
		iclubLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a Custom Tab with no title, a close icon and a hiding URL bar, then opens
				// the members URL from the account repository.
				AccountRepositoryFactory repositoryFactory = new AccountRepositoryFactory();

				//Chrome Custom Tabsの起動準備
				CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
						.setShowTitle(false)
						.setToolbarColor(ContextCompat.getColor(UserPolicyActivity.this, StringIds.stringIdLa))
						.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), ImageIds.ic_close))
						.enableUrlBarHiding()
						.build();

				String url = repositoryFactory.createRepository().getMembersUrl();

				//新しいタスクとして起動する
				customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				//URLを開く
				customTabsIntent.launchUrl(UserPolicyActivity.this, Uri.parse(url));

			}
		});

		Button demoButton = findViewById(ViewIds.button_demo);
		demoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The demo list is started on top of this screen, which stays open.
				Intent intent = new Intent(UserPolicyActivity.this,
						DemoApplianceListActivity.class);
				startActivity(intent);
			}
		});

		// Runs after all listeners are wired, so a stored-account login started here finds the
		// screen ready.
		handleInitialState();
	}

	@Override
	protected void onNewIntent (Intent intent) {
		if (Logger.debugEnabled) Logger.debug(getClass(), ">> onNewIntent <<");
		// Only the notification fields are refreshed; initialState and termsVersion keep the
		// values from the first launch.
		super.onNewIntent(intent);
		if (intent != null) {
			launchFromNotif = intent.getBooleanExtra("extra_launch_from_notif", false);
			applianceIdFromNotif = intent.getIntExtra("extra_applianceid_from_notif", 0);
			String val = intent.getStringExtra("extra_to_activity_from_notif");

			if (val != null) {
				toActivityFromNotif = val;
			}

			notificationParams = intent.getParcelableExtra("extra_notification_params");
			notificationLog = intent.getIntExtra("extra_notification_log", 0);
			notificationType = intent.getStringExtra("extra_notification_type");
			notificationSelectedArea = intent.getStringExtra("extra_notification_selected_area");
			schemeParams = (Map) intent.getSerializableExtra("extra_scheme_params");
		}
	}

	/**
	 * 画面遷移のIntentを作るヘルパーメソッド。
	 */
	public static Intent putPolicyExtras(Intent intent, int initialState, String termsVersion) {
		// The terms version is added only when non-null, so the receiving screen reads null and
		// saves nothing.
		intent.setAction("jp.co.welrirel.hms.smartlink.POLICY");
		intent.putExtra("initial", initialState);
		if(termsVersion != null) {
			intent.putExtra("terms_version", termsVersion);
		}
		return intent;
	}

	/**
	 * 初回の動作を行う。
	 */
	private void handleInitialState() {
		// For example, initial 0 logs in at once, 1 only shows the review toast, and 2 or any
		// other value waits for the user.
		switch (initialState) {
			case INITIAL_LAUNCH_PREV:
				checkPolicy();
				break;
			case INITIAL_LAUNCH_CHECK:
				Toast.makeText(this, getString(StringIds2.message_policy_check), Toast.LENGTH_LONG).show();
				break;
			case INITIAL_LAUNCH_NORMAL:
			default:
				break;
		}
	}

	/**
	 * 保存済みの会員番号でログインする。
	 */
	private void checkPolicy() {
		AppModel am = AppModel.getInstance();
		// The stored account address serves as the member number; unlike registerWithToken, no
		// access token is passed.
		String memberNo = am.loadCurrentAccountInfo().getAddress();
		LoginManager.LoginListener listener = new AuthCallback();
		LoginManager loginManager = new LoginManager(memberNo, listener);
		loginManager.login2();
	}

	/**
	 * Shared by both login paths, so success always leads to the same navigation and failure to
	 * handleError.
	 */
	private class AuthCallback implements LoginManager.LoginListener {
		@Override
		public void onLoginSucceeded() {
			AppModel am = AppModel.getInstance();
			String nickname = am.getNickname();

			// The activity finishes before the next screen opens, so back does not return to the
			// terms.
			finish();
			if (TextUtils.isEmpty(nickname)) {
				ScreenNavigator.getInstance().openNickname(UserPolicyActivity.this, true);
			} else {
				//通知からのパラメータを渡す。
				ScreenNavigator.getInstance().openApplianceListWithParams(UserPolicyActivity.this
							, launchFromNotif, applianceIdFromNotif, toActivityFromNotif
							, notificationParams, notificationLog, notificationType
							, notificationSelectedArea, schemeParams);
				// Cleared so a later success in this instance does not forward the same
				// notification launch again.
				launchFromNotif = false;
			}
		}

		@Override
		public void onLoginRequested() {
			// In-screen progress layout in the immediate-login mode, progress dialog otherwise;
			// onLoginError hides whichever of the two was shown.
			if (isInitialMode()) {
				showErrorView(getString(StringIds2.message_processing));
			} else {
				showProgress(getString(StringIds2.message_processing));
			}
		}

		@Override
		public void onLoginError(String errorMsg, String errorCode) {
			if (isInitialMode()) {
				hideProgress();
			} else {
				dismissProgress();
			}
			handleError(errorMsg, errorCode);
		}
	}

	private void handleError(String errorMsg, String errorCode) {
		// Clears the stored current user id, then posts the dialog through the handler so it
		// appears only once the queue runs.
		PrefStore.saveCurrentUserId(getApplicationContext(), "");
		if (Logger.debugEnabled) Logger.error(getClass(), "errorMsg = " + errorMsg + ", errorCode = " + errorCode);

		handler.post(() -> showErrorDialog(errorMsg));

		initialState = INITIAL_LAUNCH_NORMAL;
	}

	private void showErrorView(String msg) {
		findViewById(ViewIds.progress_layout).setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		findViewById(ViewIds.progress_layout).setVisibility(View.GONE);
	}

	/**
	 * True only for INITIAL_LAUNCH_PREV; handleError resets the mode, so a retry after an error
	 * uses the dialog.
	 */
	private boolean isInitialMode() {
		return initialState == INITIAL_LAUNCH_PREV;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (handler == null) {
			if ( Logger.debugEnabled ) Logger.debug(getClass(), "mHandler is null!!!!!!!");
			return;
		}
		// Held messages such as error dialogs wait until onResume.
		handler.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (handler == null) {
			if ( Logger.debugEnabled ) Logger.debug(getClass(), "mHandler is null!!!!!!!");
			return;
		}
		handler.resume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler == null) {
			if ( Logger.debugEnabled ) Logger.debug(getClass(), "mHandler is null!!!!!!!");
			return;
		}
		// Messages still queued when the activity is destroyed are dropped instead of shown.
		handler.discardQueued();
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The toolbar's up arrow acts the same as the back key.
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	/*******************************************************************************
	 * login
	 ******************************************************************************/
	private void startLogin() {
		// Terms are skipped in the login flow because this screen has just shown them; cancelable
		// lets the user back out, which showAuthError then ignores.
		LoginRequestBuilder builder = new LoginRequestBuilder()
		.setMode(LoginState.LoginMode.LOGIN)
		.setAppId("YOUR_APP_ID")
		.setTerminalId("YOUR_TERMINAL_ID")
		.setSkipTerms(true)
		.setCancelable(true);

		LoginClient client = new LoginClient(getApplicationContext());
		client.login(this, builder.build(), new LoginClient.LoginCallback() {
			@Override
			public void onSuccess(Bundle bundle) {
				String userId = bundle.getString("member_no");
				String tempAccessToken = bundle.getString("tempAccessToken");

				// Both values are required; if either is missing the flow is treated as failed,
				// and the InvalidParameterException ends up as the auth alert.
				if (userId != null && tempAccessToken != null) {
					registerWithToken(userId, tempAccessToken);
				} else {
					onError(new InvalidParameterException());
				}
			}

			@Override
			public void onError(final Exception e) {
				// Same cleanup as handleError: the user id is cleared and the mode reset, but the
				// error is reported through showAuthError.
				PrefStore.saveCurrentUserId(getApplicationContext(), "");

				handler.post(new Runnable() {
					@Override
					public void run() {
						showAuthError(e);
					}
				});

				initialState = INITIAL_LAUNCH_NORMAL;
			}
		});
	}

	private void registerWithToken(String userId, String accessToken) {
		LoginManager.LoginListener listener = new AuthCallback();
		// The temporary token from the login flow is exchanged through LoginManager; the result
		// goes to the same AuthCallback as checkPolicy.
		LoginManager loginManager = new LoginManager(userId, accessToken, listener);
		loginManager.login2();
	}

	private void showAuthError(Exception e) {
		// IOException gives an IO toast, OperationCanceledException (user cancelled) shows
		// nothing, and any other exception gives the auth alert.
		ErrorType errorType = ErrorType.ERROR_AUTH;
		if (e instanceof IOException) {
			errorType = ErrorType.ERROR_IO;
		} else if (e instanceof OperationCanceledException) {
			errorType = ErrorType.ERROR_CANCEL;
		}

		int strId;
		FeedbackMode feedbackMode = FeedbackMode.TOAST;
		switch (errorType) {
			case ERROR_AUTH:
				feedbackMode = FeedbackMode.ALERT;
				strId = StringIds2.error_auth;
				break;
			case ERROR_IO:
			// Default is grouped with IO, so any unmatched type gets the IO toast.
			default:
				feedbackMode = FeedbackMode.TOAST;
				strId = StringIds2.error_io;
				break;
			case ERROR_NETWORK:
				feedbackMode = FeedbackMode.TOAST;
				strId = StringIds2.error_network;
				break;
			case ERROR_CANCEL:
				return;
		}
		String text = getString(strId);

		if (feedbackMode == FeedbackMode.TOAST) {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		} else {
			if (Logger.debugEnabled) Logger.debug(getClass(), text);
			// Uses the same request code as showErrorDialog; the result goes to onDialogResult.
			DialogUtils.showMessage(this, 10, text);
		}
	}

	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// No dialog is built for a redirected activity, whose layout was never set.
		if (isRedirected()) {
			return null;
		}
		return super.onCreateDialog(id, args);
	}

	private void showErrorDialog(String message) {
		DialogUtils.showMessage(this, 10, message);
	}

	/**
	 * Error categories that showAuthError maps to a message and a feedback mode.
	 */
	enum ErrorType {
		ERROR_AUTH,
		ERROR_IO,
		ERROR_CANCEL,
		ERROR_NETWORK,
	}

	/**
	 * Whether showAuthError reports an error as a short toast or as a dialog.
	 */
	private enum FeedbackMode {
		TOAST,
		ALERT,
	}
}
