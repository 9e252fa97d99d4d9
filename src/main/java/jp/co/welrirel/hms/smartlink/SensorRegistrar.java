/*
 * Sends appliance control commands for one device and keeps the command id that the service
 * returns. Each register method looks up the stored appliance id for this device's index, sends a
 * named command through the service helper with the account address, and wraps the caller's
 * callback. Errors are forwarded unchanged. On completion it calls initialize, then reads "id"
 * from the reply and passes it to setCommandId, and the caller's callback hears only about
 * failures.
 */
package jp.co.welrirel.hms.smartlink;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;

public class SensorRegistrar extends DeviceController {

    /**
     * Sends the "deodorant" command; the caller's onComplete is never called from here.
     */
    public void registerDeodorant(final SmartLinkClient.ApiCallback callback) {
        final AppModel model = AppModel.getInstance();

        // The id is stored per device index in PrefStore and converted to a String for the
        // request.
        String applianceId = String.valueOf(PrefStore.getApplianceId(
            AppModel.getInstance(), deviceInfo.index));

        model.getServiceHelper().sendApplianceControl(
            model.getAccountInfo().getAddress(), applianceId, "deodorant",
                new SmartLinkClient.ApiCallback() {
                    @Override
                    public void onError3(String name, int code,
                                         String detail) {
                        callback.onError3(name, code, detail);
                    }

                    @Override
                    public void onComplete(String name, JSONObject json) {
                        // initialize runs before the id is parsed, so it has already run even when
                        // the reply lacks "id".
                        initialize();
                        try {
                            String id = json.getString("id");
                            setCommandId(id);
                        } catch (JSONException e) {
                            // A reply without a string "id" is reported to the caller with code -1
                            // and ERROR_INVALID_RESPONSE.
                            callback.onError3(name, -1,
                                ErrorCodes.ERROR_INVALID_RESPONSE);
                        }
                    }
        });

    }

    /**
     * Same flow as registerDeodorant, but sends the "humid_measure" command.
     */
    public void registerHumidMeasure(final SmartLinkClient.ApiCallback callback) {
        final AppModel model = AppModel.getInstance();

        String applianceId = String.valueOf(PrefStore.getApplianceId(
            AppModel.getInstance(), deviceInfo.index));

        model.getServiceHelper().sendApplianceControl(
            model.getAccountInfo().getAddress(), applianceId, "humid_measure",
                new SmartLinkClient.ApiCallback() {
                    @Override
                    public void onError3(String name, int code,
                                         String detail) {
                        callback.onError3(name, code, detail);
                    }

                    @Override
                    public void onComplete(String name, JSONObject json) {
                        initialize();
                        try {
                            String id = json.getString("id");
                            setCommandId(id);
                        } catch (JSONException e) {
                            // The missing-id case is reported to the caller, like the deodorant
                            // path.
                            callback.onError3(name, -1,
                                ErrorCodes.ERROR_INVALID_RESPONSE);
                        }
                    }
                });
    }

    /**
     * Hands the listener and the sync flag straight to DeviceController.
     */
    public SensorRegistrar(ControlListener listener, boolean isSync){
        super(listener,isSync);
    }
}
