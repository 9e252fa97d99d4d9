/*
 * Shows a power switch and status text for the device and turns user toggles into power requests
 * sent through the hosting activity. Turning the power on asks for confirmation in a dialog before
 * sending, while turning it off sends at once. isOn mirrors the switch and is saved across
 * re-creation. ignoreChange marks a programmatic setChecked so that the change listener updates
 * the text without sending. onSettingsLoaded pushes the device's power state into the switch, and
 * the dialog's cancel button reverts the switch, and both rely on that flag.
 */
package app.aircon;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.apdu.AirCleanerState;
import app.apdu.DeviceStatus;
import app.sytalin.PropertyRequest;

import smartlink.appliance.ExpiringBase;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

public class PowerSwitchFragment2 extends BaseFragment {
    public static final String TAG = "i";
    private UserActionCallback callback;
    /**
     * Set just before a setChecked call that will change the state; the change listener clears it
     * on the next callback. Left set with no change following, it would swallow the next user
     * toggle.
     */
    private boolean ignoreChange = false;
    private boolean isOn = false;
    private SwitchCompat powerSwitch;

    public static PowerSwitchFragment2 newInstance(int deviceNameResId) {
        PowerSwitchFragment2 f = new PowerSwitchFragment2();
        Bundle b = new Bundle();
        b.putInt("resId", deviceNameResId);
        f.setArguments(b);
        return f;
    }

    /**
     * Shows a non-cancelable dialog with the on or off message naming the unit. OK sends request 1
     * when isOn is true and request 2 otherwise, both with code "00" and state OFF.
     */
    private void showConfirmDialog() {
        String modelName = ((ScreenHost) getActivity()).getDeviceInfo().unit;
        String content = this.isOn ? getString(StringIds2.powerOnConfirmMessage, modelName) : getString(StringIds2.powerOffConfirmMessage, modelName);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage(content);
        builder.setPositiveButton(StringIds2.buttonOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((CommandSender) PowerSwitchFragment2.this.getActivity()).sendCommand(PowerSwitchFragment2.this.isOn ? new PropertyRequest(1, "00", false, null, DeviceStatus.OnOffState.OFF) : new PropertyRequest(2, "00", false, null, DeviceStatus.OnOffState.OFF));
            }
        });
        builder.setNegativeButton(StringIds2.buttonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // isOn is flipped first so that setChecked restores the previous position, and
                // ignoreChange keeps the resulting listener call from sending a request or
                // reopening the dialog.
                PowerSwitchFragment2.this.isOn = !PowerSwitchFragment2.this.isOn;
                PowerSwitchFragment2.this.ignoreChange = true;
                PowerSwitchFragment2.this.powerSwitch.setChecked(PowerSwitchFragment2.this.isOn);
            }
        });
        builder.create().show();
    }

    @Override
    public void onViewReady(View contentView) {
        this.callback = (UserActionCallback) getActivity();
        this.powerSwitch = (SwitchCompat) contentView.findViewById(ViewIds.powerSwitch);
        // The saved value is applied before the listener is attached, so restoring it sends
        // nothing.
        this.powerSwitch.setChecked(this.isOn);
        this.powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isOn and the status text follow the switch on every change, whether it came from
                // the user or from code.
                PowerSwitchFragment2.this.isOn = PowerSwitchFragment2.this.powerSwitch.isChecked();
                PowerSwitchFragment2.this.updateStatusText(PowerSwitchFragment2.this.isOn);
                if (!PowerSwitchFragment2.this.ignoreChange) {
                    CommandSender callback = (CommandSender) PowerSwitchFragment2.this.getActivity();
                    // Turning on needs confirmation, and the dialog either sends or reverts.
                    // Turning off sends request 2 straight away with no dialog.
                    if (PowerSwitchFragment2.this.isOn) {
                        PowerSwitchFragment2.this.showConfirmDialog();
                        PowerSwitchFragment2.this.callback.onUserAction();
                        return;
                    }
                    callback.sendCommand(new PropertyRequest(2, "00", false, null, DeviceStatus.OnOffState.OFF));
                    return;
                }
                // A programmatic change uses up the flag, so the next user toggle sends again.
                PowerSwitchFragment2.this.ignoreChange = false;
            }
        });
    }

    @Override
    public void onSettingsLoaded(ExpiringBase settings) {
        AirCleanerState state = (AirCleanerState) settings;
        boolean isOn2 = state.powerOn;
        String deviceId = state.modeCode;
        // Mode codes "1E" and "0E" show the switch as on whatever powerOn says.
        if (deviceId.equals("1E") || deviceId.equals("0E")) {
            isOn2 = true;
        }
        // setChecked fires the listener only when the state actually changes, so the flag is set
        // only then. For example, with isOn false and the loaded state on, the flag is set, the
        // listener runs, updates isOn and clears the flag.
        if (this.isOn != isOn2) {
            this.ignoreChange = true;
        }
        ((SwitchCompat) getView().findViewById(ViewIds.powerSwitch)).setChecked(isOn2);
        // The text is also written directly, because no listener call happens when the state is
        // unchanged.
        updateStatusText(isOn2);
    }

    public void updateStatusText(boolean isOn2) {
        ((TextView) getView().findViewById(ViewIds.powerStatusText)).setText(isOn2 ? StringIds2.powerOn : StringIds2.powerOff);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the last switch state after re-creation; a fresh start keeps false.
        if (savedInstanceState != null) {
            this.isOn = savedInstanceState.getBoolean("KEY_CURRENT_ON_OFF", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_CURRENT_ON_OFF", this.isOn);
    }
}
