/*
 * Confirms a firmware update before it starts: it shows notes and a summary, then either downloads
 * and checks the firmware file or opens the guide screen. expressMode drives the flow. With any
 * value other than 1, the confirm button starts FileDownloadTask, whose result arrives in accept.
 * A "000" result sets expressMode to 1, and onDismissed redraws the summary, so the next tap opens
 * the guide. setDismissing(true) on each tap blocks repeat taps until updateSummary,
 * showErrorMessage or onError clears it.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import app.discovery.DiscoveryListener;
import app.discovery.FirmwareUpdater;
import app.sytalin.FileDownloadTask;
import app.sytalin.StringListener;

import jp.co.welrirel.hms.smartlink.AppModel;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.FirmwareInfo;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

public class FirmUpdateConfirmActivity extends BaseActivity implements StringListener, DiscoveryListener, BaseActivity.MessageCallback {
	private Button confirmButton;
	private TextView statusView;
	private TextView firmwareListView;
	private TextView titleView;
	private TextView detailView;


	protected Appliance appliance = null;
	private FirmwareInfo firmware = null;
	private FirmwareUpdater updater = null;
	private int expressMode = 0;
	private List firmwares;


	/**
	 * Uses the same extras keys as the guide screen's buildIntent, but a different action. The
	 * list must be an ArrayList for the cast to succeed.
	 */
	public static Intent buildIntent(Intent intent, int expressMode, String applianceUid, FirmwareInfo firmware, List updateParamList) {
		intent.setAction("jp.co.welrirel.hms.smartlink.EXECUTE_UPDATE");
		intent.putExtra("express", expressMode);
		intent.putExtra("appliance", applianceUid);
		intent.putExtra("firmware", firmware);
		intent.putParcelableArrayListExtra("firmwares", (ArrayList) updateParamList);
		return intent;
	}

	/**
	 * Adds getUpdateMinute over every element; for example, 3 and 5 give 8, and an empty list
	 * gives 0. Each element must be a FirmwareUpdater.UpdateParams or the cast throws.
	 */
	private int sumSizes(List list) {
		int sum = 0;
		for (Object object : list) {
			FirmwareUpdater.UpdateParams param = (FirmwareUpdater.UpdateParams) object;
			sum += param.getUpdateMinute();
		}
		return sum;
	}

	private void updateSummary() {
		String text;
		TextView view;
		int stringId = 0;
		// In express mode 1, "AIR_CON" gets one block per update parameter, each preceded by two
		// newlines; other types get empty list text. The status view shows the express status, and
		// the button gets the proceed label.
		if (expressMode == 1) {
			text = "";
			if ("AIR_CON".equals(appliance.applianceType)) {
				for (Object object: firmwares) {
					FirmwareUpdater.UpdateParams param = (FirmwareUpdater.UpdateParams) object;
					text += "\n\n" + getString(
							StringIds2.firmware_list_item,
							param.getVersion(),
							param.getEoj(),
							param.getModelYear()
					);
				}
			}
			statusView.setText(getString(StringIds2.express_update_status));
			view = confirmButton;
			stringId = StringIds2.proceed_button_label;
		} else {
			// Otherwise the list shows the tag and version line, and the status view gets the
			// download-confirm text; the button label is left as it was.
			text = getString(StringIds2.firmware_version_info, appliance.tag, firmware.getVersionName());
			view = statusView;
			stringId = StringIds2.download_confirm_status;
		}
		// view is the button in express mode and the status view otherwise, so only one of them is
		// relabelled here.
		view.setText(getString(stringId));
		firmwareListView.setText(text);

		// Clearing the flag here is what lets the buttons respond again after a download check or
		// on first display.
		setDismissing(false);
	}

	private void startDownloadCheck() {
		showProgress(getResources().getString(StringIds2.download_check_progress));
		// Both listener arguments are this activity; the task reports its result code to accept.
		new FileDownloadTask(firmware, this, this, 1).execute(new String[0]);
	}

	// ファイルダウンロード、チェック
	@Override
	public void accept(String code) {
		dismissProgress();
		// "000" is success. The message is shown with this as its callback, so dismissing it calls
		// onDismissed and then updateSummary. expressMode is already 1 by then, so the express
		// layout is drawn.
		if (code.equals("000")) {
			String message = getResources().getString(StringIds2.download_check_complete);
			showMessage(message, this);
			expressMode = 1;
		} else {
			// deleteFile removes the file by name from the app files directory, the same place the
			// guide screen's updater reads it from.
			deleteFile(firmware.getFileName());  //チェックで失敗したらダウンロードファイルを削除する
			showErrorMessage(code);

		}
	}

	/**
	 * Maps each known error code constant to its message. Any other code gets the general message.
	 * Each case is logged with Logger.error when infoEnabled is on.
	 */
	private void showErrorMessage(String code) {
		setDismissing(false);
		String message;
		if (code.equals(ErrorCodes.NETWORK_ERROR)) {
			message = getString(StringIds2.network_error_message);
			if (Logger.infoEnabled) Logger.error(getClass(), getString(StringIds2.network_error_message));
		} else {
			if (code.equals(ErrorCodes.CHECK_ERROR)) {
				message = getString(StringIds2.check_error_message);
				if (Logger.infoEnabled) Logger.error(getClass(),getString(StringIds2.check_error_message));
			} else {
				if (code.equals(ErrorCodes.DOWNLOAD_ERROR)) {
					message = getString(StringIds2.download_error_message);
					if (Logger.infoEnabled) Logger.error(getClass(),getString(StringIds2.download_error_message));
				} else {
					message = getString(StringIds2.general_error_message);
					if (Logger.infoEnabled) Logger.error(getClass(),getString(StringIds2.general_error_message));
				}
			}
		}


		showMessage(message);
	}

	@Override
	public void onDismissed(int id) {
		updateSummary();
	}

	@Override
	public void onError(int errorCode) {
		// Every error sets RESULT_FIRST_USER, but only code 1 also returns to the appliance list.
		setResult(RESULT_FIRST_USER);
		if (errorCode == 1) {
			ScreenNavigator.getInstance().openApplianceListMode2(this);
		}
		setDismissing(false);
	}

	@Override
	public void onFinished() {
		ScreenNavigator.getInstance().openApplianceListMode2(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isRedirected()) {
			return;
		}
		setContentView(LayoutIds2.activity_firm_update_confirm);

		// extract navigation parameters.
		List updateParamList;
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			expressMode = intent.getIntExtra("express", 0);
			String applianceUid = intent.getStringExtra("appliance");

			appliance = AppModel.getInstance().findDevice(applianceUid);
			firmware = intent.getParcelableExtra("firmware");
			updateParamList = intent.getParcelableArrayListExtra("firmwares");
		} else {
			expressMode = savedInstanceState.getInt("express");
			appliance = savedInstanceState.getParcelable("appliance");
			firmware = savedInstanceState.getParcelable("firmware");
			updateParamList = savedInstanceState.getParcelableArrayList("firmwares");
		}
		firmwares = updateParamList;

		// Initialize the views.
		setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
		if (getSupportActionBar() != null) {

			if ("AIR_CON".equals(appliance.applianceType)) {
				getSupportActionBar().setTitle(StringIds2.firm_update_title_air_con);
			} else {
				getSupportActionBar().setTitle(StringIds2.firm_update_title_air_cleaner);
			}

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		appliance.succeededData = AppModel.getInstance().findDeviceInfo(appliance.getKey());

		firmwareListView = (TextView) findViewById(ViewIds.firmware_list_text);
		statusView = (TextView) findViewById(ViewIds.status_text);

		confirmButton = (Button) findViewById(ViewIds.confirm_button);
		this.titleView = (TextView) findViewById(ViewIds.update_note_title);
		this.detailView = (TextView) findViewById(ViewIds.update_note_detail);
		// "AIR_CON" shows the total update minutes of the list in the note detail. Other types
		// pick a title by whether modelCode contains "100" anywhere, such as "X100B".
		if (appliance.applianceType.equals("AIR_CON")){
			int sum = sumSizes(firmwares);
			this.titleView.setText(StringIds2.update_note_title_air_con);
			this.detailView.setText(getString(StringIds2.update_note_detail_air_con, sum));
		} else {
			if(appliance.modelCode.contains("100")){
				this.titleView.setText(StringIds2.update_note_title_model_100);
			} else {
				this.titleView.setText(StringIds2.update_note_title_other_model);
			}

			this.detailView.setText(StringIds2.update_note_detail_air_cleaner);
		}
		updateSummary();

		// 開始ボタン
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Proceeds only when no other tap is being handled. Mode 1 opens the guide screen;
				// any other mode runs the download check.
				if (!isDismissing()) {
					setDismissing(true);
					if (expressMode == 1) {
						ScreenNavigator.getInstance().openExecuteUpdateGuide(FirmUpdateConfirmActivity.this, expressMode, appliance, firmware, firmwares);
					} else {
						startDownloadCheck();
					}
				}
			}
		});

		// 中止ボタン
		Button cancelButton = (Button) findViewById(ViewIds.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same dismissing check so cancel cannot race with confirm.
				if (!isDismissing()) {
					setDismissing(true);
					FirmUpdateConfirmActivity.this.finish();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, not only the up button, is treated as back.
		onBackPressed();
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (Logger.debugEnabled) { Logger.debug(getClass(), ">> onRestoreInstanceState <<"); }

		super.onRestoreInstanceState(savedInstanceState);

		expressMode = savedInstanceState.getInt("express");
		// Runs after onCreate and sets the fields again from the bundle; the list is not re-read
		// here.
		appliance = savedInstanceState.getParcelable("appliance");
		firmware = savedInstanceState.getParcelable("firmware");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Logger.debugEnabled) { Logger.debug(getClass(), ">> onSaveInstanceState <<"); }

		super.onSaveInstanceState(outState);

		outState.putInt("express", expressMode);
		outState.putParcelable("appliance", appliance);
		outState.putParcelable("firmware", firmware);
		// The list is saved so that onCreate can read it back after recreation, and must be an
		// ArrayList for the cast.
		outState.putParcelableArrayList("firmwares", (ArrayList) firmwares);
	}
}
