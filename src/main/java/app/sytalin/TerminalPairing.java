/*
 * Runs pairing and registration as a chain of asynchronous API calls, each listener starting the
 * next call from its onComplete. After pairing succeeds, either device info is fetched directly
 * (registerOnly) or a bill setting and then the device are registered first. The first device's id
 * is then stored, the own terminal is fetched, updated with the appliance's token and index, and
 * registered, which ends in onSuccess. Any onError3 along the way ends the chain with onFailure.
 * The Appliance passed in is shared state: its token value and index are written during the chain.
 */
package app.sytalin;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.SpecLoader;

import app.discovery.CloudClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

public class TerminalPairing {
    private final Context appContext;
    private final SettingApi apiClient;
    private final Appliance settings;
    /**
     * When true, pairing success skips the bill setting and device registration and goes straight
     * to fetching device info.
     */
    private final boolean registerOnly;
    TerminalPairing.PairingCallback callback;
    /**
     * Null until GetTerminalListener fills it, just before applyTerminalInfo reads it.
     */
    private ArrayList terminalList = null;

    /**
     * Only the first entry of terminalList is used. A null or empty list is logged and the method
     * returns without calling the PairingCallback, so the caller hears neither success nor
     * failure.
     */
    private void applyTerminalInfo() throws JSONException {
        if(this.terminalList == null) {
            if(Logger.errorEnabled) {
                Logger.error(this.getClass(), "Failed initTerminalInfo. mTermList is null");
            }

        } else if(this.terminalList.size() <= 0) {
            if(Logger.errorEnabled) {
                Logger.error(this.getClass(), "Failed initTerminalInfo. mTermList\'s size is 0");
            }

        } else {
            PushSettings pushSettings = (PushSettings)this.terminalList.get(0);
            // Filters are pruned first. Then the box is enabled with the appliance's token, and on
            // and off device notifications are disabled for the index stored by GetDeviceListener.
            pushSettings.pruneByFilters();
            pushSettings.setBox(true, this.settings.token);
            pushSettings.setOnDevice(false, this.settings.index);
            pushSettings.setOffDevice(false, this.settings.index);
            new JSONObject();
            JSONObject terminalJson = pushSettings.toJson();
            new JSONObject();
            new JSONArray();
            // Both keys must exist in the terminal JSON; a missing one throws JSONException, which
            // GetTerminalListener turns into onFailure.
            JSONObject settingUpdate = terminalJson.getJSONObject("notifySettingUpdate");
            JSONArray statusChange = terminalJson.getJSONArray("notifyStatusChange");
            // Its listener finishes the chain: RegisterTerminalListener's onComplete calls
            // onSuccess.
            AppModel.getInstance().getSpecRepository().registerTerminal(AppModel.getInstance().getAppInfo(), pushSettings.getName(), pushSettings.getOs(), pushSettings.getOsVersion(), pushSettings.getPushId(), settingUpdate, statusChange, new TerminalPairing.RegisterTerminalListener(), true);
        }
    }

    /**
     * Uses the token already held in settings; onTerminalNameReceived sets it from a device key
     * instead.
     */
    public void startPairing() {
        this.apiClient.registerPairing(this.settings.token, AppModel.getInstance().getAppInfo(), new TerminalPairing.PairingListener());
    }

    public void onTerminalNameReceived(CloudClient.DeviceInfo deviceInfo) {
        int length = 0;

        // the key is a zero-terminated ASCII string
        for(byte[] cloudKey = deviceInfo.cloudKey; length < cloudKey.length && cloudKey[length] != 0; ++length) {
            ;
        }

        // Decodes only the bytes before the first zero, or the whole array when none is zero:
        // bytes 0x41 0x42 0x00 0x43 give "AB".
        String keyText = new String(deviceInfo.cloudKey, 0, length, Charset.forName("US-ASCII"));
        // Writes the shared token value before the pairing request that reads it.
        this.settings.token.setValue(keyText);
        this.apiClient.registerPairing(this.settings.token, AppModel.getInstance().getAppInfo(), new TerminalPairing.PairingListener());
    }

    /**
     * Nothing is sent until startPairing or onTerminalNameReceived is called.
     */
    public TerminalPairing(Context context, Appliance settings, boolean registerOnly, TerminalPairing.PairingCallback callback) {
        this.appContext = context.getApplicationContext();
        this.apiClient = new SettingApi();
        this.settings = settings;
        this.callback = callback;
        this.registerOnly = registerOnly;
    }

    /**
     * Follows a successful bill setting: builds the device record from the appliance settings and
     * registers it.
     */
    private class RegisterElectricityUnitListener implements HttpApiClient.ResponseCallback {
        @Override
        public void onError3(String path, int state, String code) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "RegisterElectricityUnitCompleteListener : onError : " + path + ", state=" + state + ", code=");
            }

            // Each listener's onError3 forwards path, state and code to onFailure.
            TerminalPairing.this.callback.onFailure(path, state, code);
        }

        @Override
        public void onComplete(String path, JSONObject response) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "RegisterElectricityUnitCompleteListener : onComplete");
            }

            // The settings fields pass through the label setters, which store them under other
            // DeviceLabelData names; for example unit goes in through setLabelTitle and is read
            // back by getLabelDescription.
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setMaker(TerminalPairing.this.settings.maker);
            deviceInfo.setModel(TerminalPairing.this.settings.modelCode);
            deviceInfo.setSytalinNode(TerminalPairing.this.settings.groupId);
            deviceInfo.setSytalinObject(TerminalPairing.this.settings.deviceId);
            deviceInfo.setLabelDescription(TerminalPairing.this.settings.version);
            deviceInfo.setLabelTitle(TerminalPairing.this.settings.unit);
            deviceInfo.setLabelColor(TerminalPairing.this.settings.firmware);
            deviceInfo.setLabelNote(TerminalPairing.this.settings.applianceType);
            deviceInfo.setLabelIcon(TerminalPairing.this.settings.extraInfo);
            // sortKey is the numeric value and displayName the unit argument passed on to setArea.
            deviceInfo.setLabelValue(TerminalPairing.this.settings.sortKey, TerminalPairing.this.settings.displayName);
            deviceInfo.setLabelUnit(TerminalPairing.this.settings.location);
            TerminalPairing.this.apiClient.registerDevice(TerminalPairing.this.settings.token, AppModel.getInstance().getAppInfo(), deviceInfo, new TerminalPairing.RegisterDeviceListener());
        }
    }

    private class RegisterDeviceListener implements HttpApiClient.ResponseCallback {
        @Override
        public void onError3(String path, int state, String code) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "RegisterDeviceInfoCompleteListener : onError : " + path + ", state=" + state + ", code=");
            }

            TerminalPairing.this.callback.onFailure(path, state, code);
        }

        @Override
        public void onComplete(String path, JSONObject response) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "RegisterDeviceInfoCompleteListener : onComplete");
            }

            // The next step fetches device info with the same token, and GetDeviceListener
            // continues the chain.
            TerminalPairing.this.apiClient.getDeviceInfo(TerminalPairing.this.settings.token, AppModel.getInstance().getAppInfo(), new TerminalPairing.GetDeviceListener());
        }
    }

    private class GetDeviceListener implements HttpApiClient.ResponseCallback {
        @Override
        public void onError3(String path, int state, String code) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "GetDeviceInfoCompleteListener : onError : " + path + ", state=" + state + ", code=");
            }

            TerminalPairing.this.callback.onFailure(path, state, code);
        }

        @Override
        public void onComplete(String path, JSONObject response) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "GetDeviceInfoCompleteListener 111: onComplete");
            }

            try {
                ArrayList devices = SettingApi.parseSytalinList(response);
                // With a null or empty list the chain stops here, and no PairingCallback method is
                // called.
                if(devices != null && devices.size() > 0) {
                    // The first device's id becomes the appliance index that applyTerminalInfo
                    // later passes to setOnDevice and setOffDevice.
                    TerminalPairing.this.settings.index = ((DeviceInfo)devices.get(0)).getDeviceId();
                    // The terminal is requested with a null token and the identifier "self".
                    TerminalPairing.this.apiClient.getTerminal(null, AppModel.getInstance().getAppInfo(), "self", new TerminalPairing.GetTerminalListener());
                }

            } catch (JSONException e) {
                e.printStackTrace();
                TerminalPairing.this.callback.onFailure(path, -1, ErrorCodes.unknownErrorMessage);
            }
        }

    }

    private class GetTerminalListener implements HttpApiClient.ResponseCallback {
        @Override
        public void onError3(String path, int state, String code) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "GetTerminalInfoCompleteListener : onError : " + path + ", state=" + state + ", code=");
            }

            TerminalPairing.this.callback.onFailure(path, state, code);
        }

        @Override
        public void onComplete(String path, JSONObject response) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "GetTerminalInfoCompleteListener : onComplete");
            }

            try {
                // Stored on the outer object because applyTerminalInfo reads the field rather than
                // taking a parameter.
                TerminalPairing.this.terminalList = SettingApi.parseTerminalList(response);
                TerminalPairing.this.applyTerminalInfo();
            } catch (JSONException e) {
                e.printStackTrace();
                TerminalPairing.this.callback.onFailure(path, -1, ErrorCodes.unknownErrorMessage);
            }

        }
    }

    private class RegisterTerminalListener implements HttpApiClient.ResponseCallback {
        @Override
        public void onError3(String path, int state, String code) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "RegisterTerminalInfoCompleteListener : onError : " + path + ", state=" + state + ", code=");
            }

            TerminalPairing.this.callback.onFailure(path, state, code);
        }

        @Override
        public void onComplete(String path, JSONObject response) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "RegisterTerminalInfoCompleteListener : onComplete");
            }

            // The only call to onSuccess in the whole chain.
            TerminalPairing.this.callback.onSuccess();
        }
    }

    private class PairingListener implements HttpApiClient.ResponseCallback {
        @Override
        public void onError3(String path, int state, String code) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "PairingCompleteListener : onError : " + path + ", state=" + state + ", code=");
            }

            // Records whether a replacement message was already sent, so onFailure is called once
            // either way.
            boolean handled = false;
            // A timeout or reject state with its matching code is reported with a replacement
            // message only when succeededData's status is nonzero; otherwise the original code is
            // forwarded. code is compared only when the state matches.
            if(state == ErrorCodes.pairingTimeoutState && code.equals(ErrorCodes.pairingTimeoutCode)) {
                if(TerminalPairing.this.settings.succeededData.getStatus() != 0) {
                    handled = true;
                    TerminalPairing.this.callback.onFailure(path, state, ErrorCodes.pairingTimeoutMessage);
                }
            } else if(state == ErrorCodes.pairingRejectState && code.equals(ErrorCodes.pairingRejectCode) && TerminalPairing.this.settings.succeededData.getStatus() != 0) {
                handled = true;
                TerminalPairing.this.callback.onFailure(path, state, ErrorCodes.pairingRejectMessage);
            }

            if(!handled) {
                TerminalPairing.this.callback.onFailure(path, state, code);
            }

        }

        @Override
        public void onComplete(String path, JSONObject response) {
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "PairingCompleteListener : onComplete");
            }
            // Spec versions are loaded before either branch runs.
            SpecLoader.loadSpecVersions(AppModel.getInstance());

            if(TerminalPairing.this.registerOnly) {
                // This fetch goes through the spec repository rather than apiClient, but uses the
                // same GetDeviceListener as the full path.
                AppModel.getInstance().getSpecRepository().getDeviceInfo(TerminalPairing.this.settings.token, AppModel.getInstance().getAppInfo(), new TerminalPairing.GetDeviceListener());
            } else {
                try {
                    // A bill setting with kind 1, base 0 and an hour array of 24 entries, each
                    // 27.0.
                    JSONObject billSetting = new JSONObject();
                    billSetting.put("kind", 1);
                    billSetting.put("base", 0);
                    JSONArray hours = new JSONArray();

                    for(int hour = 0; hour < 24; ++hour) {
                        hours.put(27.0D);
                    }

                    billSetting.put("hour", hours);
                    // On success, RegisterElectricityUnitListener continues the chain.
                    TerminalPairing.this.apiClient.registerBillSetting(TerminalPairing.this.settings.token, AppModel.getInstance().getAppInfo(), billSetting, new TerminalPairing.RegisterElectricityUnitListener(), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reported under a fixed path, since no API path is involved in this failure.
                    TerminalPairing.this.callback.onFailure("setting/pairing/", -1, ErrorCodes.unknownErrorMessage);
                }
            }

        }
    }

    /**
     * onFailure receives the API path, a state (the value from the client, or -1 for JSON errors
     * raised in this class) and an error code or message.
     */
    public interface PairingCallback {
        void onSuccess();

        void onFailure(String path, int state, String code);
    }
}
