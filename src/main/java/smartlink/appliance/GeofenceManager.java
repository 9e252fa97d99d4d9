/*
 * Keeps a home point, a radius and per-device notification settings in a private SharedPreferences
 * file, and turns them into Play services geofences around that home point. The device settings
 * are one comma-joined "id=ON/OFF" string, and a lock guards each rewrite of it. Changing that
 * string starts the handling service with request_id 1 or 2. Each registration builds up to four
 * circles with a shared centre, each identified by its radius, and replaces the older ones by
 * removing and then adding through one broadcast PendingIntent. The "add_time" and "notif_time"
 * timestamps decide whether a removal request is sent and hold back repeated notifications.
 */
package smartlink.appliance;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.welrirel.hms.smartlink.GeofenceEventReceiver;
import jp.co.welrirel.hms.smartlink.GeofenceHandleService;

/**
 * The constructor is private, so every caller reaches the one instance made by getInstance and
 * shares its preferences and GeofencingClient.
 */
public class GeofenceManager {
    /**
     * Names the service by package and class strings; callers copy it with new
     * Intent(SERVICE_INTENT) before adding extras, so this shared static intent stays unchanged.
     */
    public static final Intent SERVICE_INTENT =
            new Intent().setClassName("jp.co.welrirel.hms.smartlink", "jp.co.welrirel.hms.smartlink.GeofenceHandleService");
    /**
     * Returned by getHomeLocation when either stored coordinate is missing, so geofences can still
     * be built before a home point is saved.
     */
    private static final LatLng DEFAULT_HOME = new LatLng(35.682291, 139.766183);
    private static GeofenceManager instance = null;
    private Context context;
    private SharedPreferences prefs;
    private GeofencingClient client;
    /**
     * Values are in milliseconds (5, 1, 2, 5 and 10 minutes), indexed by a circle's position in
     * buildRadiusList's result: ENTER uses pos and EXIT uses pos + 1.
     */
    private static final int[] RESPONSIVENESS_LEVELS = {
            5 * 60 * 1000, 1 * 60 * 1000, 2 * 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000 };
    /**
     * Radii in metres, kept ascending because buildRadiusList takes the first levels larger than
     * the stored radius.
     */
    private static final int[] RADIUS_LEVELS = {
        200, 500, 1000, 2000, 5000, 10000, 15000, 20000, 30000 };
    /**
     * Serialises the read-modify-write of "all_notif_settings" in setNotifySetting,
     * appendNotifySetting and removeNotifySetting; only isNotifyOn takes it on the read side.
     */
    private Object lock = new Object();
    /**
     * Held in memory only and true on each new instance; it affects isGeofenceEnabled and nothing
     * else.
     */
    private boolean enabled = true;

    /**
     * True as soon as one entry's value is exactly "ON"; an empty or missing setting gives false,
     * and each entry must contain "=" or indexing [1] throws ArrayIndexOutOfBoundsException.
     */
    private boolean hasAnyNotifyOn() {
        String settings = getNotifSettings();
        if (!TextUtils.isEmpty(settings)) {
            // A limit of 0 drops trailing empty strings, so the trailing comma written by
            // joinWithCommas adds no empty entry: "3=ON,5=OFF," splits to ["3=ON","5=OFF"].
            String[] splits = settings.split(",", 0);

            for (int i = 0; i < splits.length; ++i) {
                String[] devOnOffSplits = splits[i].split("=");
                String onOff = devOnOffSplits[1];
                if ("ON".equals(onOff)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This and the next five methods are the Task listeners for removeGeofences and addGeofences;
     * they only log, except onAddFailure.
     */
    private void onRemoveBeforeAddSuccess(Void unused) {
        if ( Logger.debugEnabled ) {
            Logger.debug(getClass(), "GeofenceHandleManager#addGeofences removing is success");
        }
    }

    private void onRemoveBeforeAddFailure(Exception e) {
        if ( Logger.debugEnabled ) {
            Logger.error(getClass(), "GeofenceHandleManager#addGeofences removing is failed!");
        }

        e.printStackTrace();
    }

    private void onAddSuccess(Void unused) {
        Logger.debug(getClass(), "GeofenceHandleManager#addGeofences is success");
    }

    /**
     * addGeofences stores add_time before the add completes, so the removal request that follows
     * finds add_time > 0 and goes on to the service.
     */
    private void onAddFailure(Exception e) {
        Logger.error(getClass(), "GeofenceHandleManager#addGeofences is failed!");
        e.printStackTrace();
        requestRemoveGeofence();
    }

    private void onRemoveSuccess(Void unused) {
        Logger.debug(getClass(), "GeofenceHandleManager#removeGeofences is success");
    }

    private void onRemoveFailure(Exception e) {
        Logger.error(getClass(), "GeofenceHandleManager#removeGeofences is failed!");
        e.printStackTrace();
    }

    /**
     * Uses the same explicit receiver intent and request code 0 on every call, so each result
     * matches the PendingIntent used earlier; this lets removeGeofences(pendingIntent) clear
     * fences that an earlier addGeofences registered.
     */
    private PendingIntent createGeofencePendingIntent() {
        Intent intent = new Intent().setClass(this.context, GeofenceEventReceiver.class);
        return PendingIntent.getBroadcast(this.context,
                0,
                intent,
                Build.VERSION.SDK_INT >= 31
                        ? 33554432|134217728
                        : 134217728);
    }

    /**
     * Builds one circle at loc with the given radius in metres and responsiveness in milliseconds.
     */
    private Geofence buildGeofence(LatLng loc, int radius, int responsiveness) {
        if ( Logger.debugEnabled ) {
            Logger.debug(getClass(), "buildGeofence: radius = " + radius + ", responsiveness = " + responsiveness);
        }
        // The radius is passed here as a decimal string. containsRadius and
        // updateGeofenceResponsiveness run Integer.parseInt on gf.getRequestId(), which throws for any
        // non-numeric value.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(Integer.toString(radius))
                .setCircularRegion(loc.latitude, loc.longitude, radius)
                .setTransitionTypes(3)
                .setNotificationResponsiveness(responsiveness)
                .setExpirationDuration(-1L)
                .build();
        return geofence;
    }

    /**
     * Puts a comma after every entry, so the result always ends with ",": ["3=ON","5=OFF"] becomes
     * "3=ON,5=OFF,", and an empty list gives "".
     */
    private String joinWithCommas(List<String> devEntryList) {
        String joinedDevString = "";
        for (String entry : devEntryList) {
            joinedDevString += entry + ",";
        }
        return joinedDevString;
    }

    /**
     * Returns "" when the key was never written, which every caller treats as having no devices.
     */
    private String getNotifSettings() {
        String devSettings = prefs.getString("all_notif_settings", "");
        return devSettings;
    }

    /**
     * All keys read and written by this class live in the "geofence_settings" file opened here.
     */
    private GeofenceManager(Context ctx) {
        this.context = ctx;
        this.prefs = ctx.getSharedPreferences("geofence_settings", Context.MODE_PRIVATE);
        this.client =
                LocationClients.geofencingClient(this.context);
    }

    /**
     * Synchronized so that two threads cannot each create an instance; the context is used only on
     * the first call, and later contexts are ignored.
     */
    public static synchronized GeofenceManager getInstance(Context ctx) {
        if ( ctx == null ) {
            throw new IllegalArgumentException("Context must not be null");
        }

        if ( instance == null ) {
            instance = new GeofenceManager(ctx);
        }

        return instance;
    }

    /**
     * Starts with the stored radius and adds RADIUS_LEVELS entries strictly larger than it until
     * the list holds four. Radius 500 gives [500,1000,2000,5000], 700 gives [700,1000,2000,5000],
     * 20000 gives [20000,30000], and anything from 30000 up gives [radius] alone.
     */
    private List buildRadiusList(int radius) {
        List<Integer> radiusList = new ArrayList<Integer>();
        radiusList.add(Integer.valueOf(radius));
        if ( Logger.debugEnabled ) {
            Logger.debug(getClass(), "getRadiusList: radius = " + radius);
        }

        for ( int i = 0; i < RADIUS_LEVELS.length; ++i ) {
            int level = RADIUS_LEVELS[i];
            if ( level > radius ) {
                radiusList.add(Integer.valueOf(level));
                if ( radiusList.size() == 4 ) {
                    break;
                }
            }
        }

        return radiusList;
    }

    /**
     * True only when the flag is set and the stored radius is below 1000; with the default radius
     * of 500 it is true.
     */
    public boolean isGeofenceEnabled() {
        if ( this.enabled ) {
            return getRadius() < 1000;
        }

        return false;
    }

    /**
     * The first entry whose id equals deviceId decides the result, and later duplicates are
     * ignored; an unknown device gives false, and a non-numeric id throws NumberFormatException.
     */
    public boolean isNotifyOnForDevice(int deviceId) {
        String settings = getNotifSettings();

        boolean NotifyflagOn = false;

        if (!TextUtils.isEmpty(settings)) {
            String[] splits = settings.split(",", 0);

            for (int i = 0; i < splits.length; ++i) {
                String[] devOnOffSplits = splits[i].split("=");
                String devId = devOnOffSplits[0];
                String onOff = devOnOffSplits[1];
                // デバイス単位
                if (Integer.valueOf(devId) == deviceId) {
                    if ("ON".equals(onOff)) {
                        NotifyflagOn = true;
                    } else {
                        NotifyflagOn = false;
                    }
                    break;
                }
            }
        }
        return NotifyflagOn;
    }

    /**
     * Parses each stored id and compares it numerically without stopping early, so one non-numeric
     * member throws even after a match; a missing set gives false.
     */
    public  boolean isGpsOutNotifyDevice(int devId) {
        boolean notifyFlag = false;

        Set<String> gps_out_notify_dev_id = prefs.getStringSet("gps_out_notify_dev_id", null);
        if ( gps_out_notify_dev_id != null ) {
            // The set returned by getStringSet must not be modified, so it is copied first.
            Set<String> notifyDevice = new HashSet<String>(gps_out_notify_dev_id);
            for (String str : notifyDevice) {
                if (Integer.parseInt(str) == devId){
                    notifyFlag = true;
                }
            }
        }
        return notifyFlag;
    }

    /**
     * Uses one minute of responsiveness for every circle.
     */
    public GeofencingRequest makeGeofencingRequest(LatLng myHomeLoc, int radius) {
        return makeGeofencingRequestWithInterval(myHomeLoc, radius, 1 * 60 * 1000);
    }

    /**
     * Creates one geofence per radius from buildRadiusList, all centred on myHomeLoc and sharing
     * one responsiveness; radius 500 gives four circles with request ids "500", "1000", "2000" and
     * "5000".
     */
    public GeofencingRequest makeGeofencingRequestWithInterval(LatLng myHomeLoc, int radius, int responsiveness) {
        List<Integer> rList = buildRadiusList(radius);

        int size = rList.size();
        ArrayList<Geofence> gfList = new ArrayList<Geofence>(size);
        for ( int i = 0; i < size; ++i ) {
            int r = rList.get(i);
            if ( Logger.debugEnabled ) {
                Logger.debug(getClass(), "makeGeofencingRequest gfRadius = " + r);
            }
            Geofence gf = buildGeofence(myHomeLoc, r, responsiveness);
            gfList.add(gf);
        }

        GeofencingRequest request = new GeofencingRequest.Builder()
                .addGeofences(gfList)
                .build();
        return request;
    }

    /**
     * The GoogleApiClient argument is not used. add_time is reset to 0 at once, without waiting
     * for the removal to finish, so requestRemoveGeofence does nothing until the next
     * addGeofences.
     */
    public void removeGeofences(GoogleApiClient unused) {
        PendingIntent pendingIntent = createGeofencePendingIntent();
        GeofencingClient gClient = this.client;
        gClient.removeGeofences(pendingIntent)
                .addOnSuccessListener(result -> onRemoveSuccess((Void) result))
                .addOnFailureListener(e -> onRemoveFailure(e));
        prefs.edit().putLong("add_time", 0L).apply();
    }

    /**
     * Starts the service only when at least one device is ON and a home point has been saved;
     * otherwise it returns with no effect.
     */
    public void requestAddGeofence() {
        if ( Logger.debugEnabled ) {
            Logger.debug(getClass(), "requestAddGeofence: isNotifySomeoneOn=" + hasAnyNotifyOn() + ", hasLocationSettings=" + hasHomeLocation());
        }
        if ( !hasAnyNotifyOn() || !hasHomeLocation() ) {
            return;
        }

        Intent intent = new Intent(SERVICE_INTENT);
        intent.putExtra("request_id", 1);
        if ( Logger.debugEnabled ) {
            Logger.debug(getClass(), "call startService");
        }
        // From API 26 the service has to be started with startForegroundService, and it must then
        // call startForeground itself.
        if ( Build.VERSION.SDK_INT >= 26 ) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Sends request_id 2 only while add_time is positive, meaning after an addGeofences and before
     * any removeGeofences or clearTimestamps.
     */
    public void requestRemoveGeofence() {
        long addTime = getAddTime();
        if ( addTime > 0 ) {
            Intent intent = new Intent(SERVICE_INTENT);
            intent.putExtra("request_id", 2);
            if ( Build.VERSION.SDK_INT >= 26 ) {
                context.startForegroundService(intent);
            }
            else {
                context.startService(intent);
            }
        }
    }

    /**
     * Afterwards getAddTime returns 0, so requestRemoveGeofence is a no-op, and
     * isNotifyCooldownPassed returns true.
     */
    public void clearTimestamps() {
        prefs.edit().remove("add_time").apply();
        prefs.edit().remove("notif_time").apply();
    }

    /**
     * Works on a copy of the stored set, because getStringSet's result must not be modified. Type
     * must not be null. With "AIR_CON" and in_notify false, a call with isNotify false stores
     * nothing; in every other case devNo is added or removed.
     */
    public void updateInNotify(boolean isNotify, int devNo, String Type) {
        // 機種が AirCon で in_notify が OFF の場合は、ON への変更のみ反映する
        Set<String> gps_in_notify_dev_id = new HashSet<String>(prefs.getStringSet("gps_in_notify_dev_id", new HashSet<String>()));
        Set<String> notifyDevice = new HashSet<String>(gps_in_notify_dev_id);
        for (Iterator<String> it = notifyDevice.iterator(); it.hasNext(); ) {
            String value = it.next();
        }

        // When an AIR_CON device turns on while in_notify is false, the flag is also switched to
        // true. In this branch only additions are stored.
        if ( Type.equals("AIR_CON") && prefs.getBoolean("in_notify", true) == false ) {
            if ( isNotify) {
                gps_in_notify_dev_id.add(String.valueOf(devNo));
                prefs.edit().putStringSet("gps_in_notify_dev_id", gps_in_notify_dev_id).apply();
                prefs.edit().putBoolean("in_notify", isNotify).apply();
            }
        }
        else{
            // This branch writes the set back even when the add or remove changed nothing.
            if ( isNotify) {
                gps_in_notify_dev_id.add(String.valueOf(devNo));
            } else {
                gps_in_notify_dev_id.remove(String.valueOf(devNo));
            }
            prefs.edit().putStringSet("gps_in_notify_dev_id", gps_in_notify_dev_id).apply();
        }
    }

    /**
     * Coordinates are saved as decimal strings so that getHomeLocation can parse them back;
     * readers must use the same "home_longtitude" key. Geofences are not re-registered here, so
     * refreshGeofences has to be called afterwards.
     */
    public void saveHomeLocation(LatLng loc, int radius, float zoom) {
        prefs.edit().putString("home_latitude", Double.toString(loc.latitude)).apply();
        prefs.edit().putString("home_longtitude", Double.toString(loc.longitude)).apply();
        prefs.edit().putInt("radius", radius).apply();
        prefs.edit().putFloat("zoom", zoom).apply();
    }

    /**
     * elapsedRealtime keeps counting during deep sleep; isNotifyCooldownPassed compares against
     * this value.
     */
    public void saveNotifTime() {
        prefs.edit().putLong("notif_time", SystemClock.elapsedRealtime()).apply();
    }

    /**
     * Same flow as updateInNotify, using the "out_notify" flag and the "gps_out_notify_dev_id"
     * set.
     */
    public void updateOutNotify(boolean isNotify, int devId, String Type) {
        // 機種が AirCon で out_notify が OFF の場合は、ON への変更のみ反映する
        Set<String> gps_out_notify_dev_id = new HashSet<String>(prefs.getStringSet("gps_out_notify_dev_id", new HashSet<String>()));
        Set<String> notifyDevice = new HashSet<String>(gps_out_notify_dev_id);
        Iterator<String> it = notifyDevice.iterator();
        while (it.hasNext()) {
            String value = it.next();
        }

        if ( Type.equals("AIR_CON") && prefs.getBoolean("out_notify", true) == false ) {
            if ( isNotify ) {
                gps_out_notify_dev_id.add(String.valueOf(devId));
                prefs.edit().putStringSet("gps_out_notify_dev_id", gps_out_notify_dev_id).apply();
                prefs.edit().putBoolean("out_notify", isNotify).apply();
            }
        }
        else {
            if ( isNotify ) {
                gps_out_notify_dev_id.add(String.valueOf(devId));
            } else {
                gps_out_notify_dev_id.remove(String.valueOf(devId));
            }
            prefs.edit().putStringSet("gps_out_notify_dev_id", gps_out_notify_dev_id).apply();
        }
    }

    /**
     * Not persisted; it affects only isGeofenceEnabled.
     */
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    /**
     * Uses the same gate as requestAddGeofence, but names the service by class and passes the
     * triggering event intent through as "event_intent" along with reqId.
     */
    public void startGeofenceService(int reqId, Intent intent) {
        if ( !hasAnyNotifyOn() || !hasHomeLocation() ) {
            return;
        }

        Intent baseIntent = new Intent().setClass(this.context, GeofenceHandleService.class);
        Intent svcIntent = new Intent(baseIntent);
        svcIntent.putExtra("request_id", reqId);
        svcIntent.putExtra("event_intent", intent);
        if ( Build.VERSION.SDK_INT >= 26 ) {
            this.context.startForegroundService(svcIntent);
        }
        else {
            this.context.startService(svcIntent);
        }
    }

    /**
     * 追加済みジオフェンスの半径から Responsiveness を決め、
     * ジオフェンスを登録しなおす。
     * @param apiClient
     * @param addedGeoFences
     * @param reqId 1: ENTER, 2: EXIT
     * @return responsiveness
     */
    public int updateGeofenceResponsiveness(GoogleApiClient apiClient,
            List<Geofence> addedGeoFences, int reqId) {
        if ( Logger.debugEnabled ) {
            Logger.debug(getClass(), "updateGeofenceResponsiveness: USER_POWER_SAVING = true");
        }
        // Stays at one minute when reqId is neither 1 nor 2, because no case in the switch
        // matches.
        int responsiveness = 1 * 60 * 1000;
        int radius = getRadius();
        List<Integer> rList = buildRadiusList(radius);

        int pos = 0;
        switch ( reqId ) {
            case 1:
                // ENTER
                int minEnterRadius = rList.get(rList.size() - 1);
                // ENTER starts from the largest listed radius and keeps the smallest triggered
                // one. With rList [500,1000,2000,5000] and triggered "2000" and "5000", the
                // minimum is 2000, pos becomes 2 and responsiveness becomes 2 minutes. A minimum
                // not found in rList leaves pos at 0, which gives 5 minutes.
                for ( int i = 0; i < addedGeoFences.size(); ++i ) {
                    Geofence gf = addedGeoFences.get(i);
                    if ( Logger.debugEnabled ) {
                        Logger.debug(getClass(),
                                "ENTER gf.RequestId = " + gf.getRequestId()
                                        + ", minEnterRadius = " + minEnterRadius);
                    }
                    int r = Integer.parseInt(gf.getRequestId());
                    if ( r < minEnterRadius ) {
                        minEnterRadius = r;
                    }
                }
                for ( int i = 0; i < rList.size(); ++i ) {
                    if ( minEnterRadius == rList.get(i) ) {
                        if ( Logger.debugEnabled ) {
                            Logger.debug(getClass(), "ENTER minEnterRadius = " + minEnterRadius);
                        }
                        pos = i;
                        break;
                    }
                }
                // rList holds at most four entries, so pos is at most 3 and always within the five
                // levels.
                if ( pos < RESPONSIVENESS_LEVELS.length ) {
                    responsiveness = RESPONSIVENESS_LEVELS[pos];
                }
                if ( Logger.debugEnabled ) {
                    Logger.debug(getClass(),
                            "getGeofenceResponsiveness: ENTER, pos = " + pos
                                    + ", minEnterRadius = " + minEnterRadius
                                    + ", RESPONSIVENESS = "
                                    + Arrays.toString(RESPONSIVENESS_LEVELS)
                                    + ", responsiveness = " + responsiveness);
                }
                break;
            case 2:
                // EXIT
                int maxExitRadius = rList.get(0);
                // EXIT starts from the stored radius and keeps the largest triggered one, then
                // uses the next level. With rList [500,1000,2000,5000], triggered "1000" gives pos
                // 1 and level 2, which is 2 minutes; "5000" gives pos 3 and level 4, which is 10
                // minutes; no match gives level 1, which is 1 minute.
                for ( int i = 0; i < addedGeoFences.size(); ++i ) {
                    Geofence gf = addedGeoFences.get(i);
                    if ( Logger.debugEnabled ) {
                        Logger.debug(getClass(), "EXIT gf.RequestId = " + gf.getRequestId() + ", maxExitRadius = " + maxExitRadius);
                    }
                    int r = Integer.parseInt(gf.getRequestId());
                    if ( r > maxExitRadius ) {
                        maxExitRadius = r;
                    }
                }
                for ( int i = 0; i < rList.size(); ++i ) {
                    if ( maxExitRadius == rList.get(i) ) {
                        if ( Logger.debugEnabled ) {
                            Logger.debug(getClass(), "EXIT maxExitRadius = " + maxExitRadius);
                        }
                        pos = i;
                        break;
                    }
                }
                int pos_plus = pos + 1;
                // pos + 1 is at most 4, so this check always passes.
                if ( pos_plus < RESPONSIVENESS_LEVELS.length ) {
                    responsiveness = RESPONSIVENESS_LEVELS[pos_plus];
                }
                if ( Logger.debugEnabled ) {
                    Logger.debug(getClass(),
                            "getGeofenceResponsiveness: EXIT, pos + 1 = " + pos_plus
                                    + ", maxExitRadius = " + maxExitRadius
                                    + ", RESPONSIVENESS = "
                                    + Arrays.toString(RESPONSIVENESS_LEVELS)
                                    + ", responsiveness = " + responsiveness);
                }
                break;
        }

        // Registers every circle again with the chosen responsiveness; addGeofences first removes
        // the previous set.
        LatLng home = getHomeLocation();
        GeofencingRequest request = makeGeofencingRequestWithInterval(home, radius, responsiveness);
        addGeofences(apiClient, request);
        return responsiveness;
    }

    /**
     * Rewrites every entry whose id equals devId and copies the rest unchanged: "3=ON,5=OFF," with
     * (5, true) becomes "3=ON,5=ON,". An empty setting returns before any add or remove request is
     * made.
     */
    public void setNotifySetting(int devId, boolean isNotfiyOn) {
        synchronized ( this.lock ) {
            // XX=ON,YY=ON,ZZ=OFF のように
            // カンマ区切りでまとめてあるので、いったん split,joinする
            String devSettings = getNotifSettings();

            List<String> devEntryList = new ArrayList<String>();
            String[] splits = null;

            if (TextUtils.isEmpty(devSettings)) {
                return;
            }
            splits = devSettings.split(",", 0);

            List<String> splitList = new ArrayList<String>(Arrays.asList(splits));
            for (int i = 0; i < splitList.size(); ++i) {
                String devEntry = splitList.get(i);
                String[] devOnOffSplits = devEntry.split("=");
                String devId2 = devOnOffSplits[0];
                String onOff = devOnOffSplits[1];
                if (Integer.valueOf(devId2) == devId) {
                    devEntry = new StringBuilder().append(devId2).append("=")
                            .append((isNotfiyOn ? "ON":"OFF")).toString();
                } else {
                    devEntry = new StringBuilder().append(devId2).append("=")
                            .append(onOff).toString();
                }
                // i always equals the list's current size here, so this appends.
                devEntryList.add(i, devEntry);
            }

            String joinedDevString = joinWithCommas(devEntryList);
            prefs.edit().putString("all_notif_settings", joinedDevString).apply();
        }

        // Runs outside the lock. apply() updates the in-memory preferences at once, so
        // hasAnyNotifyOn already sees the new string, and removal is requested only when no device
        // is still ON.
        if (isNotfiyOn) {
            requestAddGeofence();
        } else {
            if((!isNotfiyOn) && (!hasAnyNotifyOn())) {
                requestRemoveGeofence();
            }
        }
    }

    /**
     * The argument is not used. The add is issued straight after the remove, with the same
     * PendingIntent and without waiting for the removal's result.
     */
    public void addGeofences(GoogleApiClient unused, GeofencingRequest request) {
        if ( Logger.debugEnabled ) {
            Logger.debug(getClass(), "GeofenceHandleManager#addGeofences");
        }

        PendingIntent pendingIntent = createGeofencePendingIntent();
        if ( Logger.debugEnabled ) {
            Logger.debug(getClass(), "removeGeofences before addGeofence");
        }

        this.client.removeGeofences(pendingIntent)
                .addOnSuccessListener(result -> onRemoveBeforeAddSuccess((Void) result))
                .addOnFailureListener(e -> onRemoveBeforeAddFailure(e));

        // Written before the add result is known; onAddFailure depends on this positive value so
        // that its removal request goes through.
        prefs.edit().putLong("add_time", SystemClock.elapsedRealtime()).apply();

        this.client.addGeofences(request, pendingIntent)
                .addOnSuccessListener(result -> onAddSuccess((Void) result))
                .addOnFailureListener(e -> onAddFailure(e));
    }

    /**
     * Uses the stored radius with one minute of responsiveness. getHomeLocation falls back to
     * DEFAULT_HOME, so unlike requestAddGeofence this also registers when no home point is saved.
     */
    public void refreshGeofences(GoogleApiClient apiClient) {
        LatLng home = getHomeLocation();
        int radius = getRadius();
        GeofencingRequest request = makeGeofencingRequest(home, radius);
        addGeofences(apiClient, request);
    }

    /**
     * Appends without checking for an existing id, so duplicates can build up: "" with (7, true)
     * becomes "7=ON,". A later setNotifySetting updates every duplicate, and removeNotifySetting
     * drops them all.
     */
    public void appendNotifySetting(int devId, boolean isNotifyOn) {
        synchronized ( this.lock ) {
            String devSettings = getNotifSettings();
            String onOff = isNotifyOn ? "ON" : "OFF";
            devSettings += Integer.toString(devId) + "=" + onOff + ",";
            prefs.edit().putString("all_notif_settings", devSettings).apply();
        }

        if (isNotifyOn) {
            requestAddGeofence();
        } else {
            if((!isNotifyOn) && (!hasAnyNotifyOn())) {
                requestRemoveGeofence();
            }
        }
    }

    /**
     * Returns false within 15 minutes of saveNotifTime. For example, notif_time 1,000,000 and
     * current 1,600,000 differ by 600,000, which is under 900,000, so the result is false. A
     * stored 0 (never saved, or cleared) always passes.
     */
    public boolean isNotifyCooldownPassed() {
        long notifTime = prefs.getLong("notif_time", 0);
        if ( notifTime > 0 ) {
            long current = SystemClock.elapsedRealtime();
            if ( (current - notifTime) < 15 * 60 * 1000 ) {
                if ( Logger.debugEnabled ) {
                    Logger.debug(getClass(),
                            "ignore notify. current = " + current + ", lastNotify = " + notifTime);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * True when any fence's request id equals the stored radius; an empty list or a radius of 0 or
     * less gives false.
     */
    public boolean containsRadius(List<Geofence> list) {
        boolean contains = false;
        int radius = getRadius();
        if ( radius > 0 ) {
            for ( int i = 0; i < list.size(); ++i ) {
                Geofence gf = list.get(i);
                String requestId = gf.getRequestId();
                int r = Integer.parseInt(requestId);
                if ( r == radius ) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    /**
     * Drops every entry whose id equals devId, so "3=ON,5=OFF,3=OFF," without 3 becomes "5=OFF,".
     * Removing the last entry stores "". No geofence add or remove is requested here.
     */
    public void removeNotifySetting(int devId) {
        synchronized ( this.lock ) {
            // XX=ON,YY=ON,ZZ=OFF のように
            // カンマ区切りでまとめてあるので、いったん split,joinする
            String devSettings = getNotifSettings();

            if (TextUtils.isEmpty(devSettings)) {
                return;
            }

            String[] splits = devSettings.split(",", 0);

            List<String> splitList =
                    new ArrayList<String>(Arrays.asList(splits));
            List<String> devEntryList = new ArrayList<String>();
            for (int i = 0; i < splitList.size(); ++i) {
                String devEntry = splitList.get(i);
                String[] devOnOffSplits = devEntry.split("=");
                String devId2 = devOnOffSplits[0];
                // != unboxes the Integer, so ids are compared by numeric value.
                if (Integer.valueOf(devId2) != devId) {
                    devEntryList.add(devEntry);
                }
            }

            String joinedDevString = joinWithCommas(devEntryList);
            prefs.edit().putString("all_notif_settings", joinedDevString).apply();
        }
    }

    /**
     * Returns every id in stored order, whether ON or OFF, duplicates included; unlike
     * getOnNotifyIds, a non-numeric id throws here.
     */
    public List<Integer> getNotifyIds() {
        List<Integer> idList = new ArrayList<Integer>();
        String devSettings = getNotifSettings();

        if (!TextUtils.isEmpty(devSettings)) {
            String[] splits = devSettings.split(",", 0);

            for (int i = 0; i < splits.length; ++i) {
                String[] devOnOffSplits = splits[i].split("=");
                String devId = devOnOffSplits[0];

                idList.add(Integer.valueOf(devId));
            }
        }
        return idList;
    }

    /**
     * A stored point is used only when both strings are non-empty, which is the same test
     * hasHomeLocation applies.
     */
    public LatLng getHomeLocation() {
        LatLng location = DEFAULT_HOME;
        String lat = prefs.getString("home_latitude", "");
        String lng = prefs.getString("home_longtitude", "");
        if (!lat.isEmpty() && !lng.isEmpty()) {
            location = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
        }
        return location;
    }

    /**
     * 0 means no add since the last removeGeofences or clearTimestamps, or none at all.
     */
    public long getAddTime() {
        return prefs.getLong("add_time", 0L);
    }

    /**
     * Returns only ON ids, skipping non-numeric ones; an entry without "=" still throws.
     */
    public List<Integer> getOnNotifyIds() {
        String devSettings = getNotifSettings();
        List<Integer> idList = new ArrayList<Integer>();

        if (!TextUtils.isEmpty(devSettings)) {
            String[] splits = devSettings.split(",", 0);

            for (int i = 0; i < splits.length; ++i) {
                String devEntry = splits[i];
                String[] devOnOffSplits = devEntry.split("=");
                String devId = devOnOffSplits[0];
                String onOff = devOnOffSplits[1];

                if ("ON".equals(onOff)) {
                    try {
                        Integer id = Integer.valueOf(devId);
                        idList.add(id);
                    } catch (NumberFormatException e) {
                        // 数値でない ID は無視する
                    }
                }
            }
        }
        return idList;
    }

    /**
     * Falls back to 500 when no radius has been saved; that value is one of the RADIUS_LEVELS.
     */
    public int getRadius() {
        return prefs.getInt("radius", 500);
    }

    /**
     * Stored for callers only; nothing in this class uses the zoom.
     */
    public float getZoom() {
        return prefs.getFloat("zoom", 15.0f);
    }

    public boolean hasHomeLocation() {
        String lat = prefs.getString("home_latitude", "");
        String lng = prefs.getString("home_longtitude", "");
        return ((!lat.isEmpty()) && (!lng.isEmpty()));
    }

    /**
     * True when any entry has this id, whether its value is ON or OFF. Ids are compared as
     * strings, so "007" does not match 7, unlike isNotifyOnForDevice.
     */
    public boolean isNotifyOn(int devId) {
        synchronized ( this.lock ) {
            String devSettings = getNotifSettings();

            if (!TextUtils.isEmpty(devSettings)) {
                String[] splits = devSettings.split(",", 0);

                for (int i = 0; i < splits.length; ++i) {
                    String[] devOnOffSplits = splits[i].split("=");
                    String devId2 = devOnOffSplits[0];
                    if (Integer.toString(devId).equals(devId2)) {
                        return true;
                    }
                }

                return false;
            }

            return false;
        }
    }

    /**
     * Same numeric membership test as isGpsOutNotifyDevice, applied to the "gps_in_notify_dev_id"
     * set.
     */
    public  boolean isGpsInNotifyDevice(int devId) {
        boolean notifyFlag = false;

        Set<String> gps_in_notify_dev_id = prefs.getStringSet("gps_in_notify_dev_id", null);
        if ( gps_in_notify_dev_id != null ) {
            Set<String> notifyDevice = new HashSet<String>(gps_in_notify_dev_id);
            for (String str : notifyDevice) {
                if (Integer.parseInt(str) == devId){
                    notifyFlag = true;
                }
            }
        }
        return notifyFlag;
    }

}
