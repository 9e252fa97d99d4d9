/*
 * Loads the terminal's boxes, turns each box's devices into Appliance objects and shows the valid
 * ones as appliance cards, inside one room card per room name. dispatchMoveType or the reload menu
 * calls fetchBoxInfo. Its reply is posted to the main thread as processBoxInfo, which rebuilds the
 * cards and then sends one status request per card. Each StatusCallback posts showStatus, which
 * finds its card through applianceViews, roomViews and powerCodes; these maps are keyed by
 * appliance key and refilled on every rebuild. Power-off sends a control request and then rereads
 * that appliance's status.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import aircon.frame.CommandBuilder;

import app.sytalin.BoxId;
import app.sytalin.BoxStatus;
import app.sytalin.DeviceControlApi;
import app.sytalin.DeviceInfo;
import app.sytalin.HttpApiClient;
import app.sytalin.SettingApi;
import app.ui.binding.ApplianceHeaderBinding;
import app.ui.binding.BindingBase;
import app.ui.binding.NavigationListItemBinding;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.MenuIds;
import smartlink.ViewIds;
import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;

/**
 * 機器一覧画面（ホーム画面）
 * Shows the appliances paired with this terminal as cards grouped by room. The box list comes from
 * setting/boxInfo; each card then asks control/deviceStatus for power state, room temperature and
 * humidity. A card tap opens the appliance's control screen, the power button turns the appliance
 * off after a confirmation, and the drawer opens the other screens. Server callbacks reach the main
 * thread through handler.
 */
public class ApplianceListActivity extends BaseActivity implements HttpApiClient.ResponseCallback {

    /**
     * Shown as the list mode; ScreenNavigator always opens the list with 1.
     */
    public int listMode = 1;
    /**
     * 0 closes the screen, 2 loads the box list and 3 leaves for the terms screen.
     */
    protected int moveType = 2;
    /**
     * Created in onCreate on the main thread; every server callback hands its view work to the
     * main thread through it.
     */
    private Handler handler = null;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Hidden while no card is shown, visible otherwise.
     */
    LinearLayout bottomBar;
    /**
     * Held only by onComplete, around posting the box-info work.
     */
    private final Object lock = new Object();
    /** Valid appliances in list order, as shown. */
    private List<Appliance> applianceList = new ArrayList<Appliance>();
    /** Card of each appliance, by key. */
    private final Map<String, View> applianceViews = new HashMap<String, View>();
    /** Room card of each appliance, by key. */
    private final Map<String, View> roomViews = new HashMap<String, View>();
    /** Last power code ("30" on, "31" off) of each appliance, by key. */
    private final Map<String, String> powerCodes = new HashMap<String, String>();

    // 通知・スキームから渡された値
    private boolean launchFromNotif = false;
    /**
     * Compared with PrefStore.getApplianceId of each appliance's index to find the notified
     * appliance.
     */
    private int applianceIdFromNotif = 0;
    /**
     * The notification-list and home values are handled by openNotificationTarget itself; any
     * other non-empty value is passed on to the control screen.
     */
    private String toActivityFromNotif;
    /**
     * Forwarded unchanged to the control screen when a notification opens an appliance.
     */
    private NotificationAction.NotificationParams notificationParams;
    private int notificationLog = 0;
    private String notificationType;
    private String notificationSelectedArea;
    /**
     * Holds the scheme extra only when it is a Map; any other type becomes null.
     */
    private Map schemeParams;

    // ========== ドロワーの項目 ========== //

    /**
     * One drawer row: a title and whether its status mark shows.
     */
    public static class DrawerItem {
        public String title;
        /**
         * Chooses the row layout with the status mark in getItemViewType.
         */
        public boolean statusVisible;

        DrawerItem(String title, boolean statusVisible) {
            this.title = title;
            this.statusVisible = statusVisible;
        }
    }

    /**
     * Section title of the drawer (navigation_list_title).
     */
    public static class DrawerHeaderItem extends DrawerItem {
        /**
         * Headers never show a status mark, so they always get the title layout.
         */
        public DrawerHeaderItem(String title) {
            super(title, false);
        }
    }

    /**
     * Drawer row that runs an action when tapped.
     */
    public static class DrawerActionItem extends DrawerItem {
        public Drawable icon;
        /**
         * Attached to the row either by the row's binding or, for plain rows, directly in
         * onBindViewHolder.
         */
        public View.OnClickListener onClick;

        DrawerActionItem(String title, Drawable icon, View.OnClickListener onClick, boolean statusVisible) {
            super(title, statusVisible);
            this.icon = icon;
            this.onClick = onClick;
        }
    }

    /**
     * Menu row with an icon. With statusVisible it uses the row with a status mark
     * (navigation_list_item_point), otherwise the plain row (navigation_list_item).
     */
    public static class DrawerMenuItem extends DrawerActionItem {
        /**
         * Defaults to the plain row without a status mark.
         */
        public DrawerMenuItem(String title, Drawable icon, View.OnClickListener onClick) {
            this(title, icon, onClick, false);
        }

        public DrawerMenuItem(String title, Drawable icon, View.OnClickListener onClick, boolean statusVisible) {
            super(title, icon, onClick, statusVisible);
        }
    }

    /**
     * Drawer rows in insertion order; each row is made through its layout's binding.
     */
    public static class DrawerMenuAdapter extends RecyclerView.Adapter<DrawerMenuAdapter.RowHolder> {
        private final LayoutInflater inflater;
        private final List<DrawerItem> items = new ArrayList<DrawerItem>();

        /**
         * Keeps the binding so rows can be rebound without looking their views up again.
         */
        static class RowHolder extends RecyclerView.ViewHolder {
            final ViewDataBinding binding;

            RowHolder(ViewDataBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }

        public DrawerMenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void addItem(DrawerItem item) {
            items.add(item);
            // Notifies only the new position, so rows that are already bound are not rebound.
            notifyItemInserted(items.size() - 1);
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id is the view type, so onCreateViewHolder inflates it directly.
            DrawerItem item = items.get(position);
            if (item instanceof DrawerHeaderItem) {
                return LayoutIds2.LAYOUT_NAVIGATION_LIST_TITLE;
            }
            return item.statusVisible ? LayoutIds2.LAYOUT_NAVIGATION_LIST_ITEM_POINT
                    : LayoutIds2.LAYOUT_NAVIGATION_LIST_ITEM;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is a layout id from getItemViewType, so each row kind inflates its own
            // layout. attachToParent is false because RecyclerView adds the view itself.
            ViewDataBinding binding = DataBindingUtil.inflate(inflater, viewType, parent, false);
            return new RowHolder(binding);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            DrawerItem item = items.get(position);
            ViewDataBinding binding = holder.binding;
            // Each binding class gets the item type that its cast expects: ApplianceHeaderBinding
            // takes a DrawerHeaderItem and BindingBase takes a DrawerActionItem. A binding of none
            // of the three classes is left unfilled.
            if (binding instanceof ApplianceHeaderBinding) {
                ((ApplianceHeaderBinding) binding).setAppliance((DrawerHeaderItem) item);
            } else if (binding instanceof BindingBase) {
                ((BindingBase) binding).setAppliance((DrawerActionItem) item);
            } else if (binding instanceof NavigationListItemBinding) {
                // The plain row has no bound variable; its views are filled here.
                NavigationListItemBinding row = (NavigationListItemBinding) binding;
                DrawerActionItem action = (DrawerActionItem) item;
                row.iconView.setImageDrawable(action.icon);
                row.titleView.setText(action.title);
                row.getRoot().setOnClickListener(action.onClick);
            }
            // Applies the pending variable changes now, so a recycled row shows its new item
            // before it is drawn.
            binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    // ========== 画面遷移パラメータ ========== //

    /**
     * Writes the list mode and move type that the appliance list reads.
     */
    public static Intent buildListIntent(Intent intent, int listMode, int moveType) {
        // These keys are the ones that readExtras and the saved-state path in onCreate read back.
        intent.putExtra("modeList", listMode);
        intent.putExtra("moveType", moveType);
        return intent;
    }

    /**
     * Builds one Appliance per appliance of each box, the reverse of what pairing registers: the
     * box id is the token and the label fields go back to the Appliance fields they came from. A box
     * without appliances gives one Appliance with the token only, so its identity is missing. An
     * appliance is ready (valid) when the box is paired with this terminal (pairingFlag), and
     * registered when the box takes no more terminals (maxFlag).
     *
     * @param context context
     * @param boxes   BoxStatus list from SettingApi.parseBoxList
     * @param tokens  not read; every caller passes null
     * @return the appliances in box order
     */
    public static ArrayList<Appliance> buildApplianceList(Context context, ArrayList<BoxStatus> boxes, ArrayList tokens) {
        ArrayList<Appliance> list = new ArrayList<Appliance>();
        // A null box list gives an empty list, never null.
        if (boxes == null) {
            return list;
        }
        for (BoxStatus box : boxes) {
            // A box with no device data still yields one entry, so the box and its flags reach
            // AppModel.
            if (box.sytalinData == null || box.sytalinData.length == 0) {
                Appliance appliance = new Appliance();
                // Each appliance gets its own BoxId built from the box's id value, instead of
                // sharing the box's object.
                appliance.token = new BoxId(box.boxId.getValue());
                appliance.setReady(box.pairingFlag);
                appliance.setRegistered(box.maxFlag);
                list.add(appliance);
                continue;
            }
            for (DeviceInfo device : box.sytalinData) {
                Appliance appliance = new Appliance();
                appliance.token = new BoxId(box.boxId.getValue());
                appliance.maker = device.getMaker();
                appliance.category = device.getSeries();
                appliance.modelCode = device.getModel();
                appliance.groupId = device.getSytalinNode();
                appliance.deviceId = device.getSytalinObject();
                appliance.index = device.getDeviceId();
                // unit is the name shown on cards and in dialogs. version is the room name that
                // showApplianceList groups cards by.
                appliance.unit = device.getLabelDescription();
                appliance.version = device.getLabelUnit();
                appliance.firmware = device.getLabelExtra();
                appliance.extraInfo = device.getLabelNote();
                appliance.sortKey = device.getLabelValue();
                appliance.displayName = device.getLabelColor();
                appliance.location = device.getLabelIcon();
                // Chooses the card layout in createApplianceView; "AIR_CLEANER" selects the
                // air-cleaner card.
                appliance.applianceType = device.getLabelTitle();
                appliance.sytalinAttr = device.getSytalinAttr();
                appliance.sytalinProperty = device.getSytalinProperty();
                appliance.timestamp = device.getPropertyUpdatedCalendar();
                appliance.loadModelCode();
                appliance.loadManufactureYear();
                // Both flags come from the box, so all appliances of one box share them.
                appliance.setReady(box.pairingFlag);
                appliance.setRegistered(box.maxFlag);
                list.add(appliance);
            }
        }
        if (Logger.debugEnabled) {
            Logger.debug(ApplianceListActivity.class, "buildApplianceList boxes:" + boxes.size() + ", appliances:" + list.size());
        }
        return list;
    }

    // ========== ライフサイクル ========== //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }
        super.onCreate(savedInstanceState);
        // When isRedirected holds, nothing below is set up. onPostCreate and onResume check it
        // again so that they do not touch the unset views.
        if (isRedirected()) {
            return;
        }
        // Made before onPostCreate can start the first request, whose callbacks post through it.
        handler = new Handler();
        ScreenNavigator.getInstance().setApplianceListActivity(this);

        setContentView(LayoutIds2.activityLayout);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(StringIds2.applianceListTitle);

        drawerLayout = (DrawerLayout) findViewById(ViewIds.drawerRoot);
        // Ties the toolbar's home button to the drawer. syncState in onPostCreate then sets the
        // icon to match the drawer's restored state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, StringIds2.drawerOpen, StringIds2.drawerClose);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerList = (RecyclerView) findViewById(ViewIds.drawerList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        drawerList.setLayoutManager(layoutManager);
        DrawerMenuAdapter menuAdapter = new DrawerMenuAdapter(this);
        // Rows are added before setAdapter, so the first layout already shows all of them.
        populateDrawer(menuAdapter);
        drawerList.setAdapter(menuAdapter);

        bottomBar = (LinearLayout) findViewById(ViewIds.bottomBar);
        ((ImageButton) findViewById(ViewIds.resetButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAllPowerOff();
            }
        });
        findViewById(ViewIds.addApplianceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openApplianceAdd();
            }
        });

        if (savedInstanceState != null) {
            // After recreation the saved list mode is kept, but the move type is forced to 2. The
            // restored screen therefore reloads the list instead of repeating a close or a jump to
            // the terms screen.
            listMode = savedInstanceState.getInt("modeList", 1);
            moveType = 2;
        } else {
            // A fresh start takes the mode, move type and notification extras from the launching
            // intent.
            readExtras(getIntent());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isRedirected()) {
            return;
        }
        drawerToggle.syncState();
        // Runs after onCreate, so with the default move type 2 the first box-info request starts
        // once the views exist.
        dispatchMoveType();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onNewIntent <<");
        }
        super.onNewIntent(newIntent);
        // Keeps getIntent returning the newest intent.
        setIntent(newIntent);
        // The list is reused by CLEAR_TOP and SINGLE_TOP, so the navigator points at it again.
        ScreenNavigator.getInstance().setCurrentActivity(this);
        ScreenNavigator.getInstance().setApplianceListActivity(this);
        readExtras(newIntent);
        // The new intent's move type acts at once; for example, 2 reloads the list and 0 closes
        // it.
        dispatchMoveType();
    }

    @Override
    protected void onResume() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onResume <<");
        }
        super.onResume();
        if (!isRedirected()) {
            ScreenNavigator.getInstance().setApplianceListActivity(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("modeList", listMode);
        // Saved as well, although onCreate resets it to 2 on restore.
        state.putInt("moveType", moveType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.applianceListMenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle goes first, so the home button opens the drawer instead of being matched
        // against the menu ids below.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == ViewIds.reloadMenu) {
            // Does nothing while a load's progress dialog is showing; see fetchBoxInfo.
            fetchBoxInfo();
            return true;
        } else if (id == ViewIds.notificationMenu) {
            // Passes appliance id 0, like the drawer entry; the notification path passes the
            // notified id instead.
            ScreenNavigator.getInstance().openNotificationList(this, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only a second press leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reads the list mode, the move type and the notification and scheme extras that
     * ScreenNavigator.openApplianceList puts.
     */
    private void readExtras(Intent intent) {
        // A null intent keeps the values already held.
        if (intent == null) {
            return;
        }
        listMode = intent.getIntExtra("modeList", 1);
        // Without extras, mode 1 and move type 2 apply, so a bare intent simply loads the list.
        moveType = intent.getIntExtra("moveType", 2);
        // Every notification extra is read again, so a new intent without them clears the earlier
        // notification target.
        launchFromNotif = intent.getBooleanExtra("extra_launch_from_notif", false);
        applianceIdFromNotif = intent.getIntExtra("extra_applianceid_from_notif", 0);
        toActivityFromNotif = intent.getStringExtra("extra_to_activity_from_notif");
        notificationParams = (NotificationAction.NotificationParams) intent.getParcelableExtra("extra_notification_params");
        notificationLog = intent.getIntExtra("extra_notification_log", 0);
        notificationType = intent.getStringExtra("extra_notification_type");
        notificationSelectedArea = intent.getStringExtra("extra_notification_selected_area");
        Serializable params = intent.getSerializableExtra("extra_scheme_params");
        schemeParams = params instanceof Map ? (Map) params : null;
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "modeList:" + listMode + ", moveType:" + moveType + ", fromNotif:" + launchFromNotif
                    + ", to:" + toActivityFromNotif + ", log:" + notificationLog + ", type:" + notificationType
                    + ", area:" + notificationSelectedArea + ", scheme:" + schemeParams);
        }
    }

    /**
     * Acts on the move type just read or restored. 1, and any value other than 0, 2 and 3, leaves
     * the screen as it is without loading.
     */
    protected void dispatchMoveType() {
        switch (moveType) {
            case 0:
                finish();
                break;
            case 2:
                fetchBoxInfo();
                break;
            case 3:
                // 利用規約の同意からやり直す
                ScreenNavigator.getInstance().openUserPolicy(this, 2, null);
                // Finishing after opening the terms screen removes the list, so back cannot return
                // to an unloaded list.
                finish();
                break;
            default:
                break;
        }
    }

    // ========== 機器一覧取得 ========== //

    protected void fetchBoxInfo() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "==doGetBoxInfo==");
        }
        // A showing progress dialog means a load is already running.
        if (isProgressShowing()) {
            return;
        }
        showProgress(getString(StringIds2.msg_loading));
        // The reply arrives through onComplete or onError3, and both hand their work to the main
        // thread through handler.
        AppModel.getInstance().getSpecRepository().getBoxInfo(AppModel.getInstance().getAppInfo(), "terminal", this);
    }

    @Override
    public void onComplete(String request, final JSONObject object) {
        synchronized (lock) {
            // Only the exact box-info request name is handled; any other request name is ignored.
            if (request.compareTo("setting/boxInfo") == 0) {
                handler.post(new Runnable() {
                    public void run() {
                        // The reply object is read on the main thread after this method has
                        // returned.
                        processBoxInfo(object);
                    }
                });
            }
        }
    }

    @Override
    public void onError3(final String request, final int errorCode, final String detail) {
        if (Logger.errorEnabled) {
            Logger.error(getClass(), String.format("【ERROR】 %s %d:%s", request, errorCode, detail));
        }
        handler.post(new Runnable() {
            public void run() {
                // Every failed request dismisses the progress dialog before the message is shown,
                // the box load included.
                dismissProgress();
                showRequestError(detail);
            }
        });
    }

    private void showRequestError(String detail) {
        String message;
        if (ErrorCodes.DETAIL_CONNECTION.equals(detail)) {
            message = getString(StringIds2.error_connection);
        } else if (ErrorCodes.DETAIL_TERMS_AGREEMENT.equals(detail)) {
            message = getString(StringIds2.error_terms_agreement);
            // The flag stays set until the message is dismissed; the callback then opens the terms
            // screen and closes the list.
            pendingStateFlag = true;
        } else {
            // A null detail, as passed after parse failures, also ends here.
            message = getString(StringIds2.error_general);
        }
        showMessage(message, new BaseActivity.MessageCallback() {
            public void onDismissed(int which) {
                if (pendingStateFlag) {
                    pendingStateFlag = false;
                    ScreenNavigator.getInstance().openUserPolicy(ApplianceListActivity.this, 2, null);
                    finish();
                }
            }
        });
    }

    private void processBoxInfo(JSONObject object) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "==onGetBoxInfo==");
        }
        ArrayList<BoxStatus> boxes;
        try {
            // A malformed reply shows the general error and leaves the earlier cards as they were.
            boxes = SettingApi.parseBoxList(object);
        } catch (JSONException e) {
            e.printStackTrace();
            dismissProgress();
            showRequestError(null);
            return;
        }
        ArrayList<Appliance> appliances = buildApplianceList(this, boxes, null);
        // AppModel receives every box and every appliance, including those not valid here, while
        // the cards below show only the valid ones.
        AppModel.getInstance().setSecondaryList(boxes);
        AppModel.getInstance().setRegisteredDevices(appliances);

        applianceList = new ArrayList<Appliance>();
        for (Appliance appliance : appliances) {
            // Only appliances usable from this terminal get a card.
            if (appliance.isValid()) {
                applianceList.add(appliance);
            }
        }
        // Cards must exist before any status request goes out, because showStatus finds cards by
        // key and drops replies that have none.
        showApplianceList();
        // Progress ends before any status arrives; each card shows the loading text until its own
        // reply comes.
        dismissProgress();
        for (Appliance appliance : applianceList) {
            requestStatus(appliance);
        }
        // Runs last, so that the notified appliance can be looked up in the list just built.
        openNotificationTarget();
    }

    /**
     * A list opened from a notification goes on to the screen the notification names, once the
     * appliances are known. Only the first load does so.
     */
    private void openNotificationTarget() {
        if (!launchFromNotif) {
            return;
        }
        // Cleared first, so a later reload or a new intent without notification extras does not
        // navigate again.
        launchFromNotif = false;
        if ("extra_to_activity_notification_list".equals(toActivityFromNotif)) {
            // Opens the list for the notified id even when no card matches that id.
            ScreenNavigator.getInstance().openNotificationList(this, applianceIdFromNotif);
            return;
        }
        // An empty or missing target, or the home target, stays on the list.
        if (toActivityFromNotif == null || toActivityFromNotif.length() == 0
                || "extra_to_activity_home".equals(toActivityFromNotif)) {
            return;
        }
        // The first appliance whose stored id matches opens; with no match, nothing opens.
        for (Appliance appliance : applianceList) {
            if (PrefStore.getApplianceId(this, appliance.index) == applianceIdFromNotif) {
                ScreenNavigator.getInstance().openApplianceControl(this, appliance, true, false, true,
                        toActivityFromNotif, notificationParams);
                return;
            }
        }
    }

    // ========== 機器カード ========== //

    private void showApplianceList() {
        LinearLayout container = (LinearLayout) findViewById(ViewIds.applianceContainer);
        // Views and all three key maps are cleared together, so no key points at a removed card.
        // Until new statuses arrive, no power code is known, so the all-off action sends nothing
        // in that window.
        container.removeAllViews();
        applianceViews.clear();
        roomViews.clear();
        powerCodes.clear();

        boolean empty = applianceList.isEmpty();
        // The empty layout and the bottom bar are never visible at the same time.
        findViewById(ViewIds.emptyLayout).setVisibility(empty ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(empty ? View.GONE : View.VISIBLE);

        // One room card per place, in the order the places first appear.
        Map<String, ViewGroup> rooms = new LinkedHashMap<String, ViewGroup>();
        for (Appliance appliance : applianceList) {
            // A null room name groups under an empty name. For example, rooms A, B, A, null give
            // room A with two cards, then B, then an unnamed room.
            String place = appliance.version == null ? "" : appliance.version;
            ViewGroup roomView = rooms.get(place);
            if (roomView == null) {
                roomView = (ViewGroup) createRoomView(container, place);
                container.addView(roomView);
                rooms.put(place, roomView);
            }
            // The card is inflated against the room view but added to the room's itemContainer.
            View view = createApplianceView(roomView, appliance);
            ((ViewGroup) roomView.findViewById(ViewIds.itemContainer)).addView(view);
            // If two appliances share a key, the later card replaces the earlier one in both maps,
            // so status replies update only the later card.
            applianceViews.put(appliance.getKey(), view);
            roomViews.put(appliance.getKey(), roomView);
        }
    }

    private View createRoomView(ViewGroup parent, String place) {
        View view = getLayoutInflater().inflate(LayoutIds2.roomItemLayout, parent, false);
        ((TextView) view.findViewById(ViewIds.roomNameText)).setText(place);
        // Readings are shown once a status arrives.
        view.findViewById(ViewIds.detailLayout).setVisibility(View.GONE);
        return view;
    }

    private View createApplianceView(ViewGroup parent, Appliance appliance) {
        View view;
        // Any other type, null included, gets the air-conditioner card.
        if ("AIR_CLEANER".equals(appliance.applianceType)) {
            view = getLayoutInflater().inflate(LayoutIds2.airCleanerItemLayout, parent, false);
        } else {
            view = getLayoutInflater().inflate(LayoutIds2.airConItemLayout, parent, false);
        }
        ((TextView) view.findViewById(ViewIds.nameText)).setText(appliance.unit);
        ((TextView) view.findViewById(ViewIds.statusText)).setText(StringIds2.msg_loading);
        // The appliance is carried on the view tag, and the listener reads it back at click time.
        view.setTag(appliance);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openApplianceControl((Appliance) view.getTag());
            }
        });
        ImageButton button = (ImageButton) view.findViewById(ViewIds.powerButton);
        // Offered once the appliance reports that it is on.
        button.setVisibility(View.GONE);
        button.setTag(appliance);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPowerOff((Appliance) view.getTag());
            }
        });
        return view;
    }

    private void openApplianceControl(Appliance appliance) {
        // Blocks a second tap until this screen resumes again.
        if (isDismissing()) {
            return;
        }
        setDismissing(true);
        ScreenNavigator.getInstance().openApplianceControl(this, appliance, true, false, false, null, null);
    }

    // ========== 機器状態 ========== //

    private void requestStatus(Appliance appliance) {
        // A client per request, since a client keeps the state of its request.
        new DeviceControlApi().getStatus(appliance.token, AppModel.getInstance().getAppInfo(),
                appliance.groupId, appliance.deviceId, new StatusCallback(appliance));
    }

    /**
     * Receives the status of one appliance.
     */
    private class StatusCallback implements HttpApiClient.ResponseCallback {
        /**
         * Fixed per request, so each reply updates its own appliance even when replies interleave.
         */
        private final Appliance appliance;

        StatusCallback(Appliance appliance) {
            this.appliance = appliance;
        }

        @Override
        public void onComplete(String path, JSONObject response) {
            final DeviceControlApi.DeviceStatus status = new DeviceControlApi.DeviceStatus();
            try {
                // A reply without a deviceStatus object goes to this class's own onError3. The
                // card then reads unknown instead of showing the activity's error dialog.
                status.fromJson(response.getJSONObject("deviceStatus"));
            } catch (JSONException e) {
                e.printStackTrace();
                onError3(path, -1, ErrorCodes.UNKNOWN_ERROR);
                return;
            }
            handler.post(new Runnable() {
                public void run() {
                    // Parsing happens on the calling thread; only the view updates run on the main
                    // thread.
                    showStatus(appliance, status.statuses, status.getPropertyUpdatedTime());
                }
            });
        }

        @Override
        public void onError3(String path, int state, String code) {
            if (Logger.errorEnabled) {
                Logger.error(getClass(), "deviceStatus " + appliance.getKey() + " " + state + ":" + code);
            }
            handler.post(new Runnable() {
                public void run() {
                    // Null statuses mark the card unknown but still stamp it with the current
                    // time.
                    showStatus(appliance, null, null);
                }
            });
        }
    }

    /**
     * Fills the card with the power state and the update time, and the room card with the room
     * temperature ("BB") and humidity ("BA"). Without a status the card reads unknown.
     */
    private void showStatus(Appliance appliance, HashMap statuses, Calendar updated) {
        View view = applianceViews.get(appliance.getKey());
        View roomView = roomViews.get(appliance.getKey());
        // Replies for an appliance that has no card after the latest rebuild are dropped.
        if (view == null) {
            return;
        }
        TextView statusText = (TextView) view.findViewById(ViewIds.statusText);
        View powerButton = view.findViewById(ViewIds.powerButton);
        // Property "80" holds the power code; a missing property or value counts as unknown.
        String power = statuses == null ? null : statusValue(statuses, "80");
        if (power == null) {
            // Removing the code keeps an appliance of unknown state out of the all-off action.
            powerCodes.remove(appliance.getKey());
            statusText.setText(StringIds2.TEXT_UNKNOWN);
            powerButton.setVisibility(View.GONE);
        } else {
            powerCodes.put(appliance.getKey(), power);
            // Only "30" counts as on; any other code, such as "31", shows off and hides the power
            // button.
            boolean on = "30".equals(power);
            statusText.setText(on ? StringIds2.powerOn : StringIds2.statePowerOff);
            powerButton.setVisibility(on ? View.VISIBLE : View.GONE);
        }
        // With no update time, the clock shows when this reply was handled.
        Calendar time = updated != null ? updated : Calendar.getInstance();
        // For example, an update at 14:05 shows "14:05" followed by the suffix string.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        ((TextView) view.findViewById(ViewIds.clockText)).setText(sdf.format(time.getTime()) + getString(StringIds2.updateTimeSuffix));

        String temperature = statuses == null ? null : statusValue(statuses, "BB");
        String humidity = statuses == null ? null : statusValue(statuses, "BA");
        // The room shows the readings of whichever appliance in it last reported them. A reply
        // with neither value keeps the earlier readings, and a missing single value keeps its old
        // text.
        if (roomView != null && (temperature != null || humidity != null)) {
            TextView temperatureText = (TextView) roomView.findViewById(ViewIds.temperatureText);
            TextView humidityText = (TextView) roomView.findViewById(ViewIds.humidityText);
            if (temperature != null) {
                temperatureText.setText(getString(StringIds2.temperatureFormat, temperature));
            }
            if (humidity != null) {
                humidityText.setText(getString(StringIds2.humidityFormat, humidity));
            }
            roomView.findViewById(ViewIds.detailLayout).setVisibility(View.VISIBLE);
        }
    }

    private static String statusValue(HashMap statuses, String code) {
        // Every value in the map is cast to PropertyStatus.
        DeviceControlApi.PropertyStatus status = (DeviceControlApi.PropertyStatus) statuses.get(code);
        if (status == null || status.getValue() == null) {
            return null;
        }
        // Returns the value's code string, for example "30" for power on.
        return status.getValue().getCode();
    }

    // ========== 電源OFF ========== //

    /**
     * Asks before turning one appliance off; Cancel changes nothing.
     */
    private void confirmPowerOff(final Appliance appliance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so only its two buttons close it.
        builder.setCancelable(false);
        builder.setMessage(getString(StringIds2.confirmPowerOff, appliance.unit));
        builder.setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendPowerOff(appliance);
            }
        });
        builder.setNegativeButton(StringIds2.cancel, null);
        builder.create().show();
    }

    /**
     * Asks before turning off every appliance that reports it is on; appliances already off, or
     * with no known state, are left alone.
     */
    private void confirmAllPowerOff() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(StringIds2.confirmAllPowerOff));
        builder.setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the list and the power codes when OK is pressed, not when the dialog
                // opened, so statuses that arrive in between count. With nothing on, OK sends
                // nothing.
                for (Appliance appliance : applianceList) {
                    if ("30".equals(powerCodes.get(appliance.getKey()))) {
                        sendPowerOff(appliance);
                    }
                }
            }
        });
        builder.setNegativeButton(StringIds2.cancel, null);
        builder.create().show();
    }

    /**
     * Sends the power-off write (0x80 = "31") to one appliance; the card is refreshed from the
     * appliance's status when the control is accepted.
     */
    private void sendPowerOff(final Appliance appliance) {
        // A new client for each send; it is also passed to CommandBuilder to build the power-off
        // entries.
        DeviceControlApi api = new DeviceControlApi();
        try {
            JSONObject control = new JSONObject();
            // deviceId carries index, while sytalinNode and sytalinObject carry groupId and
            // deviceId, reversing the mapping in buildApplianceList.
            control.put("deviceId", appliance.index);
            control.put("sytalinNode", appliance.groupId);
            control.put("sytalinObject", appliance.deviceId);
            control.put("status", CommandBuilder.buildPowerCommands(api, false));
            JSONArray controlList = new JSONArray();
            controlList.put(control);
            // Without account info, the address is sent as null.
            ApplianceInfo account = AppModel.getInstance().getAccountInfo();
            api.sendControl(appliance.token, AppModel.getInstance().getAppInfo(),
                    account == null ? null : account.getAddress(), controlList, new HttpApiClient.ResponseCallback() {
                        @Override
                        public void onComplete(String path, JSONObject response) {
                            // Success triggers a new status read, which refreshes the card and its
                            // power code.
                            requestStatus(appliance);
                        }

                        @Override
                        public void onError3(final String path, int state, final String code) {
                            // The dialog must be shown on the main thread; the server's code
                            // chooses the message, as it does for the box load.
                            handler.post(new Runnable() {
                                public void run() {
                                    showRequestError(code);
                                }
                            });
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // Here the code runs on the main thread from the dialog's OK button, so the general
            // error is shown directly.
            showRequestError(null);
        }
    }

    // ========== ドロワー ========== //

    /**
     * The appliance section (add, delete, firmware update) and the settings section (Wi-Fi reset
     * guide, other phones, account, help, notifications, app information), in that order.
     */
    private void populateDrawer(DrawerMenuAdapter adapter) {
        Resources resources = getResources();
        // Rows appear in the order of these addItem calls.
        adapter.addItem(new DrawerHeaderItem(getString(StringIds2.drawerFirstHeader)));
        adapter.addItem(new DrawerMenuItem(getString(StringIds2.drawerFirstItem),
                ResourcesCompat.getDrawable(resources, ImageIds.drawerFirstIcon, null),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDrawer();
                        openApplianceAdd();
                    }
                }));
        adapter.addItem(new DrawerMenuItem(getString(StringIds2.drawerSecondItem),
                ResourcesCompat.getDrawable(resources, ImageIds.drawerSecondIcon, null),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDrawer();
                        startActivity(new Intent(ApplianceListActivity.this, ApplianceDeleteListActivity.class));
                    }
                }));
        adapter.addItem(new DrawerMenuItem(getString(StringIds2.drawerThirdItem),
                ResourcesCompat.getDrawable(resources, ImageIds.drawerThirdIcon, null),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDrawer();
                        startActivity(new Intent(ApplianceListActivity.this, ApplianceFirmupdateListActivity.class));
                    }
                }, true));
        adapter.addItem(new DrawerHeaderItem(getString(StringIds2.drawerSecondHeader)));
        adapter.addItem(new DrawerMenuItem(getString(StringIds2.drawerFourthItem),
                ResourcesCompat.getDrawable(resources, ImageIds.drawerFourthIcon, null),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDrawer();
                        ScreenNavigator.getInstance().openWlanInitializeStart(ApplianceListActivity.this);
                    }
                }));
        adapter.addItem(new DrawerMenuItem(getString(StringIds2.drawerFifthItem),
                ResourcesCompat.getDrawable(resources, ImageIds.drawerFifthIcon, null),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDrawer();
                        chooseApplianceForUnpairing();
                    }
                }));
        adapter.addItem(new DrawerMenuItem(getString(StringIds2.drawerSixthItem),
                ResourcesCompat.getDrawable(resources, ImageIds.drawerSixthIcon, null),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDrawer();
                        ScreenNavigator.getInstance().openAccountConfig(ApplianceListActivity.this);
                    }
                }));
        adapter.addItem(new DrawerMenuItem(getString(StringIds2.drawerSeventhItem),
                ResourcesCompat.getDrawable(resources, ImageIds.drawerSeventhIcon, null),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDrawer();
                        // 0 opens the help list.
                        ScreenNavigator.getInstance().openHelp(ApplianceListActivity.this, 0);
                    }
                }));
        adapter.addItem(new DrawerMenuItem(getString(StringIds2.drawerEighthItem),
                ResourcesCompat.getDrawable(resources, ImageIds.drawerEighthIcon, null),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDrawer();
                        ScreenNavigator.getInstance().openNotificationList(ApplianceListActivity.this, 0);
                    }
                }, true));
        adapter.addItem(new DrawerMenuItem(getString(StringIds2.appInformation),
                ResourcesCompat.getDrawable(resources, ImageIds.appInformationIcon, null),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDrawer();
                        startActivity(ApplicationInformationActivity.buildIntent(
                                new Intent(ApplianceListActivity.this, ApplicationInformationActivity.class)));
                    }
                }));
    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void openApplianceAdd() {
        startActivity(new Intent(this, ApplianceAddActivity.class));
    }

    /**
     * The screen that unpairs other phones works on one appliance: with one appliance it opens at
     * once, with several the user picks one first.
     */
    private void chooseApplianceForUnpairing() {
        // Uses the valid appliances of the last load; before any load finishes, only a message is
        // shown.
        if (applianceList.isEmpty()) {
            showMessage(getString(StringIds2.applianceListEmpty));
            return;
        }
        if (applianceList.size() == 1) {
            ScreenNavigator.getInstance().openDeletePairing(this, applianceList.get(0));
            return;
        }
        String[] names = new String[applianceList.size()];
        for (int i = 0; i < names.length; i++) {
            // Names follow applianceList order, so the tapped index selects the matching
            // appliance.
            names[i] = applianceList.get(i).unit;
        }
        new AlertDialog.Builder(this)
                .setTitle(StringIds2.drawerFifthItem)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The appliance is read from applianceList when the row is tapped, by the
                        // row's index.
                        ScreenNavigator.getInstance().openDeletePairing(ApplianceListActivity.this, applianceList.get(which));
                    }
                })
                .setNegativeButton(StringIds2.cancel, null)
                .show();
    }
}
