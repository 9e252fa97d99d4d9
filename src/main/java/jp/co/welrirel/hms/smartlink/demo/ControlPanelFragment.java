/*
 * Air-conditioner settings screen. Once settings arrive, it hides mode, fan and swing buttons
 * according to operationCode, flagCodeA and flagCodeB, moves any current value that points at a
 * hidden button to an allowed one, and selects the results. On the send button it writes the
 * chosen values back into the host activity's AirconState and asks the host to save. In both
 * directions, mode is stored in userToken, fan in region and swing in country.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.os.Bundle;
import android.view.View;

import aircon.frame.AirconState;
import app.aircon.AirConSettingFragment;
import smartlink.appliance.ExpiringBase;
import smartlink.appliance.ViewIds;

public class ControlPanelFragment extends AirConSettingFragment {

    public static final String TAG = "a";

    /**
     * Contract the host activity must implement. The click handler casts getActivity() to this
     * interface and throws ClassCastException if the host does not implement it.
     */
    interface HostCallback {

        AirconState getSettings();

        void saveSettings();
    }

    /**
     * Stores index under the "resId" argument key.
     */
    public static ControlPanelFragment newInstance2(int index) {
        ControlPanelFragment fragment = new ControlPanelFragment();
        Bundle args = new Bundle();
        args.putInt("resId", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewReady(View view) {
        super.onViewReady(view);
        view.findViewById(ViewIds.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HostCallback host = (HostCallback)getActivity();
                String mode = getModeValue();
                String fan = getFanValue();
                String swing = getSwingValue();
                // Mutates the object the host returns in place, then saveSettings persists it; the
                // fragment keeps no copy of its own.
                AirconState st = host.getSettings();
                st.userToken = mode;
                st.region = fan;
                st.country = swing;
                host.saveSettings();
            }
        });
    }

    @Override
    public void onSettingsLoaded(ExpiringBase settings2) {
        super.onSettingsLoaded(settings2);

        AirconState settings = (AirconState)settings2;

        String mode = settings.userToken;
        String fan = settings.region;
        String swing = settings.country;

        // With flagCodeA "02", only fan button 05 is hidden, and only for two sessionId values; a
        // current "05" becomes "00". INVISIBLE keeps the button's space in the layout. With "00",
        // the whole fan section is hidden.
        if("02".equals(settings.flagCodeA)) {
            if(settings.sessionId.equals("\u6696\u623f") || settings.sessionId.equals("\u81ea\u52d5")) {
                View view = getView().findViewById(ViewIds.fanButton05);
                view.setVisibility(View.INVISIBLE);
                if(fan.equals("05")) {
                    fan = "00";
                }
            }
        } else
        if("00".equals(settings.flagCodeA)) {
            getView().findViewById(ViewIds.fanSection).setVisibility(View.GONE);
        }

        if("02".equals(settings.flagCodeB)) {
            getView().findViewById(ViewIds.swingButton07).setVisibility(View.GONE);
            getView().findViewById(ViewIds.swingButton0A).setVisibility(View.GONE);
            getView().findViewById(ViewIds.swingButton08).setVisibility(View.GONE);
            // Remaps to "01" so the selected swing is never one of the three buttons just hidden.
            if(swing.equals("07") || swing.equals("0A") || swing.equals("08")) {
                swing = "01";
            }
        } else
        if("00".equals(settings.flagCodeB)) {
            getView().findViewById(ViewIds.swingSection).setVisibility(View.GONE);
        }

        // Mode "31" is replaced by "41" before its button is hidden, so selectMode never targets a
        // hidden option.
        if("02".equals(settings.operationCode)) {
            if(mode.equals("31")) {
                mode = "41";
            }
            getView().findViewById(ViewIds.modeButton31).setVisibility(View.GONE);
        } else
        if("00".equals(settings.operationCode)) {
            getView().findViewById(ViewIds.modeSection).setVisibility(View.GONE);
        }

        // This sessionId value hides the mode section whatever operationCode is.
        if(settings.sessionId.equals("\u9664\u6e7f")) {
            View view = getView().findViewById(ViewIds.modeSection);
            view.setVisibility(View.GONE);
        }

        selectMode(mode);
        selectFan(fan);
        selectSwing(swing);
    }
}
