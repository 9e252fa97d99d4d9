/*
 * Purchase screen for air conditioner consumables. A static helper marks an intent with this
 * screen's action and a product name extra, and onCreate makes the option button open a web page.
 */
package jp.co.welrirel.hms.smartlink.consume.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.welrirel.hms.smartlink.activity.ConsumeBuyActivity;

import smartlink.appliance.Logger;
import common.ViewIds;

/**
 * 消耗品購入画面（エアコン向け）
 */
public class ConsumeBuyAirConActivity extends ConsumeBuyActivity {

	/**
	 * 商品名をセットする
	 * 
	 * @param intent 設定対象のIntent
	 * @param productName 商品名
	 * @return 商品名をセットしたIntent
	 */
	public static Intent putConsumeExtras(final Intent intent, final String productName) {
		// Changes the given intent and returns the same object, so the call can be chained.
		intent.setAction("jp.co.welrirel.hms.smartlink.CONSUME_BUY");
		intent.putExtra("consume_product_name", productName);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> onCreate <<");
		}

		/**
		 * オプションページを表示するボタン
		 */
		Button exchange = (Button) findViewById(ViewIds.optionButton);
		exchange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support/air_con/option.html"));
				// Goes through the BaseActivity startActivity override, which defers the start if
				// the activity is not resumed.
				startActivity(intent);
			}
		});
	}
}
