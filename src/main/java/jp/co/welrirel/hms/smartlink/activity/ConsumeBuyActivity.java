/*
 * Shows a product name passed in the launching intent and offers two actions through the system
 * viewer: a web search for that name, and a fixed page for buying a replacement filter.
 * putConsumeExtras builds the intent that this screen reads, so its extra key must match the one
 * read in onCreate.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import common.ViewIds;

public class ConsumeBuyActivity extends BaseActivity {
	/**
	 * Sets the action and stores the name under the key that onCreate reads back. The given intent
	 * is changed in place and also returned, so the call can be chained.
	 */
	public static Intent putConsumeExtras(Intent intent, String string) {
		intent.setAction("jp.co.welrirel.hms.smartlink.CONSUME_BUY");
		intent.putExtra("consume_product_name", string);
		return intent;
	}

	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (Logger.debugEnabled) Logger.debug(this.getClass(), ">> onCreate <<");
		// When the base class reports a redirect, setup stops before the layout is set, so none of
		// the views below are looked up.
		if (isRedirected()) return;
        setContentView(LayoutIds2.activity_consume_buy);

        Intent i = getIntent();

        final String productName = i.getStringExtra("consume_product_name");
        EditText editProductCode = (EditText)findViewById(ViewIds.edit_product_name);
        editProductCode.setText(productName);

		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The toolbar's navigation icon acts like the back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// ボタンのイベントセット(Googleで検索)
		Button btnSearchWithGoogle = (Button)findViewById(ViewIds.button_search_google);
		btnSearchWithGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Uri.encode escapes the name for the query string, so a space becomes %20 and
				// non-ASCII characters become percent escapes.
				String urlString = "http://google.com/search?q=" + Uri.encode(productName);
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(urlString));
				startActivity(intent);
			}
		});

		// 交換用フィルターを購入する(純正品)
		Button btnSharpFilter = (Button)findViewById(ViewIds.button_buy_filter);
		btnSharpFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://maker.example/support/sp/air_purifier/fl.html"));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isRedirected()) return;
	}
}
