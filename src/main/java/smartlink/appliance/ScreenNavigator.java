/*
 * Routes the app between screens. Most open methods build an explicit Intent for one target
 * activity, let that target's static builder add its extras, and start it from the caller; a few
 * open a fixed web page in the browser instead. One lazily created instance holds the shared
 * state: the current and previous BaseActivity recorded by setCurrentActivity, and the appliance
 * list screen recorded by setApplianceListActivity. Screens must register themselves before
 * navigation relies on this state: some methods replace a null caller with a registered screen,
 * and the push path of openNicknameWithParams finishes registered screens. Notification launches
 * reuse the same "extra_..." keys so the target screens can read them the same way.
 */
package smartlink.appliance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import aircon.frame.AirconState;
import aircon.frame.FrameParser;
import obrano.TimerSchedule;
import app.pet.Pet;
import jp.co.welrirel.hms.smartlink.activity.AccountActivity;
import jp.co.welrirel.hms.smartlink.activity.AirCleanerControlActivity;
import jp.co.welrirel.hms.smartlink.activity.AirConCleanerControlActivity;
import jp.co.welrirel.hms.smartlink.activity.AirConControlActivity;
import jp.co.welrirel.hms.smartlink.activity.ApplianceDeleteActivity;
import jp.co.welrirel.hms.smartlink.activity.ApplianceInfoActivity;
import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;
import jp.co.welrirel.hms.smartlink.activity.ApplianceModifyActivity;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;
import jp.co.welrirel.hms.smartlink.activity.CocoroAirSettingActivity;
import jp.co.welrirel.hms.smartlink.activity.ConsumeActivity;
import jp.co.welrirel.hms.smartlink.activity.ConsumeBuyActivity;
import jp.co.welrirel.hms.smartlink.activity.EcoGraphActivity;
import jp.co.welrirel.hms.smartlink.activity.ElectricityUnitPriceActivity;
import jp.co.welrirel.hms.smartlink.activity.ExecuteUpdateGuideActivity;
import jp.co.welrirel.hms.smartlink.activity.FirmUpdateConfirmActivity;
import jp.co.welrirel.hms.smartlink.activity.HelpActivity;
import jp.co.welrirel.hms.smartlink.activity.LocationMapActivity;
import jp.co.welrirel.hms.smartlink.activity.LocationServiceSettingActivity;
import jp.co.welrirel.hms.smartlink.activity.LoginActivity;
import jp.co.welrirel.hms.smartlink.activity.NicknameActivity;
import jp.co.welrirel.hms.smartlink.activity.NotificationListActivity;
import jp.co.welrirel.hms.smartlink.activity.NotificationSettingActivity;
import jp.co.welrirel.hms.smartlink.activity.PairingConfirmActivity;
import jp.co.welrirel.hms.smartlink.activity.PairingInputActivity;
import jp.co.welrirel.hms.smartlink.activity.TimerSettingActivity;
import jp.co.welrirel.hms.smartlink.activity.UnpairingActivity;
import jp.co.welrirel.hms.smartlink.activity.UserPolicyActivity;
import jp.co.welrirel.hms.smartlink.consume.activity.ConsumeAirConActivity;
import jp.co.welrirel.hms.smartlink.consume.activity.ConsumeBuyAirConActivity;
import jp.co.welrirel.hms.smartlink.demo.DemoTimerSettingActivity;
import jp.co.welrirel.hms.smartlink.energysaving.EnergySavingActivity;
import jp.co.welrirel.hms.smartlink.graph.activity.ApplianceGraphActivity;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;
import jp.co.welrirel.hms.smartlink.pet.activity.PetListActivity;
import jp.co.welrirel.hms.smartlink.pet.activity.PetSettingActivity;
import jp.co.welrirel.hms.smartlink.wlaninitialize.activity.WlanInitializeDescriptActivity;
import jp.co.welrirel.hms.smartlink.wlaninitialize.activity.WlanInitializeSelectActivity;
import jp.co.welrirel.hms.smartlink.wlaninitialize.activity.WlanInitializeStartActivity;

/**
 * 画面遷移を実装クラス
 */
public class ScreenNavigator {

    /**
     * The single shared instance, created on first use by getInstance. Every caller that goes
     * through getInstance sees the same activity references.
     */
    protected static ScreenNavigator instance;

    /**
     * The screen that was current before the latest change in setCurrentActivity. The push path of
     * openNicknameWithParams reads it to finish that screen.
     */
    protected BaseActivity previousActivity = null;
    protected Intent intent = null;
    /**
     * Set only through setApplianceListActivity. openPairingInput uses it in place of a null
     * caller, and openNicknameWithParams finishes it when it opens the nickname screen from a
     * push.
     */
    protected ApplianceListActivity applianceListActivity = null;

    /** 画面遷移するActivity */
    private BaseActivity currentActivity = null;

    /**
     * コンストラクタ（シングルトン）
     */
    private ScreenNavigator() {
    }

    /**
     * インスタンス取得
     */
    public static ScreenNavigator getInstance() {
        // The instance is created lazily on the first call. Later calls return that same object,
        // so the state recorded on it lasts across screens.
        if (instance == null) {
            instance = new ScreenNavigator();
        }
        return instance;
    }

    // ========== [アカウント設定] ==========//

    /**
     * 画面遷移：会員サイトの新規登録リンク（ブラウザ）へ遷移
     *
     * @param activity
     */
    public void openIclubCreateAccount(Activity activity) {
        // The log call is guarded, so no log string is built when debug logging is off.
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toIclubCreateAccount");
        Uri uri = Uri.parse("https://members.example/sic-front/top/Z000501ViewAction.do?exsiteid=012");
        // ACTION_VIEW with an http(s) Uri hands the page to whatever browser the device resolves,
        // outside this app's own screens.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * 画面遷移：会員サイトの家族登録リンク（ブラウザ）へ遷移
     *
     * @param activity
     */
    public void openIclubRegisterFamily(Activity activity) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toIclubRegisterFamily");
        Uri uri = Uri.parse("https://account.example/sic-front/member/A050101ViewAction.do?refId=toA020401");
        // This is the same implicit browser launch as openIclubCreateAccount, with a different
        // fixed page.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    // ========== [ニックネーム設定画面] ==========//

    /**
     * 画面遷移：ニックネーム設定-お気に入りに追加から設定項目表示へ遷移（機種一覧取得電文からの遷移）
     *
     * @param activity
     * @param isFromPush
     */
    public void openNickname(Activity activity, boolean isFromPush) {
        // Passes a new empty HashMap, so NicknameActivity.createIntent always gets a non-null
        // params map from this entry point.
        openNicknameWithParams(activity, isFromPush, new HashMap<String, String>());
    }

    /**
     * 画面遷移：ニックネーム設定-お気に入りに追加から設定項目表示へ遷移（機種一覧取得電文からの遷移）
     *
     * @param activity
     * @param isFromPush
     * @param params
     */
    public void openNicknameWithParams(Activity activity, boolean isFromPush, Map params) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toInputNickname");
        Intent intent = new Intent(activity, NicknameActivity.class);
        // The extra screens are closed only when the screen opens from a push. A normal open
        // leaves the back stack as it is.
        if (isFromPush) {
            // The list screen is finished only inside this check. If no previous screen is
            // recorded, applianceListActivity stays open even when it is set.
            if (previousActivity != null) {
                // previousActivity is whatever setCurrentActivity moved aside last. Finishing it
                // removes the screen that was shown before the current one, so Back does not
                // return to it.
                previousActivity.finish();
                if (applianceListActivity != null) {
                    applianceListActivity.finish();
                }
            }
        }
        // The finish calls above run before this start, but Android applies them asynchronously,
        // so the new screen still launches from the given activity.
        activity.startActivity(NicknameActivity.createIntent(intent, isFromPush, params));
    }

    // ========== [位置情報マップ画面] ==========//

    /**
     * 画面遷移：位置情報マップ表示
     *
     * @param activity
     */
    public void openLocationMap(Activity activity, Appliance appliance, String callFrom) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toLocationMapActivity");
        // createMapIntent fills the extras, and the Intent is already aimed at
        // LocationMapActivity.
        activity.startActivity(LocationMapActivity.createMapIntent(new Intent(activity, LocationMapActivity.class), appliance, callFrom));
    }

    //=============位置情報設定画面===============

    /**
     * 画面遷移：位置情報サービス設定画面遷移
     *
     * @param activity
     * @param appliance
     * @param callFrom
     */
    public void openLocationServiceSetting(Activity activity, Appliance appliance, String callFrom) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toLocationServiceSetting");
        // This reuses LocationMapActivity.createMapIntent to fill the extras, but the Intent
        // targets LocationServiceSettingActivity. That screen therefore receives the same
        // appliance and callFrom extras the map screen does.
        activity.startActivity(LocationMapActivity.createMapIntent(new Intent(activity, LocationServiceSettingActivity.class), appliance, callFrom));
    }

    // ========== [ログイン画面] ==========//

    /**
     * 画面遷移：ログイン画面取得へ遷移
     *
     * @param loginMode
     */
    public void openLogin(BaseActivity activity, int loginMode, String callFrom) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toLoginActivity");
        // loginMode and callFrom are passed straight to LoginActivity.createLoginIntent. Their
        // meaning is decided there, not here.
        activity.startActivity(LoginActivity.createLoginIntent(new Intent(activity, LoginActivity.class), loginMode, callFrom));
    }

    // ========== [通知履歴一覧画面] ========== //

    /**
     * 画面遷移：通知履歴一覧画面へ遷移
     *
     * @param activity    activity
     * @param applianceId applianceId
     */
    public void openNotificationList(Activity activity, int applianceId) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toNotificationList");
        // Only applianceId goes into the Intent, through NotificationListActivity.newIntent.
        activity.startActivity(NotificationListActivity.newIntent(new Intent(activity, NotificationListActivity.class), applianceId));
    }

    // ========== [通知設定画面] ========== //

    /**
     * 画面遷移：通知設定画面へ遷移
     *
     * @param activity
     * @param appliance
     * @param onoff
     */
    public void openNotificationSetting(Activity activity, Appliance appliance, boolean onoff) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toNotificationSetting");
        // The onoff flag travels with the appliance to NotificationSettingActivity.buildIntent.
        activity.startActivity(NotificationSettingActivity.buildIntent(new Intent(activity, NotificationSettingActivity.class), appliance, onoff));
    }

    // ========== [ペアリング確認画面] ========== //

    /**
     * 画面遷移：ペアリング確認画面へ遷移（ペアリングQRコード）
     *
     * @param activity
     * @param appliance
     * @param isChange
     */
    public void openPairingConfirm(Activity activity, Appliance appliance, boolean isChange, int paringState) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toPairingConfirm");
        // paringState and isChange are added by buildPairingIntent. This method only supplies the
        // target class and the log line.
        activity.startActivity(PairingConfirmActivity.buildPairingIntent(new Intent(activity,
                PairingConfirmActivity.class), appliance, isChange, paringState));
    }

    // ========== [ペアリング入力画面] ========== //

    /**
     * 画面遷移：ペアリング入力画面へ遷移（ペアリング番号入力）
     *
     * @param activity
     * @param appliance
     */
    public void openPairingInput(Activity activity, Appliance appliance) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toPairingInput");
        // A null caller is replaced with the registered list screen. A null caller therefore works
        // only after setApplianceListActivity has stored a non-null screen.
        if (activity == null) {
            activity = applianceListActivity;
        }
        activity.startActivity(PairingInputActivity.createIntent(new Intent(activity, PairingInputActivity.class), appliance));
    }

    // ========== [ペット選択画面] ========== //

    /**
     * 画面遷移：ペット選択画面へ遷移（選択モード)
     *
     * @param activity
     * @param appliance
     */
    public void openPetListForResult(Activity activity, Appliance appliance) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toPetMainActivity");
        // Request code 1 and edit mode false let the caller's onActivityResult recognise the pet
        // chosen on PetListActivity.
        activity.startActivityForResult(PetListActivity.applyExtras(new Intent(activity, PetListActivity.class), appliance, false),
                1);
    }

    /**
     * 画面遷移：ペット選択画面へ遷移（選択モード)
     *
     * @param activity
     * @param appliance
     * @param isEditMode
     */
    public void openPetList(Activity activity, Appliance appliance, boolean isEditMode) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toPetMainActivity");
        // Unlike openPetListForResult, this launch returns no result, and the caller chooses edit
        // mode.
        activity.startActivity(PetListActivity.applyExtras(new Intent(activity, PetListActivity.class), appliance, isEditMode));
    }

    // ========== [ペット設定画面] ========== //

    /**
     * 画面遷移：ペット設定画面へ遷移（選択モード)
     *
     * @param activity
     * @param appliance
     * @param pet
     */
    public void openPetSetting(Activity activity, Appliance appliance, Pet pet) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toPetSettingActivity");
        // Both the appliance and the pet being edited are passed to
        // PetSettingActivity.createIntent.
        activity.startActivity(PetSettingActivity.createIntent(new Intent(activity, PetSettingActivity.class), appliance, pet));
    }

    // ========== [サポートページ画面] ========== //

    /**
     * 画面遷移：サポートページへ遷移
     *
     * @param activity
     * @param tempLogDataPn
     * @param tempLogDataSn
     * @param ma
     * @param errorCode
     */
    public void openSupportPage(Activity activity, String tempLogDataPn, String tempLogDataSn,
                                String ma, String errorCode, boolean isLogPush) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toSupportPage");
        // サポート接続先URLの組み立て
        StringBuilder url = new StringBuilder();
        // The query is built by plain concatenation: pn is appended as given, then ma follows
        // after "&".
        url.append("https://support.example/trouble_check/");
        url.append("div/sp/products/index.html?");
        url.append("pn=");
        url.append(tempLogDataPn);
        url.append("&");
        url.append("ma=");
        // Hyphens are removed from ma. For example, "AA-BB-CC" becomes "ma=AABBCC". ma must be
        // non-null because toString and replace are called on it.
        url.append(ma.toString().replace("-", ""));

        // The finished URL is logged only when debug logging is on.
        if (Logger.debugEnabled) Logger.debug(getClass(), url.toString());

        Uri uri = Uri.parse(url.toString());
        // The support page opens in an external browser via ACTION_VIEW, not in an in-app screen.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    // ========== [タイマー設定画面] ========== //

    /**
     * 画面遷移：タイマー設定画面へ遷移
     *
     * @param activity
     * @param ts       TimerSchedule オブジェクト
     * @param appl     Appliance オブジェクト
     */
    public void openTimerSetting(Activity activity, TimerSchedule ts, Appliance appl, AirconState as, boolean isLaunchFromNotification, String toActivityName, NotificationAction.NotificationParams notificationParams) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toTimerSettingActivity");
        /* 通知経由で呼び出される場合にFlagを設定 */
        Intent launchIntent = new Intent(activity, TimerSettingActivity.class);
        // The flag is put on every launch, so TimerSettingActivity can read a definite false for
        // ordinary launches.
        launchIntent.putExtra("extra_launch_from_notif", isLaunchFromNotification);
        /* 通知経由で呼び出される場合のみ下記のデータを設定 */
        if (isLaunchFromNotification) {
            // These two extras are added only for notification launches. For other launches,
            // toActivityName and notificationParams are ignored.
            launchIntent.putExtra("extra_to_activity_from_notif", toActivityName);
            // The same Intent is passed to TimerSettingActivity.createIntent next, so these extras
            // stay alongside the timer data it adds.
            launchIntent.putExtra("extra_notification_params", notificationParams);
        }
        // Request code 0 lets the caller's onActivityResult recognise the timer setting result.
        // openDemoTimerSetting uses the same code.
        activity.startActivityForResult(TimerSettingActivity.createIntent(launchIntent, ts, appl, as), 0);
    }

    // ========== [サービス利用規約] ========== //

    /**
     * 画面遷移：サービス利用規約へ遷移
     *
     * @param type
     * @param activity
     */
    public void openUserPolicy(Activity activity, int type, String callFrom) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toUserPolicy");
        // type and callFrom are added by UserPolicyActivity.putPolicyExtras, the same helper used
        // by openUserPolicyWithParams.
        activity.startActivity(UserPolicyActivity.putPolicyExtras(new Intent(activity,
                UserPolicyActivity.class), type, callFrom));
    }

    /**
     * 画面遷移：サービス利用規約へ遷移
     *
     * @param activity
     * @param type
     * @param callFrom
     * @param isLaunchFromNotification
     * @param applianceIdFromNotif
     * @param toActivityFromNotif
     * @param notificationParams
     * @param notificationLog
     * @param notificationType
     * @param selectedArea
     */
    public void openUserPolicyWithParams(Activity activity, int type, String callFrom, boolean isLaunchFromNotification,
                                         int applianceIdFromNotif, String toActivityFromNotif, NotificationAction.NotificationParams notificationParams,
                                         int notificationLog, String notificationType, String selectedArea,
                                         Map params) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toUserPolicy");
        // A null caller is replaced by the last screen registered through setCurrentActivity. That
        // value can itself be null if no screen has registered yet.
        if (activity == null) {
            activity = getCurrentActivity();
        }
        Intent intent = new Intent(activity, UserPolicyActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing UserPolicyActivity in the task: screens
        // above it are closed and it receives the new Intent through onNewIntent instead of being
        // created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The flag is written for every call. The six notification extras below are added only
        // when it is true.
        intent.putExtra("extra_launch_from_notif", isLaunchFromNotification);
        if (isLaunchFromNotification) {
            intent.putExtra("extra_applianceid_from_notif", applianceIdFromNotif);
            intent.putExtra("extra_to_activity_from_notif", toActivityFromNotif);
            intent.putExtra("extra_notification_params", notificationParams);
            intent.putExtra("extra_notification_log", notificationLog);
            intent.putExtra("extra_notification_type", notificationType);
            intent.putExtra("extra_notification_selected_area", selectedArea);
        }
        // The cast requires params to be a Serializable Map, such as a HashMap. Any other Map type
        // throws ClassCastException here.
        intent.putExtra("extra_scheme_params", (Serializable) params);
        // putPolicyExtras runs last, after the notification and scheme extras, on the same Intent.
        activity.startActivity(UserPolicyActivity.putPolicyExtras(intent, type, callFrom));
    }

    // ========== [アプリ初期化ガイド画面] ========== //

    /**
     * 画面遷移：アプリ初期化ガイドへ遷移
     *
     * @param activity
     * @param callFrom
     */
    public void openWlanInitializeDescript(Activity activity, String callFrom) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toWlanInitializeDescriptActivity");
        // callFrom is the only value the description screen receives besides its target class.
        activity.startActivity(WlanInitializeDescriptActivity.createIntent(new Intent(activity,
                WlanInitializeDescriptActivity.class), callFrom));
    }

    /**
     * 画面遷移：アプリ初期化ガイドへ遷移
     *
     * @param activity
     */
    public void openWlanInitializeSelect(Activity activity) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toWlanInitializeSelectActivity");
        // The selection screen is opened with no data beyond what
        // WlanInitializeSelectActivity.createIntent adds.
        activity.startActivity(WlanInitializeSelectActivity.createIntent(new Intent(activity,
                WlanInitializeSelectActivity.class)));
    }

    /**
     * 画面遷移：アプリ初期化ガイドへ遷移
     *
     * @param activity
     */
    public void openWlanInitializeStart(Activity activity) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toWlanInitializeStartActivity");
        // This is the same plain launch as the selection screen, targeting
        // WlanInitializeStartActivity.
        activity.startActivity(WlanInitializeStartActivity.createIntent(
                new Intent(activity, WlanInitializeStartActivity.class)));
    }

    /**
     * 画面遷移：最後に表示したBaseActivityを返却する
     *
     * @return
     */
    public BaseActivity getCurrentActivity() {
        // Returns the screen most recently set through setCurrentActivity. It is null until a
        // screen has registered.
        return currentActivity;
    }

    /**
     * 画面遷移に使用する{@link BaseActivity} を設定する
     *
     * @param activity
     */
    public void setCurrentActivity(BaseActivity activity) {
        // The activity must be non-null because equals is called on it. Registering the screen
        // that is already current changes nothing. For example, setting A and then B gives
        // previous A and current B; setting B again keeps previous A.
        if (!activity.equals(currentActivity)) {
            previousActivity = currentActivity;
            currentActivity = activity;
        }
    }


    // ========== [機器一覧画面] ========== //

    /**
     * 機器一覧画面を設定する
     *
     * @param activity
     */
    public void setApplianceListActivity(ApplianceListActivity activity) {
        // This overwrites any earlier list screen with no check, and it accepts null.
        applianceListActivity = activity;
    }

    // ========== [アカウント設定] ========== //

    /**
     * 画面遷移：アカウント設定画面へ遷移
     *
     * @param activity
     */
    public void openAccountConfig(Activity activity) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toAccountConfig");
        // AccountActivity.createIntent gets only the bare Intent.
        activity.startActivity(AccountActivity.createIntent(new Intent(activity, AccountActivity.class)));
    }

    /**
     * 画面遷移：機器設定画面へ遷移
     *
     * @param activity       Activity
     * @param appliance      Appliance
     * @param isDeepLinkFlag boolean
     */
    public void openApplianceControl(Activity activity, Appliance appliance, boolean isDeepLinkFlag, boolean returnList, boolean isLaunchFromNotification, String toActivityName, NotificationAction.NotificationParams notificationParams) {
        // appliance.index is read only when debug logging is on, but applianceType is read in all
        // cases, so the appliance must be non-null.
        if (Logger.debugEnabled)
            Logger.debug(this.getClass(), "->toApplianceControl : id = " + appliance.index);

        // エアコンの場合
        if ("AIR_CON".equals(appliance.applianceType)) {

            // クリーンの場合
            if (FrameParser.isBit5Set(appliance.readProperty())) {
                // This branch is chosen when FrameParser.isBit5Set returns true for
                // appliance.readProperty(). Otherwise the AIR_CON case falls through to
                // AirConControlActivity.
                Intent airConCleanerControlIntent = new Intent(activity, AirConCleanerControlActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing control screen to the top and
                // passes it this Intent instead of stacking a second copy.
                airConCleanerControlIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Unlike openTimerSetting, all three notification extras are set whatever the
                // flag's value, so toActivityName and notificationParams may be null here.
                airConCleanerControlIntent.putExtra("extra_launch_from_notif", isLaunchFromNotification);
                airConCleanerControlIntent.putExtra("extra_to_activity_from_notif", toActivityName);
                airConCleanerControlIntent.putExtra("extra_notification_params", notificationParams);
                // isDeepLinkFlag and returnList are added by the target's buildIntent, after the
                // notification extras.
                activity.startActivity(AirConCleanerControlActivity.buildIntent(airConCleanerControlIntent, appliance, isDeepLinkFlag, returnList));

            } else {
                // エアコンの場合
                Intent airConControlIntent = new Intent(activity, AirConControlActivity.class);
                airConControlIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                airConControlIntent.putExtra("extra_launch_from_notif", isLaunchFromNotification);
                airConControlIntent.putExtra("extra_to_activity_from_notif", toActivityName);
                airConControlIntent.putExtra("extra_notification_params", notificationParams);
                // This is the same extras and flags as the cleaner branch, but built with
                // AirConControlActivity.buildIntent.
                activity.startActivity(AirConControlActivity.buildIntent(airConControlIntent, appliance, isDeepLinkFlag, returnList));
            }

        } else if ("AIR_CLEANER".equals(appliance.applianceType)) {
            // 空気清浄機の場合
            Intent airCleanerControlIntent = new Intent(activity, AirCleanerControlActivity.class);
            airCleanerControlIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            airCleanerControlIntent.putExtra("extra_launch_from_notif", isLaunchFromNotification);
            airCleanerControlIntent.putExtra("extra_to_activity_from_notif", toActivityName);
            airCleanerControlIntent.putExtra("extra_notification_params", notificationParams);
            // The air cleaner screen uses createIntent rather than buildIntent. Any applianceType
            // other than "AIR_CON" or "AIR_CLEANER" matches no branch, and nothing is started.
            activity.startActivity(AirCleanerControlActivity.createIntent(airCleanerControlIntent, appliance, isDeepLinkFlag, returnList));
        }
    }

    /**
     * 画面遷移：機器削除画面へ遷移
     *
     * @param activity
     * @param appliance
     */
    public void openApplianceDelete(Activity activity, Appliance appliance) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toApplianceDelete");
        // ApplianceDeleteActivity.createIntent receives the appliance that will be removed.
        activity.startActivity(ApplianceDeleteActivity.createIntent(new Intent(activity, ApplianceDeleteActivity.class),
                appliance));
    }

    /**
     * 画面遷移：グラフ画面へ遷移
     *
     * @param activity
     * @param appliance
     */
    public void openApplianceGraph(Activity activity, Appliance appliance, int graphMode) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toApplianceGraphActivity");
        // graphMode is passed through to ApplianceGraphActivity.createIntent without any check.
        activity.startActivity(ApplianceGraphActivity.createIntent(new Intent(activity, ApplianceGraphActivity.class),
                appliance, graphMode));
    }

    /**
     * 画面遷移：詳細項目表示画面へ遷移
     *
     * @param activity
     * @param appliance
     */
    public void openApplianceInfo(Activity activity, Appliance appliance) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toApplianceInfo");
        // ApplianceInfoActivity.createIntent receives only the appliance.
        activity.startActivity(ApplianceInfoActivity.createIntent(new Intent(activity, ApplianceInfoActivity.class),
                appliance));
    }

    /**
     * This is the general entry point for the list screen. openApplianceListMode2,
     * openApplianceListMode3 and openApplianceListWithParams all delegate here with listMode 1 and
     * a fixed moveType.
     */
    public void openApplianceList(Activity activity, int listMode, int moveType,
                                  boolean isFromPush, int callFromApplianceIdData,
                                  String callOrigin, NotificationAction.NotificationParams
                                          notificationParams, int notificationLogId, String notificationSelectName, String
                                          notificationSelectedArea, Map params) {
        if (Logger.debugEnabled)
            Logger.debug(this.getClass(), "->toApplianceList "
                    + " modeList:" + listMode + ", moveType:" + moveType);
        // A null caller falls back to the last registered screen, so screens launched from a
        // notification path can navigate without holding an activity.
        if (activity == null) {
            activity = getCurrentActivity();
        }
        Intent intent = new Intent(activity, ApplianceListActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing list screen and closes the screens
        // above it, rather than creating a second list.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_launch_from_notif", isFromPush);
        // The six notification extras are added only for push launches. For other calls, the
        // related arguments are ignored apart from params.
        if (isFromPush) {
            intent.putExtra("extra_applianceid_from_notif", callFromApplianceIdData);
            intent.putExtra("extra_to_activity_from_notif", callOrigin);
            intent.putExtra("extra_notification_params", notificationParams);
            intent.putExtra("extra_notification_log", notificationLogId);
            intent.putExtra("extra_notification_type", notificationSelectName);
            intent.putExtra("extra_notification_selected_area", notificationSelectedArea);
        }
        // params must be a Serializable Map. The delegating methods pass a HashMap or the caller's
        // own map.
        intent.putExtra("extra_scheme_params", (Serializable) params);
        // listMode and moveType are added last by ApplianceListActivity.buildListIntent.
        activity.startActivity(ApplianceListActivity.buildListIntent(intent, listMode, moveType));
    }

    /**
     * This is a narrower notification entry than openApplianceList: it sets no CLEAR_TOP or
     * SINGLE_TOP flags and adds no selected area or scheme params.
     */
    public void openApplianceListFromNotification(Activity activity,
                                                  int callFromApplianceIdData, String callOrigin,
                                                  NotificationAction.NotificationParams notificationParams,
                                                  int notificationLogId, String notificationSelectName) {
        if (activity == null) {
            activity = getCurrentActivity();
        }
        Intent intent = new Intent(activity, ApplianceListActivity.class);
        intent.putExtra("extra_to_activity_from_notif", callOrigin);
        // The flag is hard-coded to true, so the list screen always treats this launch as coming
        // from a notification.
        intent.putExtra("extra_launch_from_notif", true);
        intent.putExtra("extra_applianceid_from_notif", callFromApplianceIdData);
        intent.putExtra("extra_notification_params", notificationParams);
        intent.putExtra("extra_notification_log", notificationLogId);
        intent.putExtra("extra_notification_type", notificationSelectName);
        // It uses listMode 1 and moveType 2, the same pair that openApplianceListMode2 and
        // openApplianceListWithParams pass.
        activity.startActivity(ApplianceListActivity.buildListIntent(intent, 1, 2));
    }

    /**
     * 画面遷移：機器一覧画面へ遷移
     */
    public void openApplianceListMode3(Activity activity) {
        // The arguments set moveType 3, no push, an empty callOrigin, and an empty HashMap so the
        // Serializable cast in openApplianceList succeeds.
        openApplianceList(activity, 1,
                3, false, 0, "", null,
                0, null, null, new HashMap<String, String>());
    }

    public void openApplianceListMode2(Activity activity) {
        // These arguments are the same as openApplianceListMode3 except for moveType 2.
        openApplianceList(activity, 1,
                2, false, 0, "", null,
                0, null, null, new HashMap<String, String>());
    }

    public void openApplianceListWithParams(Activity activity, boolean isFromPush, int
            callFromApplianceIdData, String callOrigin, NotificationAction.NotificationParams notificationParams, int
                                                    notificationLogId, String notificationSelectName, String
                                                    notificationSelectedArea, Map params) {
        // Only the mode pair is fixed here, at 1 and 2. Every notification value and params come
        // from the caller.
        openApplianceList(activity, 1,
                2, isFromPush, callFromApplianceIdData, callOrigin, notificationParams,
                notificationLogId, notificationSelectName, notificationSelectedArea, params);
    }

    /**
     * 画面遷移：機器変更画面へ遷移
     *
     * @param activity
     * @param appliance
     */
    public void openApplianceModify(Activity activity, Appliance appliance) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toApplianceModify");
        // The Intent is built by ApplianceModifyActivity.buildModifyIntent.
        activity.startActivity(ApplianceModifyActivity.buildModifyIntent(new Intent(activity,
                ApplianceModifyActivity.class), appliance));
    }

    /**
     * 画面遷移：ココロケアエアの設定画面へ遷移
     *
     * @param activity
     * @param appliance
     * @param autoFlag
     * @param prevActivityFlag
     */
    public void openCocoroAirSetting(Activity activity, Appliance appliance, boolean autoFlag, int prevActivityFlag) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toCocoroAirSetting");
        // autoFlag and prevActivityFlag are passed through to
        // CocoroAirSettingActivity.createSettingIntent.
        activity.startActivity(CocoroAirSettingActivity.createSettingIntent(new Intent(activity, CocoroAirSettingActivity.class), appliance, autoFlag, prevActivityFlag));
    }

    /**
     * 画面遷移：消耗品一覧表示画面へ遷移
     *
     * @param activity
     * @param appliance
     */
    public void openConsume(Activity activity, Appliance appliance, int callActivityFlag) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toConsumeActivity");
        // Air conditioners have their own consumables screen.
        Class screen = "AIR_CON".equals(appliance.applianceType) ? ConsumeAirConActivity.class : ConsumeActivity.class;
        // Both target classes get their extras from ConsumeActivity.buildConsumeIntent. Only the
        // class in the Intent changes with applianceType.
        activity.startActivity(ConsumeActivity.buildConsumeIntent(new Intent(activity, screen), appliance,
                callActivityFlag));
    }

    /**
     * 画面遷移：消耗品購入画面へ遷移
     *
     * @param activity
     * @param callFrom
     */
    public void openConsumeBuy(Activity activity, String callFrom) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toConsumeBuy");
        // callFrom is the only value given to ConsumeBuyActivity.putConsumeExtras.
        activity.startActivity(ConsumeBuyActivity.putConsumeExtras(new Intent(activity,
                ConsumeBuyActivity.class), callFrom));
    }

    /**
     * 画面遷移：消耗品購入エアコン画面へ遷移
     *
     * @param activity
     * @param callFrom
     */
    public void openConsumeBuyAirCon(Activity activity, String callFrom) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toConsumeBuyAirCon");
        // This mirrors openConsumeBuy, but uses the air conditioner screen's own putConsumeExtras.
        activity.startActivity(ConsumeBuyAirConActivity.putConsumeExtras(new Intent(activity,
                ConsumeBuyAirConActivity.class), callFrom));
    }

    /**
     * 画面遷移：ペアリング解除画面へ遷移
     *
     * @param activity
     * @param appliance
     */
    public void openDeletePairing(Activity activity, Appliance appliance) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toDeletePairling");
        // UnpairingActivity.createDeleteIntent receives the appliance whose pairing is removed.
        activity.startActivity(UnpairingActivity.createDeleteIntent(new Intent(activity,
                UnpairingActivity.class), appliance));
    }

    /**
     * 画面遷移：デモ用タイマー設定画面へ遷移
     *
     * @param activity
     * @param ts       TimerSchedule オブジェクト
     * @param appl     Appliance オブジェクト
     */
    public void openDemoTimerSetting(Activity activity, TimerSchedule ts, Appliance appl, AirconState as) {
        // TimerSettingActivity.createIntent fills the extras while the Intent targets
        // DemoTimerSettingActivity. No notification extras are added, and request code 0 matches
        // openTimerSetting.
        activity.startActivityForResult(TimerSettingActivity.createIntent(new Intent(activity, DemoTimerSettingActivity.class), ts, appl, as),
                0);
    }

    /**
     * 画面遷移：エコ活画面へ遷移
     *
     * @param activity
     * @param appliance
     * @param callFrom
     */
    public void openEcoGraph(Activity activity, Appliance appliance, String callFrom) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toEcoGlaph");
        // appliance and callFrom are added by EcoGraphActivity.putEcoExtras.
        activity.startActivity(EcoGraphActivity.putEcoExtras(new Intent(activity, EcoGraphActivity.class),
                appliance, callFrom));
    }

    /**
     * 画面遷移：電気料金単価設定画面へ遷移
     *
     * @param activity
     * @param appliance
     */
    public void openElectricityUnitPrice(Activity activity, Appliance appliance) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toElectricityUnitPrice");
        // The appliance goes in through ElectricityUnitPriceActivity.createIntent.
        activity.startActivity(ElectricityUnitPriceActivity.
                createIntent(new Intent(activity, ElectricityUnitPriceActivity.class), appliance));
    }

    /**
     * 画面遷移：省エネ実績画面へ遷移
     *
     * @param activity
     * @param appliance
     */
    public void openEnergySaving(Activity activity, Appliance appliance) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toEnergySaving");
        // The appliance is put directly under the "appliance" key. For that putExtra overload to
        // compile, Appliance must be Serializable or Parcelable.
        activity.startActivity(new Intent(activity, EnergySavingActivity.class).putExtra("appliance", appliance));
    }

    /**
     * 画面遷移：ファーム更新確認画面へ遷移
     *
     * @param activity
     * @param mode     遷移元モード
     */
    public void openFirmUpdateConfirm(Activity activity, int mode, Appliance appliance, FirmwareInfo firmwareInfo, List compatModels) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toExecuteUpdate " + " mode:" + mode);
        // Only appliance.getKey() is forwarded, not the Appliance itself, so appliance must be
        // non-null.
        activity.startActivity(FirmUpdateConfirmActivity.buildIntent(new Intent(activity, FirmUpdateConfirmActivity.class), mode, appliance.getKey(), firmwareInfo, compatModels));
    }

    /**
     * 画面遷移：更新実行ガイド画面へ遷移
     *
     * @param activity
     * @param mode     遷移元モード
     */
    public void openExecuteUpdateGuide(Activity activity, int mode, Appliance appliance, FirmwareInfo firmwareInfo, List compatModels) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toExecuteUpdateGuideActivity " + " mode:" + mode);
        // This is the same argument set as openFirmUpdateConfirm, passed to
        // ExecuteUpdateGuideActivity.buildIntent.
        activity.startActivity(ExecuteUpdateGuideActivity.buildIntent(new Intent(activity, ExecuteUpdateGuideActivity.class), mode, appliance.getKey(), firmwareInfo, compatModels));
    }

    /**
     * 画面遷移：ヘルプ画面へ遷移
     *
     * @param activity
     * @param callFrom
     */
    public void openHelp(Activity activity, int callFrom) {
        if (Logger.debugEnabled) Logger.debug(this.getClass(), "->toHelp");
        // The int callFrom is passed through to HelpActivity.buildIntent.
        activity.startActivity(HelpActivity.buildIntent(new Intent(activity, HelpActivity.class), callFrom));
    }

}
