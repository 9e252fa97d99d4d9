/*
 * Lets the user choose an operating mode from up to five buttons and, for the cool and heat
 * buttons, a temperature in 0.5-degree steps. It then passes the mode string and temperature text
 * to the hosting TimerSettingActivity. Each mode button carries an integer tag from 65 to 69, and
 * the button held in selectedModeView decides which temperature is shown, which limits apply when
 * stepping, and which mode string OK sends. Cool and heat temperatures are kept separately, so
 * switching modes restores each one.
 */
package obrano;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.co.welrirel.hms.smartlink.activity.TimerSettingActivity;

import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds2;
import resources.ViewIds;

public class ModeTemperatureDialog extends DialogFragment {

    private View dialogView;
    /**
     * Last temperature for each mode, shown again when that mode is reselected; only
     * adjustTemperature updates them.
     */
    private String coolTemperature = "28.0";
    private String heatTemperature = "20.0";
    private View selectedModeView;
    /**
     * Whether the arguments flagged an air cleaner; it only switches which label is shown.
     */
    private boolean hasAirCleaner = false;
    /**
     * Clamp limits read from the arguments at the end of onCreateDialog and used only by
     * adjustTemperature.
     */
    private int maxTemp;
    private int minCoolTemp;
    private int minHeatTemp;

    /**
     * Disables stepping and swaps the number for the unavailable text; OK then sends "0.0" because
     * it checks that text's visibility.
     */
    private void disableTemperatureControls() {
        dialogView.findViewById(ViewIds.temperatureDownButton).setEnabled(false);
        dialogView.findViewById(ViewIds.temperatureUpButton).setEnabled(false);
        ((TextView) dialogView.findViewById(ViewIds.temperatureText)).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(ViewIds.temperatureUnavailableText)).setVisibility(View.VISIBLE);
    }

    private void showTemperature(String temperature) {
        dialogView.findViewById(ViewIds.temperatureDownButton).setEnabled(true);
        dialogView.findViewById(ViewIds.temperatureUpButton).setEnabled(true);
        ((TextView) dialogView.findViewById(ViewIds.temperatureUnavailableText)).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(ViewIds.temperatureText)).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(ViewIds.temperatureText)).setText(temperature);
    }

    /**
     * Parses the displayed text; a non-numeric "temperature" argument makes Float.parseFloat throw
     * on the first step.
     */
    private float readTemperature() {
        String temperature = ((TextView) dialogView.findViewById(ViewIds.temperatureText)).getText().toString();
        return Float.parseFloat(temperature);
    }

    /**
     * Steps by 0.5 and clamps the result. Only tag 66, the cool button, uses minCoolTemp and
     * coolTemperature, and every other tag uses the heat limits. In practice that means tag 67,
     * since other modes disable the buttons. Example: "31.5" stepped up gives 32.0; stepping up
     * again gives 32.5, which is clamped to maxTemp 32 and shown as "32.0".
     */
    private void adjustTemperature(boolean up) {
        float temperature = readTemperature();

        temperature = up ? temperature + 0.5f : temperature - 0.5f;

        if (temperature > maxTemp) {
            temperature = maxTemp;
        }
        if ((Integer) selectedModeView.getTag() != 66) {
            if (temperature < minHeatTemp) {
                temperature = minHeatTemp;
            }
            heatTemperature = Float.toString(temperature);
        } else {
            if (temperature < minCoolTemp) {
                temperature = minCoolTemp;
            }
            coolTemperature = Float.toString(temperature);
        }
        ((TextView) dialogView.findViewById(ViewIds.temperatureText)).setText(Float.toString(temperature));
    }

    /**
     * Only 1 counts as true; a missing key reads as 0.
     */
    private void setHasAirCleaner(int hasAirCleaner) {
        this.hasAirCleaner = false;
        if (1 == hasAirCleaner) {
            this.hasAirCleaner = true;
        }
    }

    /**
     * Shows the stored value for tags 66 and 67; any other mode disables the controls and returns
     * before showTemperature.
     */
    private void updateTemperatureDisplay() {
        String temperature;
        switch ((Integer) selectedModeView.getTag()) {
            case 66:
                temperature = coolTemperature;
                break;
            case 67:
                temperature = heatTemperature;
                break;
            default:
                disableTemperatureControls();
                return;
        }
        showTemperature(temperature);
    }

    /**
     * Builds the dialog, tags the mode buttons, preselects one from the "mode" argument and fills
     * in the temperature; the order matters because later steps overwrite the text set by earlier
     * ones.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(LayoutIds2.modeTemperatureDialog, null);
        builder
                .setView(dialogView)
                .setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() {
                    // Maps the tag back to the same strings the "mode" switch below accepts; an
                    // unexpected tag sends an empty string. selectedModeView is set on every path
                    // of onCreateDialog, so it is non-null here.
                    public void onClick(DialogInterface dialog, int id) {
                        String mode;
                        switch ((Integer) selectedModeView.getTag()) {
                            case 65:
                                mode = "\u81ea\u52d5";
                                break;
                            case 66:
                                mode = "\u51b7\u623f";
                                break;
                            case 67:
                                mode = "\u6696\u623f";
                                break;
                            case 68:
                                mode = "\u9664\u6e7f";
                                break;
                            case 69:
                                mode = "\u30d7\u30e9\u30ba\u30de\u30af\u30e9\u30b9\u30bf\u30fc";
                                break;
                            default:
                                mode = "";
                        }

                        TextView temp1 = (TextView) dialogView.findViewById(ViewIds.temperatureUnavailableText);

                        String temperature;
                        // A visible unavailable text means the mode has no temperature, so "0.0"
                        // is sent instead of the text field.
                        if (temp1.getVisibility() == View.VISIBLE) {
                            temperature = "0.0";
                        } else {
                            TextView temp2 = (TextView) dialogView.findViewById(ViewIds.temperatureText);
                            temperature = temp2.getText().toString();
                        }
                        ((TimerSettingActivity) getActivity()).setModeAndTemperature(mode, temperature);
                    }
                })
                .setNegativeButton(StringIds2.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ModeTemperatureDialog.this.getDialog().cancel();
                    }
                });
        // The integer tags are what both switches and adjustTemperature compare against, so each
        // tag must match its ModeClickListener value and the cases in those places.
        final View autoMode = dialogView.findViewById(ViewIds.autoModeButton);
        autoMode.setOnClickListener(new ModeClickListener(65));
        autoMode.setTag(65);
        final View coolMode = dialogView.findViewById(ViewIds.coolModeButton);
        coolMode.setOnClickListener(new ModeClickListener(66));
        coolMode.setTag(66);
        final View heatMode = dialogView.findViewById(ViewIds.heatModeButton);
        heatMode.setOnClickListener(new ModeClickListener(67));
        heatMode.setTag(67);
        final View dryMode = dialogView.findViewById(ViewIds.dryModeButton);
        dryMode.setOnClickListener(new ModeClickListener(68));
        dryMode.setTag(68);
        final View airCleanerMode = dialogView.findViewById(ViewIds.airCleanerModeButton);
        airCleanerMode.setOnClickListener(new ModeClickListener(69));
        airCleanerMode.setTag(69);

        ((FrameLayout) airCleanerMode).getChildAt(1).setEnabled(false);

        // Argument flags use 1 for true.
        setHasAirCleaner(getArguments().getInt("hasAirCleaner"));
        if (hasAirCleaner) {
            dialogView.findViewById(ViewIds.withoutAirCleanerLabel).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.withAirCleanerLabel).setVisibility(View.VISIBLE);
        }

        TextView coolTemp = (TextView) dialogView.findViewById(ViewIds.temperatureText);
        ImageButton coolUp = (ImageButton) dialogView.findViewById(ViewIds.temperatureUpButton);
        coolUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustTemperature(true);
            }
        });

        ImageButton coolDown = (ImageButton) dialogView.findViewById(ViewIds.temperatureDownButton);
        coolDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustTemperature(false);
            }
        });

        final String mode = getArguments().getString("mode");
        final String temperature = getArguments().getString("temperature");

        // An unknown or missing mode selects the cool button.
        if (mode != null) {
            switch (mode) {
                case "\u81ea\u52d5":
                    selectedModeView = autoMode;
                    autoMode.setSelected(true);
                    break;
                case "\u51b7\u623f":
                    selectedModeView = coolMode;
                    coolMode.setSelected(true);
                    break;
                case "\u6696\u623f":
                    selectedModeView = heatMode;
                    heatMode.setSelected(true);
                    break;
                case "\u9664\u6e7f":
                    selectedModeView = dryMode;
                    dryMode.setSelected(true);
                    break;
                case "\u30d7\u30e9\u30ba\u30de\u30af\u30e9\u30b9\u30bf\u30fc":
                    selectedModeView = airCleanerMode;
                    airCleanerMode.setSelected(true);
                    break;
                default:
                    selectedModeView = coolMode;
                    coolMode.setSelected(true);
            }
        } else {
            selectedModeView = coolMode;
            coolMode.setSelected(true);
        }

        // Runs before the text below is set, so for tags 66 and 67 the stored value is shown first
        // and then replaced by the argument or the default.
        updateTemperatureDisplay();

        String defaultTemperature = temperature;
        if (null == defaultTemperature) {
            // With no temperature argument this gives 28.0 for the cool mode string, 20.0 for the
            // heat string and 28.0 otherwise.
            defaultTemperature = "\u51b7\u623f".equals(mode) ? "28.0" : "\u6696\u623f".equals(mode) ? "20.0" : "28.0";
        }
        // Set even when the mode disabled the controls; the text view is then GONE and OK ignores
        // it. coolTemperature and heatTemperature keep their defaults, so switching modes away and
        // back shows those values instead.
        coolTemp.setText(defaultTemperature);

        // Defaults of 32, 18 and 18 apply when the keys are absent.
        maxTemp = getArguments().getInt("max_temp", 32);
        minCoolTemp = getArguments().getInt("min_cool_temp", 18);
        minHeatTemp = getArguments().getInt("min_heat_temp", 18);

        // Hides the auto, dry and air-cleaner buttons; if the mode argument selected one of them,
        // it stays the selection that OK sends.
        final boolean onlyCoolHeat = (1 == getArguments().getInt("onlyCoolHeat"));
        if (onlyCoolHeat) {
            autoMode.setVisibility(View.GONE);
            dryMode.setVisibility(View.GONE);
            airCleanerMode.setVisibility(View.GONE);
        }

        return builder.create();
    }

    /**
     * Keeps a single selected mode button. Clicking the current one does nothing; otherwise the
     * previous button is deselected and the temperature area is refreshed for the new tag.
     */
    private class ModeClickListener implements View.OnClickListener {
        private int mode;

        ModeClickListener(int mode) {
            this.mode = mode;
        }

        @Override
        public void onClick(View view) {
            if (selectedModeView != view) {
                if (selectedModeView != null) {
                    selectedModeView.setSelected(false);
                }
                view.setSelected(true);
                selectedModeView = view;
                updateTemperatureDisplay();
            }
        }
    }

}
