/*
 * Shows a filterable list of notifications for the account held in AppModel, with a banner ad
 * below it. A spinner chooses the source: position 0 fetches all terminal messages, position 1
 * fetches service announcements, and each later position fetches messages for one ready appliance.
 * Choosing a position clears the list and calls requestNotifications, which locks the spinner
 * until a reply arrives. Replies come back through onComplete or onError3; the received handlers
 * parse the JSON, advance the stored read dates and post the list update through the Handler
 * created in onCreate. Tapping a row, or one of its up to two buttons, attaches a
 * NotificationMessage to the item's action and passes both to handleNotificationAction, which
 * navigates or runs the command.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.enquete.EnqueteWebViewActivity;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;
import jp.co.welrirel.hms.smartlink.notification.NotificationCommandExecutor;

import notification.NotificationItemImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

/**
 * NotificationList画面のActivityクラスです。
 *
 */
public class NotificationListActivity extends BaseActivity implements SmartLinkClient.ApiCallback
{
    /**
     * Filter spinner; made unclickable while a request is pending and clickable again when its
     * reply or error is handled on the handler's thread.
     */
    private AppCompatSpinner filterSpinner = null;
    /**
     * Adapter built on the same list object as notifications, so every change to that list must be
     * followed by notifyDataSetChanged.
     */
    private NotificationAdapter adapter;
    private ListView listView = null;
    /**
     * Shown when a reply has no entries or a request fails.
     */
    private TextView emptyView = null;
    /**
     * Rows currently shown; created once in onCreate and only changed in place with clear and
     * addAll, never reassigned, because the adapter keeps this exact reference.
     */
    private java.util.ArrayList notifications;
    /**
     * Ready appliances in spinner order; entry k backs spinner position k + 2.
     */
    private java.util.ArrayList appliances;
    /**
     * Spinner item id of the current filter; with ArrayAdapter the id equals the position, so 0
     * means all messages, 1 announcements, and 2 or more an appliance.
     */
    private long selectedFilter = 0;
    /**
     * Terminal id set in requestNotifications; it is sent with requests and keys the stored read
     * dates in updateReadDate, so it must be set before a reply is parsed.
     */
    private int applianceType;
    /**
     * Appliance id from the launching Intent, used to preselect a spinner entry;
     * requestNotifications overwrites it with the id of the appliance it queries.
     */
    private int applianceId = 0;
    /**
     * Created in onCreate on the thread running it, so posted Runnables touch views on that thread
     * whichever thread delivers an API callback.
     */
    private Handler handler = null;
    /**
     * Banner ad; stays null when onCreate returns early after a redirect, which is why the
     * lifecycle methods check it before use.
     */
    private com.google.android.gms.ads.admanager.AdManagerAdView adView;

    /**
     * コンストラクタです。
     *
     */
    public NotificationListActivity()
    {
    }

    /**
     * お知らせ一覧画面のIntent生成メソッドです。
     * @param intent Intent
     * @param applianceId 初期選択する家電のID
     * @return Intent
     */
    public static android.content.Intent newIntent(android.content.Intent intent, int applianceId) {
        // Writes the action and the appliance id extra into the given Intent and returns that same
        // object; onCreate reads the extra back, using 0 when it is absent.
        intent.setAction("jp.co.welrirel.hms.smartlink.NOTIFICATION_LIST");
        intent.putExtra("notification_list_appliance_id", applianceId);
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When BaseActivity reports a redirect, setup stops here and handler, views and adView
        // stay unset.
        if (isRedirected()) {
            return;
        }

        handler = new Handler();

    	int selectedIndex = 0;

        setContentView(LayoutIds2.activityNotificationList);

        // The extra is read only on a fresh start; after recreation the new instance keeps the
        // field default of 0.
        if (savedInstanceState == null)
        {
            applianceId = getIntent().getIntExtra("notification_list_appliance_id", 0);
        }

        androidx.appcompat.widget.Toolbar toolBar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolBar);

        if (getSupportActionBar() != null) {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 家電スピナーを設定
        java.util.List deviceList = AppModel.getInstance().getRegisteredDevices();

        // 機器一覧からREADYの家電だけを抜き出す
        appliances = new java.util.ArrayList();
        // Keeps only appliances whose isReady is true, so spinner positions follow this filtered
        // list rather than the registered device list.
        for (int i = 0; i < deviceList.size(); i++) {
            Appliance appliance = (Appliance)deviceList.get(i);
            if (appliance.isReady()) {
                appliances.add(appliance);
            }
        }

        // Two fixed entries precede the appliances. Example: with three ready appliances the array
        // has five items, and indices 2 to 4 belong to the appliances.
        String[] items = new String[appliances.size() + 2];
        int itemIndex = 0;
        items[itemIndex] = "すべてのお知らせ";
        items[++itemIndex] = getString(StringIds2.announcementsFilterLabel);
        ++itemIndex;

        // 家電ごとの項目を作成し、指定された家電を初期選択にする
        for (int i = 0; i < appliances.size(); i++) {
            Appliance appliance = (Appliance)appliances.get(i);

            // Preselects the appliance whose stored id equals the requested one; if none match,
            // selectedIndex stays 0, the all-messages entry, and if several match the last one
            // wins.
            if (PrefStore.getApplianceId(this, appliance.index) == applianceId) {
            	selectedIndex = itemIndex;
            }

            String name = appliance.unit;
            items[itemIndex] = name + "からのお知らせ";
            itemIndex++;
        }

        for (int i = 0; i < items.length; ++i)
        {
            Logger.debug(getClass(), "spinner:"+items[i]);
        }

        filterSpinner = findViewById(ViewIds.notificationSpinner);
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, LayoutIds2.spinnerItem, items);
        spinnerAdapter.setDropDownViewResource(LayoutIds2.spinnerDropdownItem);
        filterSpinner.setAdapter(spinnerAdapter);
        // No request is made directly in onCreate; the first request comes from the selection
        // listener below when the spinner reports this initial selection.
        filterSpinner.setSelection(selectedIndex);

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView parent, View v, final int position, final long id)
            {
            	// ArrayAdapter passes the position as the id, so requestNotifications can use this
            	// value as the spinner index.
            	selectedFilter = id;

                // データをクリア
                notifications.clear();
            	// The refresh is posted so the emptied list is drawn before the reply arrives;
            	// notifications and adapter are assigned further down in onCreate and must exist
            	// when this listener runs.
            	handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	adapter.notifyDataSetChanged();
                    }
                });

                requestNotifications();
            }

            public void onNothingSelected(AdapterView parent)
            {
                // Only a toast is shown when the selection disappears; no request is made and the
                // list is left as it is.
                Toast.makeText(getApplicationContext(), "nothing", Toast.LENGTH_SHORT).show();
            }
        });

        listView = (ListView)findViewById(ViewIds.notificationListView);
        notifications = new java.util.ArrayList();
        // The adapter receives this same list instance, which is what lets the reply handlers
        // update the rows through clear and addAll.
        adapter = new NotificationAdapter(notifications, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A row tap acts only when the item has an action list and a primary action from
                // getAction; otherwise the tap is ignored.
                final NotificationItemImpl item = (NotificationItemImpl) notifications.get(position);
                if (item.getActions() == null) {
                    return;
                }

                NotificationAction action = item.getAction();
                if (action == null) {
                    return;
                }

                int mode = item.getMode();
                NotificationAction.NotificationMessage message = new NotificationAction.NotificationMessage();
                message.setMessageType(item.getMessageType());
                // The tap tag distinguishes a row tap from the button1 and button2 taps set in the
                // adapter; the message is stored on the action so handleNotificationAction can
                // read it back.
                message.setSelected("tap");
                action.setMessage(message);

                handleNotificationAction(item, action);
            }
        });

        emptyView = (TextView)findViewById(ViewIds.notificationEmptyText);

        // 広告
        adView = findViewById(ViewIds.adView);

        // The ad is requested once per onCreate; the listener only logs ad events and changes no
        // layout.
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (Logger.debugEnabled) Logger.debug(NotificationListActivity.this.getClass(), ">> onAdClosed <<");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (Logger.debugEnabled) Logger.debug(NotificationListActivity.this.getClass(), ">> onAdFailedToLoad <<");
            }

            @Override
            public void onAdClicked() {
                if (Logger.debugEnabled) Logger.debug(NotificationListActivity.this.getClass(), ">> onAdClicked <<");
            }

            @Override
            public void onAdLoaded() {
                if (Logger.debugEnabled) Logger.debug(NotificationListActivity.this.getClass(), ">> onAdLoaded <<");
            }

            @Override
            public void onAdOpened() {
                if (Logger.debugEnabled) Logger.debug(NotificationListActivity.this.getClass(), ">> onAdOpened <<");
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow opens the appliance list, the same target as onBackPressed, instead
        // of returning to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            ScreenNavigator.getInstance().openApplianceListMode2(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders one notification per row from the shared list; rows may be recycled, so every field,
     * including button visibility and listeners, is set again for each position.
     */
    public class NotificationAdapter extends ArrayAdapter
    {
        /**
         * Same list object as the activity's notifications, so getCount and getView always reflect
         * its current contents.
         */
        ArrayList items = null;

        Context context;
        LayoutInflater inflater = null;

        public NotificationItemImpl getItem(int i)
        {
            // Returns the typed item read from the shared list.
            return (NotificationItemImpl)items.get(i);
        }

        public NotificationAdapter(ArrayList items, Context context)
        {
            super(context, LayoutIds2.notificationListItem, items);
            this.items = items;
            this.context = context;
        }

        public int getCount()
        {
            return items.size();
        }

        public long getItemId(int position)
        {
            // Uses each item's own id rather than the row position.
            return ((NotificationItemImpl) items.get(position)).getItemId();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            Logger.debug(getClass(), String.format("getView:" + position));

            LayoutInflater inflater = LayoutInflater.from(context);

            // A new row is inflated only when the ListView offers no view to reuse.
            if (convertView == null)
            {
                convertView = inflater.inflate(LayoutIds2.notificationListItem, parent, false);
            }

            // Title
            TextView tv = (TextView)convertView.findViewById(ViewIds.notificationTitle);
            tv.setText(((NotificationItemImpl)items.get(position)).getTitle());

            // Date
            Date date = NotificationItemImpl.parseDate(((NotificationItemImpl)items.get(position)).getDate());
            // The stored date string is parsed by NotificationItemImpl.parseDate and shown as
            // year/month/day hour:minute in the device's default time zone.
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTime(date);
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            tv = (TextView)convertView.findViewById(ViewIds.notificationDate);
            tv.setText(format.format(cal.getTime()));

            // Text
            tv = (TextView)convertView.findViewById(ViewIds.notificationText);
            tv.setText(((NotificationItemImpl)items.get(position)).getText());

            // Image
            ImageView iv = (ImageView)convertView.findViewById(ViewIds.notificationIcon);
            iv.setImageResource(getIconResource(((NotificationItemImpl)items.get(position)).getImageType()));

            // Subtitle
            tv = (TextView)convertView.findViewById(ViewIds.notificationSubtitle);
            tv.setText(((NotificationItemImpl)items.get(position)).getSubtitle());

            // Button
            Button btn1 = (Button)convertView.findViewById(ViewIds.notificationButton1);
            Button btn2 = (Button)convertView.findViewById(ViewIds.notificationButton2);
            // Both buttons are hidden first because a recycled row may still show the buttons of
            // the item it displayed before.
            btn1.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            NotificationItemImpl item = (NotificationItemImpl)items.get(position);
            List actions = item.getActions();
            if (actions != null) {
                // Only the first two actions can get a button: index 0 fills button1, index 1
                // fills button2, and later actions are ignored. An action flagged by
                // isIncompleteCheck leaves its button hidden, so when only the first action is
                // flagged the row shows button2 alone.
                for (int i = 0; i < actions.size(); i++) {
                    final NotificationAction action = (NotificationAction) actions.get(i);

                    if (!action.isIncompleteCheck()) {
                        if (i == 0) {
                            btn1.setVisibility(View.VISIBLE);
                            btn1.setText(action.getLabel());
                            // Replaces any listener left from the row's previous item; the click
                            // uses this row's item and action and tags the message as button1.
                            btn1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NotificationAction.NotificationMessage message = new NotificationAction.NotificationMessage();
                                    message.setMessageType(item.getMessageType());
                                    message.setSelected("button1");
                                    action.setMessage(message);

                                    handleNotificationAction(item, action);
                                }
                            });
                        } else if (i == 1) {
                            btn2.setVisibility(View.VISIBLE);
                            btn2.setText(action.getLabel());
                            // Same as button1 but tags the message as button2.
                            btn2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NotificationAction.NotificationMessage message = new NotificationAction.NotificationMessage();
                                    message.setMessageType(item.getMessageType());
                                    message.setSelected("button2");
                                    action.setMessage(message);

                                    handleNotificationAction(item, action);
                                }
                            });
                        }
                    }
                }
            }

            return convertView;
        }

        private int getIconResource(String type)
        {
    		// Maps the type string to an icon. Example: "101" gives iconType101, while an unlisted
    		// value such as "3" falls back to iconType1. The type must not be null, since equals
    		// is called on it.
    		if (type.equals("1"))
    		{
    			return ImageIds.iconType1;
    		}
    		else if (type.equals("2"))
    		{
        		return ImageIds.iconType2;
    		}
    		else if (type.equals("100"))
    		{
        		return ImageIds.iconType100;
    		}
    		else if (type.equals("101"))
    		{
        		return ImageIds.iconType101;
    		}
    		else if (type.equals("103"))
    		{
        		return ImageIds.iconType103;
    		}

            // 未定義
    		return ImageIds.iconType1;
       	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onSaveInstanceState <<");

        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onRestoreInstanceState <<");

       super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy()
    {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onDestroy <<");

    	super.onDestroy();
        // Releases the ad view after the base teardown.
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume()
    {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onResume <<");

        super.onResume();
        if (adView != null) {
            // Keeps the ad view's lifecycle in step with the activity's resume.
            adView.resume();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause()
    {
        if (Logger.debugEnabled) Logger.debug(getClass(), ">> onPause <<");

        super.onPause();
        if (adView != null) {
            // Keeps the ad view's lifecycle in step with the activity's pause.
            adView.pause();
        }
    }

    /**
     * エラーメッセージを閉じた後に呼ばれます。
     */
    protected void onDataRefresh() {
        // Do nothing.
    }

    /**
     * リクエストエラー時のメッセージを表示します。
     * @param command コマンド
     * @param code エラーコード
     * @param res レスポンス
     */
    protected void onRequestError(String command, int code, String res) {
	    // Picks the message by command: "messages" uses the appliance-message error, while
	    // "announcements" and "all_messages" share the announcement error; any other command
	    // leaves s as initialized here.
	    String s = "";
        if (command.compareTo("messages") == 0) {
            s = getString(StringIds2.messagesLoadError);
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.messagesLoadError));

        } else
        if (command.compareTo("announcements") == 0) {
            s = getString(StringIds2.announcementsLoadError);
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.announcementsLoadError));

        } else
        if (command.compareTo("all_messages") == 0) {
            s = getString(StringIds2.announcementsLoadError);
            if (Logger.errorEnabled) Logger.error(getClass(), getString(StringIds2.announcementsLoadError));
        }

        // After the user dismisses the dialog, onDataRefresh runs; in this class it does nothing.
        showMessage(s, new MessageCallback()
        {
            @Override
            public void onDismissed(int arg)
            {
                onDataRefresh();
            }
        });

        // Closes any progress display whether or not the command was recognized.
        dismissProgress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError3(final String command, final int code, final String res) {
		if (Logger.errorEnabled) Logger.error(getClass(), String.format("%d:%s", code, res));
        // View changes are posted to run on onCreate's thread: the spinner is unlocked, the empty
        // text shown and the ad hidden, then the error message is shown. The list is not cleared
        // here; for requests started by the spinner, its listener already cleared it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                filterSpinner.setClickable(true);
                emptyView.setVisibility(View.VISIBLE);
                // Nothing in this class makes the ad visible again, so it stays hidden for the
                // rest of this activity.
                findViewById(ViewIds.adView).setVisibility(View.GONE);

                onRequestError(command, code, res);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComplete(String command, JSONObject res) {
        if (Logger.debugEnabled) Logger.debug(getClass(), String.format("OnComplete"));

        // Routes a successful reply by command name; "appevents" only closes the progress and
        // shows a toast, and unknown commands are ignored.
        if (command.compareTo("messages") == 0) {
            onApplianceMessagesReceived(res);
        } else
        if (command.compareTo("announcements") == 0) {
            onAnnouncementsReceived(res);
        } else
        if (command.compareTo("appevents") == 0) {
            dismissProgress();
            showErrorToast();
        } else
        if (command.compareTo("all_messages") == 0) {
            onAllMessagesReceived(res);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back opens the appliance list instead of finishing to the previous screen.
        ScreenNavigator.getInstance().openApplianceListMode2(this);
    }

    /**
     * すべてのお知らせを受信します。
     * @param res レスポンス
     */
    private void onAllMessagesReceived(JSONObject res) {
		if (Logger.debugEnabled) Logger.debug(getClass(), "completeGetAllMessage json:" + res.toString());

        try {
            JSONArray messages = res.getJSONArray("messages");
            final ArrayList received = new ArrayList();

            if (messages.length() > 0) {
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject jsonObj = messages.getJSONObject(i);
                    NotificationItemImpl item = new NotificationItemImpl(jsonObj);
                    received.add(item);
                    // Each item's date may advance the stored read date for its appliance; this
                    // runs on the callback's thread before the UI update is posted.
                    updateReadDate(item.getApplianceId(), item.getDate());

                    // The check runs after the item is added, so at most 101 items are kept: from
                    // 150 messages, indices 0 to 100 are added and then the loop stops.
                    if (i >= 100) {
                        break;
                    }
                }

                // The parsed items are swapped in only inside the posted Runnable, so
                // notifications changes on the handler's thread; the spinner is unlocked in the
                // same step.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifications.clear();
                        notifications.addAll(received);
                        filterSpinner.setClickable(true);
                        if (notifications.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                // An empty array still posts an update, which clears the list, unlocks the spinner
                // and shows the empty text.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifications.clear();
                        filterSpinner.setClickable(true);
                        emptyView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (JSONException e) {
            // On a parse error nothing is posted. The spinner stays unclickable as
            // requestNotifications left it, and the list keeps what it showed.
            e.printStackTrace();
        }
    }

    /**
     * 家電からのお知らせを受信します。
     * @param res レスポンス
     */
    private void onApplianceMessagesReceived(JSONObject res) {
        if (Logger.debugEnabled) Logger.debug(getClass(), "completeGetApplianceMessage json:" + res.toString());

        try {
            JSONArray messages = res.getJSONArray("messages");
            final ArrayList received = new ArrayList();

            if (messages.length() > 0) {
                for (int i = 0; i < messages.length(); i++) {
                    final JSONObject jsonObj = messages.getJSONObject(i);
                    NotificationItemImpl item = new NotificationItemImpl(jsonObj);
                    received.add(item);

                    // Items with appliance id 0 leave read dates alone here, unlike the
                    // all-messages handler, which updates them for every item.
                    if (item.getApplianceId()!=0) {
                        updateReadDate(item.getApplianceId(), item.getDate());
                    }

                    // Same cap as for all messages: at most 101 items, indices 0 to 100.
                    if (i >= 100) {
                        break;
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifications.clear();
                        notifications.addAll(received);
                        filterSpinner.setClickable(true);
                        if (notifications.size() == 0) {
                            // データなし
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifications.clear();
                        filterSpinner.setClickable(true);
                        emptyView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (org.json.JSONException e) {
            // A bad entry anywhere discards every entry parsed before it, since received is posted
            // only after the loop completes.
            e.printStackTrace();
        }
    }

    /**
     * お知らせを受信します。
     * @param res レスポンス
     */
    private void onAnnouncementsReceived(JSONObject res) {
        if (Logger.debugEnabled) Logger.debug(getClass(), String.format("completeGetServiceNotification json:" + res.toString()));

        try {
            JSONArray announcements = res.getJSONArray("announcements");
            final ArrayList received = new ArrayList();

            if (announcements.length() > 0) {
                // お知らせが受信できた
                for (int i = 0; i < announcements.length(); i++) {
                    JSONObject jsonObj = announcements.getJSONObject(i);

                    // spremote のエントリのみ取得
                    String tmp = jsonObj.getString("application");
                    // Only entries whose application field is spremote contribute; a missing
                    // application or contents key raises JSONException and drops the whole reply.
                    if (tmp.equals("spremote")) {
                        JSONArray contents = jsonObj.getJSONArray("contents");
                        if (contents.length() > 0) {
                            for (int j = 0; j < contents.length(); j++) {
                                JSONObject jsonObj2 = contents.getJSONObject(j);
                                NotificationItemImpl item = new NotificationItemImpl(jsonObj2);
                                received.add(item);
                                // Announcements record their read date under appliance id 0.
                                updateReadDate(0, item.getDate());

                                // The cap applies per entry: each matching entry adds at most 51
                                // contents, indices 0 to 50, with no limit on the total across
                                // entries.
                                if (j >= 50) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // Posted even when no entry matched; the list is then cleared and the empty text
                // shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifications.clear();
                        notifications.addAll(received);
                        filterSpinner.setClickable(true);

                        if (notifications.size() == 0) {
                            // データなし
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }

                        adapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                // お知らせがなかった
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifications.clear();
                        filterSpinner.setClickable(true);

                        emptyView.setVisibility(View.VISIBLE);

                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * お知らせをリクエストします。
     */
    private void requestNotifications()
    {
    	AppModel appModel = AppModel.getInstance();
    	// The terminal id is looked up from the account serial and kept in the field, so
    	// updateReadDate uses the same key when the reply arrives.
    	applianceType = PrefStore.getTerminalId(this, appModel.getAccountInfo().getSerial());

        // Each branch that sends a request locks the spinner first; the reply or error handler
        // unlocks it.
        if (selectedFilter == 0) {
            // すべてのお知らせ
            filterSpinner.setClickable(false);
            appModel.getServiceHelper().getAllTerminalMessages (appModel.getAccountInfo().getAddress(), String.valueOf(applianceType), NotificationListActivity.this);
        } else
        if (selectedFilter == 1) {
            // お知らせ(announcements)
            filterSpinner.setClickable(false);
            appModel.getServiceHelper().getAnnouncements(appModel.getAccountInfo().getAddress(), NotificationListActivity.this);
        } else
        if (selectedFilter > 1) {
            // 家電からのお知らせ
            Appliance appliance = (Appliance)appliances.get((int)selectedFilter - 2);

            int deviceId = appliance.index;
            Logger.debug(getClass(), "deviceId:" + deviceId);

            applianceId = PrefStore.getApplianceId(this, deviceId);
            Logger.debug(getClass(), "applianceId:" + applianceId);

            // With no stored id for that appliance nothing is requested; the spinner stays
            // clickable, the list stays empty after the listener cleared it, and the empty text is
            // not updated.
            if (applianceId != 0) {
                filterSpinner.setClickable(false);
                appModel.getServiceHelper().getApplianceMessages(appModel.getAccountInfo().getAddress(), String.valueOf(applianceType), String.valueOf(applianceId), NotificationListActivity.this);
            }
        }
    }

    /**
     * 保存済みの既読日時より新しい場合に既読日時を更新します。
     */
    private void updateReadDate(int applianceId, String date) {
        // Compares the stored read date for this terminal and appliance with the item's date and
        // saves the item's date only when it is later, so the stored value never moves back.
        // Example: for three items that are older, newer and older again than the stored date,
        // only the middle one is saved.
        Date readDate = NotificationItemImpl.parseDate(PrefStore.getReadDate(this, applianceType, applianceId));
        Calendar c1 = Calendar.getInstance();
        c1.setTime(readDate);
        Date d = NotificationItemImpl.parseDate(date);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d);
        if (c2.compareTo(c1) > 0) {
            PrefStore.saveReadDate(this, applianceType, applianceId, date);
        }
    }

    /**
     * トーストを表示します。
     */
    private void showErrorToast() {
        // Posted so the toast is created on onCreate's thread; it is long and centered on screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(NotificationListActivity.this.getSelf(), getText(StringIds2.appEventsToastMessage), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * 通知関連処理を行います。
     * @param item NotificationItemImpl
     * @param action NotificationAction
     */
    public void handleNotificationAction(NotificationItemImpl item, final NotificationAction action) {
        String cmd = action.getCmd();
        // An action without a command is ignored.
        if (cmd == null) {
            return;
        }

        int applianceId = item.getApplianceId();
        // The item's box id is passed to the executor as the message id.
        String messageId = item.getBoxId();
        NotificationAction.NotificationParams params = action.getParams();
        int mode = item.getMode();
        // Reads the message the caller set on the action just before, which records whether a row
        // tap or a button triggered it.
        NotificationAction.NotificationMessage message = action.getMessage();

        // The executor is built for every command from the item's appliance id, box id and mode
        // and the action's params and message, with this activity passed in two places.
        NotificationCommandExecutor executor = new NotificationCommandExecutor(this, cmd, applianceId, messageId, params, mode, message, this);

        if (NotificationCommandExecutor.isTransitionCommand(cmd)) {
            // trans_enquete opens the survey web view on top of this screen with the appliance id
            // and the params map; other transition commands let the executor open its screen and
            // then finish this activity.
            if (cmd.equals("trans_enquete")) {
                Intent intent = new android.content.Intent(this, EnqueteWebViewActivity.class);
                EnqueteWebViewActivity.createIntent(intent, applianceId, params.getMap());
                startActivity(intent);
            }
            else {
                executor.openTransitionScreen(this);
                finish();
            }
        } else if (NotificationCommandExecutor.isControlCommand(cmd)) {
            // Control commands are run by the executor without any progress display here.
            executor.executeModeAndLog();
        } else if (NotificationCommandExecutor.isSetMildCommand(cmd)) {
            // A progress message is shown only for the exact command set_mild; other commands of
            // this group are sent without it.
            if (cmd.equals("set_mild")) {
                showProgress(getString(StringIds2.setMildProgressMessage));
            }

            executor.executeSendLoose();
        } else if (NotificationCommandExecutor.isEventCommand(cmd)) {
            // The same set_mild check is applied for event commands before executeEvent.
            if (cmd.equals("set_mild")) {
                showProgress(getString(StringIds2.setMildProgressMessage));
            }

            executor.executeEvent();
        } else if (cmd.equals("nop")) {
            // A command in none of these groups and not nop runs nothing, although the executor
            // was already built.
            executor.executeNop();
        }
    }
}
