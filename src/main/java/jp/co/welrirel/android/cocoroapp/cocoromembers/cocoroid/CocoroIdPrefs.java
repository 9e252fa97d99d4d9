/*
 * Keeps the CocoroMembers and HMS session values as strings in one private SharedPreferences file,
 * one key per value. Each getter returns null when its key is absent. Each setter writes through
 * apply, which updates the in-memory copy at once and saves to disk in the background, so a getter
 * called right after a setter in the same process already sees the new value. The two clear
 * methods remove whole groups of keys, and clearCocoroIdSession also clears the HMS group.
 */
package jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid;

import android.content.Context;
import android.content.SharedPreferences;

abstract public class CocoroIdPrefs {
    /**
     * Every getter, setter and clear method opens this same file, so all of them share one store.
     */
    private final static String PREF_NAME = "jp.co.welrirel.android.cocoroapp.home.preference.cocoroid";

    private final static String KEY_CLOUDKEY = "pref_key_cloudkey";
    private final static String KEY_CLOUDKEY_HMS = "pref_key_cloudkey_hms";
    private final static String KEY_LINKTOKEN = "pref_key_linktoken";
    private final static String KEY_LINKTOKEN_HMS = "pref_key_linktoken_hms";
    private final static String KEY_SESSIONID_HMS = "pref_key_sessionid_hms";
    private final static String KEY_COCORONAME = "pref_key_cocoroname";
    private final static String KEY_COCOROADDRESS = "pref_key_cocoroaddress";
    private final static String KEY_NAMEGETTIME = "pref_key_namegettime";
    private final static String KEY_MEMBER_NO = "pref_key_member_no";

    /**
     * Removes the regular cloud key, link token, name, address and name-get-time keys, then calls
     * clearHmsSession, so after this call both key groups are empty.
     */
    public static void clearCocoroIdSession(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = pref.edit();
        ed.remove(KEY_CLOUDKEY).remove(KEY_LINKTOKEN).remove(KEY_COCORONAME).remove(KEY_COCOROADDRESS).remove(KEY_NAMEGETTIME);
        ed.apply();

        clearHmsSession(context);
    }

    /**
     * Removes only the HMS cloud key, HMS link token, HMS session ID and member number, and leaves
     * the regular values in place.
     */
    public static void clearHmsSession(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = pref.edit();
        ed.remove(KEY_CLOUDKEY_HMS).remove(KEY_LINKTOKEN_HMS).remove(KEY_SESSIONID_HMS).remove(KEY_MEMBER_NO);
        ed.apply();
    }

    public static String getCloudKey(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_CLOUDKEY, null);
    }

    public static String getHmsCloudKey(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_CLOUDKEY_HMS, null);
    }


    public static String getCocoroAddress(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_COCOROADDRESS, null);
    }

    public static String getCocoroName(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_COCORONAME, null);
    }

    /**
     * This getter and the setters without public are package-private, so only classes in the
     * cocoroid package can use them.
     */
    static String getLinkTokenHms(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_LINKTOKEN_HMS, null);
    }

    static String getMemberNo(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_MEMBER_NO, null);
    }

    public static String getHmsSessionId(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_SESSIONID_HMS, null);
    }

    /**
     * Storing null through putString removes the key, so the matching getter returns null
     * afterwards.
     */
    public static void setCloudKey(Context context, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CLOUDKEY, value).apply();
    }

    public static void setHmsCloudKey(Context context, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CLOUDKEY_HMS, value).apply();
    }

    public static void setCocoroAddress(Context context, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_COCOROADDRESS, value).apply();
    }

    public static void setCocoroName(Context context, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_COCORONAME, value).apply();
    }

    static void setLinkToken(Context context, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LINKTOKEN, value).apply();
    }

    static void setLinkTokenHms(Context context, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LINKTOKEN_HMS, value).apply();
    }

    static void setMemberNo(Context context, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_MEMBER_NO, value).apply();
    }

    public static void setHmsSessionId(Context context, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SESSIONID_HMS, value).apply();
    }
}
