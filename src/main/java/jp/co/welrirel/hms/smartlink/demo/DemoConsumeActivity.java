/*
 * Shows a demo screen of consumable parts with fixed remaining-life percentages: a list of items
 * plus a detail panel with a donut chart for the selected one. onCreate binds the views, then
 * loadFilterLevels fills items, setupListView attaches the click handler and posts adapter
 * creation, and refreshView draws the selected item. A list click changes selectedIndex and calls
 * refreshView, which also tells the adapter to redraw so the row overlay follows the selection.
 * API error callbacks are posted to the UI thread and shown as a message dialog. Subclasses swap
 * the item set by overriding loadFilterLevels and showDefaultNotice.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.PieChart;

import app.sytalin.HttpApiClient;
import app.sytalin.DeviceControlApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import common.MenuIds;
import smartlink.appliance.ScreenNavigator;
import common.StringIds;
import smartlink.appliance.StringIds2;
import common.ViewIds;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class DemoConsumeActivity extends BaseActivity implements HttpApiClient.ResponseCallback, SmartLinkClient.ApiCallback {
    /**
     * Kept across recreation under the "APPLIANCE" key by onSaveInstanceState and
     * onRestoreInstanceState.
     */
    protected Appliance appliance = null;

    protected DeviceControlApi appModel;
    private RelativeLayout chartLayout;
    private PieChart chart;
    private ImageView iconView;
    private TextView nameView;
    private TextView percentView;
    private TextView messageView;
    private LinearLayout detailsLayout;
    private TextView titleView;
    private ListView listView;
    private Handler handler;

    private String emptyText = "";

    /**
     * Binds each FilterItem to a row and shares selectedIndex with the activity, so the row at
     * selectedIndex is drawn differently from the rest.
     */
    public class FilterAdapter extends ArrayAdapter {
        List items;
        LayoutInflater inflater;
        Context context;

        public FilterAdapter(List items, Context context) {
            super(context, LayoutIds2.itemDemoConsume, items);
            this.inflater = null;
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FilterItem getItem(int position) {
            return (FilterItem) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            FilterItem item = (FilterItem) items.get(position);
            return item.getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Logger.debug(getClass(), String.format("getView:" + position));
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            if(view == null) {
                view = layoutInflater.inflate(LayoutIds2.itemDemoConsume, parent, false);
            }
            ImageView iconView = (ImageView) view.findViewById(ViewIds.buttonPlus);
            FilterItem item = (FilterItem) items.get(position);
            String name = getString(item.nameRes);
            String desc = item.description;
            int percent = item.percent;
            iconView.setImageResource(item.iconRes);
            ((TextView) view.findViewById(ViewIds.buttonMinus)).setText(name);
            ((TextView) view.findViewById(ViewIds.itemModelText)).setText(desc);
            ProgressBar progressBar = (ProgressBar) view.findViewById(ViewIds.itemProgressBar);
            progressBar.setMax(100);
            progressBar.setProgress(percent);
            int color = levelColor(percent);
            progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            ImageView actionButton = (ImageView) view.findViewById(ViewIds.itemActionButton);
            // Reset to VISIBLE first because a recycled row may still carry INVISIBLE from an
            // earlier "pciunit" row; INVISIBLE keeps the button's space so the row layout does not
            // shift.
            actionButton.setVisibility(View.VISIBLE);
            if("pciunit".equals(item.key)) {
                actionButton.setVisibility(View.INVISIBLE);
            }
            // Rows other than the selected one get the overlay and a non-clickable action button.
            // A recycled row may keep an old listener, but setClickable(false) keeps it from
            // firing.
            if(position != selectedIndex) {
                view.findViewById(ViewIds.itemOverlay).setVisibility(View.VISIBLE);
                actionButton.setClickable(false);
            } else {
                view.findViewById(ViewIds.itemOverlay).setVisibility(View.GONE);
                actionButton.setClickable(true);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(DemoConsumeActivity.this, getString(StringIds2.demoUnavailableMessage), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return view;
        }
    }

    /**
     * Holds one consumable's display data; percent starts at 100 and id at 0. Only percent and
     * weight can change after construction, and percent drives the progress bar, chart and color.
     */
    protected static class FilterItem {
        protected FilterItem(Appliance appliance, int index, String key, int iconRes, int nameRes, String modelCode, String desc, float weight, String url) {
            this.id = 0L;
            this.percent = 100;
            this.appliance = appliance;
            this.index = index;
            this.key = key;
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.description = modelCode;
            this.modelCode = desc;
            this.weight = weight;
            this.url = url;
        }

        long id;
        public final Appliance appliance;
        public final int index;
        public final String key;
        public final int iconRes;
        public final int nameRes;
        public final String modelCode;
        public final String description;
        public float weight;
        public final String url;
        public int percent;

        public long getId() {
            return id;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }
    }

    /**
     * Built per instance by an instance initializer, with five items at positions 0 to 4.
     * loadFilterLevels changes their percents in place, and the ion unit's empty url makes
     * refreshView hide the details link for it.
     */
    private final List defaultFilters;
    {
        defaultFilters = new ArrayList<FilterItem>() {
            {
                add(new FilterItem(null, 0, "dustfilter", ImageIds.filterIcon, StringIds2.dustFilterName, "FZ-E100HF", "08", 1f, "https://support.example/sp/air_purifier/mt_doc/index.html"));
                add(new FilterItem(null, 1, "smellfilter", ImageIds.filterIcon, StringIds2.smellFilterName, "FZ-E100DF", "04", 1f, "https://support.example/sp/air_purifier/mt_doc/index.html"));
                add(new FilterItem(null, 2, "humiditfilter", ImageIds.humidityFilterIcon, StringIds2.humidityFilterName, "FZ-E100MF", "02", 1f, "https://support.example/sp/air_purifier/mt_doc/index.html"));
                add(new FilterItem(null, 3, "ionunit", ImageIds.ionUnitIcon, StringIds2.ionUnitName, "FZ-AG01K1", "01", 1f, ""));
                add(new FilterItem(null, 4, "pciunit", ImageIds.pciUnitIcon, StringIds2.pciUnitName, "IZ-C100S2", "00", 1f, "https://support.example/sp/air_purifier/mt_doc/index.html"));
            }
        };
    }

    /**
     * Position in items of the item shown in the panel; it starts at 0 and must stay below
     * items.size() because refreshView calls items.get with it.
     */
    private int selectedIndex = 0;

    protected List items;

    /**
     * Maps a percent to one of three color resources: above 50, from 11 to 50, and 10 or below,
     * including 0 and negatives. For example, 50 falls in the middle band and 10 in the lowest.
     */
    private int levelColor(int paramInt) {
        int resId;
        if (paramInt > 50) {
            resId = StringIds.stringIdLb;
        } else if (10 < paramInt && paramInt <= 50) {
            resId = StringIds.stringIdLh;
        } else {
            resId = StringIds.stringIdLf;
        }
        return ContextCompat.getColor(this, resId);
    }

    /**
     * Called by refreshView with false when the selected item's percent is 0.
     */
    private void setButtonsEnabled(boolean paramBoolean) {
        findViewById(ViewIds.buttonLeft).setEnabled(paramBoolean);
        findViewById(ViewIds.percentValue).setEnabled(paramBoolean);
        findViewById(ViewIds.buttonRight).setEnabled(paramBoolean);
    }

    /**
     * Adapter creation is posted to the handler, so it runs after onCreate returns. Until then
     * adapter is null, which refreshView checks before notifying it.
     */
    private void setupListView() {
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if(Logger.debugEnabled) {
                    Logger.debug(getClass(), String.format("onItemClick:" + view.getId()));
                }
                selectedIndex = position;
                // Redraws the panel for the new position and, through notifyDataSetChanged, moves
                // the overlay to the new row.
                refreshView();
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter = new FilterAdapter(items, DemoConsumeActivity.this);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads the item at selectedIndex, fills the panel views, then rebuilds the chart data on
     * every call, so the chart always matches the current selection.
     */
    private void refreshView() {
        FilterItem item = (FilterItem) items.get(selectedIndex);
        titleView.setText(item.description);
        iconView.setImageResource(item.iconRes);
        nameView.setText(item.nameRes);
        int percent = item.percent;
        percentView.setText(String.valueOf(percent));
        // With the default levels the ion unit is at 0, so selecting it disables the buttons.
        setButtonsEnabled(percent != 0);

        // INVISIBLE rather than GONE keeps the panel layout fixed when an item has no url.
        if(TextUtils.isEmpty(item.url)){
            detailsLayout.setVisibility(View.INVISIBLE);
        } else {
            detailsLayout.setVisibility(View.VISIBLE);
        }

        // chart
        chart.setUsePercentValues(false);
        chart.setDrawHoleEnabled(true);
        chart.getDescription().setText("");
        // A 87.5 percent hole leaves a thin ring, and rotation 270 starts the first slice at the
        // top.
        chart.setHoleRadius(87.5f);
        chart.setHoleColor(0);
        chart.setRotationAngle(270);
        chart.setRotationEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setTransparentCircleRadius(0.0f);
        chart.setSelected(false);
        chart.setTouchEnabled(false);
        chart.setPadding(0, 0, 0, 0);

        // Two slices whose sum is always 100: the remaining level and the rest. For example, 75
        // gives slices of 75 and 25, colored with the level color and a fixed track color.
        List entries = Arrays.asList(new PieEntry(percent, 0),
                new PieEntry(100 - percent, 1));

        PieDataSet pieDataSet = new PieDataSet(entries, "");
        pieDataSet.setColors(Arrays.asList(
                levelColor(percent),
                ContextCompat.getColor(this, StringIds.stringIdLg)
        ));

        pieDataSet.setDrawValues(true);

        PieData pieData = new PieData(pieDataSet);
        // Setting this on PieData applies to every data set, so no value labels are drawn despite
        // the data set's true above.
        pieData.setDrawValues(false);
        chart.setData(pieData);
        // Animates on every refresh, so each selection change replays the sweep.
        chart.animateY(500, Easing.EasingOption.EaseOutCirc);
        chart.setVisibility(View.VISIBLE);
        chart.notifyDataSetChanged();
        chart.invalidate();
        chartLayout.setVisibility(View.VISIBLE);
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError3(final String s, final int i, final String s1) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                handleResult(s, i, s1);
            }
        });
    }

    @Override
    public void onComplete(String s, JSONObject object) {}

    /**
     * Points items at defaultFilters and sets fixed percents by position, so the list must hold at
     * least five items. It must run before setupListView and refreshView, which both read items.
     */
    protected void loadFilterLevels() {
        items = defaultFilters;
        ((FilterItem) items.get(0)).setPercent(50);
        ((FilterItem) items.get(1)).setPercent(50);
        ((FilterItem) items.get(2)).setPercent(75);
        ((FilterItem) items.get(3)).setPercent(0);
        ((FilterItem) items.get(4)).setPercent(10);
    }

    /**
     * An errorCode of -1 means the reason is in errorValue, matched against three codes; any other
     * errorCode gets the default message with the code logged. The dialog's dismissal then decides
     * whether to navigate, finish or stay.
     */
    protected void handleResult(String actionKey, int errorCode, String errorValue) {
        String message;
        if(errorCode == -1) {
            if (errorValue.equals(ErrorCodes.errorCodeF)) {
                message = getString(StringIds2.errorMessageF);
                if(Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorMessageF));
                }

            } else if (errorValue.equals(ErrorCodes.errorCodeG)) {
                message = getString(StringIds2.errorMessageG);
                if(Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorMessageG));
                }
            } else if (errorValue.equals(ErrorCodes.errorCodeI)) {
                message = getString(StringIds2.errorMessageI);
                if(Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorMessageI));
                }
                // Makes the dismiss callback open the appliance list instead of finishing.
                pendingStateFlag = true;
            } else {
                message = getString(StringIds2.errorMessageDefault);
                if(Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.errorMessageDefault));
                }
            }
        } else {
            message = getString(StringIds2.errorMessageDefault);
            if(Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.errorMessageDefault) + "  getErrorCode:" + errorCode);
            }
        }
        showMessage(message, new MessageCallback() {
            @Override
            public void onDismissed(int statusCode) {
                if (pendingStateFlag) {
                    // Cleared before navigating so a later dialog does not navigate again.
                    pendingStateFlag = false;
                    ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
                } else if(actionKey.compareTo("control/deviceStatus") == 0 ){
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if(Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }

        // Returning here skips setContentView, so the views and handler stay null.
        if(isRedirected()) {
            return;
        }

        setContentView(LayoutIds2.activityDemoConsume);

        handler = new Handler();
        appModel = AppModel.getInstance().getMasterData();

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringIds2.demoConsumeTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titleView = (TextView) findViewById(ViewIds.titleText);
        chartLayout = ((RelativeLayout) findViewById(ViewIds.chartContainer));
        chart = (PieChart) findViewById(ViewIds.pieChart);
        iconView = (ImageView) findViewById(ViewIds.iconImage);
        nameView = (TextView) findViewById(ViewIds.nameText);
        percentView = (TextView) findViewById(ViewIds.percentValue);
        messageView = (TextView) findViewById(ViewIds.messageText);
        messageView.setVisibility(View.VISIBLE);

        LinearLayout infoButton = (((LinearLayout) findViewById(ViewIds.infoButton)));
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(DemoConsumeActivity.this, getString(StringIds2.demoUnavailableMessage), Toast.LENGTH_SHORT).show();
            }
        });

        detailsLayout = (LinearLayout)findViewById(ViewIds.detailsButton);
        detailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(DemoConsumeActivity.this, getString(StringIds2.demoUnavailableMessage), Toast.LENGTH_SHORT).show();
            }
        });

        listView = (ListView) findViewById(ViewIds.listItems);

        // Order matters: loadFilterLevels sets items before setupListView and refreshView read it.
        showDefaultNotice();
        loadFilterLevels();
        setupListView();
        refreshView();
    }


    protected void showDefaultNotice() {
        // Fixed notice text; a subclass that overrides this with nothing leaves the layout's own
        // text.
        messageView.setText("東京ドーム3個分の空気をキレイにしました");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        getMenuInflater().inflate(MenuIds.demoMenu, paramMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        boolean bRet = true;
        int id = paramMenuItem.getItemId();
        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
        } else if (id == ViewIds.helpItem) {
            Toast.makeText(this, getString(StringIds2.demoUnavailableMessage), Toast.LENGTH_SHORT).show();
        } else {
            bRet = super.onOptionsItemSelected(paramMenuItem);
        }
        return bRet;
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The result is not used here, unlike in onCreate.
        isRedirected();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if(Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(bundle);
        // Reads back what onSaveInstanceState stored under the same key.
        appliance = (Appliance) bundle.getParcelable("APPLIANCE");
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        if(Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("APPLIANCE", appliance);
    }

    /**
     * Null until the runnable posted by setupListView runs.
     */
    private ArrayAdapter adapter;
    protected DeviceControlApi.DeviceInfo stateHolder = new DeviceControlApi.DeviceInfo();

}
