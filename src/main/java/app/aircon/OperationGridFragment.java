/*
 * Shows a grid of operating-mode buttons for an air cleaner, keeps one of them selected, and sends
 * the selected mode to the device when the send button is pressed. onViewReady gives every button
 * an ItemClickListener and a tag holding its mode code. onSettingsLoaded then adjusts labels and
 * visibility from the loaded state and selects the current mode by clicking its button in code.
 * The selection is shared through selectedView, and buttonInfos maps each code to its label
 * resource and button view id. sendOperation builds a PropertyRequest for the hosting activity and
 * stores the chosen code in preferences. onViewReady must run before onSettingsLoaded, because the
 * listeners, title view and callback it sets are used there.
 */
package app.aircon;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.apdu.AirCleanerState;
import app.apdu.DeviceStatus;
import app.sytalin.PropertyRequest;

import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import smartlink.appliance.ExpiringBase;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;

/**
 * The host activity must implement UserActionCallback, CommandSender and BaseActivity, since
 * getActivity() is cast to each of them and a ClassCastException follows otherwise.
 */
public class OperationGridFragment extends BaseFragment {
    public static final String TAG = "h";
    private boolean hasSchedule = false;
    private boolean hasTimer = false;
    private UserActionCallback callback;
    /**
     * Button currently selected. It is null until the first click, real or from callOnClick in
     * onSettingsLoaded, and its tag is read by the send button and the confirm callbacks.
     */
    private View selectedView;
    /**
     * Mode code from the last loaded state, kept as loaded before normalizeCode maps it.
     */
    private String deviceId;
    private boolean busy = false;
    /**
     * Raw status string from the last loaded state. normalizeCode reads characters 38 and 39 of
     * it, a mode "20" request carries it, and the send button parses it with
     * DeviceStatus.fromValue.
     */
    private String remoteCode;

    private Handler mainHandler = null;

    private TextView titleText;
    /**
     * Maps each mode code to its title string and button view id. onSettingsLoaded swaps the "40"
     * and "13" entries for alternate labels, and the title shown on a click reads this map, so the
     * swap has to happen before any button is clicked.
     */
    public final HashMap buttonInfos = new HashMap() {
        {
            put("10", new ItemInfo("10", StringIds2.modeLabel10, ViewIds.modeButton10));
            put("11", new ItemInfo("11", StringIds2.modeLabel11, ViewIds.modeButton11));
            put("13", new ItemInfo("13", StringIds2.modeLabel13, ViewIds.modeButton13));
            put("19", new ItemInfo("19", StringIds2.modeLabel19, ViewIds.modeButton19));
            put("15", new ItemInfo("15", StringIds2.modeLabel15, ViewIds.modeButton15));
            put("16", new ItemInfo("16", StringIds2.modeLabel16, ViewIds.modeButton16));
            put("14", new ItemInfo("14", StringIds2.modeLabel14, ViewIds.modeButton14));
            put("15", new ItemInfo("15", StringIds2.modeLabel15, ViewIds.modeButton15));
            put("16", new ItemInfo("16", StringIds2.modeLabel16, ViewIds.modeButton16));
            put("40", new ItemInfo("40", StringIds2.modeLabel40, ViewIds.modeButton40));
            put("1A", new ItemInfo("1A", StringIds2.modeLabel1A, ViewIds.modeButton1A));
            put("20", new ItemInfo("20", StringIds2.modeLabel20, ViewIds.modeButton20));
            put("82", new ItemInfo("82", StringIds2.modeLabel82, ViewIds.modeButton82));
            put("84", new ItemInfo("84", StringIds2.modeLabel84, ViewIds.modeButton84));
        }
    };

    /**
     * Handles a click on one mode button. Every click counts as user activity, but the title and
     * the selection change only when a different button is clicked, so clicking the selected
     * button again leaves it selected.
     */
    private class ItemClickListener implements View.OnClickListener {
        private String itemId;

        ItemClickListener(String id) {
            this.itemId = id;
        }

        @Override
        public void onClick(View view) {
            View currentView = OperationGridFragment.this.selectedView;
            OperationGridFragment.this.callback.onUserAction();
            if (currentView != view) {
                // Null on the very first selection, when there is no earlier button to clear.
                if (currentView != null) {
                    currentView.setSelected(false);
                }
                // The label is looked up at click time, so an alternate entry put into buttonInfos
                // earlier is the one shown.
                OperationGridFragment.this.titleText.setText(OperationGridFragment.this.getButtonLabel(this.itemId));
                view.setSelected(true);
                OperationGridFragment.this.selectedView = view;
            }
        }
    }

    /**
     * Display data for one mode. label repeats the map key, textResId is the title text, and
     * viewId is the button that onSettingsLoaded finds in the layout.
     */
    private class ItemInfo {
        final String label;
        final int textResId;
        final int viewId;

        ItemInfo(String label2, int textResId2, int viewId2) {
            this.label = label2;
            this.textResId = textResId2;
            this.viewId = viewId2;
        }
    }
    /**
     * Picks the request form from the code. "82" and "84" send type 8 with the caller's flag and
     * state ON. "20" sends type 13 carrying remoteCode with state NONE. Every other code sends
     * type 3 with state OFF, and the flag is forced to false. For example, sendOperation("84",
     * true) builds PropertyRequest(8, "84", true, null, ON). The code is saved as the drive mode
     * as soon as the request has been handed to the activity.
     */
    private void sendOperation(final String id, boolean flags) {
        ((CommandSender) getActivity()).sendCommand(id.equals("82") || id.equals("84") ? new PropertyRequest(8, id, flags, null, DeviceStatus.OnOffState.ON) : id.equals("20") ? new PropertyRequest(13, id, false, remoteCode, DeviceStatus.OnOffState.NONE) : new PropertyRequest(3, id, false, null, DeviceStatus.OnOffState.OFF));
        PrefStore.saveDriveModeAirClean(getContext(), id);
    }
    // Mode "20" is shown as "82" or "84" depending on two characters of the raw status.
    private String normalizeCode(String info) {
        String code = info;
        if ("20".equals(info)) {
            // Runs only for "20" and needs remoteCode to be loaded and at least 40 characters
            // long, or substring throws. A pair other than the four listed leaves the code as
            // "20".
            switch (remoteCode.substring(38, 40)) {
                case "81":
                case "82":
                    code = "82";
                    break;
                case "83":
                case "84":
                    code = "84";
                    break;
            }
        }
        return code;
    }
    /**
     * Returns the title text for a mode code, or an empty string when its resource id is not
     * found. The code must be a key of buttonInfos.
     */
    private String getButtonLabel(String code) {
        try {
            return getContext().getString(((ItemInfo) buttonInfos.get(code)).textResId);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
    /**
     * The device-name resource id goes into the arguments bundle under "resId", so it survives
     * when the framework re-creates the fragment.
     */
    public static OperationGridFragment newInstance(int deviceNameResId) {
        OperationGridFragment f = new OperationGridFragment();
        Bundle b = new Bundle();
        b.putInt("resId", deviceNameResId);
        f.setArguments(b);
        return f;
    }
    /**
     * Asks the user to confirm mode "84". Both answers send the selected mode: OK with flag true
     * and cancel with flag false, so the dialog only chooses the flag and never stops the send.
     */
    private void showPendingConfirm() {
        ((BaseActivity) getActivity()).showConfirmMessage(getString(StringIds2.mode84ConfirmTitle), getString(StringIds2.mode84ConfirmMessage), getString(StringIds2.mode84ConfirmButton), false, new BaseActivity.ConfirmCallback() {
            @Override
            public void onPositive() {
                OperationGridFragment.this.sendOperation((String) OperationGridFragment.this.selectedView.getTag(), true);
            }

            @Override
            public void onNegative() {
                OperationGridFragment.this.sendOperation((String) OperationGridFragment.this.selectedView.getTag(), false);
            }
        });
    }

    /**
     * Each button's tag is set to its code because the send button and the confirm callbacks read
     * the code back from selectedView's tag.
     */
    @Override
    public void onViewReady(View contentView) {
        this.callback = (UserActionCallback) getActivity();
        this.titleText = (TextView) contentView.findViewById(ViewIds.modeLabelText);
        View view = contentView.findViewById(ViewIds.modeButton10);
        View.OnClickListener clickListener = new ItemClickListener("10");
        view.setOnClickListener(clickListener);
        view.setTag("10");
        View view2 = contentView.findViewById(ViewIds.modeButton13);
        View.OnClickListener clickListener2 = new ItemClickListener("13");
        view2.setOnClickListener(clickListener2);
        view2.setTag("13");
        View view3 = contentView.findViewById(ViewIds.modeButton11);
        View.OnClickListener clickListener3 = new ItemClickListener("11");
        view3.setOnClickListener(clickListener3);
        view3.setTag("11");
        View view4 = contentView.findViewById(ViewIds.modeButton19);
        View.OnClickListener clickListener4 = new ItemClickListener("19");
        view4.setOnClickListener(clickListener4);
        view4.setTag("19");
        View view5 = contentView.findViewById(ViewIds.modeButton15);
        View.OnClickListener clickListener5 = new ItemClickListener("15");
        view5.setOnClickListener(clickListener5);
        view5.setTag("15");
        View view6 = contentView.findViewById(ViewIds.modeButton16);
        View.OnClickListener clickListener6 = new ItemClickListener("16");
        view6.setOnClickListener(clickListener6);
        view6.setTag("16");
        View view7 = contentView.findViewById(ViewIds.modeButton14);
        View.OnClickListener clickListener7 = new ItemClickListener("14");
        view7.setOnClickListener(clickListener7);
        view7.setTag("14");
        View view8 = contentView.findViewById(ViewIds.modeButton1A);
        View.OnClickListener clickListener8 = new ItemClickListener("1A");
        view8.setOnClickListener(clickListener8);
        view8.setTag("1A");
        View view9 = contentView.findViewById(ViewIds.modeButton40);
        View.OnClickListener clickListener9 = new ItemClickListener("40");
        view9.setOnClickListener(clickListener9);
        view9.setTag("40");
        View view10 = contentView.findViewById(ViewIds.modeButton20);
        View.OnClickListener clickListener10 = new ItemClickListener("20");
        view10.setOnClickListener(clickListener10);
        view10.setTag("20");
        View view11 = contentView.findViewById(ViewIds.modeButton82);
        View.OnClickListener clickListener11 = new ItemClickListener("82");
        view11.setOnClickListener(clickListener11);
        view11.setTag("82");
        // Buttons "82" and "84" start hidden. onSettingsLoaded shows them only when the device
        // supports the mode and is also controllable with extended modes enabled.
        view11.setVisibility(View.GONE);
        View view12 = contentView.findViewById(ViewIds.modeButton84);
        View.OnClickListener clickListener12 = new ItemClickListener("84");
        view12.setOnClickListener(clickListener12);
        view12.setTag("84");
        view12.setVisibility(View.GONE);
        contentView.findViewById(ViewIds.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a selected button. onSettingsLoaded always selects one through
                // callOnClick, so this holds once settings have loaded.
                String tag = (String) OperationGridFragment.this.selectedView.getTag();
                boolean f = false;
                // For "84" the flag becomes true without a dialog when
                // DeviceStatus.fromValue(remoteCode).isEndFf() holds; otherwise the dialog decides
                // the flag. Every other code is sent with flag false.
                if (tag.equals("84")) {
                    if (!DeviceStatus.fromValue(remoteCode).isEndFf()) {
                        OperationGridFragment.this.showPendingConfirm();
                        return;
                    }
                    f = true;
                }
                OperationGridFragment.this.sendOperation(tag, f);
            }
        });
    }

    /**
     * Applies the loaded air-cleaner state in a fixed order: first label and visibility changes,
     * then the mode and raw status are stored, and last the current mode's button is clicked, so
     * that click sees the updated labels.
     */
    @Override
    public void onSettingsLoaded(ExpiringBase settings) {
        TextView textView;
        AirCleanerState device = (AirCleanerState) settings;
        // mode20Hidden hides the whole layout that holds button "20"; otherwise the button's text
        // is chosen by mode20AltText.
        if (device.mode20Hidden) {
            getView().findViewById(ViewIds.modeButton20Layout).setVisibility(View.GONE);
        } else {
            if (device.mode20AltText) {
                textView = (TextView) getView().findViewById(ViewIds.modeButton20);
            } else {
                textView = (TextView) getView().findViewById(ViewIds.modeButton20);
            }
            textView.setText(device.mode20AltText ? StringIds2.modeButtonText20Alt : StringIds2.modeButtonText20);
        }
        // Replacing the "40" entry changes the title shown when that button is selected, and the
        // button's own text is changed to match.
        if (device.mode40Alt) {
            this.buttonInfos.put("40", new ItemInfo("40", StringIds2.modeLabel40Alt, ViewIds.modeButton40));
            TextView textBtnJisseki = (TextView) getView().findViewById(ViewIds.modeButton40);
            textBtnJisseki.setText(StringIds2.modeButtonText40Alt);
        }
        // When mode13Standard is false only the title label for "13" is swapped; the button text
        // stays as laid out.
        if (!device.mode13Standard) {
            this.buttonInfos.put("13", new ItemInfo("13", StringIds2.modeLabel13Alt, ViewIds.modeButton13));
        }
        if (device.hasMode1A) {
            getView().findViewById(ViewIds.modeButton1A).setVisibility(View.VISIBLE);
        }
        // For this one model name, the layout for "20" and the buttons for "13", "11", "40" and
        // "1A" are hidden, and button "10" is resized to 70 by 48 dp.
        if ("KIM851".equals(device.modelName)) {
            getView().findViewById(ViewIds.modeButton20Layout).setVisibility(View.GONE);
            Resources resources = getContext().getResources();
            float pixelScale = resources.getDisplayMetrics().density;
            View selectBtnTimer = getView().findViewById(ViewIds.modeButton10);
            // Dp are converted to pixels by density and rounded by adding 0.5 before the int cast.
            // At density 1.5, 70 dp is 105.0 plus 0.5, cast to 105 px, and 48 dp becomes 72 px. At
            // density 2.625, 70 dp is 183.75 plus 0.5, cast to 184 px.
            LinearLayout.LayoutParams linK = new LinearLayout.LayoutParams((int) ((70.0f * pixelScale) + 0.5), (int) ((48.0f * pixelScale) + 0.5));
            selectBtnTimer.setLayoutParams(linK);
            getView().findViewById(ViewIds.modeButton13).setVisibility(View.GONE);
            getView().findViewById(ViewIds.modeButton11).setVisibility(View.GONE);
            getView().findViewById(ViewIds.modeButton40).setVisibility(View.GONE);
            getView().findViewById(ViewIds.modeButton1A).setVisibility(View.GONE);
        }
        // Both fields must be set before normalizeCode runs, because it reads remoteCode.
        this.deviceId = device.modeCode;
        this.remoteCode = device.rawStatus;
        String code = normalizeCode(this.deviceId);
        ItemInfo info = (ItemInfo) this.buttonInfos.get(code);
        this.hasSchedule = device.supportsMode82;
        this.hasTimer = device.supportsMode84;
        // Visibility is set again on every load, so a later state without the support flag,
        // without controllable, or without extendedModesEnabled hides a button that was shown
        // before.
        if (this.hasSchedule && device.controllable && device.extendedModesEnabled) {
            getView().findViewById(ViewIds.modeButton82).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(ViewIds.modeButton82).setVisibility(View.GONE);
        }
        if (this.hasTimer && device.controllable && device.extendedModesEnabled) {
            getView().findViewById(ViewIds.modeButton84).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(ViewIds.modeButton84).setVisibility(View.GONE);
        }
        // When the code has no entry, the visibility is taken as 8, which is View.GONE, so it
        // falls into the hidden-button branch. Any value other than View.VISIBLE (0), INVISIBLE
        // included, moves the selection to "20". Example: mode "20" with raw characters "83"
        // normalizes to "84"; if button "84" is GONE because the timer flag is false, button "20"
        // is clicked instead.
        int btnState = info != null ? getView().findViewById(info.viewId).getVisibility() : 8;
        if (info == null || btnState != 0) {
            getView().findViewById(ViewIds.modeButton20).callOnClick();
        } else {
            // callOnClick runs the ItemClickListener, which also reports a user action to the
            // callback.
            getView().findViewById(info.viewId).callOnClick();
        }
    }
}
