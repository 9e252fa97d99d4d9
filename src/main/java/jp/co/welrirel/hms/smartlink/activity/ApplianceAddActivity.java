/*
 * Drives an Android screen that lists appliances that can be added: it first fetches the server's
 * box list through SettingApi, then runs an ApplianceDetector scan and merges each detected
 * appliance into AppModel and the local list. fetchBoxInfo starts the chain, ApplianceListCallback
 * stores the server list and calls startDetecting, and the DetectListener callbacks redraw the
 * list as devices arrive and report the result once detection finishes. Each row is chosen from
 * classifyAppliance and the connected-device count, and its button leads either to a pairing
 * screen or to startRegistration, whose TerminalPairing and ApplianceRegistrar callbacks end in a
 * completion message and routeAppliance. Network and detection callbacks post their UI work
 * through the shared handler, and the inherited dismissing flag stops a second tap from starting a
 * parallel flow.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.apdu.DeviceStatusResponse;
import app.discovery.ApplianceDetector;
import app.discovery.DetectListener;
import app.sytalin.BoxId;
import app.sytalin.HttpApiClient;
import app.sytalin.SettingApi;
import app.sytalin.TerminalPairing;

import aircon.frame.FrameParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceRegistrar;
import jp.co.welrirel.hms.smartlink.PrefStore;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.Logger;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import appliance.MenuIds;
import smartlink.appliance.ModelCatalog;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import appliance.ViewIds;
import smartlink.appliance.ApplianceHelper;

public class ApplianceAddActivity extends BaseActivity implements DetectListener {
    private boolean errorAcknowledged = false;
    private Map pendingMessages = new HashMap();
    private boolean isClosing = false;
    /**
     * Created in onCreate; every cross-thread UI update and every 1000 ms button re-enable is
     * posted through it, so it must exist before fetchBoxInfo runs.
     */
    private Handler handler = null;
    /**
     * Created on the first startDetection and reused for later scans, each started with this
     * activity as the listener.
     */
    private ApplianceDetector detector = null;
    /**
     * Read from the saved state or from the launching intent's "modeList" extra, falling back to 9
     * when the intent lacks it, and written back in onSaveInstanceState.
     */
    public int modeList = 9;
    /**
     * Holds the first nonzero code reported by onDetectFailed during one scan; startDetection
     * resets it to 0 and showListResult logs it.
     */
    private int errorCode = 0;
    /**
     * True from the start of a scan until showListResult runs; while it is set, startDetection
     * does nothing, so two scans never overlap.
     */
    private boolean isDetecting = false;
    private boolean isLoading = false;
    private int pendingCount = 0;
    private int retryCount = 0;
    /**
     * Serialises ApplianceListCallback.onComplete so two server responses cannot rebuild the lists
     * at the same time.
     */
    private final Object callbackLock = new Object();
    /**
     * Working list: replaced by the server list in parseAndShow, cleared in fetchBoxInfo and
     * extended by onDetect with newly seen appliances; redraws always receive a copy of it.
     */
    List appliances = new ArrayList();
    /**
     * Set from AppModel.countConnectedDevices() after the server list loads and reset to 0 in
     * fetchBoxInfo; at 30 or more, showApplianceList builds the limit variant of each row.
     */
    int deviceVersion = 0;
    /**
     * Snapshot of the server list; classifyAppliance matches keys against it to return state 2, so
     * an appliance first seen by onDetect never counts as on the server list.
     */
    List registeredAppliances = new ArrayList();

    private void startPairingForUnRegistered(String id) {
        if (Logger.traceEnabled) {
            Logger.verbose(getClass(), "startPairingForUnResistered(" + id + ") called!!");
        }
        // The dismissing flag blocks a second flow while one is starting; here it is cleared again
        // only when the key is no longer found in AppModel.
        if (!isDismissing()) {
            setDismissing(true);
            Appliance selected = AppModel.getInstance().findDevice(id);
            if (selected == null) {
                setDismissing(false);
                return;
            }
            // The pairing input screen receives a new Appliance built from the stored one rather
            // than the instance held by AppModel.
            Appliance copy = new Appliance(selected);
            ScreenNavigator.getInstance().openPairingInput(getSelf(), copy);
        }
    }

    /**
     * Used after a session-expired error dialog closes: opens the login screen through
     * ScreenNavigator and then closes this screen.
     */
    private void finishWithSuccess() {
        ScreenNavigator.getInstance().openLogin(this, 1, null);
        finish();
    }

    /**
     * Chooses the follow-up screen after registration. A non-air-conditioner goes to the first
     * setting screen only when its status string parses to valueC of 4 or more with flagA2 set;
     * for example valueC 3 with flagA2 true falls through. An air conditioner goes there when
     * FrameParser finds the legacy flag, otherwise to the pet list when the year is 21 or later
     * and getState() is 0. Every other case ends at the notification setting screen.
     */
    private void routeAppliance(Appliance device) {
        if (!device.applianceType.equals("AIR_CON")) {
            DeviceStatusResponse status = DeviceStatusResponse.fromString(device.readProperty());
            boolean hasCocoro = status.isFlagA2();
            boolean hasAdvanced = status.getValueC() >= 4 && status.isFlagA2();
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "hasCocoroAir = " + hasCocoro + ", hasCloudService = " + hasAdvanced);
            }
            if (hasAdvanced) {
                ScreenNavigator.getInstance().openCocoroAirSetting(this, device, hasCocoro, 1);
                return;
            }
        } else {
            boolean hasCocoro2 = FrameParser.hasLegacyFlag(device.readProperty());
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "hasCocoroAir = " + hasCocoro2);
            }
            if (hasCocoro2) {
                ScreenNavigator.getInstance().openCocoroAirSetting(this, device, true, 1);
                return;
            }
            // Integer.parseInt throws NumberFormatException if resolveManufactureYear returns
            // anything but digits; for example "20" gives 20, which fails the check and falls
            // through to the notification screen.
            int year = Integer.parseInt(device.resolveManufactureYear());
            if (year >= 21 && device.getState() == 0) {
                ScreenNavigator.getInstance().openPetList(this, device, true);
                return;
            }
        }
        ScreenNavigator.getInstance().openNotificationSetting(this, device, true);
    }

    /**
     * Rebuilds the whole container on each call. Rows exist only for states 2, 3, 5 and 6; every
     * other state is skipped. With deviceVersion below 30, state 2 gets a pairing button, state 3
     * an unregistered row and state 6 a register row. At 30 or more, state 2 loses its button and
     * states 3 and 6 become unavailable rows with the limit notice, while state 5 always becomes
     * an unavailable row with the general notice.
     */
    private void showApplianceList(List list) {
        LinearLayout container = (LinearLayout) findViewById(ViewIds.applianceList);
        container.removeAllViews();
        for (Appliance appliance : (List<Appliance>) list) {
            int state = classifyAppliance(appliance);
            boolean hasCapability = false;
            View row = null;
            // Example: with deviceVersion 30 and state 2, hasCapability becomes true, so
            // createPairedView hides the button and a tap on the row only shows the limit toast.
            if (state == 2) {
                if (this.deviceVersion >= 30) {
                    hasCapability = true;
                }
                row = createPairedView(container, appliance, hasCapability);
            } else if (state == 3) {
                if (this.deviceVersion < 30) {
                    row = createUnregisteredView(container, appliance, state);
                } else {
                    row = createUnavailableView(container, appliance, true);
                }
            } else if (state != 6) {
                if (state != 5) {
                    continue;
                }
                row = createUnavailableView(container, appliance, false);
            } else {
                if (this.deviceVersion >= 30) {
                    row = createUnavailableView(container, appliance, true);
                } else {
                    row = createRegisterView(container, appliance);
                }
            }
            container.addView(row);
        }
    }

    /**
     * Reached from the pairing button on state-2 rows. After the dismissing guard and lookup, an
     * appliance that is already valid gets no action. An identity-missing one shows an error
     * message, and one without a token only logs a warning. One with a token starts registration
     * if the activity is resumed and the appliance is not yet registered; otherwise the
     * already-registered message is shown.
     */
    private void checkAndStartPairingForRegistered(String id) {
        if (!isDismissing()) {
            setDismissing(true);
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "checkAndStartPairingForResistered>>");
            }
            Appliance selected = AppModel.getInstance().findDevice(id);
            if (selected == null) {
                setDismissing(false);
                return;
            }
            if (!selected.isValid()) {
                if (selected.isIdentityMissing()) {
                    // showProgress2 posts a message dialog with the identity-missing text; the
                    // same text is logged only when error logging is on.
                    showProgress2(getString(StringIds2.identityMissingError));
                    if (!Logger.errorEnabled) {
                        return;
                    }
                    Class<?> cls = getClass();
                    String string = getString(StringIds2.identityMissingError);
                    Logger.error(cls, string);
                } else {
                    // Token-less appliances are classified as state 3, whose rows call
                    // startPairingForUnRegistered, so reaching this point only produces a warning.
                    if (!selected.hasTokenValue()) {
                        if (Logger.warnEnabled) {
                            Logger.warn(getClass(), "onClickAppliance  It won't be called for unregistered appliance in this method.");
                            return;
                        }
                        return;
                    }
                    // If the activity is not resumed, the tap is dropped and no registration
                    // starts.
                    if (!isResumed()) {
                        return;
                    }
                    if (!selected.isRegistered()) {
                        startRegistration(selected);
                        return;
                    } else {
                        showProgress2(getString(StringIds2.alreadyRegisteredError));
                        if (!Logger.errorEnabled) {
                            return;
                        }
                        Class<?> cls2 = getClass();
                        String string2 = getString(StringIds2.alreadyRegisteredError);
                        Logger.error(cls2, string2);
                    }
                }
            }
        }
    }

    /**
     * Used by state-6 rows below the limit. Opens the pairing confirmation screen for the stored
     * appliance with the arguments true and 0; a missing key clears the dismissing flag so a later
     * tap can proceed.
     */
    private void checkAndStartPairingForRegisteredOtherId(String id) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "checkAndStartPairingForResisteredOtherId>>");
        }
        if (!isDismissing()) {
            setDismissing(true);
            Appliance selected = AppModel.getInstance().findDevice(id);
            if (selected == null) {
                setDismissing(false);
            } else {
                ScreenNavigator.getInstance().openPairingConfirm(getSelf(), selected, true, 0);
            }
        }
    }

    /**
     * Called after a non-session error dialog closes; hides the banner only when it exists and is
     * visible.
     */
    private void hideBanner() {
        View banner = findViewById(ViewIds.banner);
        if (banner != null && banner.getVisibility() == View.VISIBLE) {
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Runs before each scan. Removes state-3 entries from AppModel's registered list through the
     * iterator, which avoids a ConcurrentModificationException. It also clears succeededData on
     * state-2 and state-6 entries, so a token holder shows as state 6 again only after onDetect
     * copies fresh adaptor data into it.
     */
    private void clearAdaptorStates() {
        Iterator iter = AppModel.getInstance().getRegisteredDevices().iterator();
        while (iter.hasNext()) {
            Appliance device = (Appliance) iter.next();
            int state = classifyAppliance(device);
            if (state == 3) {
                iter.remove();
            } else if (state == 2 || state == 6) {
                device.succeededData = null;
            }
        }
    }

    /**
     * Counts the appliances in states 2, 3 or 6; for example, states 2, 0 and 6 give 2.
     * showListResult shows the no-appliance toast when the count is 0.
     */
    private int countListedAppliances() {
        int count = 0;
        for (Appliance device : (List<Appliance>) this.appliances) {
            int state = classifyAppliance(device);
            if (state == 3 || state == 2 || state == 6) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a row with its action button hidden; tapping the row shows the limit notice when
     * limitReached is true and the unavailable notice otherwise.
     */
    private View createUnavailableView(ViewGroup container, Appliance appliance, final boolean limitReached) {
        LayoutInflater inflater = getLayoutInflater();
        View row = inflater.inflate(LayoutIds2.applianceRow, container, false);
        Button actionButton = (Button) row.findViewById(ViewIds.actionButton);
        actionButton.setVisibility(View.GONE);
        bindApplianceView(row, appliance, "不可");
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNoticeToast(limitReached, view);
            }
        });
        return row;
    }

    /**
     * Maps a failed command to a dialog text and a type. Session expiry is checked first for any
     * command: it sets pendingStateFlag and returns type 0. Every other outcome returns type 1,
     * which handleErrorDismiss turns into a return to the list screen. Commands are matched by
     * exact string equality through compareTo.
     */
    final DialogMessage makeErrorMessage(String command, int code, String type) {
        if (type.equals(ErrorCodes.TYPE_SESSION_EXPIRED)) {
            this.pendingStateFlag = true;
            String message = getString(StringIds2.sessionExpiredError);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.sessionExpiredError));
            }
            return new DialogMessage(message, 0);
        }
        if (command.compareTo("setting/deviceInfo") == 0) {
            String message;
            if (code == -1) {
                message = getString(StringIds2.settingFailedError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.settingFailedError));
                }
            } else if (code == ErrorCodes.STATUS_REJECTED) {
                message = getString(StringIds2.deviceInfoRejectedError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.deviceInfoRejectedError) + "  getErrorCode:" + code);
                }
            } else {
                message = getString(StringIds2.settingFailedError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.settingFailedError) + "  getErrorCode:" + code);
                }
            }
            return new DialogMessage(message, 1);
        }
        // Example: code STATUS_DENIED with type TYPE_PAIRING_LIMIT yields the pairing-limit text;
        // the same code with any other type yields the denied text.
        if (command.compareTo("setting/pairing/") == 0) {
            String message;
            if (code == -1) {
                message = getString(StringIds2.pairingFailedError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.pairingFailedError));
                }
            } else if (code == ErrorCodes.STATUS_REJECTED) {
                message = getString(StringIds2.settingFailedError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.settingFailedError) + "  getErrorCode:" + code);
                }
            } else if (code == ErrorCodes.STATUS_DENIED) {
                if (type.equals(ErrorCodes.TYPE_PAIRING_LIMIT)) {
                    message = getString(StringIds2.pairingLimitError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.pairingLimitError) + "  getErrorCode:" + code);
                    }
                } else {
                    message = getString(StringIds2.pairingDeniedError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.pairingDeniedError) + "  getErrorCode:" + code);
                    }
                }
            } else if (code == ErrorCodes.STATUS_INVALID) {
                if (type.equals(ErrorCodes.TYPE_INVALID_BOX)) {
                    message = getString(StringIds2.invalidBoxError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.invalidBoxError) + "  getErrorCode:" + type);
                    }
                } else if (type.equals(ErrorCodes.TYPE_ALREADY_REGISTERED)) {
                    message = getString(StringIds2.alreadyRegisteredError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.alreadyRegisteredError) + "  getErrorCode:" + type);
                    }
                } else if (type.equals(ErrorCodes.TYPE_INVALID_CODE)) {
                    message = getString(StringIds2.invalidCodeError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.invalidCodeError) + "  getErrorCode:" + code);
                    }
                } else {
                    message = getString(StringIds2.pairingFailedError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.pairingFailedError) + "  getErrorCode:" + code);
                    }
                }
            } else {
                message = getString(StringIds2.pairingFailedError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.pairingFailedError) + "  getErrorCode:" + code);
                }
            }
            return new DialogMessage(message, 1);
        }
        if (command.compareTo("setting/tempBoxInfo") == 0) {
            String message;
            if (code == -1) {
                // Code -1 carries its cause in type: no connection, timeout, or anything else
                // shown as a generic communication error.
                if (type.equals(ErrorCodes.TYPE_NO_CONNECTION)) {
                    message = getString(StringIds2.noConnectionError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.noConnectionError));
                    }
                } else if (type.equals(ErrorCodes.TYPE_TIMEOUT)) {
                    message = getString(StringIds2.timeoutError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.timeoutError));
                    }
                } else {
                    message = getString(StringIds2.communicationError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.communicationError));
                    }
                }
            } else {
                message = getString(StringIds2.communicationError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.communicationError) + "  getErrorCode:" + code);
                }
            }
            return new DialogMessage(message, 1);
        }
        if (command.compareTo("setting/billSetting") == 0) {
            String message = getString(StringIds2.settingFailedError);
            if (code == -1) {
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.settingFailedError));
                }
            } else if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.settingFailedError) + "  getErrorCode:" + code);
            }
            return new DialogMessage(message, 1);
        }
        if (command.compareTo("setting/deviceInfo_GET") == 0 || command.compareTo("setting/terminal_GET") == 0
                || command.compareTo("setting/terminal") == 0) {
            String message = getString(StringIds2.terminalSettingError);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.terminalSettingError) + "  getErrorCode:" + code);
            }
            return new DialogMessage(message, 1);
        }
        if (command.compareTo("control/deviceStatus") == 0) {
            String message;
            if (code == -1) {
                if (type.equals(ErrorCodes.TYPE_NO_CONNECTION)) {
                    message = getString(StringIds2.noConnectionError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.noConnectionError));
                    }
                } else if (type.equals(ErrorCodes.TYPE_TIMEOUT)) {
                    message = getString(StringIds2.timeoutError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.timeoutError));
                    }
                } else if (type.equals(ErrorCodes.TYPE_SESSION_EXPIRED)) {
                    message = getString(StringIds2.sessionExpiredError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.sessionExpiredError));
                    }
                    this.pendingStateFlag = true;
                } else {
                    message = getString(StringIds2.communicationError);
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), getString(StringIds2.communicationError));
                    }
                }
            } else {
                message = getString(StringIds2.communicationError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.communicationError) + "  getErrorCode:" + code);
                }
            }
            return new DialogMessage(message, 1);
        }
        // An unknown command produces an empty message but still type 1, so dismissing the dialog
        // leaves the screen.
        if (Logger.errorEnabled) {
            Logger.error(getClass(), "Not support command:" + command);
        }
        return new DialogMessage("", 1);
    }

    /**
     * Builds the row for state 6 below the limit. A tap disables the button and re-enables it 1000
     * ms later through handler, which blocks rapid double taps. The appliance travels to the click
     * handler in the button's tag.
     */
    private View createRegisterView(ViewGroup container, Appliance appliance) {
        LayoutInflater inflater = getLayoutInflater();
        View row = inflater.inflate(LayoutIds2.applianceRow, container, false);
        final Button actionButton = (Button) row.findViewById(ViewIds.actionButton);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setTag(appliance);
        actionButton.setOnClickListener(new View.OnClickListener() {
            private static void enableButton(Button button) {
                button.setEnabled(true);
            }

            @Override
            public void onClick(View v) {
                actionButton.setEnabled(false);
                ApplianceAddActivity.this.handler.postDelayed(() -> enableButton(actionButton), 1000L);
                Appliance target = (Appliance) v.getTag();
                ApplianceAddActivity.this.checkAndStartPairingForRegisteredOtherId(target.getKey());
            }
        });
        bindApplianceView(row, appliance, "REG6");
        return row;
    }

    /**
     * Builds the row for state 2. When limitReached is true, the button is hidden and a tap on the
     * row shows the limit toast; otherwise the button starts checkAndStartPairingForRegistered
     * with the same 1000 ms disable as the other rows.
     */
    private View createPairedView(ViewGroup container, Appliance appliance, boolean limitReached) {
        LayoutInflater inflater = getLayoutInflater();
        View rowView = inflater.inflate(LayoutIds2.applianceRow, container, false);
        final Button actionButton = (Button) rowView.findViewById(ViewIds.actionButton);
        if (limitReached) {
            actionButton.setVisibility(View.GONE);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeviceLimitToast(view);
                }
            });
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setTag(appliance);
            actionButton.setOnClickListener(new View.OnClickListener() {
                private static void enableButton(Button button) {
                    button.setEnabled(true);
                }

                @Override
                public void onClick(View v) {
                    actionButton.setEnabled(false);
                    ApplianceAddActivity.this.handler.postDelayed(() -> enableButton(actionButton), 1000L);
                    Appliance target = (Appliance) v.getTag();
                    ApplianceAddActivity.this.checkAndStartPairingForRegistered(target.getKey());
                }
            });
        }
        // Unlike the other row builders, this one sets the title and the paired status text itself
        // instead of calling bindApplianceView.
        String title = appliance.unit;
        TextView titleView = (TextView) rowView.findViewById(ViewIds.applianceName);
        titleView.setText(title);
        int statusResId = ViewIds.applianceStatus;
        String statusText = getString(StringIds2.pairedStatus);
        TextView statusView = (TextView) rowView.findViewById(statusResId);
        statusView.setText(statusText);
        rowView.setTag(appliance);
        return rowView;
    }

    /**
     * Builds the row for state 3 below the limit; its button calls startPairingForUnRegistered and
     * is disabled for 1000 ms after each tap.
     */
    private View createUnregisteredView(ViewGroup container, Appliance appliance, int classification) {
        LayoutInflater inflater = getLayoutInflater();
        View row = inflater.inflate(LayoutIds2.applianceRow, container, false);
        final Button actionButton = (Button) row.findViewById(ViewIds.actionButton);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setTag(appliance);
        actionButton.setOnClickListener(new View.OnClickListener() {
            private static void enableButton(Button button) {
                button.setEnabled(true);
            }

            @Override
            public void onClick(View v) {
                actionButton.setEnabled(false);
                ApplianceAddActivity.this.handler.postDelayed(() -> enableButton(actionButton), 1000L);
                Appliance target = (Appliance) v.getTag();
                ApplianceAddActivity.this.startPairingForUnRegistered(target.getKey());
            }
        });
        bindApplianceView(row, appliance, "UNReg3");
        return row;
    }

    /**
     * Runs on the handler once detection finishes. Clearing isDetecting lets a later refresh start
     * a new scan. At 30 or more connected devices the limit toast wins; otherwise a toast appears
     * only when no appliance is in state 2, 3 or 6. The list is then redrawn from a copy.
     */
    private void showListResult() {
        String message;
        if (Logger.errorEnabled) {
            Logger.error(getClass(), "Error!! mAdaptorDetectError" + this.errorCode);
        }
        this.retryCount = 0;
        dismissProgress();
        this.isDetecting = false;
        // The count is read fresh from AppModel here rather than taken from deviceVersion.
        if (AppModel.getInstance().countConnectedDevices() >= 30) {
            message = getString(StringIds2.deviceLimitNotice, new Object[]{31});
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (countListedAppliances() == 0) {
            message = getString(StringIds2.noApplianceFound);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        showApplianceList(new ArrayList(this.appliances));
    }

    /**
     * Turns an error code into a message. -2 means a timeout, three codes parsed from ErrorCodes
     * strings select the service-state texts, and anything else is a communication error; subCode
     * is only logged. When the dialog closes, moveType 0 finishes the activity; parseAndShow
     * passes 1, so a parse failure leaves the screen open.
     */
    private void handleFatalError(int errorCode, int subCode, final int moveType) {
        String message;
        Class<?> cls;
        int i;
        if (Logger.errorEnabled) {
            Logger.error(getClass(), "Fatal Error!!  errorCode:" + errorCode + ", subCode:" + subCode + ", moveType:" + moveType);
        }
        if (errorCode == -2) {
            message = getString(StringIds2.timeoutError);
            if (Logger.errorEnabled) {
                cls = getClass();
                i = StringIds2.timeoutError;
                Logger.error(cls, getString(i));
            }
        } else if (errorCode == Integer.parseInt(ErrorCodes.CODE_SERVICE_SUSPENDED)) {
            message = getString(StringIds2.serviceSuspendedError);
            if (Logger.errorEnabled) {
                cls = getClass();
                i = StringIds2.serviceSuspendedError;
                Logger.error(cls, getString(i));
            }
        } else if (errorCode == Integer.parseInt(ErrorCodes.CODE_SERVICE_ENDED)) {
            message = getString(StringIds2.serviceEndedError);
            if (Logger.errorEnabled) {
                cls = getClass();
                i = StringIds2.serviceEndedError;
                Logger.error(cls, getString(i));
            }
        } else if (errorCode == Integer.parseInt(ErrorCodes.CODE_MAINTENANCE)) {
            message = getString(StringIds2.maintenanceError);
            if (Logger.errorEnabled) {
                cls = getClass();
                i = StringIds2.maintenanceError;
                Logger.error(cls, getString(i));
            }
        } else {
            message = getString(StringIds2.communicationError);
            if (errorCode == -1) {
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.communicationError));
                }
            } else if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.communicationError) + "  getErrorCode:" + errorCode);
            }
        }
        dismissProgress();
        showMessage(message, new BaseActivity.MessageCallback() {
            @Override
            public void onDismissed(int resultCode) {
                if (moveType == 0) {
                    ApplianceAddActivity.this.finish();
                }
            }
        });
    }

    /**
     * Called at the end of parseAndShow. It sets the dismissing flag and posts runDetection to
     * handler, so the scan starts after the list redraw that parseAndShow posted just before it.
     */
    private void startDetecting() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "clickDetect() called!!");
        }
        if (!isDismissing()) {
            setDismissing(true);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplianceAddActivity.this.runDetection();
                }
            });
        }
    }

    /**
     * Clears the error code and slot usage first. It stops with a message when Wi-Fi is not
     * connected. Otherwise, unless a scan is already running, it drops stale adaptor state, marks
     * the scan as running, shows progress and starts the detector, which reports through onDetect,
     * onDetectFailed and onDetectFinished.
     */
    private void startDetection() {
        this.errorCode = 0;
        AppModel.getInstance().clearSlotUsage();
        // Without Wi-Fi the scan is never started and isDetecting stays false, so a later refresh
        // can try again.
        if (!ApplianceHelper.isWifiConnected(this)) {
            showMessage(getString(StringIds2.wifiRequiredError));
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.wifiRequiredError));
                return;
            }
            return;
        }
        if (!this.isDetecting) {
            clearAdaptorStates();
            this.isDetecting = true;
            showProgress(getString(StringIds2.detectingProgress));
            if (this.detector == null) {
                this.detector = new ApplianceDetector();
            }
            this.detector.start(this);
        }
    }

    // 0: not listed, 1: valid, 2: already on the server list, 3: unregistered,
    // 4: identity missing, 6: detected with an adaptor
    private int classifyAppliance(Appliance dev) {
        // The checks run in order, so a valid appliance returns 1 even if later tests would match.
        // Unsupported models return 0, as do token holders that are neither on the server list nor
        // carrying adaptor data.
        if (dev.isValid()) {
            return 1;
        }
        if (dev.isIdentityMissing()) {
            return 4;
        }
        if (ModelCatalog.isUnsupported(dev)) {
            return 0;
        }
        if (dev.isUnsupportedModel()) {
            return 0;
        }
        if (dev.hasTokenValue()) {
            boolean alreadyRegistered = false;
            // Linear key match against the server snapshot; for example, a token holder whose key
            // appears there returns 2 whether or not it was detected.
            Iterator it = this.registeredAppliances.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Appliance existing = (Appliance) it.next();
                if (existing.getKey().equals(dev.getKey())) {
                    alreadyRegistered = true;
                    break;
                }
            }
            if (alreadyRegistered) {
                return 2;
            }
            return dev.succeededData == null ? 0 : 6;
        }
        return 3;
    }

    /**
     * Shared by unavailable rows: limitReached selects the limit notice, otherwise the general
     * unavailable notice is shown.
     */
    private void showNoticeToast(boolean limitReached, View v) {
        String message;
        if (limitReached) {
            message = getString(StringIds2.deviceLimitNotice, new Object[]{31});
        } else {
            message = getString(StringIds2.unavailableNotice);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showDeviceLimitToast(View view) {
        Toast.makeText(this, getString(StringIds2.deviceLimitNotice, new Object[]{31}), 0).show();
    }

    /**
     * Posted by startDetecting so the scan starts from the handler's queue.
     */
    private void runDetection() {
        startDetection();
    }

    /**
     * Opens the support page in an external viewer through a VIEW intent.
     */
    private void openSupportSite(View v) {
        Uri uri = Uri.parse("https://support.example/cloud/air/connect.html");
        startActivity(new Intent("android.intent.action.VIEW", uri));
    }

    /**
     * Result of makeErrorMessage: message is the dialog text, and type is 0 after session expiry
     * and 1 otherwise. ErrorDialogCallback hands type to handleErrorDismiss.
     */
    class DialogMessage {
        String message;
        int type;

        DialogMessage(String msg, int t) {
            this.message = msg;
            this.type = t;
        }
    }

    /**
     * Lets the response callback show a fatal error on the handler; subCode is always passed as
     * -1.
     */
    private void postFatalError(final int errorCode, final int moveType) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.handleFatalError(errorCode, -1, moveType);
            }
        });
    }

    /**
     * Posts showRegistrationResult to handler, so the dialog appears from the handler's thread
     * whichever thread the registrar calls back on.
     */
    private void postRegistrationResult(final Appliance appliance) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.showRegistrationResult(appliance);
            }
        });
    }

    /**
     * Air cleaners and air conditioners get a localized type name followed by the model code in
     * parentheses; for example modelCode X1 gives "name(X1)". Any other type takes the next name
     * from AppModel.acquireSlotName, whose usage startDetection clears before each scan. A null
     * applianceType throws NullPointerException in the switch.
     */
    private void assignDefaultName(Appliance appliance) {
        String cocoroName;
        String appType = appliance.applianceType;
        switch (appType) {
            case "AIR_CLEANER": {
                StringBuilder append = new StringBuilder().append(getString(StringIds2.airCleanerName)).append("(");
                cocoroName = append.append(appliance.modelCode).append(")").toString();
                break;
            }
            case "AIR_CON": {
                StringBuilder append2 = new StringBuilder().append(getString(StringIds2.airConditionerName)).append("(");
                cocoroName = append2.append(appliance.modelCode).append(")").toString();
                break;
            }
            default:
                cocoroName = AppModel.getInstance().acquireSlotName();
                break;
        }
        appliance.unit = cocoroName;
    }

    /**
     * Sets the title from unit, picks the status text by type and tags the row with the appliance.
     * Calling equals on the literal lets a missing type fall to the default status string.
     */
    private void bindApplianceView(View row, Appliance appliance, String label) {
        int accessibilityId;
        int stringId;
        String title = appliance.unit;
        TextView titleView = (TextView) row.findViewById(ViewIds.applianceName);
        titleView.setText(title);
        if ("AIR_CON".equals(appliance.applianceType)) {
            accessibilityId = ViewIds.applianceStatus;
            stringId = StringIds2.airConditionerStatus;
        } else {
            accessibilityId = ViewIds.applianceStatus;
            stringId = StringIds2.defaultApplianceStatus;
        }
        TextView statusView = (TextView) row.findViewById(accessibilityId);
        statusView.setText(stringId);
        row.setTag(appliance);
    }

    /**
     * Shows progress and starts TerminalPairing. On success, RegistrationListener continues with
     * ApplianceRegistrar; on failure, it shows the error dialog through postErrorDialog.
     */
    private void startRegistration(Appliance appliance) {
        showProgress(getString(StringIds2.registeringProgress));
        new TerminalPairing(this, appliance, appliance.hasTokenValue(), new RegistrationListener(appliance)).startPairing();
    }

    /**
     * First stage of registration; it keeps the appliance so the second stage and the error dialog
     * can refer to it.
     */
    private class RegistrationListener implements TerminalPairing.PairingCallback {
        final Appliance appliance;

        RegistrationListener(Appliance appliance) {
            this.appliance = appliance;
        }

        /**
         * Looks up the terminal id for the account's serial, then starts ApplianceRegistrar with
         * the second-stage listener.
         */
        @Override
        public void onSuccess() {
            AppModel model = AppModel.getInstance();
            PrefStore.getTerminalId(ApplianceAddActivity.this, model.getAccountInfo().getSerial());
            ApplianceRegistrar registrar = new ApplianceRegistrar(ApplianceAddActivity.this, this.appliance, ApplianceAddActivity.this.new CocoroRegistrationListener(this.appliance));
            registrar.registerAppliance();
        }

        /**
         * Dismisses progress and posts a ShowErrorRunnable, which maps the command through
         * makeErrorMessage.
         */
        @Override
        public void onFailure(String cmd, int errorCode, String errorType) {
            ApplianceAddActivity.this.dismissProgress();
            ApplianceAddActivity.this.postErrorDialog(cmd, errorCode, errorType, this.appliance);
        }
    }

    /**
     * Second stage: both outcomes dismiss progress and post the completion message, so
     * routeAppliance runs after either one.
     */
    private class CocoroRegistrationListener implements ApplianceRegistrar.RegistrationListener {
        final Appliance appliance;

        CocoroRegistrationListener(Appliance appliance) {
            this.appliance = appliance;
        }

        @Override
        public void onSuccess() {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "RegisterCocoroApplianceCompleteListener : onRegistrationSuccess");
            }
            ApplianceAddActivity.this.dismissProgress();
            ApplianceAddActivity.this.postRegistrationResult(this.appliance);
        }

        @Override
        public void onError(String errorCode, int statusCode, String responseBody) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "RegisterCocoroApplianceCompleteListener : onRegistrationError : " + errorCode + ", state=" + statusCode + ", code=");
            }
            ApplianceAddActivity.this.dismissProgress();
            ApplianceAddActivity.this.postRegistrationResult(this.appliance);
        }
    }

    /**
     * Keeps only the first failure of a scan; for example, failures 5 then 7 leave errorCode at 5.
     * A failure does not end the scan, because showListResult comes only from onDetectFinished.
     */
    @Override
    public void onDetectFailed(final int code) {
        if (Logger.errorEnabled) {
            Logger.error(getClass(), String.format("-> onError(%d)", Integer.valueOf(code)));
        }
        if (this.errorCode == 0) {
            this.errorCode = code;
        }
    }

    /**
     * Posts showListResult so the result toasts and the redraw happen on the handler.
     */
    @Override
    public void onDetectFinished() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "-> onFinish()");
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.showListResult();
            }
        });
    }

    /**
     * Receives the getBoxInfo response requested by fetchBoxInfo.
     */
    private class ApplianceListCallback implements HttpApiClient.ResponseCallback {

        private void hideProgress() {
            ApplianceAddActivity.this.dismissProgress();
        }

        /**
         * Failure path: on the handler it dismisses progress and calls showErrorDialog; detection
         * is not started.
         */
        @Override
        public void onError3(final String command, final int errorCode, final String response) {
            if (Logger.errorEnabled) {
                Logger.error(getClass(), String.format("【ERROR】 %d:%s", Integer.valueOf(errorCode), response));
            }
            ApplianceAddActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplianceAddActivity.this.dismissProgress();
                    ApplianceAddActivity.this.showErrorDialog(command, errorCode, response);
                }
            });
        }

        /**
         * Progress is hidden through the handler while parsing continues on the calling thread
         * under callbackLock.
         */
        @Override
        public void onComplete(String command, JSONObject response) {
            ApplianceAddActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
            synchronized (ApplianceAddActivity.this.callbackLock) {
                if (Logger.debugEnabled) {
                    Logger.debug(getClass(), ">>onComplete<<");
                }
                parseAndShow(command, response);
            }
        }

        /**
         * A JSON parse failure posts a fatal error with moveType 1 and returns before detection.
         * Otherwise the box list becomes both the working list and AppModel's registered devices,
         * deviceVersion and the server snapshot are taken, a redraw is posted, and detection
         * starts.
         */
        private void parseAndShow(String command, JSONObject response) {
            ArrayList boxList;
            try {
                boxList = SettingApi.parseBoxList(response);
            } catch (JSONException e) {
                e.printStackTrace();
                ApplianceAddActivity.this.postFatalError(-1, 1);
                return;
            }
            ApplianceAddActivity.this.appliances = ApplianceListActivity.buildApplianceList(ApplianceAddActivity.this, boxList, null);
            AppModel.getInstance().setRegisteredDevices((ArrayList) ApplianceAddActivity.this.appliances);
            ApplianceAddActivity applianceAddActivity = ApplianceAddActivity.this;
            applianceAddActivity.deviceVersion = AppModel.getInstance().countConnectedDevices();
            // A separate copy is needed: onDetect appends to appliances, and a shared list would
            // let newly detected token holders match themselves and show as state 2.
            ApplianceAddActivity.this.registeredAppliances = new ArrayList(ApplianceAddActivity.this.appliances);
            final List shown = new ArrayList(ApplianceAddActivity.this.appliances);
            ApplianceAddActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplianceAddActivity.this.showApplianceList(shown);
                }
            });
            ApplianceAddActivity.this.startDetecting();
        }
    }

    /**
     * Merges one detected appliance. An unknown key gets a default name and is added to AppModel
     * and to the working list. A known key keeps its stored object, which takes the detected
     * device's adaptor fields. A redraw with a copy of the list is then posted.
     */
    @Override
    public void onDetect(Appliance device) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onDetect() called!!");
        }
        if (Logger.traceEnabled) {
            Logger.verbose(getClass(), "----- name before = " + device.unit);
        }
        if (Logger.traceEnabled) {
            Logger.verbose(getClass(), "----- echoNode = " + device.groupId);
        }
        if (Logger.traceEnabled) {
            Logger.verbose(getClass(), "----- echoObject = " + device.deviceId);
        }
        if (Logger.traceEnabled) {
            Logger.verbose(getClass(), "----- boxId = " + device.token);
        }
        if (Logger.traceEnabled) {
            Logger.verbose(getClass(), "----- adaptor = " + device.succeededData);
        }
        if (Logger.traceEnabled) {
            Logger.verbose(getClass(), "----- monitoringId = " + device.name);
        }
        Appliance existing = AppModel.getInstance().findDevice(device.getKey());
        if (existing == null) {
            assignDefaultName(device);
            AppModel.getInstance().addDevice(device);
            this.appliances.add(device);
            if (Logger.traceEnabled) {
                Logger.verbose(getClass(), "----- name after = " + device.unit);
            }
        } else {
            // Only the detection-side fields are copied; the name, key and server token stay from
            // the stored object unless the token rule below applies.
            existing.succeededData = device.succeededData;
            existing.extra = device.extra;
            existing.tag = device.tag;
            existing.description = device.description;
            existing.flags = device.flags;
            existing.slots = device.slots;
            BoxId serverToken = existing.token;
            // Example: the stored appliance has a token with a non-empty value and the detected
            // one has none, so the token is dropped, the appliance is marked not ready and it gets
            // a default name again.
            if (serverToken != null && !TextUtils.isEmpty(serverToken.getValue()) && device.token == null) {
                existing.setReady(false);
                existing.token = null;
                assignDefaultName(existing);
            }
            if (Logger.traceEnabled) {
                Logger.verbose(getClass(), "----- name after2 = " + existing.unit);
            }
        }
        final List shown = new ArrayList(this.appliances);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.showApplianceList(shown);
            }
        });
    }

    /**
     * Entry point from onCreate and from the refresh menu item. The call is ignored while a
     * progress indicator is showing, which covers loading, scanning and registration. Without a
     * network it only posts a message.
     */
    protected void fetchBoxInfo() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "==doGetBoxInfo==");
        }
        if (isProgressShowing()) {
            return;
        }
        if (ApplianceHelper.isNotConnected(this)) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplianceAddActivity.this.showMessage(ApplianceAddActivity.this.getString(StringIds2.networkUnavailableError));
                    if (Logger.errorEnabled) {
                        Logger.error(getClass(), ApplianceAddActivity.this.getString(StringIds2.networkUnavailableError));
                    }
                }
            });
            return;
        }
        // The list and the count are cleared before the request, so the response and the later
        // scan start from empty.
        this.appliances.clear();
        this.deviceVersion = 0;
        showProgress(getString(StringIds2.loadingProgress));
        SettingApi client = AppModel.getInstance().getSpecRepository();
        client.getBoxInfo(AppModel.getInstance().getAppInfo(), "other", new ApplianceListCallback());
    }

    /**
     * Called when a ShowErrorRunnable dialog closes, with the dialog type as i. A pending
     * session-expiry flag wins and opens the list screen in mode 3 without finishing. Otherwise
     * type 1 opens mode 2 and finishes, and type 0 does nothing.
     */
    protected void handleErrorDismiss(int i, Appliance appliance) {
        if (this.pendingStateFlag) {
            this.pendingStateFlag = false;
            ScreenNavigator.getInstance().openApplianceListMode3(getSelf());
        } else if (i == 1) {
            ScreenNavigator.getInstance().openApplianceListMode2(null);
            finish();
        }
    }

    /**
     * Shows a plain message dialog; it is posted through handler so it can be called from any
     * thread.
     */
    protected void showProgress2(final String message) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.showMessage(message);
            }
        });
    }

    /**
     * Used for box-list failures. With code -1, type selects the text; session expiry sets
     * pendingStateFlag, so closing the dialog goes to the login screen through finishWithSuccess.
     * Any other error leaves the screen open and hides the banner.
     */
    protected void showErrorDialog(String command, final int code, final String type) {
        String message;
        Class<?> cls;
        int i;
        if (code == -1) {
            if (type.equals(ErrorCodes.TYPE_NO_CONNECTION)) {
                message = getString(StringIds2.noConnectionError);
                if (Logger.errorEnabled) {
                    cls = getClass();
                    i = StringIds2.noConnectionError;
                    Logger.error(cls, getString(i));
                }
            } else if (type.equals(ErrorCodes.TYPE_TIMEOUT)) {
                message = getString(StringIds2.timeoutError);
                if (Logger.errorEnabled) {
                    cls = getClass();
                    i = StringIds2.timeoutError;
                    Logger.error(cls, getString(i));
                }
            } else if (type.equals(ErrorCodes.TYPE_SESSION_EXPIRED)) {
                message = getString(StringIds2.sessionExpiredError);
                if (Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.sessionExpiredError));
                }
                this.pendingStateFlag = true;
            } else {
                message = getString(StringIds2.communicationError);
                if (Logger.errorEnabled) {
                    cls = getClass();
                    i = StringIds2.communicationError;
                    Logger.error(cls, getString(i));
                }
            }
        } else {
            message = getString(StringIds2.communicationError);
            if (Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.communicationError) + "  getErrorCode:" + code);
            }
        }
        // The callback runs when the user closes the dialog; the session flag is cleared before
        // leaving, so a later dialog does not repeat the login redirect.
        showMessage(message, new BaseActivity.MessageCallback() {
            @Override
            public void onDismissed(int resultCode) {
                if (type.equals(ErrorCodes.TYPE_NO_CONNECTION) && !ApplianceAddActivity.this.errorAcknowledged) {
                    ApplianceAddActivity.this.errorAcknowledged = true;
                }
                if (ApplianceAddActivity.this.pendingStateFlag) {
                    ApplianceAddActivity.this.pendingStateFlag = false;
                    ApplianceAddActivity.this.finishWithSuccess();
                    return;
                }
                ApplianceAddActivity.this.hideBanner();
            }
        });
    }

    /**
     * Defers the dialog to the handler; ShowErrorRunnable builds its text and type from
     * makeErrorMessage.
     */
    protected void postErrorDialog(String command, int errorCode, String errorType, Appliance device) {
        this.handler.post(new ShowErrorRunnable(this, command, errorCode, errorType, device));
    }

    /**
     * Routing to the next screen waits until the user closes the completion dialog; the progress
     * indicator is dismissed right away.
     */
    protected void showRegistrationResult(final Appliance appliance) {
        showMessage(getString(StringIds2.registrationComplete), new BaseActivity.MessageCallback() {
            @Override
            public void onDismissed(int resultCode) {
                ApplianceAddActivity.this.routeAppliance(appliance);
            }
        });
        dismissProgress();
    }

    /**
     * Does not call super, so the back key always leads to ApplianceListActivity, started with an
     * added intent flag, instead of simply finishing this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ApplianceListActivity.class);
        intent.addFlags(67108864);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "onConfigurationChanged  config:" + newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * When isRedirected returns true, setup stops right after super, and handler, layout and
     * loading are all skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreate <<");
        }
        super.onCreate(savedInstanceState);
        if (isRedirected()) {
            return;
        }
        // The handler must exist before fetchBoxInfo, because every callback in the load and scan
        // chain posts through it.
        this.handler = new Handler();
        // Saved state wins over the intent; a missing saved key yields 0 from Bundle.getInt.
        if (savedInstanceState != null) {
            this.modeList = savedInstanceState.getInt("modeList");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                this.modeList = intent.getIntExtra("modeList", 9);
            }
        }
        setContentView(LayoutIds2.activityApplianceAdd);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Returning true consumes every touch on the blocker, so the views beneath it receive
        // none.
        findViewById(ViewIds.touchBlocker).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Each appended space is replaced by the guide icon through an ImageSpan, which places two
        // icons between the three text parts.
        builder.append(getString(StringIds2.guideTextStart)).append(" ", new ImageSpan(this, ImageIds.guideIcon), 0).append(getString(StringIds2.guideTextMiddle)).append(" ", new ImageSpan(this, ImageIds.guideIcon), 0).append(getString(StringIds2.guideTextEnd));
        TextView linkText = (TextView) findViewById(ViewIds.guideText);
        linkText.setText(builder);
        TextView supportText = (TextView) findViewById(ViewIds.supportLink);
        supportText.setText(Html.fromHtml(getString(StringIds2.supportLinkHtml)));
        findViewById(ViewIds.supportLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplianceAddActivity.this.openSupportSite(view);
            }
        });
        // Starts the server load, which then triggers detection.
        fetchBoxInfo();
    }

    /**
     * Managed dialogs are neither created nor prepared when isRedirected returns true.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (isRedirected()) {
            return null;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(MenuIds.applianceAdd, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onDestroy <<");
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onNewIntent <<");
        }
        super.onNewIntent(intent);
        ScreenNavigator.getInstance().setCurrentActivity(this);
        if (intent != null) {
            this.modeList = intent.getIntExtra("modeList", 9);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedId = item.getItemId();
        // This item is routed through onBackPressed and so lands on ApplianceListActivity; the
        // refresh item reloads through fetchBoxInfo.
        if (selectedId == 16908332) {
            onBackPressed();
            return true;
        }
        if (selectedId == ViewIds.menuRefresh) {
            fetchBoxInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onPause <<");
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        isRedirected();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (isRedirected()) {
            return;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onRestoreInstanceState <<");
        }
        // Removing the saved-dialogs entry before super keeps the platform from restoring managed
        // dialogs.
        savedInstanceState.remove("android:savedDialogs");
        super.onRestoreInstanceState(savedInstanceState);
        this.modeList = savedInstanceState.getInt("modeList");
    }

    @Override
    protected void onResume() {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onResume <<");
        }
        super.onResume();
    }

    /**
     * modeList is stored after super so that onCreate or onRestoreInstanceState can read it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        outState.putInt("modeList", this.modeList);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Exposed to page script through JavascriptInterface; parses the passed string as a Uri and
     * opens it with a VIEW intent.
     */
    @JavascriptInterface
    public void openSupportPage(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(intent);
    }
}
