/*
 * Shows the remaining life of an appliance's filters and units as a list and a ring chart, and
 * sends a reset command for the selected item. Loading runs as a chain of asynchronous calls whose
 * replies all arrive in onComplete and are routed by command name. The attachments reply builds
 * the items and adapter and sends an empty control request. handleControlResponse and
 * handleControlResult then poll that request until a success leads to fetchDeviceStatus. The
 * property reply feeds updateFilterStatus and the summary text, and refreshView then redraws the
 * selection; items, selectedIndex, deviceProperties and applianceStatus are shared across these
 * steps.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import app.sytalin.DeviceControlApi;
import app.sytalin.HttpApiClient;
import app.sytalin.PropertyRequest;

import app.apdu.DeviceStatus;
import app.apdu.DeviceStatusResponse;
import app.apdu.FlagsResponse;
import app.apdu.MeasurementResponse;

import aircon.frame.FrameParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ErrorCodes;
import appliance.MenuIds;
import smartlink.appliance.ScreenNavigator;
import appliance.StringIds;
import smartlink.appliance.StringIds2;
import appliance.ViewIds;

/**
 * Serves as the callback for both client interfaces it implements, so every asynchronous reply
 * reaches onComplete or onError3 and is routed there by its command string.
 */
public class ConsumeActivity extends BaseActivity implements HttpApiClient.ResponseCallback,
                                                             SmartLinkClient.ApiCallback {

    /**
     * Created in onCreate on the main thread; response handlers post their UI work through it so
     * that work runs on that thread's looper.
     */
    protected Handler handler = null;
    /**
     * Resolved in onCreate from the intent's appliance_id or from saved state, and saved again
     * under APPLIANCE; nearly every request reads its token, group id, device id or index.
     */
    protected Appliance appliance = null;
    /**
     * onComplete divides totalValue by this unit: the quotient is shown as the whole count and the
     * remainder drives the second figure of the summary.
     */
    private static final BigInteger LIFE_UNIT_DIVISOR = new BigInteger("1240000");
    /**
     * Starting value of the second summary figure. It lies outside the 2 to 100 range that
     * onComplete displays, so with no remainder only the quotient, or nothing, is shown.
     */
    private static final BigInteger MAX_DISPLAY_VALUE = new BigInteger("999");

    /**
     * One row of the list: fixed display data plus the mutable percentLeft that updateFilterStatus
     * recomputes. position fixes the sort order, and filterCode is what a reset sends.
     */
    public static class ConsumableItem {

        protected ConsumableItem(Appliance appliance, int position, String type, int iconRes, int titleRes, String displayValue, String filterCode, float lifeCoefficient, String url) {
            this.appliance = appliance;
            this.position = position;
            this.type = type;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.displayValue = displayValue;
            this.filterCode = filterCode;
            this.lifeCoefficient = lifeCoefficient;
            this.url = url;
        }

        /**
         * Builds the dust filter row, whose title and link depend on the appliance type. An
         * AIR_CLEANER always gets a row, titled as integrated when status flag K is set. An
         * AIR_CON gets one only when FrameParser finds bit 7 in its property, with filter code 46
         * and its own link. Any other type, or an AIR_CON without that bit, returns null, and
         * parseItems then leaves the row out.
         */
        private static ConsumableItem createForAppliance(Appliance appliance, String displayValue, double lifeCoefficient) {
            ConsumableItem item = null;
            int iconRes = ImageIds.iconFilter;
            String type = "dustfilter";
            String url = "https://support.example/air_purifier/mt_doc/index.html";
            if ("AIR_CLEANER".equals(appliance.applianceType)) {
                String filterCode = "08";
                int titleRes = StringIds2.dustFilterName;
                // Parses the appliance's cached property on each call, because this static helper
                // cannot reach the activity's applianceStatus.
                DeviceStatusResponse applianceStatus = DeviceStatusResponse.fromString(appliance.readProperty());
                if (applianceStatus.isFlagK()) {
                    titleRes = StringIds2.integratedFilterName;
                }
                item = new ConsumableItem(appliance, 0, type, iconRes, titleRes, displayValue, filterCode, (float) lifeCoefficient, url);
            } else if ("AIR_CON".equals(appliance.applianceType)) {
                if (FrameParser.hasBit7(appliance.readProperty())) {
                    String filterCode = "46";
                    int titleRes = StringIds2.airconFilterName;
                    url = "https://support.example/air_con/mt_doc/index.html";
                    item = new ConsumableItem(appliance, 0, type, iconRes, titleRes, displayValue, filterCode, (float) lifeCoefficient, url);
                }
            }
            return item;
        }

        /**
         * Maps one attachments entry to an item by its type, taking name as displayValue and
         * life_coefficient as the coefficient. Each type has a fixed position from 0 to 4, which
         * the comparator sorts by. A missing name, life_coefficient or type key is caught and
         * yields null, as does an unknown type, so callers must drop null results.
         */
        public static ConsumableItem parseItem(JSONObject filter, Appliance appliance) {
            ConsumableItem item = null;
            try {
                String displayValue = filter.getString("name");
                double lifeCoefficient = filter.getDouble("life_coefficient");
                String type = filter.getString("type");
                switch (type) {
                    case "dustfilter":
                        item = createForAppliance(appliance, displayValue, lifeCoefficient);
                        break;
                    case "smellfilter":
                        item = new ConsumableItem(appliance, 1, type, ImageIds.iconFilter, StringIds2.smellFilterName, displayValue, "04", (float) lifeCoefficient, "https://support.example/air_purifier/mt_doc/index.html");
                        break;
                    case "humiditfilter":
                        item = new ConsumableItem(appliance, 2, type, ImageIds.iconHumidityFilter, StringIds2.humidityFilterName, displayValue, "02", (float) lifeCoefficient, "https://support.example/air_purifier/mt_doc/index.html");
                        break;
                    case "ionunit":
                        // The ion unit row has an empty url, which makes refreshView hide the
                        // detail link for it.
                        item = new ConsumableItem(appliance, 3, type, ImageIds.iconIonUnit, StringIds2.ionUnitName, displayValue, "01", (float) lifeCoefficient, "");
                        break;
                    case "pciunit":
                        item = new ConsumableItem(appliance, 4, type, ImageIds.iconPciUnit, StringIds2.pciUnitName, displayValue, "00", (float) lifeCoefficient, "https://support.example/air_purifier/mt_doc/index.html");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return item;
        }

        // 表示順
        public final int position;
        // 種類
        public final String type;
        public final int iconRes;
        public final int titleRes;
        /**
         * Starts at 100 and keeps its last value whenever updateFilterStatus skips the item, for
         * example when the matching life value is 0.
         */
        public int percentLeft = 100;
        // 表示文字列
        public final String displayValue;
        // フィルター別コード
        public final String filterCode;
        // 寿命係数
        public float lifeCoefficient;
        // URL
        public final String url;
        /**
         * Null for defaultItems; parsed items carry the activity's appliance.
         */
        public final Appliance appliance;
        long itemId;

        public long getItemId2() {
            return itemId;
        }

        public void setPercentLeft(int value) {
            percentLeft = value;
        }

        /**
         * Orders items by ascending position, so the list shows dust, smell, humidity, ion and PCI
         * rows in that order whatever order the server sends.
         */
        public static class ItemComparator implements Comparator<ConsumableItem> {
            public int compareByPosition(ConsumableItem lhs, ConsumableItem rhs) {
                return lhs.position < rhs.position ? -1 : 1;
            }

            @Override
            public int compare(ConsumableItem lhs, ConsumableItem rhs) {
                return compareByPosition(lhs, rhs);
            }
        }
    }

    // アイテム一覧
    protected ListView itemList;
    // アイテムリスト
    protected ArrayList<ConsumableItem> items;
    // リストビューのアダプタ
    protected ArrayAdapter<ConsumableItem> itemAdapter;

    // グラフ部
    private RelativeLayout chartContainer;
    private PieChart pieChart;
    private ImageView iconView;
    private TextView titleText;
    private TextView nameText;
    private TextView valueText;
    private TextView summaryText;
    private LinearLayout detailLayout;

    /**
     * Property statuses keyed by code from the latest deviceProperty reply; updateFilterStatus
     * reads the entries 86, F0 and F1.
     */
    public HashMap<String, DeviceControlApi.PropertyStatus> deviceProperties;
    // フィルタの寿命
    protected int dustFilterLife;
    /**
     * Life values come from the appliance status and usage values from the F1 measurement; a life
     * of 0 means that row is not recalculated.
     */
    private int smellFilterLife;
    private int humidityFilterLife;
    private int ionUnitLife;
    protected int pciUnitLife;
    // フィルタの使用量
    protected int dustFilterUsed;
    private int smellFilterUsed;
    private int humidityFilterUsed;
    private int ionUnitUsed;
    protected int pciUnitUsed;
    /**
     * Big total taken from the F1 measurement; it stays null until a reply containing F1 arrives,
     * which onComplete checks before dividing.
     */
    protected BigInteger totalValue;
    // アラート
    private boolean hasFilterAlert;
    /**
     * Set from flags B and C of the 86 entry; either one forces the PCI unit to 0 percent.
     */
    private boolean hasUnitAlert;
    private boolean hasResetAlert;

    /**
     * Parsed from the appliance's cached property in onCreate; updateFilterStatus falls back to
     * the F0 entry only if it is still null. Its flags K, L and P change titles, reset icon
     * visibility and PCI usage.
     */
    private DeviceStatusResponse applianceStatus;

    protected DeviceControlApi apiClient;
    /**
     * Only deviceId is used. onCreate sets it from appliance.index, and every control request
     * sends it as deviceId.
     */
    protected DeviceControlApi.DeviceInfo commandParams = new DeviceControlApi.DeviceInfo();
    /**
     * Id returned by an accepted control request; requestCommandResult polls for the result with
     * it.
     */
    private String commandId = "";
    /**
     * Counts result polls that came back as wait or exec; it goes back to 0 on acceptance, on
     * success and when polling gives up.
     */
    private int retryCount = 0;

    private static final int MAX_RETRY_COUNT = 20;

    /**
     * Fallback rows used when the attachments reply has no attachments array; they have no
     * appliance and a coefficient of 1.0. Collections.sort in onComplete sorts this list in place
     * before it is copied into items.
     */
    public final ArrayList<ConsumableItem> defaultItems = new ArrayList<ConsumableItem>() {{
        add(new ConsumableItem(null, 0, "dustfilter", ImageIds.iconFilter, StringIds2.dustFilterName, "不明", "08", 1.0f,
                "https://support.example/air_purifier/mt_doc/index.html"));
        add(new ConsumableItem(null, 1, "smellfilter", ImageIds.iconFilter, StringIds2.smellFilterName, "不明", "04", 1.0f,
                "https://support.example/air_purifier/mt_doc/index.html"));
        add(new ConsumableItem(null, 2, "humiditfilter", ImageIds.iconHumidityFilter, StringIds2.humidityFilterName, "不明", "02", 1.0f,
                "https://support.example/air_purifier/mt_doc/index.html"));
        add(new ConsumableItem(null, 3, "ionunit", ImageIds.iconIonUnit, StringIds2.ionUnitName, "不明", "01", 1.0f, ""));
        add(new ConsumableItem(null, 4, "pciunit", ImageIds.iconPciUnit, StringIds2.pciUnitName, "不明", "00", 1.0f,
                "https://support.example/air_purifier/mt_doc/index.html"));
    }};

    /**
     * Index into items of the row shown in the chart and allowed to reset; set from initialTab
     * once the adapter is built and from list taps afterwards.
     */
    protected int selectedIndex = 0;
    // Intentで受け取る初期選択位置
    protected int initialTab = 0;

    /**
     * Fills in the action and the appliance_id and tab extras that onCreate reads back; the tab
     * value becomes the first selected row.
     */
    public static Intent buildConsumeIntent(Intent intent, Appliance appliance, int initialTab) {
        intent.setAction("jp.co.welrirel.hms.smartlink.CONSUME");
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("tab", initialTab);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and click handlers and starts loading only when the base class did not
     * redirect; otherwise nothing else runs here. The appliance must resolve to an object, since
     * its index, model code and property are read straight away. items is filled only once the
     * attachments reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }

        if (! isRedirected()) {
            setContentView(LayoutIds2.activityConsume);

            handler = new Handler();

            apiClient = AppModel.getInstance().getMasterData();

            Intent intent = getIntent();

            // A recreated activity takes the appliance from the saved bundle; only a fresh start
            // looks it up by id, makes it the current device and reads the starting tab.
            if (savedInstanceState != null) {
                // システムによって復帰されたとき
                appliance = savedInstanceState.getParcelable("APPLIANCE");
            } else {
                String applianceId = intent.getStringExtra("appliance_id");
                appliance = AppModel.getInstance().findDevice(applianceId);
                AppModel.getInstance().setCurrentDevice(appliance);
                initialTab = intent.getIntExtra("tab", 0);
            }

            // Copies the index that sendStatusUpdate sends as deviceId in every control request.
            commandParams.deviceId = appliance.index;

            Toolbar toolbar = findViewById(ViewIds.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            titleText = findViewById(ViewIds.consumeTitle);
            chartContainer = findViewById(ViewIds.consumeChartLayout);
            pieChart = findViewById(ViewIds.consumeChart);
            iconView = findViewById(ViewIds.consumeIcon);
            nameText = findViewById(ViewIds.consumeName);
            valueText = findViewById(ViewIds.consumeValue);
            summaryText = findViewById(ViewIds.consumeSummary);
            summaryText.setVisibility(View.VISIBLE);

            LinearLayout buyLayout = findViewById(ViewIds.consumeBuy);
            // Opens the purchase screen with a search title that joins the selected item's name,
            // its displayValue and a suffix, or with an empty title when there are no items.
            buyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title;
                    if (items.isEmpty()) {
                        title = "";
                    } else {
                        ConsumeActivity.ConsumableItem item = items.get(selectedIndex);
                        title = getString(item.titleRes) + " " + item.displayValue + " "
                                + getString(StringIds2.buySearchSuffix);
                    }
                    ScreenNavigator.getInstance().openConsumeBuy(ConsumeActivity.this, title);
                }
            });

            detailLayout = (LinearLayout) findViewById(ViewIds.consumeDetail);
            // Opens the selected item's support page in a browser, adding the model code as the
            // searchid query parameter. Items with an empty url do nothing, and refreshView hides
            // this layout for them.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = items.get(selectedIndex).url;
                    if (!TextUtils.isEmpty(url)) {
                        url += "?searchid=" + appliance.modelCode;
                        if (Logger.debugEnabled) {
                            Logger.debug(ConsumeActivity.this.getClass(), "url=" + url);
                        }

                        Uri uri = Uri.parse(url);
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            });

            // Caches the parsed status whose flags the adapter and updateFilterStatus read; a
            // refresh does not parse it again.
            applianceStatus = DeviceStatusResponse.fromString(appliance.readProperty());
            itemList = findViewById(ViewIds.consumeList);

            requestDeviceStatus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.menuConsume, menu);
        return true;
    }

    /**
     * Home closes the screen, and the refresh item restarts the whole loading chain from
     * requestDeviceStatus; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case ViewIds.menuRefresh:
                requestDeviceStatus();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // リダイレクトしたか？
        if( isRedirected()) return;
    }

    /**
     * Restores the appliance from the same bundle key that onCreate already read on recreation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(savedInstanceState);
        appliance = savedInstanceState.getParcelable("APPLIANCE");
    }

    /**
     * Saves the appliance as a parcelable so a recreated activity can skip the id lookup.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        outState.putParcelable("APPLIANCE", appliance);
    }

    // region パネル制御に必須

    private int getProgressColor(int age) {
        // Picks the colour from the remaining percentage: above 50 gives progressHigh, 11 to 50
        // gives progressMiddle, and 10 or less gives progressLow, so 75 is high and 10 is low. The
        // ids come from StringIds but are resolved as colours.
        int color;
        if (age > 50) {
            color = StringIds.progressHigh;
        } else if ((10 < age) && (age <= 50)) {
            color = StringIds.progressMiddle;
        } else { // age == 10 || age < 10
            color = StringIds.progressLow;
        }
        return ContextCompat.getColor(this, color);
    }

    /**
     * Enables the value label, value and unit only when the remaining percentage is not 0, so an
     * exhausted item shows them disabled.
     */
    private void setButtonsEnabled(boolean isEnabled) {
        findViewById(ViewIds.consumeValueLabel).setEnabled(isEnabled);
        findViewById(ViewIds.consumeValue).setEnabled(isEnabled);
        findViewById(ViewIds.consumeValueUnit).setEnabled(isEnabled);
    }


    /**
     * Binds each row from the list it is given, which is the activity's items, so percentLeft
     * changes show up after notifyDataSetChanged.
     */
    public class ItemAdapter extends ArrayAdapter<ConsumableItem>  {

        ArrayList<ConsumableItem> items = null;
        LayoutInflater inflater = null;
        Context context;

        public ItemAdapter(ArrayList<ConsumableItem> list, Context context) {
            super(context, LayoutIds2.itemConsume , list);
            items = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ConsumableItem getItem(int position) {
            return items.get(position);
        }


        /**
         * Returns the item's stored itemId rather than its position.
         */
        @Override
        public long getItemId(int position) {
            ConsumableItem item = items.get(position);
            return item.getItemId2();
        }

        /**
         * Rebinds every view on each call, because convertView may be a recycled row from another
         * position. Only the selected row loses its cover and gets a clickable reset icon whose OK
         * button calls resetFilter for this position. Other rows are covered, and their icon does
         * not respond to taps.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null) { // listviewのアイテムが新しく作られる場合
                // そのアイテムに対してxmlを関連づける
                convertView = inflater.inflate(LayoutIds2.itemConsume, parent, false);
            }

            // iconのセット
            ImageView iconImage = convertView.findViewById(ViewIds.itemIcon);

            // リスト位置から取得したデータをitemに読み込む
            ConsumableItem item = items.get(position);
            final String displayNameText = getString(item.titleRes);
            final String displayValue = item.displayValue;
            final int percentLeft = item.percentLeft;

            iconImage.setImageResource(item.iconRes);
            // フィルタ名
            TextView text1 = convertView.findViewById(ViewIds.itemName);
            text1.setText(displayNameText);

            // 値
            TextView text2 = convertView.findViewById(ViewIds.itemValue);
            text2.setText(displayValue);

            // The bar runs from 0 to 100 and is tinted with the same thresholds as the chart, so
            // 75 draws in progressHigh.
            ProgressBar bar = convertView.findViewById(ViewIds.itemProgress);
            bar.setMax(100);
            bar.setProgress(percentLeft);
            int progressColor = getProgressColor(percentLeft);
            Drawable progressDrawable = bar.getProgressDrawable();
            progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            // リセットアイコン
            final ImageView resetImage = convertView.findViewById(ViewIds.itemReset);

            // Shown by default, then hidden for the PCI unit or whenever status flag L is set;
            // INVISIBLE keeps the row layout unchanged.
            resetImage.setVisibility(View.VISIBLE);

            // PCIユニットの場合などはリセットアイコンを非表示
            if (("pciunit".equals(item.type)) || (applianceStatus.isFlagL())) {
                resetImage.setVisibility(View.INVISIBLE);
            }

            // Turning off clickability on unselected rows means only the selected row can start a
            // reset, even when a recycled view still holds an earlier listener.
            if (position != selectedIndex) {
                convertView.findViewById(ViewIds.itemCover).setVisibility(View.VISIBLE);
                resetImage.setClickable(false);
            } else {
                convertView.findViewById(ViewIds.itemCover).setVisibility(View.GONE);
                resetImage.setClickable(true);
                resetImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.debug(getClass(), String.format("reset onClick:"));
                        // The dialog cannot be dismissed except through its buttons; Cancel does
                        // nothing and OK sends the reset.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setCancelable(false);
                        dialog.setTitle(getString(StringIds2.resetDialogTitle));
                        dialog.setMessage(getString(StringIds2.resetDialogMessage));
                        dialog.setPositiveButton(StringIds2.buttonOk,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        // Uses the captured final position, which equals
                                        // selectedIndex at the time this listener was set.
                                        resetFilter(position);
                                    }
                                });
                        dialog.setNegativeButton(StringIds2.buttonCancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        dialog.create().show();
                    }
                });
            }
            return convertView;
        }
    }

    // endregion パネル制御に必須

    // region デバイスとの通信

    // 各消耗品の残量割合を計算する
    protected void updateFilterStatus() {

        // Needs the 86 entry for alerts and the F1 entry for usage. Without 86 nothing changes.
        // Without F1 only the life values are updated, and usage, totalValue and every percentLeft
        // keep their earlier values.
        DeviceControlApi.PropertyStatus propStatus = (DeviceControlApi.PropertyStatus) deviceProperties.get("86");
        if (propStatus == null) {
            return;
        }

        FlagsResponse flagsResponse = FlagsResponse.parse(propStatus);
        // アラート
        hasFilterAlert = flagsResponse.isFlagA();
        hasUnitAlert =  flagsResponse.isFlagB();
        hasResetAlert =  flagsResponse.isFlagC();

        // 寿命
        if (applianceStatus == null) {
            // Only reached when onCreate left applianceStatus null; later calls keep the first
            // parsed status.
            applianceStatus = DeviceStatusResponse.parse((DeviceControlApi.PropertyStatus) deviceProperties.get("F0"));
        }

        dustFilterLife = applianceStatus.getValueQ();
        // With flag K set, the smell filter takes the dust filter's life and usage, so both rows
        // show the same percentage when their coefficients match.
        smellFilterLife = applianceStatus.isFlagK() ? applianceStatus.getValueQ()
                                                    : applianceStatus.getValueR();
        humidityFilterLife = applianceStatus.getValueS();
        ionUnitLife = applianceStatus.getValueT();
        pciUnitLife = applianceStatus.getValueU();

        propStatus = (DeviceControlApi.PropertyStatus) deviceProperties.get("F1");
        if (propStatus == null) {
            return;
        }
        MeasurementResponse measurementResponse = MeasurementResponse.parse(propStatus);
        // 使用量
        dustFilterUsed = measurementResponse.getValueH();
        smellFilterUsed = applianceStatus.isFlagK() ? measurementResponse.getValueH()
                                                    : measurementResponse.getValueI();
        humidityFilterUsed = measurementResponse.getValueD();
        ionUnitUsed = measurementResponse.getValueG();
        totalValue = measurementResponse.getBigValue();
        // PCIユニット使用値が保証値を下回る場合は保証値を使う
        int usedValue = measurementResponse.getValueK();
        int guaranteeValue = measurementResponse.getValueE();
        // With flag P, usage below the guarantee value counts as the guarantee value: usage 300
        // with a guarantee of 500 gives 500, while usage 700 stays 700.
        if ( applianceStatus.isFlagP() && usedValue < guaranteeValue) {
            pciUnitUsed = guaranteeValue;
        } else {
            pciUnitUsed = usedValue;
        }

        // 残量割合
        for (int i = 0; i < items.size(); i++) {
            ConsumableItem item = items.get(i);
            float lifeCoefficient = item.lifeCoefficient;
            int percentLeft;
            int lifeCount = 0;
            int leftCount = 0;

            switch (item.type) {
                case "dustfilter":
                    if (dustFilterLife != 0) {
                        lifeCount = dustFilterLife;
                        leftCount = dustFilterLife - dustFilterUsed;
                        if (leftCount < 0) {
                            leftCount = 0;
                        }
                    } else {
                        continue;
                    }
                    break;

                case "smellfilter":
                    if (smellFilterLife != 0) {
                        lifeCount = smellFilterLife;
                        leftCount = smellFilterLife - smellFilterUsed;
                        if (leftCount < 0) {
                            leftCount = 0;
                        }
                    } else {
                        continue;
                    }
                    break;

                case "humiditfilter":
                    if (humidityFilterLife != 0) {
                        lifeCount = humidityFilterLife;
                        leftCount = humidityFilterLife - humidityFilterUsed;
                        if (leftCount < 0) {
                            leftCount = 0;
                        }
                    } else {
                        continue;
                    }
                    break;

                case "ionunit":
                    if (ionUnitLife != 0) {
                        lifeCount = ionUnitLife;
                        leftCount = ionUnitLife - ionUnitUsed;
                        if (leftCount < 0) {
                            leftCount = 0;
                        }
                    } else {
                        continue;
                    }
                    break;

                case "pciunit":
                    if (pciUnitLife != 0) {
                        lifeCount = pciUnitLife;
                        leftCount = pciUnitLife - pciUnitUsed;
                        if (leftCount < 0) {
                            leftCount = 0;
                        }
                        // アラート時は割合0
                        if (hasUnitAlert || hasResetAlert) {
                            // Either the unit alert or the reset alert forces the PCI unit to 0
                            // percent, whatever its usage.
                            item.setPercentLeft(0);
                            continue;
                        }
                    } else {
                        continue;
                    }
                    break;

                default:
                    continue;
            }

            // Scales the life by the item's coefficient and divides with integer arithmetic. Life
            // 1000, usage 250 and coefficient 1.0 give 750 * 100 / 1000 = 75. Coefficient 2.0
            // gives 75000 / 2000 = 37.
            percentLeft = leftCount * 100 / (int) (lifeCount * lifeCoefficient);
            item.setPercentLeft(percentLeft);
        }
    }

    /**
     * Starts loading behind a progress dialog and asks the service helper for the appliance's
     * status, using the stored id for appliance.index and the account address; this activity
     * receives the reply.
     */
    public void requestDeviceStatus() {
        showProgress(getString(StringIds2.progressLoading));
        AppModel app = AppModel.getInstance();
        int applianceId = PrefStore.getApplianceId(this, appliance.index);
        app.getServiceHelper().requestStatus(app.getAccountInfo().getAddress(), String.valueOf(applianceId), this);
    }

    /**
     * Requests the device properties with the appliance token, group id and device id; the reply
     * returns through this activity's callbacks and recomputes the percentages.
     */
    public void fetchDeviceStatus() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "機器状態取得実行");
        }
        showProgress(getString(StringIds2.progressLoading));
        apiClient.getProperty(appliance.token,
                AppModel.getInstance().getAppInfo(),
                appliance.groupId, appliance.deviceId, true, this);
    }

    /**
     * Converts each array entry with ConsumableItem.parseItem and keeps only non-null results.
     * Unknown types, bad entries and an AIR_CON dust filter without bit 7 make the list shorter,
     * and an empty array gives an empty list.
     */
    protected List parseItems(JSONArray serializedItems) {
        List<ConsumableItem> items = new ArrayList<ConsumableItem>();
        for (int i = 0; i < serializedItems.length(); ++i) {
            ConsumableItem item = null;
            try {
                item = ConsumableItem.parseItem(serializedItems.getJSONObject(i), appliance);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (null != item) {
                items.add(item);
            }
        }
        return items;
    }

    // 消耗品フィルタSTATUS要求
    public void sendCommand(PropertyRequest cmd) {
        
        // Ignores the command while any progress dialog is showing, so a reset tapped during
        // loading or polling is dropped without a message.
        if (isProgressShowing()) {
            return;
        }               

        // Replaces any dialog with the sending message, which stays up until a later step in the
        // control chain dismisses it.
        dismissProgress();
        showProgress(getString(StringIds2.progressSending));
        try {
            sendStatusUpdate(cmd.toJson(apiClient));
        } catch (JSONException e) {
            e.printStackTrace();
            if (Logger.errorEnabled) {
                Logger.error(getClass(), AppModel.getInstance().getString(StringIds2.errorDefault));
            }
            showMessage(getString(StringIds2.errorDefault), new MessageCallback() {
                        @Override
                        public void onDismissed(int which) {
                            onErrorDismissed();
                        }
                    }
            );
        }
    }

    private void onErrorDismissed() {
    }

    // リセットコマンド送信
    protected void resetFilter(int position) {
        // Sends the item's filter code, for example 08 for an air cleaner's dust filter, as a
        // property request; position must be a valid index into items.
        String code = items.get(position).filterCode;
        sendCommand(new PropertyRequest(7, code, false, null, DeviceStatus.OnOffState.NONE));
    }

    /**
     * Wraps the status array in one device object that carries the command deviceId and the
     * appliance's group and device ids, then sends it as a one-element control list; a JSON error
     * here is only logged.
     */
    protected void sendStatusUpdate(JSONArray status) {
        try {
            JSONObject deviceStatus = new JSONObject();
            deviceStatus.put("deviceId", commandParams.deviceId);
            deviceStatus.put("sytalinNode", appliance.groupId);
            deviceStatus.put("sytalinObject", appliance.deviceId);
            deviceStatus.put("status", status);

            JSONArray statusArray = new JSONArray();
            statusArray.put(deviceStatus);
            apiClient.sendControl(appliance.token,
                    AppModel.getInstance().getAppInfo(),
                    AppModel.getInstance().getAccountInfo().getAddress(),
                    statusArray, this);
        } catch (JSONException e) {
            e.printStackTrace();
            if (Logger.errorEnabled) {
                Logger.error(getClass(), AppModel.getInstance().getString(StringIds2.errorDefault));
            }
        }
    }

    /**
     * Reads only the first control result. An errorCode equal to the text "null" counts as
     * accepted: its deviceId is kept as commandId, retryCount restarts at 0, and the first result
     * poll runs 2000 ms later. Any other code closes the progress and shows either the unavailable
     * or the control-failed message, depending on whether it matches CONTROL_UNAVAILABLE.
     */
    protected void handleControlResponse(JSONObject result) throws JSONException {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> commandCompleted <<");
        }
        DeviceControlApi.ControlList.ControlResult controlResult =
                (DeviceControlApi.ControlList.ControlResult) apiClient.createControlList().parseControlResults(result).get(0);
        if (controlResult.errorCode.compareTo("null") == 0) {
            // OK
            commandId = controlResult.deviceId;
            retryCount  = 0;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestCommandResult();
                }
            }, 2000);

        } else {
            // NG
            String message = "";
            if(controlResult.errorCode.compareTo(ErrorCodes.CONTROL_UNAVAILABLE) == 0){
                message  = getString(StringIds2.errorDeviceUnavailable);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorDeviceUnavailable) + "  getErrorCode:" + controlResult.errorCode);
                }
            }else{
                message = getString(StringIds2.errorControlFailed);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorControlFailed) + "  getErrorCode:" + controlResult.errorCode );
                }
            }
            final String finalMessage = message;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    showMessage(finalMessage, new MessageCallback() {
                        @Override
                        public void onDismissed(int which) {
                            onErrorDismissed();
                        }
                    });
                }
            });
        }
    }

    // command result

    private void requestCommandResult() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> checkCommandResultReq <<");
        }
        // Polls for the result of the single command kept in commandId; handleControlResult deals
        // with the reply.
        String[] deviceIds = {commandId};
        apiClient.fetchControlResult(appliance.token,
                AppModel.getInstance().getAppInfo(),
                deviceIds, this);
    }

    /**
     * Reads the first entry of resultList and acts on its status. success or unmatch triggers a
     * property fetch, wait or exec schedules another poll after 1000 ms, and error ends with a
     * message. With MAX_RETRY_COUNT at 20, the first poll plus 20 retries make at most 21 polls
     * before a further wait is treated as a failure.
     */
    protected void handleControlResult(JSONObject result) throws JSONException {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> commandResultCompleted <<");
        }
        String errorCode = null;
        boolean done = false;
        DeviceControlApi.ControlStatus item = apiClient.createControlStatus();
        JSONArray jsonArray = result.getJSONArray("resultList");
        JSONObject resultObject = jsonArray.getJSONObject(0);
        item.fromJson(resultObject);
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), item.getStatus());
        }
        // 成功
        if ((item.getStatus().compareTo("success") == 0) || (item.getStatus().compareTo("unmatch") == 0)) {
            // リスト更新
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fetchDeviceStatus();
                }
            });
            retryCount  = 0;
        }else

            // 処理中
        if ((item.getStatus().compareTo("wait") == 0) || item.getStatus().compareTo("exec") == 0) {
            // 1000msのディレイを入れる
            // retry回数をチェック
            if (retryCount < MAX_RETRY_COUNT) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestCommandResult();
                    }
                }, 1000);
                retryCount++;
            } else {
                // リトライ上限
                errorCode = item.getErrorCode();
                done = true;
                retryCount  = 0;
            }
        }else

            // 失敗
        if (item.getStatus().compareTo("error") == 0) {
            // エラーメッセージ表示
            errorCode = item.getErrorCode();
            done = true;
            retryCount  = 0;
        }

        // Maps the error code to a message: RESULT_REJECTED to the rejected text,
        // RESULT_UNAVAILABLE to the unavailable text, and anything else, including null, to the
        // default text.
        if(done){
            String message = "";
            if(errorCode != null && errorCode.compareTo(ErrorCodes.RESULT_REJECTED) == 0){
                message  = getString(StringIds2.errorControlRejected);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorControlRejected) + "  getErrorCode:" + errorCode);
                }
            }else if(errorCode != null && errorCode.compareTo(ErrorCodes.RESULT_UNAVAILABLE) == 0){
                message = getString(StringIds2.errorDeviceUnavailable);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorDeviceUnavailable) + "  getErrorCode:" + errorCode);
                }
            }else{
                message = getString(StringIds2.errorDefault);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorDefault) + "  getErrorCode:" + errorCode);
                }
            }
            final String finalMessage = message;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    // Redraws with the existing percentages, since no new properties were fetched
                    // on this path.
                    refreshView();
                    showMessage(finalMessage, new MessageCallback() {
                        @Override
                        public void onDismissed(int which) {
                            onErrorDismissed();
                        }
                    });
                }
            });
        }
    }

    // endregion デバイスとの通信

    // 基底部表示更新
    protected void refreshView() {
        // Returns at once on an empty list, so the chart and texts keep their last contents.
        // Otherwise it redraws the header, link and chart from the item at selectedIndex, then has
        // the adapter rebind so the cover and reset icon follow the selection.
        if (items.isEmpty()) {
            return;
        }
        // アクション画面更新
        ConsumeActivity.ConsumableItem selectedItem = items.get(selectedIndex);

        // The header shows displayValue, while the name line below uses titleRes.
        titleText.setText(selectedItem.displayValue);

        // アイコン設定
        iconView.setImageResource(selectedItem.iconRes);

        // 名称
        nameText.setText(selectedItem.titleRes);

        int percentRemain = selectedItem.percentLeft;

        valueText.setText(String.valueOf(percentRemain));

        setButtonsEnabled( percentRemain != 0 );

        // サポートウェブのリンク
        if (TextUtils.isEmpty(selectedItem.url)) {
            detailLayout.setVisibility(View.INVISIBLE);
        } else {
            detailLayout.setVisibility(View.VISIBLE);
        }

        // Configures the chart as a ring with no legend, description, touch or rotation; these
        // settings are applied again on every refresh.
        pieChart.setUsePercentValues(false);
        pieChart.setDrawHoleEnabled(true);
        pieChart.getDescription().setText("");
        pieChart.setHoleRadius(87.5f);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setRotationAngle(270.0f);
        pieChart.setRotationEnabled(false);
        pieChart.getLegend().setEnabled(false);
        pieChart.setTransparentCircleRadius(0.0f);
        pieChart.setSelected(false);
        pieChart.setTouchEnabled(false);
        pieChart.setPadding(0, 0, 0, 0);

        // The two slices always add up to 100: a remaining 75 gives a 75 slice in the threshold
        // colour and a 25 slice in the background colour.
        List<PieEntry> entries = Arrays.asList(new PieEntry(percentRemain, 0), new PieEntry(100 - percentRemain, 1));

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(Arrays.asList(getProgressColor(percentRemain), ContextCompat.getColor(this, StringIds.progressBackground)));
        dataSet.setDrawValues(true);
        PieData data = new PieData(dataSet);
        // Turning values off on the chart data hides the numbers on its data set as well, so no
        // figures are drawn on the slices.
        data.setDrawValues(false);

        // グラフ更新
        pieChart.setData(data);
        // Replays a 500 ms animation each time the view refreshes.
        pieChart.animateY(500, Easing.EasingOption.EaseOutCirc);
        pieChart.setVisibility( View.VISIBLE );
        pieChart.notifyDataSetChanged();

        pieChart.invalidate();

        chartContainer.setVisibility(View.VISIBLE);

        // アイテム一覧表示更新
        itemAdapter.notifyDataSetChanged();

    }

    /**
     * Closes the progress and hands the error to showError on the handler's thread.
     */
    @Override
    public void onError3(final String command, final int errorCode, final String detail) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showError(command, errorCode, detail);
            }
        });
    }

    /**
     * Picks a message from the detail text only when errorCode is -1; any other code gets the
     * default message, with the code logged. APPLIANCE_NOT_FOUND sets pendingStateFlag, which
     * sends the user to the appliance list after the message is dismissed. Otherwise a failed
     * attachments or control/deviceStatus command closes this screen, and any other command leaves
     * it open.
     */
    protected void showError(final String command, int errorCode, final String detail) {
        String message;

        if (errorCode == -1){
            if(detail.equals(ErrorCodes.NETWORK_ERROR)){
                message  = getString(StringIds2.errorNetwork);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorNetwork));
                }
            }else if (detail.equals(ErrorCodes.DEVICE_UNAVAILABLE)){
                message = getString(StringIds2.errorDeviceUnavailable);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorDeviceUnavailable));
                }
            } else if (detail.equals(ErrorCodes.APPLIANCE_NOT_FOUND)) {
                message = getString(StringIds2.errorApplianceNotFound);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorApplianceNotFound));
                }
                pendingStateFlag = true;
            } else {
                message = getString(StringIds2.errorDefault);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorDefault));
                }
            }
        }else{
            message = getString(StringIds2.errorDefault);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.errorDefault) + "  getErrorCode:" + errorCode);
            }
        }

        showMessage(message, new MessageCallback() {
            @Override
            public void onDismissed(int which) {
                if ( pendingStateFlag ) {
                    pendingStateFlag = false;
                    ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
                } else {
                    if ( "attachments".equals(command) ||
                            "control/deviceStatus".equals(command) ) {
                        ConsumeActivity.this.finish();
                    }
                }
            }
        });
    }

    /**
     * Routes every successful reply by command name. A JSONException in any branch, including
     * those thrown by handleControlResponse and handleControlResult, becomes an INVALID_RESPONSE
     * error through showError.
     */
    @Override
    public void onComplete(String command, final JSONObject result) {
        try {
            if (command.compareTo("attachments") == 0) {
                List<ConsumableItem> serializedItems = new ArrayList<ConsumableItem>();
                serializedItems.clear();
                try {
                    // A reply without an attachments array falls back to defaultItems; an array
                    // whose entries all fail to parse gives an empty list instead.
                    serializedItems = parseItems(result.getJSONArray("attachments"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    serializedItems = defaultItems;
                }

                Collections.sort(serializedItems, new ConsumableItem.ItemComparator());

                // Takes a fresh list copy for the activity and adapter; the item objects
                // themselves are shared with the sorted list.
                items = new ArrayList<>(serializedItems);

                itemList.setClickable(true);
                itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                        if (Logger.debugEnabled) {
                            Logger.debug(getClass(), String.format("onItemClick:" + view.getId()));
                        }
                        // A tap makes the tapped row the selection and redraws the chart and list
                        // for it.
                        selectedIndex = position;
                        refreshView();
                    }
                });
                // Adapter creation and the first selection run on the handler's thread because
                // they touch the ListView.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        itemAdapter = new ItemAdapter(items, ConsumeActivity.this);
                        itemList.setAdapter(itemAdapter);
                        itemAdapter.notifyDataSetChanged();

                        // Applies the tab from the intent as the first selection; it must be a
                        // valid index into items, since refreshView and the adapter read items at
                        // that index.
                        selectedIndex = initialTab;
                        itemList.setSelection(selectedIndex);

                        JSONArray status = new JSONArray();
                        // Sends a control request with an empty status list, which starts the
                        // round trip that leads to fetchDeviceStatus on success.
                        sendStatusUpdate(status);
                    }
                });
            } else if (command.compareTo("control/deviceProperty") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });
                final DeviceControlApi.DeviceInfo deviceInfo1 = apiClient.createDeviceInfo();
                deviceInfo1.fromJson(result.getJSONObject("deviceProperty"));
                // Replaces the property map before updateFilterStatus reads it.
                deviceProperties = deviceInfo1.statuses;

                updateFilterStatus();

                // 合計値を単位値で割った商と余りから表示値を求める
                BigInteger remain = BigInteger.ZERO;
                BigInteger remainder = BigInteger.ZERO;
                BigInteger remain2 = MAX_DISPLAY_VALUE;

                // Splits totalValue by LIFE_UNIT_DIVISOR; a null or zero total leaves both the
                // quotient and the remainder at 0.
                if (totalValue != null && totalValue.compareTo(BigInteger.ZERO) != 0) {
                    remain = totalValue.divide(LIFE_UNIT_DIVISOR);
                    remainder = (totalValue.remainder(LIFE_UNIT_DIVISOR));
                }

                // The second figure is the divisor divided by the remainder, rounded half up to
                // three decimals and then rounded up to a whole number. A total of 3,000,000 gives
                // quotient 2 and remainder 520,000, so 1,240,000 / 520,000 = 2.385, which becomes
                // 3. Without a remainder the figure stays at 999.
                if (remainder.signum() != 0) {
                    BigDecimal temp = new BigDecimal(LIFE_UNIT_DIVISOR);
                    BigDecimal temp2 = new BigDecimal(remainder);
                    temp = temp.divide(temp2, 3, RoundingMode.HALF_UP);

                    if (temp.compareTo(new BigDecimal(10)) > 0) {
                        temp = temp.setScale(0, 0);
                        temp = temp.multiply(new BigDecimal(0.1d));
                        temp = temp.multiply(new BigDecimal(10));
                    } else {
                        temp = temp.setScale(0, 0);
                    }
                    remain2 = temp.toBigInteger();
                }

                // 文字列表示設定
                String displayString = "";

                // Text appears only when the figure falls within 2 to 100, or when the quotient is
                // non-zero. With quotient 0 only the remaining text can appear; otherwise it is
                // the used-and-remaining text, or the used text alone. Quotient 2 with figure 3
                // gives used-and-remaining, and a total of 0 gives an empty summary.
                if (remain.signum() == 0) {
                    // 2～100
                    if (remain2.longValue() <= 100 && remain2.longValue() >= 2) {
                        displayString = getString(StringIds2.summaryRemain, remain2);
                    }
                } else {
                    if (remain2.longValue() <= 100 && remain2.longValue() >= 2) {
                        displayString = getString(StringIds2.summaryUsedAndRemain, remain, remain2);
                    } else {
                        displayString = getString(StringIds2.summaryUsed, remain);
                    }
                }

                final String message = displayString;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Summary and list are updated together on the handler's thread, after the
                        // percentages have been recomputed.
                        summaryText.setText(message);
                        refreshView();
                    }
                });
            } else if (command.compareTo("control/deviceControl") == 0) {
                handleControlResponse(result);
            } else if (command.compareTo("control/controlResult") == 0) {
                handleControlResult(result);
            } else {
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), "Not support command:" + command);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Passes INVALID_RESPONSE with code -1, so showError checks it against its
                    // list of detail texts.
                    showError(command, -1, ErrorCodes.INVALID_RESPONSE);
                }
            });
        }
    }

}
