/*
 * Shows a power switch and its label for the appliance. A user toggle sends power command 4 for on
 * or 5 for off through the host's CommandSender and updates the label. onSettingsLoaded applies
 * the device's reported power state to the switch. The suppressListener flag keeps that
 * programmatic change from sending a command back. isOn mirrors the switch and survives recreation
 * through the "KEY_CURRENT_ON_OFF" saved state entry.
 */
package app.aircon;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.apdu.AirCleanerState;
import app.apdu.DeviceStatus;
import app.sytalin.PropertyRequest;

import smartlink.appliance.ExpiringBase;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

public class PowerSwitchFragment extends BaseFragment {
    public static final String TAG = "e";
    /**
     * Set only when loaded state differs from isOn, because setChecked fires the listener only on
     * a real change; if it were set without a change, the next user toggle would be swallowed
     * instead.
     */
    private boolean suppressListener = false;
    private SwitchCompat powerSwitch;
    private boolean isOn = false;

    public static PowerSwitchFragment newInstance(int resId) {
        PowerSwitchFragment f = new PowerSwitchFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewReady(View view) {
        powerSwitch = (SwitchCompat) view.findViewById(ViewIds.J4);
        // The restored state is applied before the listener is attached, so restoring it sends no
        // command.
        powerSwitch.setChecked(isOn);
        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton sw, boolean on) {
                // isOn is updated even for suppressed programmatic changes, so it stays in step
                // with the switch.
                isOn = powerSwitch.isChecked();
                if (suppressListener) {
                    suppressListener = false;
                    return;
                }
                CommandSender host = (BaseFragment.CommandSender)getActivity();
                int powerCmd = isOn
                        ? 4
                        : 5;
                PropertyRequest req = new PropertyRequest(powerCmd, "00", false, null, DeviceStatus.OnOffState.OFF);
                host.sendCommand(req);
                updatePowerLabel(isOn);
            }
        });
    }

    @Override
    public void onSettingsLoaded(ExpiringBase settings) {
        AirCleanerState state = (AirCleanerState)settings;
        // The device counts as off when modeCode is "20", or "40" with enabled set; otherwise its
        // powerOn flag decides. Example: "40" with enabled false uses powerOn.
        boolean isPowerOn = state.modeCode.equals("20")
                || (state.modeCode.equals("40") && state.enabled)
                ? false
                : state.powerOn;
        boolean force = isOn != isPowerOn;
        if (force) {
            suppressListener = true;
        }

        // The label is set here because the suppressed listener call does not update it.
        updatePowerLabel(isPowerOn);
        ((SwitchCompat)requireView().findViewById(ViewIds.J4))
                .setChecked(isPowerOn);
    }

    /**
     * Requires the view to exist, since requireView throws before onCreateView or after the view
     * is destroyed.
     */
    public void updatePowerLabel(boolean on) {
        int labelId = on
                ? StringIds2.Y
                : StringIds2.X;
        ((TextView)requireView().findViewById(ViewIds.f)).setText(labelId);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            isOn = bundle.getBoolean("KEY_CURRENT_ON_OFF", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("KEY_CURRENT_ON_OFF", isOn);
    }
}
