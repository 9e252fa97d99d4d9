/*
 * Lets the user view and edit an appliance's time-of-day electricity unit prices as four slots,
 * each a start hour with one price. On start the screen requests the 24 hourly prices, and
 * onComplete parses them and posts applyUnitPrices, which collapses them into the slotPrices map
 * and fills the four time buttons and price fields. It prefers the slot hours last saved for the
 * device when they still fit. Choosing a time button opens a dialog that lists the hours between
 * its neighbours, and picking one moves that slot's price to the new hour. OK expands the four
 * slots back into 24 hourly prices and sends them; on success the slot hours are saved locally and
 * the appliance control screen opens.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import app.sytalin.HttpApiClient;
import app.sytalin.SettingApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.AccountRecord;
import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import common.LayoutIds;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import common.StringIds;
import common.ViewIds;

/**
 * Serves as the response callback for both requests it makes, so onComplete and onError3 tell them
 * apart by the command string.
 */
public class ElectricityUnitPriceActivity extends BaseActivity implements HttpApiClient.ResponseCallback {
    /**
     * Default slot start hours, in ascending order, used when the hourly prices give no usable
     * slots; the last entry is also where the downward search that pads a short slot set in
     * applyUnitPrices begins.
     */
    public static final int[] SLOT_HOURS = { 7, 10, 17, 23 };
    /**
     * The four slot time buttons in screen order; this order defines each slot's previous and next
     * neighbour in the time dialog, with the first and last buttons wrapping around.
     */
    private ArrayList timeButtons = new ArrayList();
    /**
     * Time button whose dialog was opened last; both the dialog's hour list and its selection act
     * on this button.
     */
    private Button selectedButton;
    private Button summaryButton;
    /**
     * Maps slot start hour to unit price. Because the map is sorted, higherKey and lowerKey walk
     * the slots in hour order; its keys are expected to match the hours the four time buttons
     * show.
     */
    private TreeMap slotPrices;
    /**
     * Unit price for each hour of the day, index 0 to 23, as received from the server and as sent
     * back to it.
     */
    private ArrayList hourlyPrices;
    /**
     * Base charge read from the fetched setting and sent back unchanged when saving.
     */
    private Double basePrice;
    /**
     * Created in onCreate, so it posts to the main thread; the response callbacks use it for all
     * view work.
     */
    private Handler handler = null;
    protected Appliance appliance = null;
    protected SettingApi requestClient;
    /**
     * Set while the data-error dialog raised by applyUnitPrices is showing, so dismissing that
     * dialog leaves the screen open with the corrected values instead of closing it.
     */
    private boolean refetchPending = false;

    /**
     * Fills the caller's intent with this screen's action and the appliance key, which onCreate
     * reads back to look up the device.
     */
    public static Intent createIntent( Intent intent, Appliance appliance ) {
        intent.setAction( "jp.co.welrirel.hms.smartlink.ELECTRICITY_UNIT_PRICE" );
        intent.putExtra( "appliance_id", appliance.getKey() );
        return intent;
    }

    /**
     * Tells whether the saved slot hours still cover the slots derived from the current prices:
     * every start hour in slotPrices must appear in the account's list. Returns false when either
     * side is null, and true when slotPrices is empty. Example: derived hours {7, 23} with saved
     * {7, 12, 20, 23} gives true.
     */
    private boolean isSlotsCurrent( AccountRecord account ) {
        if( account.prices == null || slotPrices == null )
            return false;
        Iterator iter = slotPrices.keySet().iterator();
        while( iter.hasNext()) {
            boolean found = false;
            int k = (Integer)iter.next();
            for( int i=0; i < account.prices.size(); ++i ) {
                // The list entry is unboxed, so hours are compared by value.
                if( k == (Integer)account.prices.get(i)) {
                    found = true;
                    break;
                }
            }
            if( !found )
                return false;
        }
        return true;
    }
    
    /**
     * Reads the base charge and hourly prices from the first billSetting entry of the GET
     * response. It runs on the callback's thread, so the view update is posted to the handler; a
     * missing key throws JSONException back to onComplete.
     */
    private void parseBillSetting( JSONObject object ) throws JSONException {
        JSONArray billSetting = object.getJSONArray( "billSetting" );
        JSONObject o = billSetting.getJSONObject( 0 );
        basePrice = o.getDouble( "base" );
        double price;
        JSONArray hour = o.getJSONArray( "hour" );
        hourlyPrices = new ArrayList();
        for( int i=0; i < hour.length(); ++ i ) {
            price = hour.getDouble( i );
            hourlyPrices.add( (Double)price );
        }
        handler.post( new Runnable() {
            @Override
            public void run() {
                applyUnitPrices();
            }
        });
    }
    
    /**
     * Returns the position of the selected button in timeButtons, or -1 when no button has been
     * selected yet; both callers pass selectedButton.
     */
    private int indexOfButton( Button button ) {
        int ix = -1;
        for( int i=0; i < timeButtons.size(); ++i ) {
            if( selectedButton == timeButtons.get(i)) {
                ix = i;
            }
        }
        return ix;
    }

    /**
     * Starts the GET of the bill setting with the appliance token. The reply arrives at onComplete
     * or onError3 with command setting/billSetting_GET, and the progress shown here is dismissed
     * there.
     */
    private void fetchUnitPrices() {
        if( Logger.debugEnabled )
            Logger.debug( getClass(), "\u96fb\u6c17\u6599\u91d1\u5358\u4fa1\u60c5\u5831\u53d6\u5f97\u8981\u6c42\u5b9f\u884c" );
        showProgress( getString( StringIds.msgFetchingBillSetting ));
        requestClient.getBillSetting( appliance.token, AppModel.getInstance().getAppInfo(), this );
    }

    /**
     * Turns hourlyPrices into four slots and fills the screen. It runs on the main thread through
     * the handler and expects at least 24 hourly prices.
     */
    private void applyUnitPrices() {
        boolean error = false;
        // Prices outside 0 to 99.4 are replaced with 27.0 and flagged, so -1 becomes 27.0; the
        // screen is still filled, and the error dialog follows.
        for( int i=0; i < 24; i++ ) {
            double price = (Double)hourlyPrices.get(i);
            if(( price < 0.0 ) || ( 99.4 < price )) {
                hourlyPrices.set( i, 27.0 );
                error = true;
            }
        }
        // A slot starts at each hour whose price differs from the hour before it, with hour 0
        // compared to hour 23, so a price that spans midnight stays one slot. Example: 20 for
        // hours 0 to 6 and for 23, and 30 for hours 7 to 22, gives {7: 30, 23: 20}.
        double price = (Double)hourlyPrices.get(23);
        slotPrices = new TreeMap();
        for( int i=0; i < 24; i++ ) {
            double np = (Double)hourlyPrices.get(i);
            if( price != np ) {
                slotPrices.put( i, np );
                price = np;
            }
        }
        // When the hours saved for this device include every derived start hour, the saved hours
        // become the slots and keep their hourly prices; otherwise the derived set is normalised
        // to four slots.
        AccountRecord account = AppModel.getInstance().loadAccountRecord( AppModel.getInstance().getCurrentDevice().groupId, AppModel.getInstance().getCurrentDevice().deviceId );
        if( isSlotsCurrent( account )) {
            // Every derived key is among the saved hours, so after the saved hours are added,
            // exactly those hours remain as keys.
            for( int i=0; i < account.prices.size(); ++i ) {
                int h = (Integer)account.prices.get(i);
                slotPrices.put( h, (Double)hourlyPrices.get(h));
            }
            updateLabelsFromSetting( account );
        } else {
            int length = SLOT_HOURS.length;
            refetchPending = false;
            // Normalises the map to exactly four slots; after this switch it holds four keys in
            // every case, which the higherKey walk below needs.
            switch( slotPrices.size()) {
                // All hours share one price, so each default hour gets hour 0's price.
                case 0:
                    {
                        for( int i=0; i < length; ++i ) {
                            slotPrices.put( SLOT_HOURS[i], (Double)hourlyPrices.get(0));
                        }
                    }
                    break;
                    
                // Pads with hours counted down from the last default hour, skipping existing keys,
                // until four slots exist; hour 0 is never added. Continuing the example {7: 30,
                // 23: 20}: hours 22 and 21 are added at 30, giving {7, 21, 22, 23}.
                case 1:
                case 2:
                case 3:
                    {
                        for( int h=SLOT_HOURS[length-1]; h > 0 ; --h ) {
                            if( !slotPrices.containsKey( h )) {
                                slotPrices.put( h, (Double)hourlyPrices.get(h));
                            }
                            if( slotPrices.size() >= 4 )
                                break;
                        }
                    }
                    break;
                    
                case 4:
                    break;

                // More than four price changes cannot be shown, so the default hours at 27.0
                // replace them and the error dialog is raised.
                default:
                    {
                        slotPrices.clear();
                        for( int i=0; i < length; ++i ) {
                            slotPrices.put( SLOT_HOURS[i], 27.0 );
                        }
                        error = true;
                    }
                    break;
            }
            updateTimeLabels();
            
            EditText editText;
            editText = (EditText)findViewById(ViewIds.priceEdit1);
            // The fields are filled in ascending hour order, starting at hour 0 if it is a slot
            // and otherwise at the first slot after it, which matches the order updateTimeLabels
            // gives the buttons.
            Integer hour = 0;
            if( !slotPrices.containsKey( hour ))
                hour = (Integer)slotPrices.higherKey( hour );
            // Adding 0.5 before truncating rounds to the nearest whole number with halves going
            // up, so 27.5 shows as 28.
            editText.setText( Integer.valueOf((int)(((Double)slotPrices.get(hour)) + 0.5f )).toString());
            
            editText = (EditText)findViewById(ViewIds.priceEdit2);
            hour = (Integer)slotPrices.higherKey( hour );
            editText.setText( Integer.valueOf((int)(((Double)slotPrices.get(hour)) + 0.5f )).toString());
            
            editText = (EditText)findViewById(ViewIds.priceEdit3);
            hour = (Integer)slotPrices.higherKey( hour );
            editText.setText( Integer.valueOf((int)(((Double)slotPrices.get(hour)) + 0.5f )).toString());
            
            editText = (EditText)findViewById(ViewIds.priceEdit4);
            hour = (Integer)slotPrices.higherKey( hour );
            editText.setText( Integer.valueOf((int)(((Double)slotPrices.get(hour)) + 0.5f )).toString());
        }
        if( error ) {
            // This must be set before onError3. The error dialog's dismiss handler reads it to keep
            // the screen open for editing instead of finishing.
            refetchPending = true;
            onError3( "setting/billSetting_GET", -1, ErrorCodes.DATA_ERROR );
        }
    }

    /**
     * Opens the appliance control screen for this appliance and finishes this screen, removing it
     * from the back stack.
     */
    private void openNextScreen() {
        ScreenNavigator.getInstance().openApplianceControl( this, appliance, false, true, false, null, null );
        finish();
    }

    /**
     * Labels the four buttons with the slot hours in ascending order, starting at hour 0 if it is
     * a slot and otherwise at the first later slot. It copies the first label to the summary
     * button and needs four keys in slotPrices.
     */
    private void updateTimeLabels() {
        Button button;
        Integer hour;
        button = (Button)findViewById(ViewIds.timeButton1);
        hour = 0;
        if( !slotPrices.containsKey( hour ))
            hour = (Integer)slotPrices.higherKey( hour );
        Integer firstHour = hour;
        button.setText( hour.toString() + getString( StringIds.hourSuffix )); 
        button = (Button)findViewById(ViewIds.timeButton2);
        hour = (Integer)slotPrices.higherKey( hour );
        button.setText( hour.toString() + getString( StringIds.hourSuffix )); 
        button = (Button)findViewById(ViewIds.timeButton3);
        hour = (Integer)slotPrices.higherKey( hour );
        button.setText( hour.toString() + getString( StringIds.hourSuffix )); 
        button = (Button)findViewById(ViewIds.timeButton4);
        hour = (Integer)slotPrices.higherKey( hour );
        button.setText( hour.toString() + getString( StringIds.hourSuffix )); 
        button = (Button)findViewById(ViewIds.summaryTimeButton);
        button.setText( firstHour.toString() + getString( StringIds.hourSuffix )); 
    }

    /**
     * Labels the buttons in the saved order rather than in sorted order, and fills each price
     * field with the rounded price of that button's hour. The account list must hold at least four
     * hours, each of them a key of slotPrices.
     */
    private void updateLabelsFromSetting( AccountRecord account ) {
        Button button;
        Integer hour;
        button = (Button)findViewById(ViewIds.timeButton1);
        hour = (Integer)account.prices.get(0);
        button.setText( hour.toString() + getString( StringIds.hourSuffix )); 
        button = (Button)findViewById(ViewIds.timeButton2);
        hour = (Integer)account.prices.get(1);
        button.setText( hour.toString() + getString( StringIds.hourSuffix )); 
        button = (Button)findViewById(ViewIds.timeButton3);
        hour = (Integer)account.prices.get(2);
        button.setText( hour.toString() + getString( StringIds.hourSuffix )); 
        button = (Button)findViewById(ViewIds.timeButton4);
        hour = (Integer)account.prices.get(3);
        button.setText( account.prices.get(3) + getString( StringIds.hourSuffix )); 
        button = (Button)findViewById(ViewIds.summaryTimeButton);
        button.setText( ((Integer)account.prices.get(0)).toString() + getString( StringIds.hourSuffix )); 

        EditText editText;
        editText = (EditText)findViewById(ViewIds.priceEdit1);
        editText.setText( Integer.valueOf((int)(((Double)slotPrices.get(((Integer)account.prices.get(0)))) + 0.5f )).toString());
        
        editText = (EditText)findViewById(ViewIds.priceEdit2);
        editText.setText( Integer.valueOf((int)(((Double)slotPrices.get(((Integer)account.prices.get(1)))) + 0.5f )).toString());
        
        editText = (EditText)findViewById(ViewIds.priceEdit3);
        editText.setText( Integer.valueOf((int)(((Double)slotPrices.get(((Integer)account.prices.get(2)))) + 0.5f )).toString());
        
        editText = (EditText)findViewById(ViewIds.priceEdit4);
        editText.setText( Integer.valueOf((int)(((Double)slotPrices.get(((Integer)account.prices.get(3)))) + 0.5f )).toString());
    }

    /**
     * Shows slot row 1 to 4 as pressed and clears the others; any other value leaves all four rows
     * cleared.
     */
    private void highlightSlot( int slot ) {
        RelativeLayout d0 = (RelativeLayout)findViewById(ViewIds.priceLayout1);
        RelativeLayout d1 = (RelativeLayout)findViewById(ViewIds.priceLayout2);
        RelativeLayout d2 = (RelativeLayout)findViewById(ViewIds.priceLayout3);
        RelativeLayout d3 = (RelativeLayout)findViewById(ViewIds.priceLayout4);
        d0.setPressed(false);
        d1.setPressed(false);
        d2.setPressed(false);
        d3.setPressed(false);
        switch( slot ) {
            case 1:
                d0.setPressed(true);
                break;

            case 2:
                d1.setPressed(true);
                break;

            case 3:
                d2.setPressed(true);
                break;

            case 4:
                d3.setPressed(true);
                break;
        }
    }

    /**
     * Builds the request body from basePrice and the 24 hourlyPrices, which collectSlotPrices has
     * just rebuilt. On a JSON error it reports a data error and sends nothing; otherwise the reply
     * arrives at onComplete with command setting/billSetting.
     */
    private void sendBillSetting() {
        JSONObject object = new JSONObject();
        try {
            object.put( "kind", 1 );
            object.put( "base", basePrice );
            JSONArray ary = new JSONArray();
            for( int i=0; i < 24; ++i ) {
                ary.put( hourlyPrices.get(i));
            }
            object.put( "hour", ary );
        } catch( JSONException jsone ) {
            jsone.printStackTrace();
            onError3( "setting/billSetting", -1, ErrorCodes.DATA_ERROR );
            return;
        }
        showProgress( getString( StringIds.msgSendingBillSetting ));
        requestClient.registerBillSetting( appliance.token, AppModel.getInstance().getAppInfo(), object, this, true );
    }

    /**
     * Validates the four price fields and, only if all of them pass, rebuilds slotPrices from the
     * button hours and expands it into 24 hourly prices. Returns an empty string on success or an
     * ErrorCodes value otherwise; on failure both collections are left as they were.
     */
    private String collectSlotPrices() {
        Button[] b = new Button[4];
        b[0] = (Button)findViewById(ViewIds.timeButton1);
        b[1] = (Button)findViewById(ViewIds.timeButton2);
        b[2] = (Button)findViewById(ViewIds.timeButton3);
        b[3] = (Button)findViewById(ViewIds.timeButton4);
        Integer[] bi = new Integer[4];
        for( int i=0; i < 4; ++i ) {
            // The hour is the label text before the first ':', or the whole label if it has none,
            // and it must parse as an integer.
            bi[i] = Integer.valueOf( b[i].getText().toString().split(":")[0] );
        }
        EditText[] e = new EditText[4];
        e[0] = (EditText)findViewById(ViewIds.priceEdit1);
        e[1] = (EditText)findViewById(ViewIds.priceEdit2);
        e[2] = (EditText)findViewById(ViewIds.priceEdit3);
        e[3] = (EditText)findViewById(ViewIds.priceEdit4);
        String[] values = new String[4];
        for( int i=0; i < 4; ++i ) {
            values[i] = e[i].getText().toString();
            if( values[i].isEmpty())
                return ErrorCodes.EMPTY_VALUE;
        }
        double[] slotPrice = new double[4];
        // Prices are parsed as doubles, so decimal input such as 25.5 is accepted even though the
        // fields are filled with whole numbers.
        for( int i=0; i < 4; ++i ) {
            try {
                slotPrice[i] = Double.parseDouble( values[i] );
            } catch( NumberFormatException nfe ) {
                nfe.printStackTrace();
                return ErrorCodes.INVALID_VALUE;
            }
            if( slotPrice[i] < 1.0 )    // 有効単価1以上必須
                return ErrorCodes.INVALID_VALUE;
        }
        // Two buttons that show the same hour collapse into one key here, and the later button's
        // price wins.
        slotPrices.clear();
        for( int i=0; i < 4; ++i ) {
            slotPrices.put( bi[i], slotPrice[i] );
        }
        // Hours before the first slot take the price of the last slot, since the day wraps around.
        // Example: slots {7: 20, 10: 30, 17: 25, 23: 18} give 18 for hours 0 to 6, 20 for 7 to 9,
        // 30 for 10 to 16, 25 for 17 to 22 and 18 for 23.
        double prev = (Double)slotPrices.get((Integer)slotPrices.lowerKey( 24 ));
        hourlyPrices.clear();
        for( int i=0; i < 24; ++i ) {
            if( slotPrices.containsKey( i )) {
                prev = (Double)slotPrices.get(i);
            }
            hourlyPrices.add( (Double)prev );
        }
        return "";
    }

    /**
     * Confirms the save; dismissing the message moves on to the appliance control screen.
     */
    private void showSavedDialog() {
        showMessage( getString( StringIds.msgBillSettingSaved ), new MessageCallback() {
            @Override
            public void onDismissed( int index ) {
                openNextScreen();
            }
        });
    }

    /**
     * Stores the four slot start hours for the current device's group and device ids, read from
     * the buttons in button order. The record's prices list holds these hours, which
     * applyUnitPrices later compares with the derived slot starts. It is called only after a send
     * succeeds, so a failed send leaves the earlier record in place.
     */
    private void saveSlotSettings() {
        AccountRecord acount = new AccountRecord();
        acount.sytalinNode = AppModel.getInstance().getCurrentDevice().groupId;
        acount.sytalinObject = AppModel.getInstance().getCurrentDevice().deviceId;
        Button button;
        String[] values;
        acount.prices.clear();
        button = (Button)findViewById(ViewIds.timeButton1);
        values = button.getText().toString().split(":");
        Integer hour = Integer.valueOf( values[0] );
        acount.prices.add( hour );
        button = (Button)findViewById(ViewIds.timeButton2);
        values = button.getText().toString().split(":");
        hour = Integer.valueOf( values[0] );
        acount.prices.add( hour );
        button = (Button)findViewById(ViewIds.timeButton3);
        values = button.getText().toString().split(":");
        hour = Integer.valueOf( values[0] );
        acount.prices.add( hour );
        button = (Button)findViewById(ViewIds.timeButton4);
        values = button.getText().toString().split(":");
        hour = Integer.valueOf( values[0] );
        acount.prices.add( hour );
        AppModel.getInstance().saveAccountRecord( acount );
    }
    @Override
    public void onError3( final String command, final int getErrorCode, final String errorMessage ) {
        if( Logger.errorEnabled )
            Logger.error( getClass(), String.format( "【ERROR】 %d:%s", getErrorCode, errorMessage ));
        handler.post( new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showErrorDialog( command, getErrorCode, errorMessage );
            }
        });
    }

    @Override
    public void onComplete( final String command, JSONObject data ) {
        if( Logger.debugEnabled )
            Logger.debug( getClass(), "onComplete" );
        handler.post( new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });

        try {
            if( command.compareTo( "setting/billSetting_GET" ) == 0 ) {
                parseBillSetting( data );
            } else if( command.compareTo( "setting/billSetting" ) == 0 ) {
                saveSlotSettings();
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        showSavedDialog();
                    }
                });
            } else {
                if( Logger.errorEnabled )
                    Logger.error( getClass(), "Not support command:" + command );
            }
        } catch( final JSONException exception ) {
            exception.printStackTrace();
            handler.post( new Runnable() {
                @Override
                public void run() {
                    showErrorDialog( command, -1, ErrorCodes.DATA_ERROR );
                }
            });
        }
    }

    /**
     * Maps the error to a message: code -1 means errorMessage is an ErrorCodes value, and any
     * other code gets the general message. A connection error sets pendingStateFlag, so dismissing
     * the dialog opens the appliance list instead.
     */
    protected void showErrorDialog( final String command, final int getErrorCode, String errorMessage ) {
        String error_message;
        if( getErrorCode == -1 ) {
            if( errorMessage.equals( ErrorCodes.INVALID_RESPONSE )) {
                error_message = getString( StringIds.errInvalidResponse );
                if( Logger.errorEnabled )
                    Logger.error( getClass(), getString( StringIds.errInvalidResponse ));
            } else if( errorMessage.equals( ErrorCodes.DEVICE_NOT_FOUND )) {
                error_message = getString( StringIds.errDeviceNotFound );
                if( Logger.errorEnabled )
                    Logger.error( getClass(), getString( StringIds.errDeviceNotFound ));
            } else if( errorMessage.equals( ErrorCodes.CONNECTION_ERROR )) {
                error_message = getString( StringIds.errConnection );
                if( Logger.errorEnabled )
                    Logger.error( getClass(), getString( StringIds.errConnection ));
                pendingStateFlag = true;
            } else {
                error_message = getString( StringIds.errGeneral );
                if( Logger.errorEnabled )
                    Logger.error( getClass(), getString( StringIds.errGeneral ));
            }
        } else {
            error_message = getString( StringIds.errGeneral );
            if( Logger.errorEnabled )
                Logger.error( getClass(), getString( StringIds.errGeneral ) + "  getErrorCode:" + getErrorCode );
        }
        showMessage( error_message, new MessageCallback() {
            @Override
            public void onDismissed( int index ) {
                // After a failed GET the screen closes unless refetchPending marks the data-error
                // case; a failed send leaves the screen open.
                if( pendingStateFlag ) {
                    pendingStateFlag = false;
                    ScreenNavigator.getInstance().openApplianceListMode3( getSelf() );
                } else if( command.compareTo( "setting/billSetting_GET" ) == 0 ) {
                    if( !refetchPending )
                        finish();
                    refetchPending = false;
                }
            }
        });
    }
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if( isRedirected() )
            return;
        setContentView( LayoutIds.activityElectricityUnitPrice );
        handler = new Handler();
        requestClient = AppModel.getInstance().getSpecRepository();
        Intent intent = getIntent();
        // On recreation the appliance comes from the saved state. On a fresh start it is looked up
        // from the intent and made the current device, whose ids applyUnitPrices and
        // saveSlotSettings read.
        if( savedInstanceState != null ) {
            appliance = (Appliance)savedInstanceState.getParcelable( "APPLIANCE" );
        } else {
            String applianceId = intent.getStringExtra( "appliance_id" );
            appliance = AppModel.getInstance().findDevice( applianceId );
            AppModel.getInstance().setCurrentDevice( appliance );
        }
        setSupportActionBar( (Toolbar)findViewById( ViewIds.toolbar ));
        if( getSupportActionBar() != null )
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        timeButtons.add( (Button)findViewById(ViewIds.timeButton1));
        timeButtons.add( (Button)findViewById(ViewIds.timeButton2));
        timeButtons.add( (Button)findViewById(ViewIds.timeButton3));
        timeButtons.add( (Button)findViewById(ViewIds.timeButton4));
        summaryButton = (Button)findViewById(ViewIds.summaryTimeButton);
        
        // The first slot row starts highlighted, and each price field highlights its own row when
        // it gains focus.
        highlightSlot( 1 );
        EditText e0 = (EditText)findViewById(ViewIds.priceEdit1);
        EditText e1 = (EditText)findViewById(ViewIds.priceEdit2);
        EditText e2 = (EditText)findViewById(ViewIds.priceEdit3);
        EditText e3 = (EditText)findViewById(ViewIds.priceEdit4);
        e0.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean focus ) {
                if( focus )
                    highlightSlot( 1 );
            }
        });
        e1.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean focus ) {
                if( focus )
                    highlightSlot( 2 );
            }
        });
        e2.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean focus ) {
                if( focus )
                    highlightSlot( 3 );
            }
        });
        e3.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean focus ) {
                if( focus )
                    highlightSlot( 4 );
            }
        });
        // The summary mirrors the first button: here before prices load, and later in
        // updateTimeLabels, updateLabelsFromSetting and the time dialog.
        summaryButton.setText( ((Button)timeButtons.get(0)).getText());
        for( int i=0; i < timeButtons.size(); ++i ) {
            ((Button)timeButtons.get(i)).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Recorded before showDialog, because onPrepareDialog and the list click both
                    // act on selectedButton.
                    selectedButton = (Button)v;
                    showDialog( 0 );
                }
            });
        }

        Button okButton = (Button)findViewById(ViewIds.okButton);
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // collectSlotPrices returns an empty string on success, so only that case sends.
                String message = collectSlotPrices();
                if( message.equals( ErrorCodes.EMPTY_VALUE )) {
                    showMessage( getSelf().getString( StringIds.errEmptyPrice ));
                    if( Logger.errorEnabled )
                        Logger.error( getClass(), getString( StringIds.errEmptyPrice ));
                } else if( message.equals( ErrorCodes.INVALID_VALUE )) {
                    showMessage( getSelf().getString( StringIds.errInvalidPrice ));
                    if( Logger.errorEnabled )
                        Logger.error( getClass(), getString( StringIds.errInvalidPrice ));
                } else {
                    sendBillSetting();
                }
            }
        });
        Button cancelButton = (Button)findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        });
    }

    @Override
    public Dialog onCreateDialog( int id, Bundle args ) {
        if( isRedirected() )
            return null;
        switch( id ) {
            case 0: {
                final AlertDialog dialog = new AlertDialog.Builder( this, AlertDialog.THEME_HOLO_LIGHT ).create();
                dialog.setCanceledOnTouchOutside( false );
                LinearLayout layout = (LinearLayout)getLayoutInflater().inflate( LayoutIds.dialogTimeSelect, null );
                dialog.setView( layout );
                Button button = (Button)layout.findViewById(ViewIds.dialogCloseButton);
                button.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick( View view ) {
                            dialog.dismiss();
                    }
                });
                ListView listView = (ListView)layout.findViewById(ViewIds.timeListView);
                listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick( AdapterView parent, View v, int position, long id ) {
                        // Moves the slot's price from its old hour to the chosen hour, so the
                        // slotPrices keys keep matching the button labels. Example: setting the
                        // button at 10 with price 30 to 12 removes key 10 and adds 12: 30. The old
                        // hour must be a key, or unboxing the null price throws.
                        String timeStamp = (String)parent.getItemAtPosition(position);
                        Integer hour = Integer.valueOf( selectedButton.getText().toString().split(":")[0] );    // 変更前の時刻
                        selectedButton.setText(timeStamp);
                        if(timeButtons.get(0).equals(selectedButton)) {
                            summaryButton.setText(timeStamp);
                        }
                        double price = (Double)slotPrices.get(hour);
                        slotPrices.remove( hour );  // 既存の値を破棄
                        hour = Integer.valueOf( timeStamp.split(":")[0] );
                        slotPrices.put( hour, price );
                        dialog.dismiss();
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog( id, args );
        }
    }
    
    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        if( isRedirected() )
            return;
        fetchUnitPrices();
    }
    
    @Override
    protected void onPrepareDialog( int id, Dialog dialog, Bundle args ) {
        if( isRedirected() )
            return;
        switch( id ) {
            case 0:
                // Offers only hours strictly between the previous and next buttons' hours, with
                // the first and last buttons as neighbours, so slots cannot cross each other. With
                // buttons at 7, 10, 17 and 23, choosing 10 offers 8 to 16.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1 );
                String[] values = selectedButton.getText().toString().split(":");
                int pix = indexOfButton( selectedButton );
                int prevIndex = (pix == 0) ? timeButtons.size()-1 : pix-1;
                int nextIndex = (pix == (timeButtons.size()-1)) ? 0 : pix+1;
                int from = Integer.valueOf( values[0] );
                int prev = Integer.valueOf( ((Button)timeButtons.get(prevIndex)).getText().toString().split(":")[0] );
                int next = Integer.valueOf( ((Button)timeButtons.get(nextIndex)).getText().toString().split(":")[0] );
                if(( prev <= from ) && ( next >= from )) {
                    for( int i=prev; i < next; ++i ) {
                        if(( i != prev ) && ( i != next ))
                            adapter.add(String.valueOf(i)+getString(StringIds.hourSuffix));
                    }
                } else {
                    // The range wraps past midnight when the selected hour is not between its
                    // neighbours. With buttons at 7, 10, 17 and 23: for 7 the neighbours are 23
                    // and 10, giving 0 to 9; for 23 they are 17 and 7, giving 18 to 23 and then 0
                    // to 6.
                    for( int i=prev; i < 24; ++i ) {
                        if(( i != prev ) && ( i != next ))
                            adapter.add(String.valueOf(i)+getString(StringIds.hourSuffix));
                    }
                    for( int i=0; i < next; ++i ) {
                        if(( i != prev ) && ( i != next ))
                            adapter.add(String.valueOf(i)+getString(StringIds.hourSuffix));
                    }
                }
                ((ListView)dialog.findViewById(ViewIds.timeListView)).setAdapter( adapter );
                break;

            default:
                super.onPrepareDialog( id, dialog, args );
                break;
        }
    }
    

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        if( Logger.debugEnabled )
            Logger.debug( getClass(), ">> onRestoreInstanceState <<" );
        // The selected slot is restored before super, which rebuilds the open time dialog.
        int selectedIndex = savedInstanceState.getInt( "SELECTED_BUTTON", -1 );
        // An index of -1, saved when no button was selected, leaves selectedButton null.
        if(( selectedIndex >= 0 ) && ( selectedIndex < timeButtons.size()))
            selectedButton = (Button)timeButtons.get( selectedIndex );
        super.onRestoreInstanceState( savedInstanceState );
        appliance = (Appliance)savedInstanceState.getParcelable( "APPLIANCE" );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        if( Logger.debugEnabled )
            Logger.debug( getClass(), ">> onSaveInstanceState <<" );
        super.onSaveInstanceState( outState );
        outState.putParcelable( "APPLIANCE", appliance );
        // Saves the selected button by its position, since the view objects are new after
        // recreation; the position is -1 when no button is selected.
        outState.putInt( "SELECTED_BUTTON", indexOfButton( selectedButton ));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow is handled as a back press.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
