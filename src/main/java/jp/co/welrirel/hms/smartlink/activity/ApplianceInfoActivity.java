/*
 * Shows details of one registered appliance, chosen by the key passed in the launching intent, and
 * for types other than "AIR_CLEANER" checks whether it is online. onCreate looks up the appliance
 * and fills the views, then startDetect runs an ApplianceDetector that reports back through
 * onDetect, onDetectFailed and onDetectFinished. Those callbacks hand their results to updateView,
 * which posts to the main thread through the shared handler. The detecting and detected flags are
 * shared across these steps: one blocks a second concurrent detection, the other tells the finish
 * callback whether a match was shown.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceHelper;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;
import appliance.ViewIds;

import app.discovery.ApplianceDetector;
import app.discovery.DetectListener;

/**
 * アプライアンス情報の画面です。
 */
public class ApplianceInfoActivity extends BaseActivity implements DetectListener {

    /**
     * Created lazily on the first detection and reused on later runs; it reports to this activity
     * through the DetectListener callbacks.
     */
    private ApplianceDetector detector;
    /** 機種名表示部分 */
    private TextView typeView;
    /** 通称名表示部分 */
    private TextView nameView;
    /** 接続状態表示部分 */
    private TextView statusView;
    /** 住所表示部分 */
    private TextView addressView;
    /** 型番表示部分 */
    private TextView modelView;
    /** アプリバージョン表示部分 */
    private TextView versionView;
    private ArrayList items = null;
    /** 検出処理中かどうか */
    private boolean detecting = false;
    /** 対象の家電が検出されたかどうか */
    private boolean detected = false;

    /**
     * Registered appliance whose key matches the intent extra; stays null when no key matches, and
     * then the views stay empty and detection never starts.
     */
    private Appliance appliance;
    /**
     * Created in onCreate on the main thread, so posted runnables touch views on the UI thread
     * even when detector callbacks arrive on other threads.
     */
    private Handler handler;

    /**
     * アプライアンス情報画面用のIntentを作成します。
     */
    public static Intent createIntent(final Intent intent, Appliance appliance) {
        intent.setAction("jp.co.welrirel.hms.smartlink.applianceInfo");
        // onCreate compares this extra against getKey of each registered device, so the key must
        // belong to a registered appliance.
        intent.putExtra("appliance_id", appliance.getKey());
        return intent;
    }

    /**
     * Slot usage is cleared on every call. detected is reset before each run so onDetectFinished
     * can tell whether this run found the appliance, and the detecting flag ignores calls made
     * while a run is active.
     */
    private void startDetect() {
        if(Logger.debugEnabled) Logger.debug(this.getClass(), "doDetect() called!!");

        AppModel.getInstance().clearSlotUsage();

        //Wi-Fi未接続の場合は検出せずに未接続表示
        if(!ApplianceHelper.isWifiConnected(this)) {
            updateView(null);
        }else if (!detecting) {
            detecting = true;
            detected = false;
            if( detector == null) {
                detector = new ApplianceDetector();
            }
            detector.start(this);
        }
    }

    private void updateView(final Appliance appliance) {
        //メイン以外のスレッドから呼ばれる場合を考慮
        handler.post(new Runnable() {
            @Override
            public void run() {
               if(appliance != null) {
                    // Set only inside the posted runnable, on the main thread, which is why
                    // onDetectFinished also reads it from a posted runnable.
                    detected = true;
                   statusView.setText(appliance.tag);
                } else {
                    statusView.setText(StringIds2.status_not_connected);
                   if(Logger.warnEnabled) Logger.debug(this.getClass(), getString(StringIds2.status_not_connected));

               }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetectFailed(int message) {
        updateView(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetectFinished() {
        if(Logger.debugEnabled) Logger.debug(this.getClass(), "-> onFinish()");

        // Cleared at once so a later startDetect can begin a new run.
        detecting = false;
        //検出結果の反映後に判定するためメインスレッドで実行
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runnables run in posting order: if onDetect already posted updateView(found),
                // that runs first and sets detected to true, so this check does nothing; otherwise
                // the status becomes not connected.
                if (!detected) {
                    updateView(null);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetect(Appliance appliance) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "onDetect() called!!");
        if (Logger.traceEnabled) Logger.verbose(this.getClass(), "name = " + appliance.unit);
        if (Logger.traceEnabled) Logger.verbose(this.getClass(), "echoNode = " + appliance.groupId);


        // The detector may report other devices; only the one with this screen's key goes on.
        if(!this.appliance.getKey().equals(appliance.getKey())) {
            if (Logger.debugEnabled) Logger.debug(this.getClass(), "ignore : node = " + appliance.groupId);
            return;
        }

        Appliance found = AppModel.getInstance().findDevice(appliance.getKey());

        if (found == null) {
            //登録されていない家電の場合は未接続表示
            if(Logger.warnEnabled) Logger.debug(this.getClass(), "unknown appliance" + appliance.unit );
            updateView(null);
        } else {
            // Copies the detected values into the model's registered instance, so the model keeps
            // the latest status and the tag shown comes from it.
            found.succeededData = appliance.succeededData;
            found.extra = appliance.extra;
            found.tag = appliance.tag;
            found.description = appliance.description;
            updateView(found);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds2.activity_appliance_info);

        handler = new Handler();

        Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringIds2.appliance_info_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //キーよりアプライアンス参照
        Intent intent = getIntent();
        List<Appliance> list = AppModel.getInstance().getRegisteredDevices();
        // Linear scan with no break: if several devices share the key, the last one wins.
        for (int i=0; i<list.size(); i++) {
            if (list.get(i).getKey().equals(intent.getStringExtra("appliance_id"))) {
                    appliance = list.get(i);
            }
        }

        //表示関連を変数保持
        typeView = (TextView) findViewById(ViewIds.appliance_type);
        nameView = (TextView) findViewById(ViewIds.appliance_name);
        statusView = (TextView) findViewById(ViewIds.connection_status);
        addressView = (TextView) findViewById(ViewIds.appliance_address);
        modelView =(TextView) findViewById(ViewIds.appliance_model);
        versionView = (TextView) findViewById(ViewIds.app_version);

        //存在しなければ何もしない
        if (appliance != null) {
            //家電のタイプによって表示文字列を変更する
            //「空気清浄機」の場合は接続ステータスを表示しない
            if (appliance.applianceType.equals("AIR_CLEANER")) {
                // INVISIBLE keeps the row's space in the layout; air cleaners never start
                // detection, so the status text is never set.
                findViewById(ViewIds.connection_status_row).setVisibility(View.INVISIBLE);
                typeView.setText(getText(StringIds2.type_air_cleaner));
            } else {
                findViewById(ViewIds.connection_status_row).setVisibility(View.VISIBLE);
                typeView.setText(getText(StringIds2.type_appliance));
                startDetect(); //オンライン状態検索
            }
            nameView.setText(appliance.modelCode);
            addressView.setText(appliance.groupId);
            modelView.setText(appliance.memo);
            //アプリバージョンの表示
            try {
                // Version comes from the installed package info; on NameNotFoundException the
                // version view keeps its layout text.
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                versionView.setText(versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back handling closes the screen before the superclass result is returned.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
