/*
 * Lets the user choose which kind of appliance to reset the wireless LAN for. Each of the two
 * cards passes a fixed mode string to ScreenNavigator, which opens the description screen. That
 * screen compares the mode against "aircon" to pick its page. The toolbar shows a title from
 * string resources and an up arrow that acts like the back key.
 */
package jp.co.welrirel.hms.smartlink.wlaninitialize.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.ViewIds;

public class WlanInitializeSelectActivity extends BaseActivity {

	/**
	 * Sets the action string shared with the other wireless LAN screens and adds no extras.
	 */
	public static Intent createIntent(final Intent intent) {
		intent.setAction("jp.co.welrirel.hms.smartlink.WIRELESSLAN_INITIALIZE");
		return intent;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Logger.debugEnabled)
            Logger.debug(getClass(), ">> onCreate <<");
        super.onCreate(savedInstanceState);

        // All view setup is skipped when isRedirected() is true.
        if (isRedirected()) return;

        setContentView(LayoutIds2.activity_wlan_initialize_select);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar();

        // カード設定
        CardView airconCard = (CardView) findViewById(ViewIds.card_aircon);
        CardView aircleanCard = (CardView) findViewById(ViewIds.card_airclean);
        airconCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// "aircon" is the one value the description screen checks for, and it picks the
				// air conditioner page.
				startWlanInitialize("aircon");
            }
        });
        aircleanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Any mode other than "aircon" makes the description screen show the air cleaner
				// page.
				startWlanInitialize("airclean");
            }
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home: {
				// The up arrow enabled in setupToolbar is handled exactly like the back key.
				onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	private void setupToolbar() {
		String title = getString(StringIds2.wlan_initialize_select_title);
        // setup toolbar
        if (getSupportActionBar() != null) {
            Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setSupportActionBar(toolbar);
        }	    
	}

	private void startWlanInitialize(String mode) {
		ScreenNavigator.getInstance().openWlanInitializeDescript(this, mode);
	}
}
