/*
 * Drives an appliance control screen made of five mode buttons tagged 0x41–0x45, five level
 * buttons tagged 0, 1, 2, 3 and 10000, step buttons that change a displayed value, and a submit
 * button. onViewReady wires these and reads capability flags from the device. onSettingsLoaded
 * then stores the AirconState and clicks the mode button for the state's code. A mode click shows
 * the level options allowed for that mode and clicks a level button. A level click reloads both
 * values from ControlHost.getDefaultValue, clamps them to limits in the state, and switches the
 * display between idle and busy. The selected views, highValue and lowValue are shared by all
 * handlers. Settings must be loaded before any mode click, since mode handling reads them.
 */
package app.aircon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import aircon.frame.AirconState;
import aircon.frame.FrameParser;

import java.util.HashMap;

import smartlink.appliance.Appliance;
import smartlink.appliance.ExpiringBase;
import smartlink.appliance.ViewIds;

public class ControlPanelFragment extends BaseFragment {
    public static final String TAG = "d";
    /**
     * Maps a mode code to its button id; onSettingsLoaded uses it to find the button for the
     * state's hex code, and codes not in the map start on ViewIds.J.
     */
    private final HashMap<Integer, ButtonTag> buttonMap = new HashMap<Integer, ButtonTag>() {
        {
            put(0x41, new ButtonTag(0x41, ViewIds.J));
            put(0x42, new ButtonTag(0x42, ViewIds.J1));
            put(0x43, new ButtonTag(0x43, ViewIds.L2));
            put(0x44, new ButtonTag(0x44, ViewIds.Y1));
            put(0x45, new ButtonTag(0x45, ViewIds.T4));
        }
    };
    private View rootView;
    /**
     * highValue is the figure shown and stepped in mode 0x42, lowValue the one for every other
     * mode; both hold decimal strings such as "24.0".
     */
    private String highValue;
    private String lowValue;
    private AirconState settings;
    private UserActionCallback listener;

    /**
     * The tag of the selected mode view holds its mode code, and the tag of the selected level
     * view holds its level; most methods read these tags, so both must be set before they run.
     */
    private View selectedModeView;
    private View selectedLevelView;
    LayoutInflater inflater;
    /**
     * level1Enabled comes from a device property flag, and level2Enabled and level3Enabled come
     * from the loaded state; together they decide which level buttons appear and which levels
     * computeSelectedLevel accepts.
     */
    boolean level1Enabled;
    boolean level2Enabled;
    /**
     * Parsed as a decimal number from the device; a value of 18 (0x12) or more enables the help
     * links and the auto level, and 21 or more keeps mode 0x42 and 0x43 at level 1 idle in
     * updateForSdk.
     */
    int apiLevel;
    boolean autoEnabled;
    boolean level3Enabled;

    private class ButtonTag {
        final int tag;
        final int viewId;

        ButtonTag(int t, int v) {
            tag = t;
            viewId = v;
        }
    }

    /**
     * Any level click, even one on the already selected button, reloads the values through
     * clampValues and so discards earlier step adjustments.
     */
    private class LevelClickListener implements View.OnClickListener {
        private int level;

        LevelClickListener(int lvl) {
            level = lvl;
        }

        public void onClick(View view) {
            View prev = selectedLevelView;
            listener.onUserAction();
            // Selection is moved only when a different view is tapped, so tapping the current one
            // leaves it selected.
            if (prev != view) {
                if (prev != null) {
                    prev.setSelected(false);
                }
                view.setSelected(true);
                selectedLevelView = view;
            }
            // clampValues needs selectedModeView, which is always set first because level clicks
            // are triggered at the end of a mode click.
            clampValues();
            updateControlState();
        }
    }

    private class ModeClickListener implements View.OnClickListener {
        private int mode;

        ModeClickListener(int m) {
            mode = m;
        }

        /**
         * Chooses the level button to restore from the state's retryCount. For mode 0x45 a count
         * of 10000 gives B2. For 0x42, counts 1, 2 and 3 give F2, C2 and A2. For 0x43, a count of
         * 1 gives F2. Anything else gives E2, the level 0 button. Example: mode 0x42 with
         * retryCount 2 returns C2, tagged 2.
         */
        private View findTargetView() {
            View target;
            if (mode == 0x45 && settings.retryCount == 0x2710) {
                target = rootView.findViewById(ViewIds.B2);
            } else if (mode == 0x42) {
                if (settings.retryCount == 1) {
                    target = rootView.findViewById(ViewIds.F2);
                } else if (settings.retryCount == 2) {
                    target = rootView.findViewById(ViewIds.C2);
                } else if (settings.retryCount == 3) {
                    target = rootView.findViewById(ViewIds.A2);
                } else {
                    target = rootView.findViewById(ViewIds.E2);
                }
            } else if (mode == 0x43) {
                if (settings.retryCount == 1) {
                    target = rootView.findViewById(ViewIds.F2);
                } else {
                    target = rootView.findViewById(ViewIds.E2);
                }
            } else {
                target = rootView.findViewById(ViewIds.E2);
            }

            return target;
        }

        public void onClick(View view) {
            listener.onUserAction();
            View prevView = selectedModeView;
            if (prevView != view) {
                if (prevView != null) {
                    prevView.setSelected(false);
                }

                view.setSelected(true);
                selectedModeView = view;
            }
            // The view's tag equals this listener's mode, because onViewReady set both from the
            // same code.
            updateOptionVisibility((Integer) view.getTag());
            // firmwareVersion is read as hex, so "42" gives 0x42; only when the tapped mode
            // matches the device's current mode is its stored level restored, and otherwise level
            // 0 is chosen.
            int currentMode = Integer.parseInt(settings.firmwareVersion, 16);
            View target = mode == currentMode
                    ? findTargetView()
                    : rootView.findViewById(ViewIds.E2);
            // Runs the LevelClickListener, which recomputes values and the idle or busy display;
            // updateOptionVisibility may already have clicked E2 through resetTimerView.
            target.callOnClick();
        }
    }

    @Override
    public void onViewReady(View view) {
        // Every control except submit reports to this callback first, so the host activity must
        // implement UserActionCallback.
        listener = (BaseFragment.UserActionCallback)getActivity();
        rootView = view;
        final int mode1Id = ViewIds.J;
        View button = view.findViewById(mode1Id);
        button.setOnClickListener(new ModeClickListener(0x41));
        button.setTag(0x41);

        final int mode2Id = ViewIds.J1;
        View buttonBB = view.findViewById(mode2Id);
        buttonBB.setOnClickListener(new ModeClickListener(0x42));
        buttonBB.setTag(0x42);

        final int mode3Id = ViewIds.L2;
        View button43 = view.findViewById(mode3Id);
        button43.setOnClickListener(new ModeClickListener(0x43));
        button43.setTag(0x43);

        final int mode4Id = ViewIds.Y1;
        View button44 = view.findViewById(mode4Id);
        button44.setOnClickListener(new ModeClickListener(0x44));
        button44.setTag(0x44);

        final int autoModeId = ViewIds.T4;
        button = view.findViewById(autoModeId);
        button.setOnClickListener(new ModeClickListener(0x45));
        button.setTag(0x45);
        // The auto mode button is a FrameLayout, and its second child starts disabled.
        FrameLayout autoLayout = (FrameLayout)button;
        final View autoTextView = autoLayout.getChildAt(1);
        autoTextView.setEnabled(false);
        final Appliance di = ((ControlHost)getActivity()).getDeviceInfo();
        String colorCodes = di.readProperty();
        // When this flag is set in the device property, the V4 view is hidden and the U4 view is
        // shown in its place.
        boolean colorFlag = FrameParser.isBit5Set(colorCodes);
        if (colorFlag) {
            final int cdId = ViewIds.V4;
            View disabledColorView = view.findViewById(cdId);
            disabledColorView.setVisibility(View.GONE);
            final int ceId = ViewIds.U4;
            View enabledColorView = view.findViewById(ceId);
            enabledColorView.setVisibility(View.VISIBLE);
        }

        // This button passes true, and adjustValue adds a step for true.
        final int minusId = ViewIds.k8;
        ImageButton minusButton = (ImageButton)view.findViewById(minusId);
        minusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onUserAction();
                adjustValue(true);
            }
        });

        final int plusId = ViewIds.h8;
        ImageButton plusButton = (ImageButton)view.findViewById(plusId);
        plusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onUserAction();
                adjustValue(false);
            }
        });

        final int submitId = ViewIds.N1;
        ImageButton submitButton = (ImageButton)view.findViewById(submitId);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCurrentSettings();
            }
        });
        String yearStr = di.resolveManufactureYear();
        // Throws NumberFormatException if the device string is not a decimal integer.
        apiLevel = Integer.parseInt(yearStr);
        if (apiLevel >= 0x12) {
            final ControlPanelFragment df = this;
            final int helpId = ViewIds.L4;
            // The L4 and K4 views both lead to openSupportPage; below the threshold K4 is hidden
            // and L4 gets no listener.
            view.findViewById(helpId).setOnClickListener(v -> df.onHelpLinkClicked(v));
            final int supportId = ViewIds.K4;
            view.findViewById(supportId).setOnClickListener(v -> df.onSupportLinkClicked(v));
        } else {
            final int supportId = ViewIds.K4;
            view.findViewById(supportId).setVisibility(View.GONE);
        }

        // Each level button's tag equals its level; 0x2710 is 10000, the auto level code that
        // findTargetView and computeSelectedLevel test for.
        final int zeroId = ViewIds.E2;
        View levelZero = view.findViewById(zeroId);
        levelZero.setOnClickListener(new LevelClickListener(0));
        levelZero.setTag(0);

        final int lowId = ViewIds.F2;
        View levelLow = view.findViewById(lowId);
        levelLow.setOnClickListener(new LevelClickListener(1));
        levelLow.setTag(1);

        final int mediumId = ViewIds.C2;
        View levelMedium = view.findViewById(mediumId);
        levelMedium.setOnClickListener(new LevelClickListener(2));
        levelMedium.setTag(2);

        final int highId = ViewIds.A2;
        View levelHigh = view.findViewById(highId);
        levelHigh.setOnClickListener(new LevelClickListener(3));
        levelHigh.setTag(3);

        final int autoId = ViewIds.B2;
        View levelAuto = view.findViewById(autoId);
        levelAuto.setOnClickListener(new LevelClickListener(0x2710));
        levelAuto.setTag(0x2710);
        // Uses the same threshold as the link wiring above, so the auto level and the links appear
        // together.
        autoEnabled = apiLevel >= 0x12;
        // Uses hasBit5, not the isBit5Set check that chose the views above, on a fresh
        // readProperty result.
        level1Enabled = FrameParser.hasBit5(di.readProperty());
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public void onSettingsLoaded(ExpiringBase settings) {
        AirconState aState = (AirconState)settings;
        this.settings = aState;
        // Throws NumberFormatException if firmwareVersion is not hex.
        int code = Integer.parseInt(aState.firmwareVersion, 16);
        ButtonTag bt = buttonMap.get(code);
        // The level flags must be set before the click below, because the mode click uses them to
        // decide which level buttons to show.
        level2Enabled = aState.visible;
        level3Enabled = aState.debugEnabled;
        View startView = bt == null
                ? requireView().findViewById(ViewIds.J)
                : requireView().findViewById(bt.viewId);
        // The programmatic click runs the full chain: mode selection, option visibility, level
        // selection, value clamping and display state.
        startView.callOnClick();
    }

    /**
     * Busy display: the step buttons are disabled, and the j8 and P1 labels give way to the i8
     * status label.
     */
    private void showBusyState() {
        requireView().findViewById(ViewIds.h8).setEnabled(false);
        requireView().findViewById(ViewIds.k8).setEnabled(false);
        final TextView stateLabel = (TextView)requireView().findViewById(ViewIds.j8);
        stateLabel.setVisibility(View.GONE);
        final TextView statusLabel = (TextView)requireView().findViewById(ViewIds.i8);
        statusLabel.setVisibility(View.VISIBLE);
        final TextView valueLabel = (TextView)requireView().findViewById(ViewIds.P1);
        valueLabel.setVisibility(View.GONE);
    }

    /**
     * updateValueText runs before P1 is shown, so the label reappears with the current value for
     * the mode.
     */
    private void showIdleState() {
        requireView().findViewById(ViewIds.h8).setEnabled(true);
        requireView().findViewById(ViewIds.k8).setEnabled(true);
        final TextView statusLabel = (TextView)requireView().findViewById(ViewIds.i8);
        statusLabel.setVisibility(View.GONE);
        final TextView stateLabel = (TextView)requireView().findViewById(ViewIds.j8);
        stateLabel.setVisibility(View.VISIBLE);
        updateValueText();
        final TextView valueLabel = (TextView)requireView().findViewById(ViewIds.P1);
        valueLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the selected level into the code to send: -1 when levels 1–3 are disabled for this
     * device or their button is hidden, and 0 for an unavailable auto level. Example: level 2
     * selected with level2Enabled false returns -1.
     */
    private int computeSelectedLevel() {
        int lvl = (int) selectedLevelView.getTag();
        boolean isVisible = selectedLevelView.getVisibility() == View.VISIBLE;
        switch (lvl) {
            case 0:
                return 0;
            case 1:
                return level1Enabled && isVisible
                        ? 1
                        : -1;
            case 2:
                return level2Enabled && isVisible
                        ? 2
                        : -1;
            case 3:
                return level3Enabled && isVisible
                        ? 3
                        : -1;
            case 10000:
                // an unavailable auto level falls back to level 0
                return autoEnabled && isVisible
                        ? 10000
                        : 0;
            default:
                return -1;
        }
    }

    /**
     * The value sent and stepped is whatever text j8 shows, not highValue or lowValue, so the
     * label must hold a number.
     */
    private float readCurrentValue() {
        String text = ((TextView)requireView().findViewById(ViewIds.j8)).getText().toString();
        return Float.parseFloat(text);
    }

    /**
     * Steps by 0.5 when settings.dirty is set and by 1 otherwise, clamps the result, and stores it
     * in the field for the current mode. Example: value 25.0 with dirty false and
     * temperatureSetting 26 gives 26.0 on one step up; a second step up gives 27.0, which is
     * clamped back to 26.0.
     */
    private void adjustValue(boolean increment) {
        float value = readCurrentValue();
        boolean dirty = settings.dirty;
        value += dirty
                ? (increment ? 0.5f : -0.5f)
                : (increment ? 1.0f : -1.0f);
        boolean exceedsMax = value > (float)settings.temperatureSetting;
        if (exceedsMax) {
            value = (float)settings.temperatureSetting;
        }

        // The upper bound was applied first, so if the lower bound exceeds temperatureSetting the
        // lower bound wins.
        int mode = (int) selectedModeView.getTag();
        if (mode != 0x42) {
            boolean belowMin = value < (float)settings.fanLevel;
            if (belowMin) {
                value = (float)settings.fanLevel;
            }
            String vStr = Float.toString(value);
            lowValue = vStr;
        } else {
            boolean belowMin2 = value < (float)settings.timerMinutes;
            if (belowMin2) {
                value = (float)settings.timerMinutes;
            }
            String vStr2 = Float.toString(value);
            highValue = vStr2;
        }

        updateValueText();
    }

    private void onHelpLinkClicked(View header) {
        openSupportPage();
    }

    private void onSupportLinkClicked(View tab) {
        openSupportPage();
    }

    /**
     * highValue and lowValue both start from the same default for the current mode and level.
     * highValue is then kept within timerMinutes and temperatureSetting, and lowValue within
     * fanLevel and settings.mode. Here the upper bound is applied last, so it wins a conflict.
     * Example: a default of "15.0" with timerMinutes 18 makes highValue "18.0", while lowValue
     * stays "15.0" if fanLevel is 10 and settings.mode is at least 15.
     */
    private void clampValues() {
        int mode = (int) selectedModeView.getTag();
        int level = (int) selectedLevelView.getTag();
        String defVal = ((ControlHost)getActivity()).getDefaultValue(mode, level);
        highValue = defVal;
        String defVal2 = ((ControlHost)getActivity()).getDefaultValue(mode, level);
        lowValue = defVal2;
        float hVal = Float.parseFloat(highValue);
        // True when the value is below timerMinutes, in which case it is raised to that bound.
        boolean aboveMin = hVal < (float)settings.timerMinutes;
        if (aboveMin) {
            String tmp = Float.toString((float)settings.timerMinutes);
            highValue = tmp;
        }
        float hVal2 = Float.parseFloat(highValue);
        boolean aboveMax = hVal2 > (float)settings.temperatureSetting;
        if (aboveMax) {
            String tmp2 = Float.toString((float)settings.temperatureSetting);
            highValue = tmp2;
        }
        float lVal = Float.parseFloat(lowValue);
        boolean belowMin = lVal < (float)settings.fanLevel;
        if (belowMin) {
            String tmp3 = Float.toString((float)settings.fanLevel);
            lowValue = tmp3;
        }
        float lVal2 = Float.parseFloat(lowValue);
        boolean aboveMax2 = lVal2 > (float)settings.mode;
        if (aboveMax2) {
            String tmp4 = Float.toString((float)settings.mode);
            lowValue = tmp4;
        }
    }

    /**
     * Sets the "resId" argument that BaseFragment.onCreateView requires.
     */
    public static ControlPanelFragment newInstance(int resId) {
        ControlPanelFragment fragment = new ControlPanelFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateValueText() {
        int mode = (int) selectedModeView.getTag();
        // Mode 0x42 shows highValue, and every other mode shows lowValue.
        String valueToShow = mode != 0x42
                ? lowValue
                : highValue;
        ((TextView)requireView().findViewById(ViewIds.j8)).setText(valueToShow);
    }

    /**
     * Mode 0x45 with autoEnabled shows D2 and only the B2 level. Mode 0x42 with any level flag
     * shows D2 and those of F2, C2 and A2 whose flags are set. Mode 0x43 with level1Enabled shows
     * D2 and F2. Every other case hides D2 through resetTimerView and selects level 0. E2's own
     * visibility is never changed here.
     */
    private void updateOptionVisibility(int mode) {
        if (mode != 0x42 && mode != 0x43) {
            if (mode == 0x45 && autoEnabled) {
                requireView().findViewById(ViewIds.D2).setVisibility(View.VISIBLE);
                requireView().findViewById(ViewIds.D2).setVisibility(View.VISIBLE);
                requireView().findViewById(ViewIds.F2).setVisibility(8/*Gone*/ );
                requireView().findViewById(ViewIds.C2).setVisibility(8/*Gone*/ );
                requireView().findViewById(ViewIds.A2).setVisibility(8/*Gone*/ );
                requireView().findViewById(ViewIds.B2).setVisibility(View.VISIBLE);
                return;
            } else {
                resetTimerView();
                return;
            }
        } else {
            if (mode == 0x42 && (level1Enabled || level2Enabled || level3Enabled)) {
                requireView().findViewById(ViewIds.D2).setVisibility(View.VISIBLE);
                if (level1Enabled) {
                    requireView().findViewById(ViewIds.F2).setVisibility(View.VISIBLE);
                } else {
                    requireView().findViewById(ViewIds.F2).setVisibility(8/*Gone*/ );
                }

                if (level2Enabled) {
                    requireView().findViewById(ViewIds.C2).setVisibility(View.VISIBLE);
                } else {
                    requireView().findViewById(ViewIds.C2).setVisibility(8/*Gone*/ );
                }

                if (level3Enabled) {
                    requireView().findViewById(ViewIds.A2).setVisibility(View.VISIBLE);
                } else {
                    requireView().findViewById(ViewIds.A2).setVisibility(8/*Gone*/ );
                }
            } else if (mode == 0x43 && level1Enabled) {
                requireView().findViewById(ViewIds.D2).setVisibility(View.VISIBLE);
                requireView().findViewById(ViewIds.F2).setVisibility(View.VISIBLE);
                requireView().findViewById(ViewIds.C2).setVisibility(8/*Gone*/ );
                requireView().findViewById(ViewIds.A2).setVisibility(8/*Gone*/ );
            } else {
                resetTimerView();
                return;
            }
        }

        // Reached only by the 0x42 and 0x43 branches, which never offer the auto level.
        requireView().findViewById(ViewIds.B2).setVisibility(8/*Gone*/ );
    }

    private void sendCurrentSettings() {
        int mode = (int) selectedModeView.getTag();
        // Sends the displayed number together with computeSelectedLevel, which may be -1 or fall
        // back to 0.
        float val = readCurrentValue();
        ((ControlHost)getActivity()).sendSettings(mode, val, computeSelectedLevel());
    }

    /**
     * Modes 0x42 and 0x43 are idle except at level 1, where updateForSdk decides; all other modes
     * are shown busy.
     */
    private void updateControlState() {
        int mode = (int) selectedModeView.getTag();
        if (mode == 0x42 || mode == 0x43) {
            int level = (int) selectedLevelView.getTag();
            if (level == 1) {
                updateForSdk();
            } else {
                showIdleState();
            }
        } else {
            showBusyState();
        }
    }

    /**
     * Clicking E2 selects level 0 and so also reloads the values and the display state.
     */
    private void resetTimerView() {
        requireView().findViewById(ViewIds.D2).setVisibility(8/*Gone*/ );
        rootView.findViewById(ViewIds.E2).callOnClick();
    }

    /**
     * At level 1, apiLevel 21 or more gives the idle display and anything lower gives the busy
     * display.
     */
    private void updateForSdk() {
        if (apiLevel >= 21) {
            showIdleState();
        } else {
            int mode = (int) selectedModeView.getTag();
            if (mode != 0x42) {
            }
            showBusyState();
        }
    }

    private void openSupportPage() {
        final String uriString = "https://support.vendor.example/air_con/cloud/cloud01_03_5.html";
        Uri uri = Uri.parse(uriString);
        // startActivity throws ActivityNotFoundException if no app handles the VIEW intent.
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        getContext().startActivity(intent);
    }
}
