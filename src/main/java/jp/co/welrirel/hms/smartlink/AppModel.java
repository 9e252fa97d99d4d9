/*
 * Application object that holds app-wide state: the registered appliance list and current
 * appliance, the loaded account, the API client objects, ten naming slots and the notification
 * list. The constructor points the HTTP clients and SpecLoader at one URL configuration, installs
 * a process-wide cookie manager and stores itself in the static instance. onCreate then creates
 * the notifier and the notification list. Account and record fields pass through encodeText before
 * every DB write or lookup and through decodeText after every read, both with cipherKey, so
 * in-memory values stay decoded. It also reacts to pairing results, notification taps and spec
 * version downloads.
 */
package jp.co.welrirel.hms.smartlink;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.sytalin.DeviceControlApi;
import app.sytalin.DeviceInfo;
import app.sytalin.EnergyApi;
import app.sytalin.HttpApiClient;
import app.sytalin.InquiryNumberClient;
import app.sytalin.SettingApi;
import app.sytalin.TagValue;

import app.discovery.ApplianceDetector;
import app.discovery.CloudClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.activity.ApplianceAddActivity;
import jp.co.welrirel.hms.smartlink.activity.SplashActivity;
import jp.co.welrirel.hms.smartlink.notification.ApplianceNotifier;
import jp.co.welrirel.hms.smartlink.notification.NotificationAction;
import jp.co.welrirel.hms.smartlink.notification.NotificationCommandExecutor;

import pairing.PairingManager;

import push.NotificationData;

import smartlink.appliance.AccountDatabaseHelper;
import smartlink.appliance.AccountRecord;
import smartlink.appliance.AccountRepositoryFactory;
import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.InputValidator;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.TestFileConfig;
import smartlink.appliance.UrlConfig;

public class AppModel extends Application implements SpecLoader.DownloadCallback, PairingManager.ProductListener {

    /**
     * Set in the constructor, so once an AppModel has been constructed getInstance returns it
     * rather than creating another.
     */
    private static AppModel instance = null;
    /**
     * Kept unique by key only through addDevice. setRegisteredDevices and the clear methods change
     * the contents but keep this same list object, which getRegisteredDevices hands out directly.
     */
    private List registeredDevices = new ArrayList();    // 登録機器情報リスト
    protected Appliance currentDevice = null;
    public ApplianceDetector stateStore = null;
    private ArrayList secondaryList = null;
    protected CookieManager cookieManager;
    private SettingApi specRepository;
    private SettingApi.UserInfo userInfo = null;
    private DeviceControlApi masterData;
    private EnergyApi settings;
    private InquiryNumberClient deviceCatalog;
    private SmartLinkClient serviceHelper;
    private AccountDatabaseHelper accountDb = null;
    protected ApplianceInfo accountInfo = null;
    protected TagValue appInfo = null;
    /**
     * XOR key used by encodeText and decodeText for every stored account field. Rows written with
     * one key decode to different text under another, so changing it stops existing DB data from
     * reading back correctly.
     */
    private char cipherKey = '@';
    /**
     * Filled in the constructor with ten ApplianceSlot entries; acquireSlotName and clearSlotUsage
     * only flip their inUse flags.
     */
    private ArrayList slots;
    private ArrayList notificationList;
    /**
     * Stays 0 until markSplashShown sets it to 1; isSplashSkipped reports true while it is still
     * 0.
     */
    private int splashState = 0;
    private boolean initialized = false;
    /**
     * Created in onCreate, so handleNotificationTap needs onCreate to have run first.
     */
    ApplianceNotifier notificationManager;

    // アプリケーションシングルトンの取得
    public static AppModel getInstance() {
        // The constructor already stores itself in instance, so this branch only runs when no
        // AppModel exists yet.
        if (instance == null) {
            instance = new AppModel();
        }
        return instance;
    }

    /**
     * Debug dump of every account row. It reads all rows, decodes them through
     * restoreAccountInfoList and logs each field, labelling serial as userId, model as loginId,
     * address as terminalAppId and note as nickName. It returns early with a warning when
     * accountDb has not been created yet.
     */
    private void logAccountInfo() {
        if (Logger.debugEnabled == true) {
            Logger.debug(this.getClass(), "***** Print debug log AccountInfo. *****");
        }
        // データベース初期化チェック
        if (accountDb == null) {
            if (Logger.warnEnabled == true) {
                Logger.warn(
                        this.getClass(), "AccountInfoDb  mDatabase is null.");
            }
            return;
        }

        if (Logger.debugEnabled == true) {
            Logger.debug(this.getClass(), "[AccountInfo]");
        }

        ArrayList list = accountDb.getAccountInfoList(null);
        if (list != null) {
            list = restoreAccountInfoList(list);
	        if (list != null) {
	            int size = list.size();
	            for (int i = 0; i < size; i++) {
	                ApplianceInfo data = (ApplianceInfo)list.get(i);

	                if (Logger.debugEnabled == true) {
	                    Logger.debug(this.getClass(), "data[" + i + "]");
	                }
	                if (Logger.debugEnabled == true) {
	                    Logger.debug(this.getClass(), "userId:" + data.getSerial());
	                }
	                if (Logger.debugEnabled == true) {
	                    Logger.debug(this.getClass(), "loginId:" + data.getModel());
	                }
	                if (Logger.debugEnabled == true) {
	                    Logger.debug(this.getClass(), "terminalAppId:" + data.getAddress());
	                }
	                if (Logger.debugEnabled == true) {
	                    Logger.debug(this.getClass(), "nickName:" + data.getNote());
	                }
	            }
	        }
        }
    }

    /**
     * 指定したユーザーIDのアカウント情報をDBから取得し、復号化する。
     * @param currentUserId ユーザーID
     */
    public ApplianceInfo loadAccountInfo(String currentUserId) {
        ApplianceInfo accountInfo = null;

        if (null == accountDb) {
            accountDb = new AccountDatabaseHelper(getApplicationContext());
        }

        // The user ID goes to the DB exactly as given, unlike findAccountInfo, which encodes it
        // first. A missing row yields an empty ApplianceInfo, never null. Only serial, model and
        // address are decoded, because the note is stored unencoded.
        accountInfo = accountDb.getAccountInfoByUserId(currentUserId);
        if (accountInfo == null) {
            accountInfo = new ApplianceInfo();
        } else {
            accountInfo.setSerial(decodeText(accountInfo.getSerial(), cipherKey));
            accountInfo.setModel(decodeText(accountInfo.getModel(), cipherKey));
            accountInfo.setAddress(decodeText(accountInfo.getAddress(), cipherKey));
        }
        return accountInfo;
    }

    /**
     * 指定したユーザーIDを暗号化してアカウント情報をDBから取得し、復号化する。
     * @param userId ユーザーID
     */
    public ApplianceInfo findAccountInfo(String userId) {
        ApplianceInfo accountInfo = null;
        Context context = getApplicationContext();

        if (null == accountDb) {
            accountDb = new AccountDatabaseHelper(context);
        }

        // Encodes the plain user ID first so it matches the encoded column value; with key '@' the
        // ID "AB" becomes "0302" (see encodeText). Returns an empty ApplianceInfo when nothing
        // matches.
        accountInfo = accountDb.getAccountInfoFromUserId(encodeText(userId, cipherKey));
        if (accountInfo != null) {
            accountInfo.setSerial(decodeText(accountInfo.getSerial(), cipherKey));
            accountInfo.setModel(decodeText(accountInfo.getModel(), cipherKey));
            accountInfo.setAddress(decodeText(accountInfo.getAddress(), cipherKey));
        } else {
            accountInfo = new ApplianceInfo();
        }

        return accountInfo;
    }

    // 保存されている現在のユーザーIDからアカウント情報を読み込む。
    public ApplianceInfo loadCurrentAccountInfo() {
        Context context = getApplicationContext();

        if (accountDb == null) {
            accountDb = new AccountDatabaseHelper(context);
        }

        // clearAccountPref writes this preference as the encoded serial, and loadAccountInfo hands
        // the ID to the DB unencoded, so the two agree. loadAccountInfo never returns null, so
        // setActive always has an object, and the shared accountInfo field is replaced in both
        // branches.
        String userId = PrefStore.getCurrentUserId(context);
        if (!TextUtils.isEmpty(userId)) {
            accountInfo = loadAccountInfo(userId);
            accountInfo.setActive(true);
        } else {
            accountInfo = new ApplianceInfo();
        }

        return accountInfo;
    }

    // アカウント情報を復号化する。
    private ArrayList restoreAccountInfoList(ArrayList accountInfoList) {
        if (accountInfoList == null) {
            if (Logger.warnEnabled == true) {
                Logger.warn(this.getClass(), "restoreAccountInfoList  accountInfoList is null.");
            }
            return null;
        }

        ArrayList ret = new ArrayList();

        int size = accountInfoList.size();
        for (int i = 0; i < size; i++) {
            // Each entry is decoded in a fresh ApplianceInfo built from the DB object, and the
            // results go into a new list that the caller gets back.
            ApplianceInfo accountInfo = new ApplianceInfo((ApplianceInfo)accountInfoList.get(i));

            accountInfo.setSerial(decodeText(accountInfo.getSerial(), cipherKey));
            accountInfo.setModel(decodeText(accountInfo.getModel(), cipherKey));
            accountInfo.setAddress(decodeText(accountInfo.getAddress(), cipherKey));

            ret.add(accountInfo);
        }

        return ret;
    }

    // アカウント情報のニックネームのみを更新する。
    private boolean persistAccountNickname() {
        // Returns false without touching the DB when accountDb has not been created; this method
        // never creates it.
        if (accountDb == null) {
            if (Logger.warnEnabled == true) {
                Logger.warn(this.getClass(), "updateNickname  mDatabase is null.");
            }
            return false;
        }

        // Finds the row by the encoded login ID taken from the model field and writes the note
        // unencoded, matching how saveAccountInfo stores it. The debug dump runs whatever the
        // result.
        boolean bRet = accountDb.updateNicknameForLoginId(encodeText(accountInfo.getModel(), cipherKey), accountInfo.getNote(), null);

        if (bRet == false) {
            if (Logger.debugEnabled == true) {
                logAccountInfo();
            }
        } else {
            if (Logger.debugEnabled == true) {
                logAccountInfo();
            }
        }

        return bRet;
    }

    // 文字列を復号化する。
    private String decodeText (String val, char key) {
        // Inverse of encodeText. Hex pairs become bytes, the bytes are read as US-ASCII, and the
        // text is rebuilt from its last character backwards, each step XORing the running key with
        // the next byte and keeping the result as both the output character and the new key. Null
        // in gives null; a non-hex pair gives "" rather than null.
        if (val == null) return null;
        Reader strReader = new StringReader(val);
        ByteArrayOutputStream bytesOs = new ByteArrayOutputStream();
        char[] strArray = new char[2];

        try {
            while(strReader.read(strArray) > 0) {
                int temp = Integer.parseInt(String.valueOf(strArray), 16);
                bytesOs.write(temp);
            }

            String decoded = new String(bytesOs.toByteArray(), "US-ASCII");
            char[] tmp = new char[decoded.length()];

            // Worked example with key '@' (0x40) and input "0302": the bytes are 0x03 and 0x02.
            // Index 1 gives 0x40^0x02 = 0x42 'B', and index 0 gives 0x42^0x03 = 0x41 'A', so the
            // result is "AB".
            for(int index = tmp.length - 1; index >= 0 ; --index){
                key ^= decoded.charAt(index);
                tmp[index] = key;
            }

            return new String(tmp,0,decoded.length());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    // 文字列を暗号化する。
    private String encodeText(String val, char key) {
        // Each output character is the XOR of a character with the one after it, and the last with
        // key, which is why key is appended to val first. The characters are then turned into
        // bytes with the platform default charset and written as two lowercase hex digits each.
        // For "AB" and '@': 0x41^0x42 = 0x03 and 0x42^0x40 = 0x02, giving "0302". Empty input
        // gives "".
        if (val == null) return null;

        String tmpStr1 = val + key;
        char[] tmpChar = new char[val.length()];

        for(int index = 0; index < val.length(); index++){
            tmpChar[index] =  (char) (tmpStr1.charAt(index) ^ tmpStr1.charAt(index + 1));
        }

        String tmpStr2 = new String(tmpChar);
        byte[] tmpByte = tmpStr2.getBytes();
        String retStr = "";

        for (int index = 0; index < tmpByte.length; index++) {
            retStr = retStr + String.format("%02x", tmpByte[index]);
        }

        return retStr;
    }

    public final List getRegisteredDevices() {
        return registeredDevices;
    }

    public EnergyApi getSettings() {
        return settings;
    }

    public final ArrayList getSecondaryList() {
        return secondaryList;
    }

    public ApplianceInfo getAccountInfo() {
        return accountInfo;
    }

    public TagValue getAppInfo() {
        return appInfo;
    }

    public SettingApi getSpecRepository() {
        return specRepository;
    }

    public InquiryNumberClient getDeviceCatalog() {
        return deviceCatalog;
    }

    public SmartLinkClient getServiceHelper() {
        return serviceHelper;
    }

    public SettingApi.UserInfo getUserInfo() {
        return userInfo;
    }

    public DeviceControlApi getMasterData() {
        return masterData;
    }

    public Appliance getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Copies the given elements into the existing list instead of replacing it, so references
     * obtained from getRegisteredDevices see the new contents.
     */
    public void setRegisteredDevices(ArrayList list) {
        registeredDevices.clear();
        registeredDevices.addAll(list);
    }

    /**
     * Same pattern for secondaryList, which the constructor creates, so the list object itself is
     * never swapped.
     */
    public void setSecondaryList(ArrayList list) {
        secondaryList.clear();
        secondaryList.addAll(list);
    }

    public void clearRegisteredDevices() {
        registeredDevices.clear();
    }

    public void clearSecondaryList() {
        secondaryList.clear();
    }

    public void setAccountInfo(ApplianceInfo account) {
        accountInfo = account;
    }

    public void setAppInfo(TagValue info) {
        appInfo = info;
    }

    public void setUserInfo(SettingApi.UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setCurrentDevice(Appliance data) {
        currentDevice = data;
    }

    /**
     * Hands out the first free slot name and marks it used, so repeated calls give successive
     * names. When all ten are taken it returns an empty string. clearSlotUsage frees them all at
     * once; there is no per-slot release.
     */
    public String acquireSlotName() {
        String result = new String();

        for (int i = 0; i < slots.size(); i++) {
            ApplianceSlot slot = (ApplianceSlot)slots.get(i);
            if (slot.inUse == false) {
                result = slot.name;
                slot.inUse = true;
                break;
            }
        }

        return result;
    }

    public String getDefaultKey() {
        // Decodes a fixed constant with cipherKey on every call, so the result depends on that key
        // staying unchanged.
        return decodeText("00000000000000000071", cipherKey);
    }

    public String decodeWithCaret(String val) {
        // Same decoding as decodeText but with '^' as the key, so only text encoded with '^' comes
        // back readable.
        return decodeText(val, '^');
    }

    public String getNickname() {
        return getAccountInfo().getNote();
    }

    public int countConnectedDevices() {
        int ret = 0;

        Iterator iterator = registeredDevices.iterator();
        while (iterator.hasNext()) {
            Appliance device = (Appliance) iterator.next();
            // Counts devices that are valid or report a missing identity; all others are left out
            // of the total.
            if (device.isValid() || device.isIdentityMissing()) {
                ++ret;
            }
        }

        return ret;
    }

    public void addDevice(Appliance data) {
        // Ignores a device whose key already matches an entry exactly, which keeps keys unique in
        // the list.
        if (null == findDevice(data.getKey())) {
            registeredDevices.add(data);
        }
    }

    public Appliance findDevice(String str) {
        int index;
        for (index = 0; index < registeredDevices.size(); index++) {
            Appliance entry = (Appliance)registeredDevices.get(index);
            // compareTo returning 0 means an exact, case-sensitive key match; the first match
            // wins.
            if (entry.getKey().compareTo(str) == 0) {
                return entry;
            }
        }
        return null;
    }

    public CloudClient findDeviceInfo(String deviceKey) {
        int size = registeredDevices.size();
        for (int index = 0; index < size; index++) {
            Appliance device = (Appliance) registeredDevices.get(index);
            if (device.getKey().compareTo(deviceKey) == 0) {
                // Returns the matching device's succeededData field, which may itself be null, so
                // null means either no such device or no data on it.
                return device.succeededData;
            }
        }
        return null;
    }

    public boolean hasCompleteAccount(String userId) {
        // An empty ID is rejected up front. Otherwise the decoded account must have both a
        // non-empty note and a non-empty address. loadAccountInfo returns an empty object for an
        // unknown ID, so that case also gives false.
        if (userId.isEmpty() == true) return false;

        ApplianceInfo accountInfo = null;
        accountInfo = loadAccountInfo(userId);

        boolean hasNote = !TextUtils.isEmpty(accountInfo.getNote());
        boolean hasAddress = !TextUtils.isEmpty(accountInfo.getAddress());

        if (hasNote && hasAddress) {
            return true;
        }

        return false;
    }

    public void clearAccountPref() {
        if (accountInfo != null) {
            // Saves the current account's serial to the current-user preference in encoded form;
            // loadCurrentAccountInfo later reads it back and uses it as the DB key unchanged.
            PrefStore.saveCurrentUserId(getApplicationContext(), encodeText(accountInfo.getSerial(), cipherKey));
        }
    }

    public void saveAccountInfo() {
        if (accountInfo != null) {
            // Serial, model and address are encoded into a separate object, so accountInfo keeps
            // its decoded values in memory. The note is stored unencoded, and the DB helper is
            // created on demand here.
            ApplianceInfo tmpSave = new ApplianceInfo();
            Context context = getApplicationContext();

            tmpSave.setSerial(encodeText(accountInfo.getSerial(), cipherKey));
            tmpSave.setModel(encodeText(accountInfo.getModel(), cipherKey));
            tmpSave.setAddress(encodeText(accountInfo.getAddress(), cipherKey));
            tmpSave.setNote(accountInfo.getNote());

            if (accountDb == null) {
                accountDb = new AccountDatabaseHelper(context);
            }

            accountDb.updateAccountInfo(tmpSave);
            if (Logger.debugEnabled == true) {
                logAccountInfo();
            }
        }
    }

    public void saveAccountInfoList(ArrayList deviceInfo) {
        // Does nothing until accountDb exists, since this method never creates it. The node and
        // object strings of each DeviceInfo are encoded in place, so the caller's list is changed
        // and passing the same list twice encodes it twice.
        if (accountDb != null && deviceInfo != null) {
            int size = deviceInfo.size();
            for (int i = 0; i < size; i++) {
                String temp = ((DeviceInfo)deviceInfo.get(i)).getSytalinNode();
                String val = encodeText(temp, cipherKey);
                ((DeviceInfo)deviceInfo.get(i)).setSytalinNode(val);
                temp = ((DeviceInfo)deviceInfo.get(i)).getSytalinObject();
                val = encodeText(temp, cipherKey);
                ((DeviceInfo)deviceInfo.get(i)).setSytalinObject(val);
            }
            accountDb.deleteNotPairingElectricityUnitPriceInfo(deviceInfo);
        }
    }

    public void saveAccountRecord(AccountRecord info) {
        if (accountDb == null) {
            Context context = getApplicationContext();
            accountDb = new AccountDatabaseHelper(context);
        }

        // Encodes the two fields on the caller's object itself before storing it, so after this
        // call info holds encoded values.
        info.sytalinNode = encodeText(info.sytalinNode, cipherKey);
        info.sytalinObject = encodeText(info.sytalinObject, cipherKey);
        accountDb.setElectricityUnitPrice(info);
    }

    public AccountRecord loadAccountRecord(String loginId, String userId) {
        if (accountDb == null) {
            Context context = getApplicationContext();
            accountDb = new AccountDatabaseHelper(context);
        }

        // Both IDs are encoded to match the stored form, and only sytalinNode and sytalinObject
        // are decoded on the way out.
        String encodedLoginId = encodeText(loginId, cipherKey);
        String encodedUserId = encodeText(userId, cipherKey);
        AccountRecord info = accountDb.getElectricityUnitPriceInfo(encodedLoginId, encodedUserId);
        info.sytalinNode = decodeText(info.sytalinNode, cipherKey);
        info.sytalinObject = decodeText(info.sytalinObject, cipherKey);
        return info;
    }

    public void markSplashShown() {
        this.splashState = 1;
    }

    public boolean isSplashSkipped() {
        return this.splashState != 1;
    }

    @Override
    public String getProductType() {
        // Fixed product type reported through the PairingManager listener.
        return "air";
    }

    @Override
    public String getPreference(String key) {
        return PrefStore.getString(getApplicationContext(), key);
    }

    @Override
    public void onPairingFinished(Context context, int result) {
        // Results 0, 1 and 2 open ApplianceAddActivity. Any other value goes to the appliance list
        // and casts context to Activity, so that path needs an Activity context.
        if (result != 0 && result != 1 && result != 2) {
            ScreenNavigator.getInstance().openApplianceListMode2((Activity) context);
        } else {
            context.startActivity(new Intent(context, ApplianceAddActivity.class));
        }
    }

    /**
     * ログインIDに対応するアカウントのニックネームをDBに更新する。
     * @param src アカウント情報
     */
    public boolean updateAccountForRegisterTerm(ApplianceInfo src) {

        boolean bRet = false;

        if ((accountDb == null) || (src == null)) {
            if (Logger.warnEnabled == true) {
                Logger.warn(
                        this.getClass(), "updateAccountForRegisterTermInfo  mDatabase or accountInfo is null.");
            }
            return false;
        }

        // Needs accountDb to exist already and src to be non-null. It finds the row by the encoded
        // login ID from src's model field and stores the note unencoded.
        bRet = accountDb.updateNickname(encodeText(src.getModel(), cipherKey), src.getNote());

        if (bRet == false) {
            if (Logger.debugEnabled == true) {
                logAccountInfo();
            }
        } else {
            if (Logger.debugEnabled == true) {
                logAccountInfo();
            }
        }

        return bRet;
    }


    /**
     * DB上のログインIDを変更する。
     * @param pBeforeLoginId 変更前のログインID
     * @param pAfterLoginId 変更後のログインID
     */
    public boolean updateLoginId(String pBeforeLoginId, String pAfterLoginId) {

        boolean bRet = false;

        if ((accountDb == null) || (pBeforeLoginId == null) || (pAfterLoginId == null)) {
            if (Logger.warnEnabled == true) {
                Logger.warn(
                        this.getClass(), "updateToChangeLoginId  mDatabase or beforeLoginId or afterLoginId is null.");
            }
            return false;
        }

        // Both the old and the new login ID are encoded, so the DB compares and stores them in the
        // same form saveAccountInfo uses.
        bRet = accountDb.updateLoginId(encodeText(pBeforeLoginId, cipherKey), encodeText(pAfterLoginId, cipherKey));

        if (bRet == false) {
            if (Logger.debugEnabled == true) {
                logAccountInfo();
            }
        } else {
            if (Logger.debugEnabled == true) {
                logAccountInfo();
            }
        }

        return bRet;
    }

    // ユーザ情報のユーザーIDに対応するアカウント情報をDBから取得し、復号化する。
    public ApplianceInfo getAccountInfoFromUserId(SettingApi.UserInfo userInfo) {
        if ((accountDb == null) || (userInfo == null)) {
            if (Logger.warnEnabled == true) {
                Logger.warn(
                        this.getClass(), "getAccountInfoFromUserId  mDatabase or userInfo is null.");
            }
            return null;
        }

        // Returns null when accountDb is missing, userInfo is null or no row matches, unlike
        // findAccountInfo, which returns an empty object.
        ApplianceInfo accountInfo = accountDb.getAccountInfoFromUserId(encodeText(userInfo.getUserId(), cipherKey));
        if (accountInfo != null) {
            accountInfo.setSerial(decodeText(accountInfo.getSerial(), cipherKey));
            accountInfo.setModel(decodeText(accountInfo.getModel(), cipherKey));
            accountInfo.setAddress(decodeText(accountInfo.getAddress(), cipherKey));
        }

        return accountInfo;
    }

    public void clearSlotUsage() {
        for (int i = 0; i < slots.size(); i++) {
            ApplianceSlot slot = (ApplianceSlot)slots.get(i);
            slot.inUse = false;
        }
    }

    public void clearDatabase() {
        if (accountDb == null) {
            return;
        }

        // Runs only when accountDb has been created; otherwise nothing happens.
        accountDb.deleteElectricityUnitPrice();
    }

    public String getLoginId() {
        // The model field holds the login ID, as logAccountInfo labels it; accountInfo must have
        // been loaded first.
        return accountInfo.getModel();
    }

    public String getAppVersionName() {
        String versionName = "";

        try {
            // Reads this package's version name and falls back to "" if the package is not found.
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public void handleNotificationTap(NotificationData prm_notificationData) {
        // Taps reopen SplashActivity. If it is already in the task, SINGLE_TOP with CLEAR_TOP
        // removes the activities above it and passes it this intent instead of starting a new
        // instance, and the extras tell it where to go next.
        Intent notifi_intent = new Intent(this, SplashActivity.class);
        notifi_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        boolean show = true;

        notifi_intent.putExtra("extra_launch_from_notif", true);
        int kind = prm_notificationData.getKind();
        int applianceId = prm_notificationData.getApplianceId();
        NotificationAction notificationAction = prm_notificationData.getAction();
        String notificationCmd = "";
        if(notificationAction != null) {
            notificationCmd = notificationAction.getCmd();
        }

        if (applianceId == 0) {
            notifi_intent.putExtra("extra_applianceid_from_notif", 0);
        } else {
            notifi_intent.putExtra("extra_applianceid_from_notif", applianceId);
        }

        // Routing by kind: 4 opens the notification list for this appliance, and 2 opens it with
        // appliance ID 0. Kinds 1, 3 and 5 go home, and every other kind is treated as an app
        // command.
        if (kind == 4) {
            notifi_intent.putExtra("extra_to_activity_from_notif", 
                    "extra_to_activity_notification_list");
            notifi_intent.putExtra("extra_applianceid_from_notif", applianceId);

        } else if (kind == 2) {
            notifi_intent.putExtra("extra_to_activity_from_notif", 
                    "extra_to_activity_notification_list");
            notifi_intent.putExtra("extra_applianceid_from_notif", 0);
        } else if ((kind != 1) && (kind != 3) && (kind != 5)) {
            // Execute AppCommand
            if (NotificationCommandExecutor.isTransitionCommand(notificationCmd)) {
                // Only transition commands get an intent. Their target comes from resolveExtraKey
                // with the action parameters, and the log, type, "tap" area and parameters travel
                // with it. Any other command leaves show false.
                notifi_intent.putExtra("extra_to_activity_from_notif",
                        NotificationCommandExecutor.resolveExtraKey(
                                notificationCmd, notificationAction.getParams()));
                // tap transition execute
                notifi_intent.putExtra("extra_launch_from_notif", true);
                notifi_intent.putExtra("extra_notification_log", prm_notificationData.getLog());
                notifi_intent.putExtra("extra_notification_type", prm_notificationData.getType());
                notifi_intent.putExtra("extra_notification_selected_area", "tap");
                notifi_intent.putExtra("extra_notification_params", notificationAction.getParams());
            } else {
                show = false;
                Logger.error(getClass(), "notification tap action nothing.");
            }
        } else {
            notifi_intent.putExtra("extra_to_activity_from_notif",
                    "extra_to_activity_home");
        }

        // Show Notification
        PendingIntent intent = null;
        if(show) {
            // FLAG_UPDATE_CURRENT lets a new tap for the same appliance replace the extras of an
            // existing PendingIntent. From API level S onward a mutability flag is required, so
            // FLAG_MUTABLE is added there.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag |= PendingIntent.FLAG_MUTABLE;
            }
            // applianceId is the request code, so each appliance keeps its own PendingIntent,
            // while repeated notifications for the same appliance overwrite one.
            intent = PendingIntent.getActivity(this, applianceId,
                    notifi_intent, flag);
        }
        int uid = 0;
        if (prm_notificationData.isCancelable()) {
            uid = prm_notificationData.getApplianceId();
        }
        // The notifier is called even when show is false, in which case it receives a null
        // PendingIntent.
        notificationManager.showNotification(intent, prm_notificationData);
    }

    @Override
    public void onCreate()
    {
        if(Logger.debugEnabled == true){
            Logger.debug(this.getClass(), "=== onCreate ===");
        }
        super.onCreate();

        // Fills the list returned by getNotifications, which stays null until this has run.
        notificationList = InputValidator.loadEmojiCodes(this);

        notificationManager = new ApplianceNotifier(this);
    }

    @Override
    public void onLowMemory() {

        if(Logger.debugEnabled == true){
            Logger.debug(this.getClass(), "=== onLowMemory ===");
        }
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {

        if(Logger.debugEnabled == true){
            Logger.debug(this.getClass(), "=== onTerminate ===");
        }
        super.onTerminate();
    }

    public boolean removeDevice(String deviceKey) {

        // Removes only the first entry whose key matches exactly and returns true; false means no
        // entry had that key.
        for (int i = 0; i < registeredDevices.size(); i++) {
            Appliance entry = (Appliance) registeredDevices.get(i);
            if(entry.getKey().compareTo(deviceKey) == 0){
                // 削除する
                registeredDevices.remove(i);
                return true;
            }
        }

        //適切な機器なし
        return false;
    }

    public ArrayList getNotifications() {
        return notificationList;
    }

    public boolean changeNickname(String newName){

        // The in-memory note keeps the new name even when persistAccountNickname returns false,
        // for example when accountDb has not been created yet.
        getAccountInfo().setNote(newName);

        return persistAccountNickname();

    }

    @Override
    public void onDownloadFinish(boolean isSuccess, String result) {
        if (Logger.debugEnabled == true){
            Logger.debug(AppModel.class,
                    String.format(Locale.JAPAN, "onDownloadFinish success[%s] result[%s]",
                            String.valueOf(isSuccess), result));
        }

        // Only a successful, non-empty version list is processed. A spec already marked saved is
        // skipped unless its downloaded version is newer than the stored one; otherwise the saved
        // mark is cleared and the spec is fetched from its URL. For example, with 3 stored and
        // saved, a downloaded 3 is skipped, while a downloaded 4 clears the mark and is fetched.
        if (isSuccess == true && result != null && !result.isEmpty()) {
            Map<String, SpecLoader.SpecVersion> specVersions = SpecLoader.parseSpecVersions(result);
            for (Map.Entry<String, SpecLoader.SpecVersion> entry : specVersions.entrySet()){

                SpecLoader.SpecVersion specVersion = entry.getValue();
                int currentVersion = PrefStore.getSpecVersion(getApplicationContext(), specVersion.eoj);
                boolean isSaved = PrefStore.isSpecSaved(getApplicationContext(), specVersion.eoj);
                if (specVersion.version <= currentVersion && isSaved == true){
                    continue;
                }
                if (isSaved){
                    PrefStore.clearSpecSaved(getApplicationContext(), specVersion.eoj);
                }

                // ダウンロードしたバージョンが現在のバージョンより大きい場合、属性値設定値を登録
                SpecLoader.loadSpec(specVersion.url, new SpecLoader.DownloadCallback(){
                    @Override
                    public void onDownloadFinish(boolean isSuccess, String result) {
                        if (Logger.debugEnabled == true){
                            Logger.debug(AppModel.class,
                                    String.format(Locale.JAPAN, "readSpec success[%s] result[%s]",
                                            String.valueOf(isSuccess), result));
                        }
                        // The parsed key/value properties of each downloaded spec are stored
                        // through PrefStore.
                        Map<String, String> properties = SpecLoader.parseSpecs(result);

                        PrefStore.saveSpecProperties(getApplicationContext(), properties);
                    }
                });

            }

            // The full version map is saved once, after every needed loadSpec call has been
            // issued.
            PrefStore.saveSpecVersions(getApplicationContext(), specVersions);

        }
    }

    /**
     * One nameable slot: a fixed display name and whether acquireSlotName has handed it out.
     */
    class ApplianceSlot {
        ApplianceSlot(String initName) {
            name = initName;
            inUse = false;
        }
        String name;
        boolean inUse;
    }
    
    public AppModel() {
        super();
        
        // One URL configuration is created and given to HttpApiClient, SmartLinkClient and
        // SpecLoader before any client object below is built.
        UrlConfig urlConfig = (new AccountRepositoryFactory()).createRepository();
        HttpApiClient.configure(urlConfig);
        SmartLinkClient.configure(urlConfig);
        SpecLoader.setBaseAddress(urlConfig);

        instance = this;
        splashState = 0;
        stateStore = new ApplianceDetector();
        secondaryList = new ArrayList();
        // The cookie manager accepts every cookie and becomes the default CookieHandler, so all
        // java.net HTTP connections in the process share one cookie store.
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        specRepository = new SettingApi();
        masterData = new DeviceControlApi();
        settings = new EnergyApi();
        deviceCatalog = new InquiryNumberClient();
        serviceHelper = new SmartLinkClient();
        // appInfo is built from a constant decoded with '%' as the key rather than cipherKey.
        appInfo = new TagValue(decodeText("1e0913120a06383d362a390f7c771960581f1e5f4546513b197478392e" +
                "1e0f291518015d050e501b4b0815167761", '%'));
        
        int max = 10;
        // Each of the ten slot names is the same base text followed by one character whose code
        // point starts at 65297 and rises by one per slot, so the names differ only in that last
        // character.
        slots = new ArrayList(max);

        for (int i = 0; i < max; i++) {
            String name = "\u672a\u767b\u9332 \u30a8\u30a2\u30b3\u30f3";
            int[] codePoint = new int[] {65297 + i};
            name += new String(codePoint, 0, 1);
            slots.add(new ApplianceSlot(name));
        }

        // Runs last, after every field above has been set up.
        TestFileConfig.loadFromTestFile(this);
    }
}
