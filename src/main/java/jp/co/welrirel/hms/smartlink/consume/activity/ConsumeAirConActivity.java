/*
 * Screen for air conditioner consumables. It reads device property values keyed "86", "F9" and
 * "F6" from the inherited deviceProperties map, decodes life and usage counters into inherited
 * fields, and turns them into a remaining percentage for each item in items. resetFilter sends
 * poll commands while a progress dialog is shown. onCreate connects the buy panel and the
 * replacement-method panel to the selected item.
 */
package jp.co.welrirel.hms.smartlink.consume.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.sytalin.DeviceControlApi;
import app.sytalin.HttpApiClient;

import aircon.frame.CommandBuilder;
import aircon.frame.FrameFieldDecoder;
import aircon.frame.FrameHexUtil;
import aircon.frame.RoomInfoDecoder;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.activity.ConsumeActivity;

import org.json.JSONException;

import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import appliance.ViewIds;

/**
 * 消耗品画面（エアコン向け）
 * 
 * 機能一覧:
 * - フィルター消耗品の残り使用率表示
 * - フィルター取替方法リンク
 * - 消耗品購入画面への遷移
 */
public class ConsumeAirConActivity extends ConsumeActivity {

	/**
	 * Decoded from property 86; when true, the pciunit item shows 0 percent regardless of its
	 * counters.
	 */
	private boolean pciUnitOn = false;

	@Override
	protected void updateFilterStatus() {
		DeviceControlApi.PropertyStatus pcps86 =
				deviceProperties.get("86");
		if (pcps86 == null) {
			return;
		}
		try {
			// 86h プロパティ
			pciUnitOn = FrameHexUtil.isAckFrame(pcps86.requireValue());

			// F9h プロパティ
			DeviceControlApi.PropertyStatus pcpsF9 = deviceProperties.get("F9");
			if (pcpsF9 == null) {
				return;
			}
			dustFilterLife = RoomInfoDecoder.readFieldAt43(pcpsF9.requireValue());
			dustFilterUsed = RoomInfoDecoder.readFieldAt45(pcpsF9.requireValue());

			// F6h プロパティ
			DeviceControlApi.PropertyStatus pcpsF6 = deviceProperties.get("F6");
			if (pcpsF6 == null) {
				return;
			}
			// The unit's life is a fixed constant; only the used count is read from F6.
			pciUnitLife = 17500;
			pciUnitUsed = FrameFieldDecoder.readIntField(pcpsF6.requireValue());
			totalValue = FrameFieldDecoder.readBigIntegerField(pcpsF6.requireValue());
		} catch (HttpApiClient.ApiException e) {
			return;
		}

		// 消耗品ごとの残り使用率を算出
		for (int i = 0; i < items.size(); i++) {
			ConsumableItem item = items.get(i);
			float rate = item.lifeCoefficient;
			switch (item.type) {
				case "dustfilter": {
					if (dustFilterLife == 0) {
						break;
					}
					// Example: life 1000, used 250, coefficient 1.0 gives left 750, divisor 1000
					// and 75 percent; used 1200 clamps left to 0. Integer division truncates the
					// result.
					int leftFilter = dustFilterLife - dustFilterUsed;
					if (leftFilter < 0) {
						leftFilter = 0;
					}
					int coefFilter = (int)(dustFilterLife * rate);
					int pctFilter = leftFilter * 100 / coefFilter;
					item.setPercentLeft(pctFilter);
					break;
				}
				case "pciunit": {	// PCI
					if (pciUnitLife == 0) {
						break;
					}
					int leftPciUnit = pciUnitLife - pciUnitUsed;
					if (leftPciUnit < 0) {
						leftPciUnit = 0;
					}

					// 86h のフラグが立っている場合は残り使用率0
					if (pciUnitOn) {
						item.setPercentLeft(0);
						break;
					}

					int coefPciUnit = (int)(pciUnitLife * rate);
					int pctPciUnit = leftPciUnit * 100 / coefPciUnit;
					item.setPercentLeft(pctPciUnit);
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	protected void resetFilter(int position) {
		ConsumableItem item = items.get(position);
		String filCode = item.filterCode;

		// A progress dialog that is already showing marks a request in flight, so repeated taps
		// send nothing.
		if (isProgressShowing()) {
			return;
		}

		dismissProgress();
		showProgress(getString(StringIds2.processing));

		try {
			sendStatusUpdate(CommandBuilder.buildPollCommands(new DeviceControlApi()));
		} catch (JSONException e) {
			e.printStackTrace();
			if (Logger.errorEnabled) {
				Logger.error(getClass(), AppModel.getInstance().getString(StringIds2.commandError));
			}
			// On a command-building error the screen closes once the user presses OK.
			showMessage(getString(StringIds2.commandError), new MessageCallback() {
				@Override
				public void onDismissed(int which) {
					finish();
				}
			});
		}
	}

	/**
	 * Viewを更新
	 *
	 * update Views
	 */
	@Override
	protected void refreshView() {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> updateView <<");
		}

		// 既存の更新処理
		super.refreshView();

		// 取替方法表示
		LinearLayout purchase = (LinearLayout) findViewById(ViewIds.consumeDetail);
		// The replacement-method panel is made visible after the base refresh has run.
		purchase.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> onCreate <<");
		}
		super.onCreate(savedInstanceState);

		// 購入導線
		LinearLayout exchange = (LinearLayout) findViewById(ViewIds.consumeBuy);
		exchange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String productName = "";
				// With no items, an empty product name is passed on.
				if (!items.isEmpty()) {
					ConsumableItem selected = items.get(selectedIndex);
					// The product name joins the item title, its displayed value and a suffix,
					// separated by spaces.
					productName = getString(selected.titleRes) + " " + selected.displayValue + " " + getString(StringIds2.productNameSuffix);
				}
				ScreenNavigator.getInstance().openConsumeBuyAirCon(ConsumeAirConActivity.this, productName);
			}
		});

		// 取替方法表示
		LinearLayout changeMethod = (LinearLayout) findViewById(ViewIds.consumeDetail);
		changeMethod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (items.isEmpty()) {
					return;
				}
				ConsumableItem selected = items.get(selectedIndex);

				// The web page query carries the appliance model code and the selected item's
				// displayed value.
				String hmsfilCode = appliance.modelCode;
				String filterCode = items.get(selectedIndex).displayValue;
				String url = "https://www.vendor.example/support/air_con/mt_doc/index.html?searchid=" + hmsfilCode + "&supply=" + filterCode;
				Uri uri = Uri.parse(url);
				if (Logger.debugEnabled) {
					Logger.debug(ConsumeAirConActivity.this.getClass(), "url=" + url);
				}
				if (uri != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// The URI is opened in an external viewer activity, in a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
	}
}
