/*
 * Registers an appliance with the server and stores the appliance id that comes back.
 * registerAppliance sends the account address, the terminal id stored for the account serial, and
 * the appliance token. RegisterCompleteListener gets the reply, saves the id under config.index,
 * and then tells the RegistrationListener from the constructor whether it worked.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;

import app.sytalin.SettingApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

public class ApplianceRegistrar {

  private final Context appContext;

  private final SettingApi helper;
  RegistrationListener listener;

  public ApplianceRegistrar(Context context, Appliance config, RegistrationListener listener) {
    appContext = context.getApplicationContext();
    helper = new SettingApi();
    this.config = config;
    this.listener = listener;
  }

  private final Appliance config;

  public void registerAppliance() {
    AppModel appModel = AppModel.getInstance();
    // getTerminalId returns 0 when no id is stored for this serial, so the request then carries
    // "0".
    int terminalId = PrefStore.getTerminalId(appContext, appModel.getAccountInfo().getSerial());
    appModel.getServiceHelper().registerCocoroAppliance(appModel.getAccountInfo().getAddress(),
        String.valueOf(terminalId), config.token.getValue(), new RegisterCompleteListener());
  }

  private class RegisterCompleteListener implements SmartLinkClient.ApiCallback {
    @Override
    public void onError3(String e, int status, String errCode) {
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "RegisterCocoroApplianceCompleteListener : onError : " + e + ", state=" + status + ", code=");
      }

      listener.onError(e, status, errCode);
    }

    @Override
    public void onComplete(String obj, JSONObject responseObject) {
      if (Logger.debugEnabled) {
        Logger.debug(getClass(), "RegisterCocoroApplianceCompleteListener : onComplete");
      }
      try {
        JSONArray arr = (JSONArray) responseObject.get("appliances");
        // Only the first appliance in the reply is read. An empty array or a missing key throws
        // JSONException, which is reported as a parse error.
        int applianceID = ((JSONObject) arr.get(0)).getInt("appliance_id");
        if (Logger.debugEnabled) {
          Logger.debug(getClass(), "applianceID:" + String.valueOf(applianceID));
        }
        // Saved as the int key "appliance_id" plus config.index, e.g. "appliance_id3" for index 3,
        // which getApplianceId reads back.
        PrefStore.saveApplianceId(appContext, config.index, applianceID);
        listener.onSuccess();
      } catch (JSONException e) {
        e.printStackTrace();
        // Parse failures reach the listener with status -1 and the raw response string.
        listener.onError(obj, -1, ErrorCodes.PARSE_ERROR);
      }
    }
  }

  public interface RegistrationListener {
    void onSuccess();

    void onError(String e, int status, String errCode);
  }
}
