package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import smartlink.appliance.PeriodInfo;

/**
 * Static accessors over the "STORE", "spec_property" and "UNIQUE_NO" preference files. Most keys
 * end in terminalAppNum, so each appliance keeps its own values. commit() writes synchronously;
 * the spec methods use apply(), which writes in the background.
 */
public abstract class PrefStore {

  /**
   * GCM IDが変更されたか
   * 
   * @param context
   * @param flg
   */
  public static void saveChangeGcmFlag(Context context, boolean flg) {
    SharedPreferences prefs = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = prefs.edit();
    ed.putBoolean("change_gcm_id", flg);
    ed.commit();
  }

  /**
   * アプライアンスIDを取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static int getApplianceId(Context context, int terminalAppNum) {
    SharedPreferences prefs = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // Returns 0 when nothing is saved. The key is "appliance_id" plus the number, e.g.
    // terminalAppNum 3 gives "appliance_id3".
    return prefs.getInt("appliance_id" + terminalAppNum, 0);
  }

  /**
   * アプライアンスIDを保存
   * 
   * @param applianceId
   */
  public static void saveApplianceId(Context context, int terminalAppNum, int applianceId) {
    SharedPreferences prefs = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = prefs.edit();
    ed.putInt("appliance_id" + terminalAppNum, applianceId);
    ed.commit();
  }

  /**
   * エアコンの温度 (冷房 Cool)取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static String getLastColdCatDeviceId(Context context, int terminalAppNum,
      String defaultColdValue) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // defaultColdValue is returned when the key is absent, so it must not be null, because
    // length() is called on the result.
    String deviceCd = pref.getString("last_cold_cat_device_id_" + terminalAppNum, defaultColdValue);
    // もし長さが２だったら、.0をつける
    if (deviceCd.length() == 2) {
      return deviceCd + ".0";
    } else {
      return deviceCd;
    }
  }

  /**
   * エアコンの温度 (冷房 Cool)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveLastColdCatDeviceId(Context context, String deviceCd, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("last_cold_cat_device_id_" + terminalAppNum, deviceCd);
    ed.commit();
  }

  /**
   * エアコンの温度 (冷房 Cool Default Temp)取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static String getColdDefaultDeviceId(Context context, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // The "28.0" default already has the decimal form, so the padding below leaves it as is.
    String deviceCd = pref.getString("cold_default_device_id_" + terminalAppNum, "28.0");
    // もし長さが２だったら、.0をつける
    if (deviceCd.length() == 2) {
      return deviceCd + ".0";
    } else {
      return deviceCd;
    }
  }

  /**
   * エアコンの温度 (冷房 Cool Default Temp)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveColdDefaultDeviceId(Context context, String deviceCd, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("cold_default_device_id_" + terminalAppNum, deviceCd);
    ed.commit();
  }

  /**
   * エアコンの温度 (冷房 Dry)取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static String getLastColdDogDeviceId(Context context, int terminalAppNum, String deviceCd) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // The parameter is reused as both the default and the result. It must be non-null when the key
    // is absent.
    deviceCd = pref.getString("last_cold_dog_device_id_" + terminalAppNum, deviceCd);
    if (deviceCd.length() == 2) {
      return deviceCd + ".0";
    } else {
      return deviceCd;
    }

  }

  /**
   * エアコンの温度 (冷房 Dry)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveLastColdDogDeviceId(Context context, String deviceCd, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("last_cold_dog_device_id_" + terminalAppNum, deviceCd);
    ed.commit();
  }

  /**
   * エアコンの温度 (冷房 Cool パワーフル)取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static String getLastColdSoftDeviceId(Context context, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // A missing value falls back to "28.0". A stored two-character value is padded as in the other
    // temperature getters.
    String deviceCd = pref.getString("last_cold_soft_device_id_" + terminalAppNum, "28.0");
    if (deviceCd.length() == 2) {
      return deviceCd + ".0";
    } else {
      return deviceCd;
    }

  }

  /**
   * エアコンの温度 (冷房 Cool パワーフル)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveLastColdSoftDeviceId(Context context, String deviceCd,
      int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("last_cold_soft_device_id_" + terminalAppNum, deviceCd);
    ed.commit();
  }

  /**
   * エアコンの温度 (暖房 Heating Default Temp)取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static String getWarmDefaultDeviceId(Context context, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // A missing value falls back to "20.0". A stored two-character value is padded, e.g. "22"
    // becomes "22.0".
    String deviceCd = pref.getString("warm_default_device_id_" + terminalAppNum, "20.0");
    // もし長さが２だったら、.0をつける
    if (deviceCd.length() == 2) {
      return deviceCd + ".0";
    } else {
      return deviceCd;
    }
  }

  /**
   * エアコンの温度 (暖房 Heating Default Temp)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveWarmDefaultDeviceId(Context context, String deviceCd, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("warm_default_device_id_" + terminalAppNum, deviceCd);
    ed.commit();
  }

  /**
   * エアコンの温度 (暖房 Heating パワーフル)取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static String getLastWarmSoftDeviceId(Context context, int terminalAppNum,
      String defaultWarmValue) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // defaultWarmValue is returned when the key is absent and must not be null.
    String deviceCd = pref.getString("last_warm_soft_device_id_" + terminalAppNum, defaultWarmValue);
    if (deviceCd.length() == 2) {
      return deviceCd + ".0";
    } else {
      return deviceCd;
    }
  }

  /**
   * エアコンの温度 (暖房 Heating パワーフル)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveLastWarmSoftDeviceId(Context context, String deviceCd,
      int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("last_warm_soft_device_id_" + terminalAppNum, deviceCd);
    ed.commit();
  }

  /**
   * エアコンの風 (上下風)取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static String getWindLandDeviceId(Context context, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // データの移行対応
    String prefName = "wind_land_device_id_" + terminalAppNum;
    // Falls back to the unsuffixed "wind_land" key, which is shared by all appliances. Once
    // saveWindLandDeviceId has written the suffixed key for this appliance, the shared key is no
    // longer read for it. The shared key is never removed.
    if (!pref.contains(prefName)) {
      prefName = "wind_land";
    }

    // Returns "01" when neither the suffixed key nor the shared key exists.
    String deviceCd = pref.getString(prefName, "01");
    return deviceCd;
  }

  /**
   * エアコンの風 (上下風)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveWindLandDeviceId(Context context, String deviceCd, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();

    // Writes only the per-appliance key; the shared fallback key stays as it was.
    ed.putString("wind_land_device_id_" + terminalAppNum, deviceCd);

    ed.commit();
  }

  /**
   * エアコンの風 (左右風)取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static String getWindPortDeviceId(Context context, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // データの移行対応
    String prefName = "wind_port_device_id_" + terminalAppNum;
    // Same fallback as the vertical wind getter, here to the shared "wind_port" key, with "00" as
    // the default.
    if (!pref.contains(prefName)) {
      prefName = "wind_port";
    }

    String deviceCd = pref.getString(prefName, "00");
    return deviceCd;
  }

  /**
   * エアコンの風 (左右風)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveWindPortDeviceId(Context context, String deviceCd, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();

    ed.putString("wind_port_device_id_" + terminalAppNum, deviceCd);
    ed.commit();
  }

  /**
   * エアコンの風 (風量)取得
   * 
   * @param context
   * @param terminalAppNum
   * @return
   */
  public static String getWindVolumeDeviceId(Context context, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // データの移行対応
    String prefName = "wind_volume_device_id_" + terminalAppNum;
    // Same fallback, here to the shared "wind_volume" key, with "41" as the default.
    if (!pref.contains(prefName)) {
      prefName = "wind_volume";
    }

    String deviceCd = pref.getString(prefName, "41");
    return deviceCd;
  }

  /**
   * エアコンの風 (風量)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveWindVolumeDeviceId(Context context, String deviceCd, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();

    ed.putString("wind_volume_device_id_" + terminalAppNum, deviceCd);
    ed.commit();
  }

  /**
   * エアコンの運転モード (オートとクリーン)取得
   * 
   * @param context
   * @return
   */
  public static String getDriveModeDeviceId(Context context, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    String driveModeId = pref.getString("drive_mode_device_id_" + terminalAppNum, "41");
    return driveModeId;
  }

  /**
   * エアコンの運転モード (オートとクリーン)保存
   * 
   * @param context
   * @param deviceCd
   * @param terminalAppNum
   */
  public static void saveDriveModeDeviceId(Context context, String deviceCd, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("drive_mode_device_id_" + terminalAppNum, deviceCd);
    ed.commit();
  }

  /**
   * エアコンの運転モード (オートとクリーン)保存
   * 
   * @param context
   * @param deviceCd
   */
  public static void saveDriveModeAirClean(Context context, String deviceCd) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    // This key has no terminalAppNum suffix, so a single value is shared by all appliances.
    ed.putString("drive_mode_air_clean", deviceCd);
    ed.commit();
  }

  /**
   * Get appliance id value
   * 
   * @param context
   * @param appid
   * @param terminalAppNum
   * @return
   */
  public static String getApplianceIdValue(Context context, int appid, int terminalAppNum) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // appid and terminalAppNum are joined with "_", e.g. appid 1 and terminalAppNum 2 give
    // "appliance_id1_2", apart from saveApplianceId's int key "appliance_id12" for number 12.
    // An empty string is returned when nothing is saved.
    String result = pref.getString("appliance_id" + appid + "_" + terminalAppNum, "");
    return result;
  }

  /**
   * Save appliance id value
   * 
   * @param context
   * @param appid
   * @param terminalAppNum
   * @param value
   */
  public static void saveApplianceIdValue(Context context, int appid, int terminalAppNum,
      String value) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("appliance_id" + appid + "_" + terminalAppNum, value);
    ed.commit();
  }

  /**
   * 既読日時を取得 (date of the newest notification seen, per terminal and appliance; 0 stands
   * for the announcements). An empty string is returned when nothing is saved.
   */
  public static String getReadDate(Context context, int terminalId, int applianceId) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    return pref.getString("read_date" + terminalId + "_" + applianceId, "");
  }

  /**
   * 既読日時を保存
   */
  public static void saveReadDate(Context context, int terminalId, int applianceId, String date) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("read_date" + terminalId + "_" + applianceId, date);
    ed.commit();
  }

  /**
   * 現在のユーザIDを保存
   * 
   * @param context
   * @param strEPC
   */
  public static void saveCurrentUserId(Context context, String strEPC) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("current_user_id", strEPC);
    ed.commit();
  }

  /**
   * 現在のユーザIDを取得
   * 
   * @param context
   * @return
   */
  public static String getCurrentUserId(Context context) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    String strEPC = pref.getString("current_user_id", "");
    return strEPC;
  }

  /**
   * A string of the STORE file by its key, "" when it is not saved.
   *
   * @param context
   * @param key
   * @return
   */
  public static String getString(Context context, String key) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    return pref.getString(key, "");
  }

  /**
   * GCM IDを取得
   * 
   * @param context
   * @return
   */
  public static String getGcmId(Context context) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    String gcm_id = pref.getString("gcm_id", "");
    return gcm_id;
  }

  /**
   * メンテナンス情報を取得
   * 
   * @param context
   * @return
   */
  public static PeriodInfo getMaintenanceInfo(Context context) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);

    // Each field is "" when absent, so a PeriodInfo is always returned, even if nothing is stored.
    String startDate = pref.getString("maintenance_info_start_date", "");
    String endDate = pref.getString("maintenance_info_end_date", "");
    String message = pref.getString("maintenance_info_message", "");

    return new PeriodInfo(startDate, endDate, message);
  }

  /**
   * Spec property save
   * 
   * @param specMap
   */
  public static void saveSpecProperties(Context context, Map<String, String> specMap) {
    SharedPreferences pref = context.getSharedPreferences("spec_property", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    String content = null;
    // Every entry is written under its own key. content ends up as the last value in iteration
    // order, and only that value is parsed to set a "_saved" flag.
    for (Map.Entry<String, String> entry : specMap.entrySet()) {
      content = entry.getValue();
      ed.putString(entry.getKey(), content);
    }
    // If that value cannot be parsed, no flag is set, but all the entries are still applied. An
    // empty map writes nothing and sets no flag.
    try {
      if (content != null) {
        SpecLoader.SpecEntry entry = new SpecLoader.SpecEntry(content);
        ed.putBoolean(String.format(Locale.JAPAN, "%s_saved", entry.eoj), true);
      }
    } catch (Exception e) {}
    ed.apply();
  }

  /**
   * Get spec property
   * 
   * @param context
   * @return
   */
  public static String getSpecProperty(Context context, String eoj) {
    SharedPreferences pref = context.getSharedPreferences("spec_property", Context.MODE_PRIVATE);
    // A missing or unparsable entry falls through to the all-zero property string below.
    String content = pref.getString(eoj, null);
    if (content != null) {
      try {
        SpecLoader.SpecEntry entry = new SpecLoader.SpecEntry(content);
        return entry.property;
      } catch (Exception e) {
        // no handling
      }
    }
    // 存在しないクラスのプロパティは0とする
    return "0000000000000000000000000000000000000000000000000000000000000000";
  }

  /**
   * Spec property saved or not
   * 
   * @param context
   * @param eoj
   * @return
   */
  public static boolean isSpecSaved(Context context, String eoj) {
    SharedPreferences pref = context.getSharedPreferences("spec_property", Context.MODE_PRIVATE);
    // Returns false unless saveSpecProperties parsed a value with this eoj, or the flag was
    // cleared afterwards.
    return pref.getBoolean(String.format(Locale.JAPAN, "%s_saved", eoj), false);
  }

  /**
   * Clear spec property saved flag
   * 
   * @param context
   * @param eoj
   */
  public static void clearSpecSaved(Context context, String eoj) {
    SharedPreferences pref = context.getSharedPreferences("spec_property", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    // The flag is set to false rather than removed; isSpecSaved returns false in both cases.
    ed.putBoolean(String.format(Locale.JAPAN, "%s_saved", eoj), false);
    ed.apply();
  }

  /**
   * Get last spec version
   * 
   * @param context
   * @param eoj
   * @return
   */
  public static int getSpecVersion(Context context, String eoj) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // The key is "spec_versions_" plus the eoj, kept in "STORE" rather than "spec_property".
    // Returns 0 when nothing is saved.
    return pref.getInt(String.format(Locale.JAPAN, "%s_%s", "spec_versions", eoj),
        0);
  }

  /**
   * Spec version save
   * 
   * @param versionMap
   */
  public static void saveSpecVersions(Context context, Map<String, SpecLoader.SpecVersion> versionMap) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    for (Map.Entry<String, SpecLoader.SpecVersion> entry : versionMap.entrySet()) {
      SpecLoader.SpecVersion version = entry.getValue();
      // The key is built from version.eoj, not from the map key.
      ed.putInt(String.format(Locale.JAPAN, "%s_%s", "spec_versions", version.eoj),
          version.version);
    }
    ed.apply();
  }

  /**
   * Get appliance terminal id
   * 
   * @param context
   * @param deviceUniqueNo
   * @return
   */
  public static int getTerminalId(Context context, String deviceUniqueNo) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    // The key is "terminal_id" plus deviceUniqueNo with no separator. A null deviceUniqueNo
    // becomes the text "null". Returns 0 when nothing is saved.
    return pref.getInt("terminal_id" + deviceUniqueNo, 0);
  }

  /**
   * Save appliance terminal id
   * 
   * @param context
   * @param deviceUniqueNo
   * @param terminalId
   */
  public static void saveTerminalId(Context context, String deviceUniqueNo, int terminalId) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putInt("terminal_id" + deviceUniqueNo, terminalId);
    ed.commit();
  }

  /**
   * get VERMS version
   * 
   * @param context
   * @return
   */
  public static String getVermsVersion(Context context) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    return pref.getString("verms_version", "");
  }

  /**
   * Save VERMS version
   * 
   * @param version
   */
  public static void saveVermsVersion(Context context, String version) {
    // A null version is ignored, so the previously saved version stays.
    if (version != null) {
      SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = pref.edit();
      ed.putString("verms_version", version);
      ed.commit();
    }
  }

  /**
   * Current version name
   * 
   * @param context
   * @return
   */
  public static String getCurrentVersionName(Context context) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    String version = pref.getString("current_version_name", "");
    return version;
  }

  /**
   * Current version name save
   * 
   * @param version
   */
  public static void saveCurrentVersionName(Context context, String version) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("current_version_name", version);
    ed.commit();
  }

  /**
   * Unique number set
   * 
   * @param uniqueNoMap
   */
  public static void saveUniqueNumbers(Context context, HashMap<String, String> uniqueNoMap) {
    SharedPreferences pref = context.getSharedPreferences("UNIQUE_NO", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    // Set済の値と突き合わせて、新たに登録されたものだけを追加する
    Map<String, ?> allKey = pref.getAll();
    for (Map.Entry<String, String> entry : uniqueNoMap.entrySet()) {
      String localKey = entry.getKey();
      String eoj = entry.getValue();

      if (!allKey.containsKey(localKey)) {
        ed.putString(localKey, eoj);
      }
    }
    ed.commit();
  }

  /**
   * Synchronizes uniqueNo list. <br>
   * Remove will be performed on old list when local unique no is not in new list.
   * 
   * @param uniqueNoMap
   */
  public static void syncUniqueNumbers(Context context, HashMap<String, String> uniqueNoMap) {
    // Adds first, then removes. Afterwards the stored keys match the map's keys, but keys that
    // already existed keep their old values.
    saveUniqueNumbers(context, uniqueNoMap);
    removeStaleUniqueNumbers(context, uniqueNoMap);
  }

  /**
   * Removes unique numbers from a set if they aren't present in the other set.
   * @param newUniques
   */
  public static void removeStaleUniqueNumbers(Context context, HashMap<String, String> newUniques) {
    SharedPreferences pref = context.getSharedPreferences("UNIQUE_NO", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();

    // Every stored key that is missing from newUniques is removed, so an empty map clears the
    // whole file.
    Map<String, ?> allKey = pref.getAll();
    for (Map.Entry<String, ?> entry : allKey.entrySet()) {
      String localKey = entry.getKey();

      if (!newUniques.containsKey(localKey)) {
        ed.remove(localKey);
      }
    }
    ed.commit();
  }

  /**
   * Get unique number
   * 
   * @param uniqueNo
   * @return
   */
  public static String getUniqueNo(Context context, String uniqueNo) {
    String result = null;
    // A null uniqueNo returns null without reading the preferences; an unknown key also returns
    // null.
    if (uniqueNo != null) {
      SharedPreferences pref = context.getSharedPreferences("UNIQUE_NO", Context.MODE_PRIVATE);
      result = pref.getString(uniqueNo, null);
    }
    return result;
  }

  /**
   * ターミナルID変換用固有ID(fcm_token)の保持状態を保存
   * 
   * @param context
   * @param registered
   */
  public static void saveFcmTokenRegistered(Context context, boolean registered) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putBoolean("fcm_token_registered", registered);
    ed.commit();
  }

  /**
   * ターミナルID変換用固有ID(fcm_token)の保持状態を取得
   * 
   * @param context
   * @return
   */
  public static boolean isFcmTokenRegistered(Context context) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    return pref.getBoolean("fcm_token_registered", false);
  }

  /**
   * 広告IDを保存
   * 
   * @param context
   * @param applianceKey
   * @param value
   */
  public static void saveAdvertisingId(Context context, String applianceKey, String value) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    // The key embeds applianceKey, e.g. "terminal_app_id_" + key + "_advertising_id"; the two
    // other ad settings below follow the same pattern.
    ed.putString("terminal_app_id_" + applianceKey + "_advertising_id", value);
    ed.commit();
  }

  /**
   * 広告IDを取得
   * 
   * @param context
   * @param applianceKey
   * @return
   */
  public static String getAdvertisingId(Context context, String applianceKey) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    String advertisingId = pref.getString("terminal_app_id_" + applianceKey + "_advertising_id", "");
    return advertisingId;
  }

  /**
   * 広告ID追跡制限設定状態を保存
   * 
   * @param context
   * @param applianceKey
   * @param enabled
   */
  public static void saveLimitedTrackingEnabled(Context context, String applianceKey,
      boolean enabled) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putBoolean("terminal_app_id_" + applianceKey + "_limitedTrackingEnable", enabled);
    ed.commit();
  }

  /**
   * すでに広告ID追跡制限設定されている状態かを取得
   * 
   * @param context
   * @param applianceKey
   * @return
   */
  public static boolean isLimitedTrackingEnabled(Context context, String applianceKey) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    boolean enabled =
        pref.getBoolean("terminal_app_id_" + applianceKey + "_limitedTrackingEnable", false);
    return enabled;
  }

  /**
   * 広告OSVerNoを保存
   * 
   * @param context
   * @param applianceKey
   * @param value
   */
  public static void saveAdOsVersion(Context context, String applianceKey, String value) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString("terminal_app_id_" + applianceKey + "_ad_os_ver", value);
    ed.commit();
  }

  /**
   * 広告OSVerNoを取得
   * 
   * @param context
   * @param applianceKey
   * @return
   */
  public static String getAdOsVersion(Context context, String applianceKey) {
    SharedPreferences pref = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
    String adOsVer = pref.getString("terminal_app_id_" + applianceKey + "_ad_os_ver", "");
    return adOsVer;
  }
}
