/*
 * Entry screen of the wireless LAN reset flow. It has a single start button that opens the
 * appliance selection screen through ScreenNavigator. The toolbar shows a title from string
 * resources and an up arrow that behaves like the back key. Together with the selection and
 * description screens, it forms the sequence start, select, description.
 */
package jp.co.welrirel.hms.smartlink.wlaninitialize.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.ViewIds;

public class WlanInitializeStartActivity extends BaseActivity {

    private Button startButton;
    
	/**
	 * Only sets the action string shared with the other two wireless LAN screens.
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

        // When isRedirected() is true, the method returns before the layout is set, so startButton
        // stays null on that path.
        if (isRedirected()) return;

        setContentView(LayoutIds2.activity_wlan_initialize_start);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar();

        startButton = (Button)findViewById(ViewIds.button_start);
        startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (Logger.debugEnabled)
					Logger.debug(getClass(), "->toWirelessLanInitializeActivity");

				openWirelessLanInitialize();
			}
		});
    }
     
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home: {
				// The home item is the up arrow enabled in setupToolbar, and it is handled the
				// same way as the back key.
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
		String title = getString(StringIds2.wlan_initialize_start_title);
        // setup toolbar
        if (getSupportActionBar() != null) {
            // The title and up arrow are applied only when an action bar exists, which the
            // setSupportActionBar call in onCreate provides.
            Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
            getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setSupportActionBar(toolbar);
        }	    
	}

	/**
	 * The selection screen's cards then open the description screen with a mode.
	 */
	private void openWirelessLanInitialize() {
		ScreenNavigator.getInstance().openWlanInitializeSelect(this);
	}
}
