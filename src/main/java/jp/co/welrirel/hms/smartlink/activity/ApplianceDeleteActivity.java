/*
 * Deletes a registered appliance after the user confirms in a dialog. The appliance arrives as a
 * parcelable extra or from saved state. The screen's delete button copies the name field into it
 * and shows dialog 0, whose own delete button becomes usable only while the confirm checkbox is
 * ticked. Deletion is a chain of server calls that all report to this activity: fetch the
 * cooperations, delete the cooperation linking this appliance if one is found, then delete the
 * device, with each next step posted to the handler from onComplete. Errors from any step reach
 * onError3 and are turned into messages by handleResult, whose flags decide where the user goes
 * after dismissing them.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.sytalin.HttpApiClient;
import app.sytalin.SettingApi;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.GeofenceManager;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.StyleIds2;
import smartlink.appliance.ViewIds;

/**
 * 家電削除画面.
 */
public class ApplianceDeleteActivity extends BaseActivity implements HttpApiClient.ResponseCallback, SmartLinkClient.ApiCallback {
	/**
	 * Null until onCreate fills it; onCreate finishes the activity if it is still null, so the
	 * code after that point uses it without a null check.
	 */
	protected Appliance appliance = null;
	/**
	 * Response of the cooperations request, stored in onComplete and read by findCooperationId.
	 */
	private JSONObject cooperationInfo;	
	/**
	 * Created in onCreateDialog and used by the listeners set up there.
	 */
	private Dialog dialog;

	/** Handler */ 
	private Handler handler = null;
	/** 画面管理用 */
	private ApplianceDeleteActivity activity;
	
	/** フラグ */ 
	private boolean pendingFinish3 = false; // 終了処理フラグ

	/**
	 * このActivityのIntentを生成します。
	 * @return Intent
	 */
	public static Intent createIntent(Intent intent, Appliance appliance) {
		// Changes the given intent in place; the appliance goes in as a parcelable under
		// "appliance", the key that onCreate and the saved state also use.
		intent.setAction("jp.co.welrirel.hms.smartlink.APL_DELETE");
		intent.putExtra("appliance", appliance);
		return intent;
	}

	/** デバイス削除処理. */
	private void deleteAppliance() {
		// Last step of the chain, run from the handler after the cooperation step. The appliance
		// token and app info go to deleteBox, with this activity as callback.
		AppModel model = AppModel.getInstance();
		// デバイス削除要求
		model.getSpecRepository().deleteBox(appliance.token, model.getAppInfo(), this);
	}

	/**
	 * Cooperation ID取得処理.
	 * 
	 * @param deviceId 家電ID
	 * @return cooperationId Cooperation ID
	 */
	private int findCooperationId(int deviceId) {
		// Stays 0 when the list is empty, when nothing matches or on a JSON error; callers take 0
		// to mean no cooperation.
		int cooperationId = 0;
		JSONObject coop;
		JSONArray object;
		int applianceId;
		
		try {
			JSONArray coopsInfo = (JSONArray)cooperationInfo.get("cooperations");
			if (coopsInfo.length() == 0) {
				return 0;
			}
			for (int i = 0; i < coopsInfo.length(); i++) {
				coop = (JSONObject)coopsInfo.get(i);
				object	= (JSONArray) coop.get("appliances");
				// Only cooperations linking two or more appliances are searched. For deviceId 7,
				// {cooperation_id: 5, appliances: [3, 7]} yields 5, while an entry whose
				// appliances are [7] alone is skipped.
				if( object.length() >= 2 ) {
					for (int j = 0; j < object.length(); j++) {
						applianceId = (Integer) object.get(j);
						// The first matching cooperation in list order wins; later ones are not
						// checked.
						if( applianceId == deviceId ) {
							cooperationId = coop.getInt("cooperation_id");
							return cooperationId;
						}
					}
				}
			}
		} catch (JSONException e) {
		}
		return cooperationId;
	}

	protected void returnToHome() {
		ScreenNavigator.getInstance().openApplianceListMode2(getSelf());
		finish();
	}

	protected void handleResult(final String apiPath, final int errorCode, final String errorMsg) {
		String msg = "";

		// Code -1 marks a failure classified by errorMsg. Any other code is a server result, where
		// only applianceNotFound gets its own message and sets pendingFinish3.
		if (errorCode == -1) {
			if (errorMsg.equals(ErrorCodes.connectionError)) {
				msg = this.getString(StringIds2.errorConnection);
				if (Logger.errorEnabled) {
					Logger.error(getClass(), getString(StringIds2.errorConnection));
				}
			} else if (errorMsg.equals(ErrorCodes.serverError)) {
				msg = this.getString(StringIds2.errorServer);
				if (Logger.errorEnabled) {
					Logger.error(getClass(), getString(StringIds2.errorServer));
				}
			} else if (errorMsg.equals(ErrorCodes.sessionExpired)) {
				msg = this.getString(StringIds2.errorSessionExpired);
				if (Logger.errorEnabled) {
					Logger.error(getClass(), getString(StringIds2.errorSessionExpired));
				}
				// This flag makes the dismiss handler below open appliance list mode 3 instead of
				// taking either of the other routes.
				pendingStateFlag = true;
			} else {
				msg = this.getString(StringIds2.errorGeneral);
				if (Logger.errorEnabled) {
					Logger.error(getClass(), getString(StringIds2.errorGeneral));
				}
			}
		} else if (errorMsg.equals(ErrorCodes.applianceNotFound)) {
			msg = this.getString(StringIds2.errorApplianceNotFound);
			if (Logger.errorEnabled) {
				Logger.error(getClass(), getString(StringIds2.errorApplianceNotFound) + "  getErrorCode:" + errorCode);
			}
			pendingFinish3 = true;
		} else {
			msg = this.getString(StringIds2.errorGeneral);
			if (Logger.errorEnabled) {
				Logger.error(getClass(), getString(StringIds2.errorGeneral) + "  getErrorCode:" + errorCode);
			}
		}
		showMessage(msg, new MessageCallback() {
			@Override
			public void onDismissed(int which) {
				// Order matters here: the session flag is tested first, then the device-info path
				// finishes the screen, and only after that pendingFinish3 returns home. With none
				// of these the user stays on this screen.
				if (pendingStateFlag) {
					// フラグがtrueなら、フラグを戻して画面遷移
					pendingStateFlag = false;
					ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
					
				} else if( apiPath.compareTo("setting/deviceInfo_GET") == 0 ) {
					finish();
				
				} else {
					if( pendingFinish3 ){
						pendingFinish3 = false;
						returnToHome();
					}
				}
			}
		});
	}

	@Override
	public void onError3(final String apiPath, final int errorCode, final String errorMsg) {
		if (Logger.errorEnabled) {
			Logger.error(getClass(), String.format("【ERROR】 %d:%s", errorCode, errorMsg));
		}
		// The handler was created in onCreate on the UI thread, so the progress indicator is
		// removed and the message shown there.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				handleResult(apiPath, errorCode, errorMsg);
			}
		});
	}

	@Override
	public void onComplete(final String apiPath, JSONObject response) {
		// The device-info result replaces appliance.unit with the name from the first element of
		// sytalinData.
		if( apiPath.compareTo("setting/deviceInfo_GET") == 0 ) {
			final SettingApi.DeviceInfo deviceInfo = AppModel.getInstance().getSpecRepository().createDeviceInfo();
			try {
				if (response != null) {
					JSONArray array = response.getJSONArray("sytalinData");
					if (array != null) {
						// Only the first element of sytalinData is read, and its name becomes the
						// appliance's unit shown on screen.
						deviceInfo.loadFrom(array.getJSONObject(0));

						appliance.unit = (deviceInfo.labelData.getName());
						ApplianceDeleteActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								showApplianceName();
							}
						});
					} else {
						// Both missing-data cases throw so that the catch below handles them in
						// the same way.
						throw new JSONException("sytalinData");
					}
				} else {
					throw new JSONException("deviceInfo");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// On any parse failure the appliance is removed from the model by key. It is then
				// reported under the device-info path, so dismissing the message finishes the
				// screen unless the session flag is already set.
				AppModel.getInstance().removeDevice(appliance.getKey());
				ApplianceDeleteActivity.this.handler.post(new Runnable() {
					@Override
					public void run() {
						handleResult("setting/deviceInfo_GET",-1, ErrorCodes.invalidResponse);
					}
				});
			}
		} else if( apiPath.compareTo("cooperations_get") == 0 ) {
			// Stored before the post, so findCooperationId can read it when the runnable runs.
			cooperationInfo = response;
			ApplianceDeleteActivity.this.handler.post(new Runnable() {
				@Override
				public void run() {
					// The appliance id kept in preferences for this appliance's index is the value
					// matched against the cooperation lists.
					int selectedId = PrefStore.getApplianceId(activity, appliance.index);
					int co_id =	findCooperationId(selectedId);
					// Cooperation IDが取得できた
					if (co_id != 0) {
						AppModel model = AppModel.getInstance();
						// When a cooperation is found it is deleted first, and deleteAppliance
						// runs only after that delete completes; with none found, deletion goes
						// straight to the device.
						model.getServiceHelper().deleteCooperation(model.getAccountInfo().getAddress(), String.valueOf(co_id), activity);
					
					// Cooperation IDが取得できなかった
					} else {
						deleteAppliance();
					}
				}
			});
			
		} else if( apiPath.compareTo("cooperations_delete") == 0 ) {
			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "家電連携削除結果");
			}
			ApplianceDeleteActivity.this.handler.post(new Runnable() {
				@Override
				public void run() {
					deleteAppliance();
				}
			});
			
		} else {
			// 登録済みの通知設定を削除
			GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
			// Any other completed path is treated as the finished device deletion: the geofence
			// notify setting for the appliance's index is removed before the result is shown.
			geofenceManager.removeNotifySetting(appliance.index);

			this.handler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					showFailureThenLeave();
				}
			});

		}
	}

	private void showFailureThenLeave() {
		// Shows the deleted message and returns to the appliance list once it is dismissed.
		showMessage(getString(StringIds2.messageDeleted), new MessageCallback() {
			@Override
			public void onDismissed(int which) {
				returnToHome();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isRedirected()) {
			return;
		}
		this.handler = new Handler();
		this.activity = this;
		setContentView(LayoutIds2.activityApplianceDelete);
		// On a first launch the appliance comes from the intent extra; after recreation it comes
		// from the saved state under the same key.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			appliance = intent.getParcelableExtra("appliance");
		} else {
			appliance = savedInstanceState.getParcelable("appliance");
		}

		// 前画面から家電情報が引き継がれない場合は終了する
		if (appliance == null) {
			finish();
			return;
		}
		
		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		EditText edTxt = (EditText) findViewById(ViewIds.applianceNameEdit);
		edTxt.setText(appliance.unit);
		// The field is not focusable, so the delete click below copies back the same name that is
		// shown.
		edTxt.setFocusable(false);
		TextView device_name = (TextView) findViewById(ViewIds.applianceNameText);
		device_name.setText(this.getString(StringIds2.formatApplianceName,appliance.unit));
		// 削除ボタン
		Button delete_btn = (Button) findViewById(ViewIds.positiveButton);
		delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( isDismissing() ) {
					return;
				}
				// The flag stays set while the dialog is open; the dialog's dismiss listener
				// clears it, so the button works again afterwards.
				setDismissing(true);
				
				EditText edTxt = (EditText) findViewById(ViewIds.applianceNameEdit);
				appliance.unit = edTxt.getText().toString();
				// showDialog builds dialog 0 through onCreateDialog only the first time, while
				// onPrepareDialog refreshes its name text before every show.
				showDialog(0);
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> onRestoreInstanceState <<");
		}
		super.onRestoreInstanceState(state);

		Parcelable parcelable = state.getParcelable("appliance");
		appliance = (Appliance) parcelable;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> onSaveInstanceState <<");
		}
		super.onSaveInstanceState(outState);
		outState.putParcelable("appliance", appliance);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// After a redirect no dialog is built.
		if (isRedirected()) {
			return null;
		}

		switch (id) {
		case 0:
			dialog = new Dialog(this, StyleIds2.fullScreenDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(LayoutIds2.dialogApplianceDelete);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					getSelf().setDismissing(false);
				}
			});
			final Button deleteButton = (Button) dialog.findViewById(ViewIds.deleteButton);
			// The delete button starts inactive and unclickable; the checkbox listener below is
			// the only thing that enables it.
			deleteButton.setBackgroundResource(ImageIds.deleteButtonInactive);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the deletion chain; the cooperations request reports to onComplete or
					// onError3 on this activity.
					showProgress(activity.getString(StringIds2.progressDeleting));
					AppModel model = AppModel.getInstance();
					model.getServiceHelper().getCooperations(model.getAccountInfo().getAddress(), activity);
				}
			});
			deleteButton.setClickable(false);
			CheckBox deletCheck = (CheckBox) dialog.findViewById(ViewIds.deleteConfirmCheck);
			// The checkbox starts unticked, to match the inactive button.
			deletCheck.setChecked(false);
			deletCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					dialog.findViewById(ViewIds.deleteButton).setEnabled(isChecked);
					if(isChecked) {
						deleteButton.setBackgroundResource(ImageIds.deleteButtonActive);
						deleteButton.setClickable(true);
					} else {
						deleteButton.setBackgroundResource(ImageIds.deleteButtonInactive);
						deleteButton.setClickable(false);
					}
				}
			});
			
			LinearLayout delete_lay = (LinearLayout) dialog.findViewById(ViewIds.dialogLayout);
			delete_lay.setElevation(8);
			Button delete_cancel = (Button) dialog.findViewById(ViewIds.cancelButton);
			delete_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing fires the dismiss listener, which clears the dismissing flag.
					dialog.dismiss();
				}
			});
			TextView title_off = (TextView) dialog.findViewById(ViewIds.dialogTitle);
			title_off.setText(getText(StringIds2.dialogDeleteTitle));
			TextView bodytxt = (TextView) dialog.findViewById(ViewIds.dialogBody);
			bodytxt.setText(StringIds2.dialogDeleteTitle);
			Button cb = (Button) dialog.findViewById(ViewIds.closeButton);
				cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			return dialog;
		default:
			break;
		}
		return super.onCreateDialog(id, args);
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (isRedirected()) {
			return;
		}

		switch (id) {
		case 0:
			TextView remarks = (TextView) dialog.findViewById(ViewIds.applianceNameText);
			// Runs before each show, so the confirm text uses the name copied from the field at
			// the last delete tap.
			remarks.setText(this.getString(StringIds2.formatDeleteConfirm,appliance.unit));
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up arrow behaves the same as the back button.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs through the handler after the device-info response has updated appliance.unit, so the
	 * field and the formatted label both show the name from the server.
	 */
	private void showApplianceName() {
		EditText edit= (EditText)findViewById(ViewIds.applianceNameEdit);
		edit.setText(appliance.unit);
		TextView device_name = (TextView) findViewById(ViewIds.applianceNameText);
		device_name.setText(this.getString(StringIds2.formatApplianceName,appliance.unit));
	}
}
