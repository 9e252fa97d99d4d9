/*
 * Lets the user pick an air-flow code and portrait and landscape direction codes from three
 * horizontally scrolling rows, then hands the chosen codes to the hosting TimerSettingActivity.
 * onCreateDialog inflates the layout, tags each option view with its code and installs
 * single-selection listeners. readArguments must run after that: it stores the capability
 * arguments, trims or hides options, and preselects one view per row by firing its click listener.
 * The selected views are kept in fields that the OK handler reads back through their tags. It
 * substitutes default codes when a row has no selection or its section is hidden.
 */
package obrano;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.activity.TimerSettingActivity;

import smartlink.appliance.LayoutIds2;
import smartlink.appliance.StringIds2;
import resources.ViewIds;

public class AirFlowDialog extends DialogFragment {

    /**
     * Maps each air-flow code to its option view id; the raw HashMap type is why every lookup is
     * cast to OptionItem. Codes removed in applyAirFlow take the fallback path, and since the map
     * is per instance the removal affects only this dialog.
     */
    public final HashMap airFlowOptions = new HashMap<String, OptionItem>() {{
        put("41", new OptionItem("41", ViewIds.airFlow41));
        put("31", new OptionItem("31", ViewIds.airFlow31));
        put("33", new OptionItem("33", ViewIds.airFlow33));
        put("35", new OptionItem("35", ViewIds.airFlow35));
        put("37", new OptionItem("37", ViewIds.airFlow37));
        put("38", new OptionItem("38", ViewIds.airFlow38));
    }};
    /**
     * Portrait direction codes to view ids; applyPortraitDirection may drop "05", while "00" is
     * the fallback and no branch removes it.
     */
    public final HashMap portraitDirectionOptions = new HashMap<String, OptionItem>() {{
        put("01", new OptionItem("01", ViewIds.portraitDirection01));
        put("02", new OptionItem("02", ViewIds.portraitDirection02));
        put("03", new OptionItem("03", ViewIds.portraitDirection03));
        put("00", new OptionItem("00", ViewIds.portraitDirection00));
        put("04", new OptionItem("04", ViewIds.portraitDirection04));
        put("05", new OptionItem("05", ViewIds.portraitDirection05));
        put("07", new OptionItem("07", ViewIds.portraitDirection07));
    }};
    /**
     * Landscape direction codes to view ids; when landValue is "02", "0A", "07" and "08" are
     * removed, and that also takes away the "0A" fallback.
     */
    public final HashMap landscapeDirectionOptions = new HashMap<String, OptionItem>() {{
        put("02", new OptionItem("02", ViewIds.landscapeDirection02));
        put("03", new OptionItem("03", ViewIds.landscapeDirection03));
        put("0A", new OptionItem("0A", ViewIds.landscapeDirection0A));
        put("01", new OptionItem("01", ViewIds.landscapeDirection01));
        put("08", new OptionItem("08", ViewIds.landscapeDirection08));
        put("07", new OptionItem("07", ViewIds.landscapeDirection07));
        put("0F", new OptionItem("0F", ViewIds.landscapeDirection0F));
    }};
    /**
     * Inflated layout from onCreateDialog; every findViewById in this class goes through it, so
     * any method that uses it needs onCreateDialog to have run first.
     */
    private View dialogView;
    /**
     * Set by setAdvanceControl; when true, each row is cut down to one visible option after the
     * preselection.
     */
    private boolean advanceControl = false;
    /**
     * Currently selected view in each row, or null until a click; the OK handler reads the code
     * from the view's tag.
     */
    private View selectedFlowView;
    private View selectedPortraitView;
    private View selectedLandscapeView;
    /**
     * Capability codes from the arguments: "02" trims a row's options and "00" hides that row's
     * whole section; modeValue is compared against fixed mode strings.
     */
    private String landValue;
    private String portValue;
    private String volumeValue;
    private String modeValue;

    /**
     * Scrolls so the target's center lands on the viewport center. Half the scroll view's width
     * plus scrollX gives the viewport center in content coordinates, and subtracting half the item
     * width gives where the item's left edge must sit. Example: width 400, scrollX 100, item width
     * 80 at left 500 gives center 260 and moveX 240, so the item spans 160 to 240 in the 400-wide
     * view. With zero widths, as before layout, moveX only brings the left edge to the current
     * scroll position.
     */
    private void scrollToView(HorizontalScrollView horizontalScrollView, View targetView) {
        int itemWidth = targetView.getWidth();
        int offset = itemWidth / 2;

        int center = horizontalScrollView.getWidth() / 2;
        center = center + horizontalScrollView.getScrollX();
        center = center - offset;

        int moveX = targetView.getLeft() - center;
        horizontalScrollView.smoothScrollBy(moveX, 0);
    }

    /**
     * Only the value 1 enables advanced control; 0, which getInt returns for a missing key, or any
     * other number leaves it false.
     */
    private void setAdvanceControl(int controlAdvance) {
        advanceControl = false;
        if (1 == controlAdvance) {
            advanceControl = true;
        }
    }

    /**
     * Trims or hides landscape options according to landValue, preselects the view for the given
     * code by firing its click listener, then hides options when advanced control is on. The
     * removals must come before the lookup so that removed codes take the fallback path.
     */
    private void applyLandscapeDirection(String airDirectionLandscape) {
        if ("02".equals(landValue)) {
            landscapeDirectionOptions.remove("0A");
            landscapeDirectionOptions.remove("07");
            landscapeDirectionOptions.remove("08");
            dialogView.findViewById(ViewIds.landscapeDirection08).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.landscapeDirection07).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.landscapeDirection0A).setVisibility(View.GONE);
        } else if ("00".equals(landValue)) {
            // A hidden section makes the OK handler send "FF" whatever view is selected.
            dialogView.findViewById(ViewIds.landscapeDirectionSection).setVisibility(View.GONE);
        }

        View landscapeDirectionView;
        // Empty, unknown, removed or zero-id codes all fall back to landscapeDirection0A while it
        // is still offered; otherwise nothing is selected and OK sends "FF".
        if (TextUtils.isEmpty(airDirectionLandscape) || landscapeDirectionOptions.get(airDirectionLandscape) == null || ((OptionItem) landscapeDirectionOptions.get(airDirectionLandscape)).resId == 0) {
            landscapeDirectionView = landscapeDirectionOptions.containsKey("0A") ? dialogView.findViewById(ViewIds.landscapeDirection0A) : null;
        } else {
            landscapeDirectionView = dialogView.findViewById(((OptionItem) landscapeDirectionOptions.get(airDirectionLandscape)).resId);
        }
        // Null only when "0A" was removed and the code did not resolve, which leaves
        // selectedLandscapeView unset.
        if (landscapeDirectionView != null) {
            // callOnClick runs the LandscapeDirectionListener installed in onCreateDialog, which
            // marks the view selected and scrolls it to the middle of the row.
            landscapeDirectionView.callOnClick();
        }
        // Hidden after the preselection, which leaves only landscapeDirection01 visible; a code
        // whose view is hidden here stays selected and is still what OK sends.
        if (advanceControl) {
            dialogView.findViewById(ViewIds.landscapeDirection0A).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.landscapeDirection08).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.landscapeDirection07).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.landscapeDirection0F).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.landscapeDirection02).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.landscapeDirection03).setVisibility(View.GONE);
        }
    }

    /**
     * Must run before the apply methods, because they read these fields.
     */
    private void storeArguments(String mode, String land, String port, String airVolume) {
        modeValue = mode;
        landValue = land;
        portValue = port;
        volumeValue = airVolume;
    }

    /**
     * Follows the same pattern as applyLandscapeDirection for the portrait row. When portValue is
     * "02" and the mode matches one of two fixed strings, "05" is removed and its view made
     * INVISIBLE, which keeps its slot in the row where GONE would not.
     */
    private void applyPortraitDirection(String airDirectionPortrait) {
        if ("02".equals(portValue)) {
            if (modeValue.equals("\u6696\u623f") || modeValue.equals("\u81ea\u52d5")) {
                portraitDirectionOptions.remove("05");
                dialogView.findViewById(ViewIds.portraitDirection05).setVisibility(View.INVISIBLE);
            }
        } else if ("00".equals(portValue)) {
            dialogView.findViewById(ViewIds.portraitDirectionSection).setVisibility(View.GONE);
        }
        View portraitDirectionView;
        if (TextUtils.isEmpty(airDirectionPortrait) || portraitDirectionOptions.get(airDirectionPortrait) == null || ((OptionItem) portraitDirectionOptions.get(airDirectionPortrait)).resId == 0) {
            // Empty, unknown, removed or zero-id codes select portraitDirection00, which no branch
            // removes, so there is no null check before the click below.
            portraitDirectionView = dialogView.findViewById(ViewIds.portraitDirection00);
        } else {
            portraitDirectionView = dialogView.findViewById(((OptionItem) portraitDirectionOptions.get(airDirectionPortrait)).resId);
        }
        portraitDirectionView.callOnClick();
        // Leaves only portraitDirection00 visible in the portrait row.
        if (advanceControl) {
            dialogView.findViewById(ViewIds.portraitDirection01).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.portraitDirection02).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.portraitDirection03).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.portraitDirection04).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.portraitDirection05).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.portraitDirection07).setVisibility(View.GONE);
        }
    }

    /**
     * Trims the air-flow row: "02" removes code "31", "00" hides the section, and one fixed mode
     * string also hides it. modeValue is dereferenced unconditionally, so the "param_mode"
     * argument must be present. Empty, unknown or removed codes fall back to airFlow41; for
     * example "31" with volumeValue "02" selects airFlow41.
     */
    private void applyAirFlow(String airFlow) {
        if ("02".equals(volumeValue)) {
            airFlowOptions.remove("31");
            dialogView.findViewById(ViewIds.airFlow31).setVisibility(View.GONE);
        } else if ("00".equals(volumeValue)) {
            dialogView.findViewById(ViewIds.airFlowSection).setVisibility(View.GONE);
        }
        if (modeValue.equals("\u9664\u6e7f")) {
            dialogView.findViewById(ViewIds.airFlowSection).setVisibility(View.GONE);
        }
        View airFlowView;
        if (TextUtils.isEmpty(airFlow) || airFlowOptions.get(airFlow) == null || ((OptionItem) airFlowOptions.get(airFlow)).resId == 0) {
            airFlowView = dialogView.findViewById(ViewIds.airFlow41);
        } else {
            airFlowView = dialogView.findViewById(((OptionItem) airFlowOptions.get(airFlow)).resId);
        }
        airFlowView.callOnClick();
        // Leaves only airFlow41 visible in the air-flow row.
        if (advanceControl) {
            dialogView.findViewById(ViewIds.airFlow31).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.airFlow33).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.airFlow35).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.airFlow37).setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.airFlow38).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the dialog and wires every option view; preselection is left to readArguments, which
     * relies on the listeners and tags set here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(LayoutIds2.airFlowDialog, null);
        builder.setView(dialogView)
                .setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() {
                    // Reads the codes from the selected views' tags and passes them to the host;
                    // the cast requires the hosting activity to be a TimerSettingActivity.
                    public void onClick(DialogInterface dialog, int id) {
                        String airFlow;
                        // A row with no click yet uses the defaults: "41" for air flow and "FF"
                        // for each direction.
                        if (selectedFlowView != null) {
                            airFlow = (String) selectedFlowView.getTag();
                        } else {
                            airFlow = "41";
                        }

                        String airDirectionPortrait;
                        if (selectedPortraitView != null) {
                            airDirectionPortrait = (String) selectedPortraitView.getTag();
                        } else {
                            airDirectionPortrait = "FF";
                        }

                        String airDirectionLandscape;
                        if (selectedLandscapeView != null) {
                            airDirectionLandscape = (String) selectedLandscapeView.getTag();
                        } else {
                            airDirectionLandscape = "FF";
                        }

                        // Hidden sections send their default values
                        if (dialogView.findViewById(ViewIds.airFlowSection).getVisibility() == View.GONE) {
                            airFlow = "41";
                        }

                        if (dialogView.findViewById(ViewIds.portraitDirectionSection).getVisibility() == View.GONE) {
                            airDirectionPortrait = "FF";
                        }

                        if (dialogView.findViewById(ViewIds.landscapeDirectionSection).getVisibility() == View.GONE) {
                            airDirectionLandscape = "FF";
                        }

                        ((TimerSettingActivity) getActivity()).applyWindSettings(airFlow, airDirectionPortrait, airDirectionLandscape);
                    }
                })
                .setNegativeButton(StringIds2.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels the dialog without calling back into the activity.
                        AirFlowDialog.this.getDialog().cancel();
                    }
                });


        View view;

        // Each tag equals the option's map key, because the OK handler sends the tag string as the
        // code, so a view's tag and its key in the option map must be kept in step.
        view = dialogView.findViewById(ViewIds.airFlow41);
        view.setOnClickListener(new FlowSelectListener("41"));
        view.setTag("41");

        view = dialogView.findViewById(ViewIds.airFlow31);
        view.setOnClickListener(new FlowSelectListener("31"));
        view.setTag("31");

        view = dialogView.findViewById(ViewIds.airFlow33);
        view.setOnClickListener(new FlowSelectListener("33"));
        view.setTag("33");

        view = dialogView.findViewById(ViewIds.airFlow35);
        view.setOnClickListener(new FlowSelectListener("35"));
        view.setTag("35");

        view = dialogView.findViewById(ViewIds.airFlow37);
        view.setOnClickListener(new FlowSelectListener("37"));
        view.setTag("37");

        view = dialogView.findViewById(ViewIds.airFlow38);
        view.setOnClickListener(new FlowSelectListener("38"));
        view.setTag("38");


        // Portrait row, wired the same way; these tags are what OK sends as the portrait
        // direction.
        view = dialogView.findViewById(ViewIds.portraitDirection01);
        view.setOnClickListener(new PortraitDirectionListener("01"));
        view.setTag("01");

        view = dialogView.findViewById(ViewIds.portraitDirection02);
        view.setOnClickListener(new PortraitDirectionListener("02"));
        view.setTag("02");

        view = dialogView.findViewById(ViewIds.portraitDirection03);
        view.setOnClickListener(new PortraitDirectionListener("03"));
        view.setTag("03");

        view = dialogView.findViewById(ViewIds.portraitDirection00);
        view.setOnClickListener(new PortraitDirectionListener("00"));
        view.setTag("00");

        view = dialogView.findViewById(ViewIds.portraitDirection04);
        view.setOnClickListener(new PortraitDirectionListener("04"));
        view.setTag("04");

        view = dialogView.findViewById(ViewIds.portraitDirection05);
        view.setOnClickListener(new PortraitDirectionListener("05"));
        view.setTag("05");

        view = dialogView.findViewById(ViewIds.portraitDirection07);
        view.setOnClickListener(new PortraitDirectionListener("07"));
        view.setTag("07");


        // Landscape row; its tags become the landscape direction code sent by OK.
        view = dialogView.findViewById(ViewIds.landscapeDirection02);
        view.setOnClickListener(new LandscapeDirectionListener("02"));
        view.setTag("02");

        view = dialogView.findViewById(ViewIds.landscapeDirection03);
        view.setOnClickListener(new LandscapeDirectionListener("03"));
        view.setTag("03");

        view = dialogView.findViewById(ViewIds.landscapeDirection0A);
        view.setOnClickListener(new LandscapeDirectionListener("0A"));
        view.setTag("0A");

        view = dialogView.findViewById(ViewIds.landscapeDirection01);
        view.setOnClickListener(new LandscapeDirectionListener("01"));
        view.setTag("01");

        view = dialogView.findViewById(ViewIds.landscapeDirection08);
        view.setOnClickListener(new LandscapeDirectionListener("08"));
        view.setTag("08");

        view = dialogView.findViewById(ViewIds.landscapeDirection07);
        view.setOnClickListener(new LandscapeDirectionListener("07"));
        view.setTag("07");

        view = dialogView.findViewById(ViewIds.landscapeDirection0F);
        view.setOnClickListener(new LandscapeDirectionListener("0F"));
        view.setTag("0F");

        return builder.create();
    }

    /**
     * Applies the fragment arguments. It needs onCreateDialog to have inflated dialogView and
     * installed the listeners, and getArguments() must be non-null. Capabilities and advanced
     * control are stored first because all three apply methods read them.
     */
    public void readArguments() {
        storeArguments(getArguments().getString("param_mode"),
                getArguments().getString("param_land"),
                getArguments().getString("param_port"),
                getArguments().getString("param_volume"));
        setAdvanceControl(getArguments().getInt("controlAdvance"));

        String airFlow = getArguments().getString("airFlow");
        String airDirectionPortrait = getArguments().getString("airDirectionPortrait");
        String airDirectionLandscape = getArguments().getString("airDirectionLandscape");

        // Each call preselects one row; a missing code argument comes back null from getString and
        // takes that row's fallback.
        applyAirFlow(airFlow);
        applyPortraitDirection(airDirectionPortrait);
        applyLandscapeDirection(airDirectionLandscape);
    }

    /**
     * Pairs a code with its view id; the apply methods treat a resId of 0 as if the option did not
     * exist.
     */
    private class OptionItem {
        final String key;
        final int resId;

        OptionItem(String value, int resId) {
            this.key = value;
            this.resId = resId;
        }
    }

    /**
     * Keeps at most one selected view in the air-flow row and scrolls the new selection to the
     * center of airFlowScroll.
     */
    private class FlowSelectListener implements View.OnClickListener {

        private String value;

        FlowSelectListener(String value) {
            this.value = value;
        }

        @Override
        public void onClick(View view) {
            // The identity check turns a repeated click, or a preselection of the current view,
            // into a no-op with no extra scroll.
            if (selectedFlowView != view) {
                if (selectedFlowView != null) {
                    selectedFlowView.setSelected(false);
                }
                view.setSelected(true);
                selectedFlowView = view;
                HorizontalScrollView scrollView = (HorizontalScrollView) dialogView.findViewById(ViewIds.airFlowScroll);
                scrollToView(scrollView, view);
            }
        }
    }

    /**
     * Applies the same single-selection logic to the portrait row, scrolling
     * portraitDirectionScroll.
     */
    private class PortraitDirectionListener implements View.OnClickListener {

        private String value;

        PortraitDirectionListener(String value) {
            this.value = value;
        }

        @Override
        public void onClick(View view) {
            if (selectedPortraitView != view) {
                if (selectedPortraitView != null) {
                    selectedPortraitView.setSelected(false);
                }
                view.setSelected(true);
                selectedPortraitView = view;
                HorizontalScrollView scrollView = (HorizontalScrollView) dialogView.findViewById(ViewIds.portraitDirectionScroll);
                scrollToView(scrollView, view);
            }
        }
    }

    /**
     * Applies the same single-selection logic to the landscape row, scrolling
     * landscapeDirectionScroll.
     */
    private class LandscapeDirectionListener implements View.OnClickListener {

        private String value;

        LandscapeDirectionListener(String value) {
            this.value = value;
        }

        @Override
        public void onClick(View view) {
            if (selectedLandscapeView != view) {
                if (selectedLandscapeView != null) {
                    selectedLandscapeView.setSelected(false);
                }
                view.setSelected(true);
                selectedLandscapeView = view;
                HorizontalScrollView scrollView = (HorizontalScrollView) dialogView.findViewById(ViewIds.landscapeDirectionScroll);
                scrollToView(scrollView, view);
            }
        }
    }
}
