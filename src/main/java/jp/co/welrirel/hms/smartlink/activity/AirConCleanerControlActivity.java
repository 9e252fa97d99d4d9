/*
 * Extends the air conditioner control screen with a mode icon, a mode label, mode and status texts
 * and a reverse-operation icon. All of these are refreshed in onRefreshFailure from the
 * AirconState held in the inherited controller's status buffer. onCreate binds the icon and label
 * views after the base onCreate, and tapping the label calls sendCommand to open the appliance
 * graph screen. The options menu adds a web item that opens CocoroHomeWebViewActivity for the
 * current appliance.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.sytalin.ModeLabels;

import aircon.frame.AirconState;

import jp.co.welrirel.hms.smartlink.web.CocoroHomeWebViewActivity;

import smartlink.appliance.Appliance;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

/**
 * 空気清浄機能付きエアコンのコントロール画面.
 */
public class AirConCleanerControlActivity extends AirConControlActivity {

	/**
	 * Set in onCreate after the base onCreate returns; showModeIcon and onRefreshFailure write to
	 * these two views.
	 */
	private ImageView iconView;
	private TextView modeTextView;

	/**
	 * イメージを表示します。
	 * @param mode_code
	 */
	private void showModeIcon(int mode_code) {
		modeTextView.setText(ModeLabels.getModeTitle(this, mode_code));

		// Mode codes share icons in pairs: 1 or 2 show one icon, 3 or 4 another, and every other
		// code, including 0 or a negative value, falls to the default icon.
		switch ( mode_code ) {
			case 1:
			case 2:
				iconView.setImageResource(ImageIds.iconModes1And2);
				break;
			case 3:
			case 4:
				iconView.setImageResource(ImageIds.iconModes3And4);
				break;
			default :
				iconView.setImageResource(ImageIds.iconModeOther);
				break;
		}
	}

	/**
	 * 動作モードのテキストを表示します。
	 * @param mode_code
	 */
	private void showModeText(int mode_code) {
		TextView report_info = (TextView) findViewById(ViewIds.modeInfoText);
		String text = ModeLabels.getModeSummary(this, mode_code);
		// The summary is inserted into the formatModeInfo string rather than shown on its own.
		report_info.setText(this.getString(StringIds2.formatModeInfo, text));
	}

	/**
	 * ステータス情報のテキストを表示します。
	 * @param mode_code
	 */
	private void showStatusText(int mode_code) {
		TextView status_info = (TextView) findViewById(ViewIds.statusInfoText);
		String text = ModeLabels.getModeShortTitle(this, mode_code);
		status_info.setText(this.getString(StringIds2.formatStatusInfo, text));
	}
	/**
	 * Webビュー画面に遷移する.
	 */
	private void openWebView() {
		// While the activity is dismissing no web screen is opened; otherwise the base class's
		// appliance is passed on with 0 and an empty string as the builder's remaining arguments.
		if ( isDismissing() ) {
			return;
		}
		startActivity(CocoroHomeWebViewActivity.createIntent(new Intent(this, CocoroHomeWebViewActivity.class), appliance, 0, ""));
	}

	/**
	 * 家電情報からインテントを生成します.
	 *
	 * @param intent インテント
	 * @param appliance 家電情報
	 * @param fromList 一覧から開かれた時はtrue
	 * @param no_update 情報更新をしない場合はtrue
	 * @return インテント
	 */
	public static Intent buildIntent(Intent intent, Appliance appliance, boolean fromList, boolean no_update ) {
		// Fills the given intent in place: the action, plus the appliance key and both flags as
		// extras named "appliance_id", "from_list" and "no_update".
		intent.setAction("jp.co.welrirel.hms.smartlink.aircon_control");
		intent.putExtra("appliance_id", appliance.getKey());
		intent.putExtra("from_list", fromList);
		intent.putExtra("no_update", no_update);
		return intent;
	}

	@Override
	protected void onRefreshFailure() {
		super.onRefreshFailure();

		// The status buffer is cast to AirconState, so the controller set up by the base class
		// must hold that type.
		AirconState state = (AirconState) this.controller.getStatusBuffer();
		boolean notConnected = state.isExpired(appliance);
		// Counts as incomplete only when both model and serial number are the "--" placeholder; a
		// placeholder in just one of them does not.
		boolean incomplete = state.model.equals("--") && state.serialNumber.equals("--");

		// Any one of the four conditions blanks the icon and shows the noData text in the label
		// and both info lines. Only an initialized, inactive, unexpired and complete state shows
		// real values, taken from index, counter and offset.
		if ( incomplete || notConnected || !state.initialized || state.active ) {
			String none = getString(StringIds2.noData);
			iconView.setImageDrawable(null);
			modeTextView.setText(none);
			TextView report_info = (TextView) findViewById(ViewIds.modeInfoText);
			report_info.setText(this.getString(StringIds2.formatModeInfo, none));
			TextView status_info = (TextView) findViewById(ViewIds.statusInfoText);
			status_info.setText(this.getString(StringIds2.formatStatusInfo, none));
		} else {
			// モードアイコンを表示
			this.showModeIcon(state.index);
			// 動作モードのテキストを表示
			this.showModeText(state.counter);
			// ステータス情報のテキストを表示
			this.showStatusText(state.offset);
		}

		// Visibility is set after either branch, so the reverse-operation icon follows
		// targetTemperature even when the mode views show noData.
		ImageView rev_opr = (ImageView) findViewById(ViewIds.reverseOperationIcon);
		int status = state.targetTemperature;
		// 特定のステータスの時はアイコンを隠す
		if ( status != StringIds2.statusSwingStopping
				&& status != StringIds2.statusSwingMoving
				&& status != StringIds2.statusPersonalSensorOn
				&& status != StringIds2.statusPersonalSensorOff
				&& status != StringIds2.statusSwingStopped
				&& status != StringIds2.statusSwingOperating ) {
			// The icon is hidden only when targetTemperature equals one of the six listed status
			// ids; any other value shows it.
			rev_opr.setVisibility(View.VISIBLE);
		} else {
			rev_opr.setVisibility(View.GONE);
		}
	}

	/**
	 * 家電の操作画面へ遷移します.
	 *
	 * @param id 表示する項目のID
	 */
	protected void sendCommand(int id) {
		if ( isDismissing() ) {
			return;
		}

		// The id is passed unchanged to the graph screen; the label tap set up in onCreate passes
		// labelModeSelect.
		Appliance appliance = getDeviceInfo();
		getCurrentId();
		ScreenNavigator.getInstance().openApplianceGraph(this, appliance, id);
	}

	@Override
	protected void setContentLayout() {
		setContentView(LayoutIds2.activityAirConCleanerControl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> onCreate <<");
		}
		super.onCreate(savedInstanceState);

		// findViewById only finds these views once a content view is set, so these lookups stay
		// after super.onCreate.
		this.iconView = (ImageView) findViewById(ViewIds.modeIcon);
		this.modeTextView = (TextView) findViewById(ViewIds.modeText);

		this.modeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCommand(StringIds2.labelModeSelect);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// findItem returns null if the menu has no web item, and setVisible would then throw, so
		// the menu built by the base call must contain ViewIds.menuWeb.
		MenuItem menuItem = menu.findItem(ViewIds.menuWeb);
		menuItem.setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the web item is handled here; every other item goes to the base class.
		if (item.getItemId() == ViewIds.menuWeb) {
			openWebView();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
