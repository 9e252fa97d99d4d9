/*
 * Checks the buy screens for consumables. ScreenNavigator's openConsumeBuy and
 * openConsumeBuyAirCon are called from a host activity, and each started intent is built into the
 * real screen. Every button press is then expected to start a browser VIEW intent. The product
 * name passed in fills the edit field and becomes the search query, and the air conditioner's
 * variant adds an options button.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import common.ViewIds;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.consume.activity.ConsumeBuyAirConActivity;
import smartlink.appliance.ScreenNavigator;

/** Buying a consumable opens the shop pages in the browser. */
@RunWith(RobolectricTestRunner.class)
public class ConsumeBuyActivityTest {

    @Before
    public void setUp() {
        // as after the start screen
        AppModel.getInstance().markSplashShown();
    }

    /**
     * Checks the intent's target before building the screen, so a wrong route fails with both
     * class names rather than a cast error.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void buyLinksOpenTheBrowser() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The product name travels in the intent and must come back unchanged in the edit field.
        ScreenNavigator.getInstance().openConsumeBuy(host, "Dust filter FZ-D50HF");
        ConsumeBuyActivity buy = open(ConsumeBuyActivity.class, shadowOf(host).getNextStartedActivity());
        assertEquals("Dust filter FZ-D50HF", ((EditText) buy.findViewById(ViewIds.edit_product_name)).getText().toString());

        buy.findViewById(ViewIds.button_search_google).performClick();
        Intent search = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // Spaces in the product name are percent-encoded as %20, so the whole name becomes one q
        // value.
        assertEquals(Uri.parse("http://google.com/search?q=Dust%20filter%20FZ-D50HF"), search.getData());

        buy.findViewById(ViewIds.button_buy_filter).performClick();
        Intent genuine = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, genuine.getAction());
        // Compared as a whole string, so any change to the genuine-part page fails here.
        assertEquals("https://maker.example/support/sp/air_purifier/fl.html", genuine.getDataString());

        // the air conditioner's screen adds the options page
        ScreenNavigator.getInstance().openConsumeBuyAirCon(host, "Filter AY-FZ");
        // The same host is reused; getNextStartedActivity already took the first intent, so this
        // returns the air conditioner screen's.
        ConsumeBuyAirConActivity airCon = open(ConsumeBuyAirConActivity.class, shadowOf(host).getNextStartedActivity());
        airCon.findViewById(ViewIds.optionButton).performClick();
        Intent options = shadowOf(airCon).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, options.getAction());
        assertEquals("https://www.vendor.example/support/air_con/option.html", options.getDataString());
    }
}
