/*
 * Extends the appliance test bed with one air conditioner whose service-side id is registered and
 * saved, and with the current user saved. The static helpers build message history entries and
 * their action buttons in the server's JSON shape.
 */
package jp.co.welrirel.hms.smartlink.activity;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.welrirel.hms.smartlink.PrefStore;
import smartlink.appliance.Appliance;

/**
 * What the notice, location, weather, pet and survey tests share: the appliance test bed with one
 * air conditioner on the account, registered with the appliance service under an appliance id.
 */
final class NoticeTestBed extends ApplianceTestBed {
    /**
     * This is the service-side id; appliance.index is the app's own key for the same appliance.
     */
    final int applianceId = 7001;
    /**
     * Set in before(), from the first appliance loaded.
     */
    Appliance appliance;

    @Override
    protected void before() throws Throwable {
        // The base setup runs first, because the box, server and app it creates are used below.
        super.before();
        addBox("B500", true, "Living AC");
        appliance = loadAppliances().get(0);
        register("B500", applianceId);
        // Maps the app's index to the service id, so requests for the appliance carry 7001.
        PrefStore.saveApplianceId(app, appliance.index, applianceId);
        PrefStore.saveCurrentUserId(app, account.userId);
    }

    /** A message of the history as the service sends it. */
    static JSONObject message(long id, String title, int applianceId, int log, JSONArray actions) throws Exception {
        // The log and message_type fields are echoed back in the message logs the app posts.
        JSONObject m = new JSONObject().put("message_id", id).put("title", title).put("text", title + " text")
                .put("subtitle", "Living AC").put("date", "2024-05-01T10:00:00+0900").put("image_type", "1")
                .put("appliance_id", applianceId).put("box_id", "B500").put("log", log)
                .put("message_type", "info");
        // Actions are optional, and a null value leaves the key out.
        if (actions != null) m.put("actions", actions);
        return m;
    }

    static JSONObject action(String label, String cmd, JSONObject param) throws Exception {
        JSONObject a = new JSONObject().put("label", label).put("cmd", cmd);
        // The param is added only when one is given.
        if (param != null) a.put("param", param);
        return a;
    }
}
