/*
 * Lets the user log in to an account. onCreate fills the login ID field and the auto-login
 * checkbox from the stored account info, then wires three buttons that share the dismissing flag,
 * so only the first tap on any of them acts. The login button runs attemptLogin, which checks the
 * entries on screen and, only when they pass, calls goToLogin to start a LoginManager with this
 * activity as listener. LoginManager reports back through onLoginSucceeded, which opens the
 * appliance list or the nickname screen and closes this one, or through onLoginError, which shows
 * the message.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.LoginManager;

import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.InputValidator;
import smartlink.appliance.IntegerIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

/**
 * アカウント設定画面.
 */
public class AccountActivity extends BaseActivity implements LoginManager.LoginListener {

	/**
	 * このActivityのIntentを生成します。
	 * 
	 * @return Intent
	 */
	public static Intent createIntent(Intent intent) {
		// The caller's intent is changed in place and the same object is returned, with only its
		// action set.
		intent.setAction("jp.co.welrirel.hms.smartlink.ACCOUNT");
		return intent;
	}

	/** アカウント作成画面へ遷移します。 */
	private void openSetupScreen() {
		ScreenNavigator.getInstance().openIclubCreateAccount(this);
	}

	/** ログイン入力チェック処理. */
	private void attemptLogin() {
		ApplianceInfo applianceInfo = new ApplianceInfo();
		
		EditText modelEntry = (EditText) findViewById(ViewIds.loginIdEdit);
		// The login ID is trimmed and lower-cased before any check, so " User01 " is tested as
		// "user01"; the password is taken exactly as typed.
		String modelNo = modelEntry.getText().toString().trim().toLowerCase();
		EditText passwordEntry = (EditText) findViewById(ViewIds.passwordEdit);
		String password = passwordEntry.getText().toString();

		// Checks run in order and stop at the first failure, so with both fields empty only the
		// login ID message is shown.
		if ( modelNo.isEmpty() ) {
			showMessage(getSelf().getString(StringIds2.errorInputRequired, getString(StringIds2.labelLoginId)));
			if (Logger.errorEnabled) {
				Logger.error(getClass(), getString(StringIds2.errorInputRequired, getString(StringIds2.labelLoginId)));
			}
			
		} else if ( password.isEmpty() ) {
			showMessage(getSelf().getString(StringIds2.errorInputRequired, getString(StringIds2.labelPassword)));
			if (Logger.errorEnabled) {
				Logger.error(getClass(), getString(StringIds2.errorInputRequired, getString(StringIds2.labelPassword)));
			}

		} else if ( (modelNo.length() > getResources().getInteger(IntegerIds.loginIdMaxLength)) 
				|| ( !InputValidator.isSingleByteNumOrAlphaOrSymbol(modelNo) )
				|| (password.length() < getResources().getInteger(IntegerIds.passwordMinLength))
				|| (password.length() > getResources().getInteger(IntegerIds.passwordMaxLength))
				|| ( !InputValidator.isSingleByteNumOrAlpha(password) ) ) {
			// ログインIDは半角英数記号のみ、パスワードは半角英数字のみ
			showMessage(getSelf().getString(StringIds2.errorInvalidFormat));
			if (Logger.errorEnabled) {
				Logger.error(getClass(), getString(StringIds2.errorInvalidFormat));
			}
			
		} else {
			// Reached only when the ID is at most loginIdMaxLength characters and the password
			// length lies between passwordMinLength and passwordMaxLength inclusive; all three
			// limits are read from integer resources.
			applianceInfo.setModel(modelNo);

			CheckBox autoLogin = (CheckBox) findViewById(ViewIds.autoLoginCheck);
			// The auto-login choice is kept in the info's active flag, the same flag onCreate
			// reads from the stored account to set the checkbox.
			applianceInfo.setActive(autoLogin.isChecked());
	
			goToLogin(applianceInfo);
		}
	}

	/** ログイン. */
	private void goToLogin(ApplianceInfo applianceInfo) {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> toLogin <<");
		}
		// As at the start, the stored account logs in with its terminal app id. LoginManager takes no
		// ID: it reads the login ID from the server's user info and marks the account for auto login.
		new LoginManager(AppModel.getInstance().loadCurrentAccountInfo().getAddress(), this).login2();
	}
	
	/**
	 * Left empty: nothing on this screen changes when the login starts.
	 */
	@Override
	public void onLoginRequested() {
		// 処理開始
	}

	@Override
	public void onLoginSucceeded() {
		// 処理完了
		String nickname = AppModel.getInstance().getNickname();
		// A null or empty nickname sends the user to the nickname screen first; in both cases this
		// activity then finishes, so going back does not return to the login form.
		if ((nickname != null) && !(nickname.length() == 0)) {
			ScreenNavigator.getInstance().openApplianceListMode2(this);
		} else {
			ScreenNavigator.getInstance().openNickname(this, true);
		}
		finish();
	}

	@Override
	public void onLoginError(String message, String errorCode) {
		// Only an expired session or an invalid account opens appliance list mode 3, after the
		// message is dismissed; a null code or any other code just shows the message and leaves
		// the user here.
		if (errorCode != null && (errorCode.equals(ErrorCodes.sessionExpired) || errorCode.equals(ErrorCodes.accountInvalid))) {
			showMessage(message, new MessageCallback() {
					@Override
					public void onDismissed(int which) {
						ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
					}
			});
		} else {
			showMessage(message);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class reports a redirect, no layout is set, so none of the view lookups
		// below may run.
		if (isRedirected()) {
			return;
		}

		setContentView(LayoutIds2.activityAccount);

		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		EditText iclubID = (EditText) findViewById(ViewIds.loginIdEdit);
		EditText iclubPW = (EditText) findViewById(ViewIds.passwordEdit);
		CheckBox iclubAC = (CheckBox) findViewById(ViewIds.autoLoginCheck);
		AppModel model = AppModel.getInstance();
		ApplianceInfo accountinfo = model.getAccountInfo();
		// With no stored account the fields stay empty and the checkbox keeps its layout default.
		if ( null != accountinfo ) {
			// アカウント登録済みの場合
			iclubID.setText(accountinfo.getModel());
			iclubAC.setChecked(accountinfo.isActive());
		}

		// ログインボタン
		Button loginBtn = (Button) findViewById(ViewIds.positiveButton);
		// キャンセルボタン
		Button cancelBtn = (Button) findViewById(ViewIds.cancelButton);
		// セットアップへ進むボタン
		Button setupBtn = (Button) findViewById(ViewIds.setupButton);

		// ログインボタン
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three buttons share the dismissing flag, so after one is tapped the other
				// two are ignored as well.
				if (isDismissing()) {
					return;
				}
				setDismissing(true);
				attemptLogin();
			}
		});

		// 離脱ボタン
		cancelBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					if ( isDismissing() ) {
						return;
					}
					setDismissing(true);
					finish();
				}
		});
		
		// セットアップ画面起動ボタン
		setupBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if ( isDismissing() ) {
					return;
				}
				setDismissing(true);
				openSetupScreen();
			}
		});
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up arrow opens appliance list mode 2 but does not finish this activity, unlike a
			// successful login.
			ScreenNavigator.getInstance().openApplianceListMode2(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
