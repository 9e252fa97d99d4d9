/*
 * Shows a demo list of three appliances grouped under two room cards, and lets the user switch
 * them on and off by editing in-memory state held by the ApplianceRepository singleton. onCreate
 * reloads the repository, builds the living card with the appliances at indexes 0 and 1 and the
 * bedroom card with index 2, and keeps those rows in firstView, secondView and thirdView so later
 * handlers can rewrite their status text. A row's power button reads the current power state, then
 * either switches an air cleaner off at once or goes through confirmPowerToggle, whose dialog
 * parks or restores the running mode and refreshes the row. onResume recomputes every row's status
 * label and stamps the current time. Most drawer and menu entries only show a demo-unavailable
 * toast.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.apdu.AirCleanerState;
import app.apdu.DeviceStatus;
import app.device.adapter.VendorDeviceState;

import smartlink.appliance.Appliance;

import aircon.frame.AirconState;
import aircon.frame.DeviceStatusHelper;
import aircon.frame.FrameParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;
import jp.co.welrirel.hms.smartlink.activity.ApplicationInformationActivity;

import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.MenuIds;
import smartlink.appliance.StringIds2;
import smartlink.ViewIds;

/**
 * The handlers below fetch appliances by fixed list index: 0 and 1 are the rows of the living
 * card, 2 is the row of the bedroom card. The order in which onCreate builds the rows has to match
 * these indexes.
 */
public class DemoApplianceListActivity extends AppCompatActivity
{
    /**
     * Set in onCreate and used by each drawer item handler to close the drawer after it has run.
     */
    private DrawerLayout drawerLayout;

    /**
     * Holds the drawer entries that populateDrawer adds to the adapter.
     */
    private RecyclerView drawerList;

    /**
     * Captured in onCreateOptionsMenu, so it stays null until the options menu has been created.
     */
    private MenuItem reloadMenuItem;

    private MenuItem notificationMenuItem;

    LinearLayout bottomBar;

    /**
     * Row for the appliance at index 0 in the living card. confirmPowerToggle, the reset dialog
     * and onResume write its status and clock text, so it must be set before any of them run.
     */
    View firstView;

    /**
     * Row for the appliance at index 1 in the living card. The air cleaner power paths and
     * onResume write its status text directly.
     */
    View secondView;

    /**
     * Row for the appliance at index 2 in the bedroom card. Its status is updated whenever the
     * bit-5 branch of the power handling runs, and by reset and onResume.
     */
    View thirdView;


    /**
     * Inflates one appliance row, choosing the layout by applianceType, and wires both the row
     * click and the power button. The appliance is stored as the tag of the row and of the button,
     * so each listener reads it back from the clicked view. The view is inflated without attaching
     * it, so parent only supplies layout parameters and the caller adds the row itself.
     */
    private View createApplianceView(ViewGroup parent, Appliance appliance)
    {
        View view;
        // Only the exact string AIR_CLEANER selects the air cleaner layout. Any other type,
        // including a null applianceType, falls through to the air-conditioner layout, because
        // equals is called on the literal.
        if ("AIR_CLEANER".equals(appliance.applianceType))
        {
            view = getLayoutInflater().inflate(LayoutIds2.airCleanerItemLayout, parent, false);
            ((TextView) view.findViewById(ViewIds.statusText)).setText("しっかり循環おまかせ");
            // Air cleaner rows always show the alert icon; air-conditioner rows show it only under
            // the condition below.
            view.findViewById(ViewIds.alertIcon).setVisibility(View.VISIBLE);
        }
        else
        {
            view = getLayoutInflater().inflate(LayoutIds2.airConItemLayout, parent, false);
            // Bit 5 of the value read from the appliance's property marks a connected air cleaner,
            // and the alert icon appears when it is clear. The click handlers and
            // confirmPowerToggle test the same bit again, so they all agree on which screen and
            // which state object belong to this row.
            boolean airCleanerConnected = FrameParser.isBit5Set(appliance.readProperty());
            if (!airCleanerConnected)
            {
                view.findViewById(ViewIds.alertIcon).setVisibility(View.VISIBLE);
            }
        }
        ((TextView) view.findViewById(ViewIds.nameText)).setText(appliance.unit);
        view.setTag(appliance);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A row click opens a control screen. Air cleaners get their own screen; air
                // conditioners get the combined screen when bit 5 is set and the plain screen
                // otherwise. The intent carries no extras.
                Appliance targetApp = (Appliance) view.getTag();
                Intent intent;
                if ("AIR_CLEANER".equals(targetApp.applianceType))
                {
                    intent = new Intent(DemoApplianceListActivity.this, DemoAirCleanerControlActivity.class);
                }
                else
                {
                    boolean airCleanerConnected = FrameParser.isBit5Set(targetApp.readProperty());
                    if (airCleanerConnected)
                    {
                        intent = new Intent(DemoApplianceListActivity.this, DemoAirConCleanerControlActivity.class);
                    }
                    else
                    {
                        intent = new Intent(DemoApplianceListActivity.this, DemoAirConControlActivity.class);
                    }
                }
                DemoApplianceListActivity.this.startActivity(intent);
            }
        });
        ImageButton button = (ImageButton) view.findViewById(ViewIds.powerButton);
        button.setTag(appliance);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The power button first works out whether the appliance is on now. It then either
                // acts directly or asks for confirmation.
                Appliance targetApp = (Appliance) view.getTag();
                boolean purifier = "AIR_CLEANER".equals(targetApp.applianceType);
                boolean powerOn;
                if (purifier)
                {
                    // The air cleaner's power state lives in modelName of the appliance at fixed
                    // index 1 rather than in targetApp; the string 00 means off.
                    VendorDeviceState purifierApp = (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(1);
                    AirCleanerState purifierState = ApplianceRepository.getInstance().getAirCleanerState();
                    powerOn = !"00".equals(purifierApp.modelName);
                    // Switching an air cleaner off happens at once, with no dialog. The current
                    // mode code in modelName is parked in serialNumber so that the dialog's
                    // power-on branch can restore it, and then both mode fields become 00. For
                    // example, modelName 05 leaves serialNumber 05 and modelName 00, and turning
                    // the cleaner on later copies 05 back.
                    if (powerOn)
                    {
                        purifierState.powerOn = false;
                        purifierApp.serialNumber = purifierApp.modelName;
                        purifierState.modeCode = "00";
                        purifierApp.modelName = "00";
                        // resolveModeLabel returns a string resource id, which TextView.setText
                        // accepts directly. secondView is updated because it is the row built from
                        // index 1.
                        int updatedStatusCode = DeviceStatus.resolveModeLabel("00", true, false, null, 0);
                        ((TextView) secondView.findViewById(ViewIds.statusText)).setText(updatedStatusCode);
                        // Returning here skips confirmPowerToggle, so for air cleaners only the
                        // power-on case ever reaches the dialog.
                        return;
                    }
                }
                else
                {
                    // For air conditioners, off is encoded as targetTemperature equal to the
                    // statePowerOff string resource id. Bit 5 picks the bedroom state when set and
                    // the plain air-conditioner state when clear, matching the choice
                    // confirmPowerToggle makes.
                    boolean airCleanerConnected = FrameParser.isBit5Set(targetApp.readProperty());
                    if (airCleanerConnected)
                    {
                        AirconState origState = ApplianceRepository.getInstance().getBedroomState();
                        powerOn = origState.targetTemperature != StringIds2.statePowerOff;
                    }
                    else
                    {
                        AirconState origState = ApplianceRepository.getInstance().getAirConState();
                        powerOn = origState.targetTemperature != StringIds2.statePowerOff;
                    }
                }
                // powerOn is the current state here, so true leads to a power-off confirmation and
                // false to a power-on one.
                DemoApplianceListActivity.this.confirmPowerToggle(targetApp, powerOn);
            }
        });
        return view;
    }

    /**
     * Builds the bedroom card with fixed demo readings: 30 formatted through temperatureFormat, 55
     * through humidityFormat, plus the room mode text. onCreate adds the appliance row to its
     * itemContainer afterwards.
     */
    private View createBedroomView(ViewGroup parent)
    {
        View view = getLayoutInflater().inflate(LayoutIds2.roomItemLayout, parent, false);
        ((TextView) view.findViewById(ViewIds.roomNameText)).setText("寝室");
        view.findViewById(ViewIds.roomBackground).setBackgroundResource(ImageIds.bedroomBackground);
        ((TextView) view.findViewById(ViewIds.temperatureText)).setText(getString(StringIds2.temperatureFormat, "30"));
        ((TextView) view.findViewById(ViewIds.humidityText)).setText(getString(StringIds2.humidityFormat, "55"));
        ((LinearLayout) view.findViewById(ViewIds.detailLayout)).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(ViewIds.modeText)).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(ViewIds.modeText)).setText(getString(StringIds2.roomMode));
        return view;
    }

    /**
     * Builds the living card the same way, with readings 26 and 52, and also shows a help button.
     * onCreate adds two appliance rows to this card.
     */
    private View createLivingView(ViewGroup parent)
    {
        View view = getLayoutInflater().inflate(LayoutIds2.roomItemLayout, parent, false);
        ((TextView) view.findViewById(ViewIds.roomNameText)).setText("リビング");
        view.findViewById(ViewIds.roomBackground).setBackgroundResource(ImageIds.livingBackground);
        ((TextView) view.findViewById(ViewIds.temperatureText)).setText(getString(StringIds2.temperatureFormat, "26"));
        ((TextView) view.findViewById(ViewIds.humidityText)).setText(getString(StringIds2.humidityFormat, "52"));
        ((LinearLayout) view.findViewById(ViewIds.detailLayout)).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(ViewIds.modeText)).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(ViewIds.modeText)).setText(getString(StringIds2.roomMode));

        ImageButton helpButton = (ImageButton) view.findViewById(ViewIds.helpButton);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener is attached only to the help button, so this id test passes
                // whenever it fires. The button only shows the demo-unavailable toast.
                if (view.getId() == ViewIds.helpButton)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Maps an air-conditioner state to its display label. targetTemperature holds a string
     * resource id rather than a temperature, and it is compared against the StringIds2 state ids;
     * several ids share one label, so both firstMode state ids give firstModeLabel. The seventh
     * and eighth labels are format strings filled with protocolVersion.
     */
    private String getStateLabel(AirconState state)
    {
        int targetTemperature = state.targetTemperature;
        if (targetTemperature == StringIds2.firstModeFirstState || targetTemperature == StringIds2.firstModeSecondState)
        {
            return getString(StringIds2.firstModeLabel);
        }
        else if (targetTemperature == StringIds2.secondModeFirstState || targetTemperature == StringIds2.secondModeSecondState || targetTemperature == StringIds2.secondModeThirdState)
        {
            return getString(StringIds2.secondModeLabel);
        }
        else if (targetTemperature == StringIds2.thirdModeFirstState || targetTemperature == StringIds2.thirdModeSecondState || targetTemperature == StringIds2.thirdModeThirdState)
        {
            return getString(StringIds2.thirdModeLabel);
        }
        else if (targetTemperature == StringIds2.fourthModeState)
        {
            return getString(StringIds2.fourthModeLabel);
        }
        else if (targetTemperature == StringIds2.fifthModeState)
        {
            return getString(StringIds2.fifthModeLabel);
        }
        else if (targetTemperature == StringIds2.sixthModeFirstState || targetTemperature == StringIds2.sixthModeSecondState || targetTemperature == StringIds2.sixthModeThirdState || targetTemperature == StringIds2.sixthModeFourthState)
        {
            return getString(StringIds2.sixthModeLabel);
        }
        else if (targetTemperature == StringIds2.seventhModeState)
        {
            return getString(StringIds2.seventhModeLabel, state.protocolVersion);
        }
        else if (targetTemperature == StringIds2.eighthModeState)
        {
            return getString(StringIds2.eighthModeLabel, state.protocolVersion);
        }
        // Any id not matched above falls back to the stored sessionId text. confirmPowerToggle and
        // the reset dialog set sessionId to the power-off string when switching off.
        return state.sessionId;
    }

    /**
     * Fills the drawer adapter in display order: a header, three items, a second header, then the
     * remaining nine items. Every item except app information shows the demo-unavailable toast and
     * closes the drawer. The third and eighth items pass an extra true argument to DrawerMenuItem,
     * and what it does is up to that class.
     */
    private void populateDrawer(ApplianceListActivity.DrawerMenuAdapter adapter)
    {
        Resources resources = getResources();
        adapter.addItem(new ApplianceListActivity.DrawerHeaderItem(getString(StringIds2.drawerFirstHeader)));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerFirstItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerFirstIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerSecondItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerSecondIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerThirdItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerThirdIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }, true));
        adapter.addItem(new ApplianceListActivity.DrawerHeaderItem(getString(StringIds2.drawerSecondHeader)));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerFourthItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerFourthIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerFifthItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerFifthIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerSixthItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerSixthIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerSeventhItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerSeventhIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerEighthItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerEighthIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }, true));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerNinthItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerNinthIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerTenthItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerTenthIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }));
        // The app information entry is the only drawer item that leads anywhere; it delegates to
        // openAppInfo.
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.appInformation),
            ResourcesCompat.getDrawable(resources, ImageIds.appInformationIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openAppInfo(view);
                }
            }));
        adapter.addItem(new ApplianceListActivity.DrawerMenuItem(
            getString(StringIds2.drawerTwelfthItem),
            ResourcesCompat.getDrawable(resources, ImageIds.drawerTwelfthIcon, null),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(DemoApplianceListActivity.this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
                    DemoApplianceListActivity.this.drawerLayout.closeDrawer(8388611);
                }
            }));
    }

    /**
     * Starts the application information screen and then closes the drawer, so the drawer is shut
     * when the user comes back.
     */
    private void openAppInfo(View view)
    {
        Intent intent = new Intent(DemoApplianceListActivity.this, ApplicationInformationActivity.class);
        startActivity(intent);
        drawerLayout.closeDrawer(8388611);
    }

    /**
     * Asks for confirmation of a power change and applies it to the repository state when OK is
     * pressed. targetPowerState is the appliance's current state: true shows the confirmPowerOff
     * message and switches off, false shows confirmPowerOn and switches on. The dialog is not
     * cancelable, so only OK or Cancel close it, and Cancel changes nothing.
     */
    private void confirmPowerToggle(Appliance appliance, boolean targetPowerState)
    {
        String message = targetPowerState
                ? getString(StringIds2.confirmPowerOff, appliance.unit)
                : getString(StringIds2.confirmPowerOn, appliance.unit);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Air cleaners reach this method only when they are off, because the power button
                // switches them off directly. That is why only the power-on branch is handled
                // here.
                if ("AIR_CLEANER".equals(appliance.applianceType))
                {
                    if (!targetPowerState)
                    {
                        // Restores the mode code parked in serialNumber at power-off into both
                        // modelName and the state's modeCode. It then refreshes the label of the
                        // index-1 row using the stored raw status.
                        VendorDeviceState purifierApp = (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(1);
                        AirCleanerState purifierState = ApplianceRepository.getInstance().getAirCleanerState();
                        purifierState.powerOn = true;
                        purifierState.modeCode = purifierApp.serialNumber;
                        purifierApp.modelName = purifierApp.serialNumber;
                        int updatedStatusCode = DeviceStatus.resolveModeLabel(purifierApp.serialNumber, true, false, purifierState.rawStatus, 0);
                        ((TextView) secondView.findViewById(ViewIds.statusText)).setText(updatedStatusCode);
                    }
                }
                else
                {
                    // Bit 5 is read again so that the state object, list index and row view match
                    // the ones the power button used. When set, the code uses the bedroom state,
                    // index 2 and thirdView; when clear, the air-conditioner state, index 0 and
                    // firstView.
                    final boolean airCleanerConnected = FrameParser.isBit5Set(appliance.readProperty());
                    if (airCleanerConnected)
                    {
                        VendorDeviceState purifierApp = (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(2);
                        AirconState purifierState = ApplianceRepository.getInstance().getBedroomState();
                        // Power-off parks the current mode id and location in the appliance's
                        // deviceMode and firmwareVersion, then writes the power-off id and text.
                        // Power-on copies those two values back. The branches must stay mirror
                        // images, or a full off-on cycle loses the mode.
                        if (targetPowerState)
                        {
                            purifierState.initialized = false;
                            purifierApp.deviceMode = purifierState.targetTemperature;
                            purifierApp.firmwareVersion = purifierState.location;
                            purifierState.sessionId = getString(StringIds2.statePowerOff);
                            purifierState.targetTemperature = StringIds2.statePowerOff;
                        }
                        else
                        {
                            purifierState.initialized = true;
                            purifierState.targetTemperature = purifierApp.deviceMode;
                            purifierState.location = purifierApp.firmwareVersion;
                            // targetTemperature now holds the restored mode's string resource id.
                            // It is used as a format string with protocolVersion to rebuild the
                            // sessionId text.
                            purifierState.sessionId = getString(purifierState.targetTemperature, purifierState.protocolVersion);
                        }
                        // powerSaving is recomputed after the power fields change, from the
                        // appliance and a request built from the updated state, so it reflects the
                        // new mode.
                        purifierState.powerSaving = DeviceStatusHelper.isAvailable(purifierApp, DemoAirConControlActivity.toRequest(purifierState));
                        TextView purifierStatusView = (TextView) thirdView.findViewById(ViewIds.statusText);
                        // The row label goes through getStateLabel. A state that was just switched
                        // off matches no mode id there, so it shows the power-off sessionId text.
                        purifierStatusView.setText(getStateLabel(purifierState));
                    }
                    else
                    {
                        VendorDeviceState purifierApp = (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(0);
                        AirconState purifierState = ApplianceRepository.getInstance().getAirConState();
                        if (targetPowerState)
                        {
                            // This is the same park-and-restore sequence as the bedroom branch,
                            // applied to the index-0 appliance and the plain air-conditioner
                            // state.
                            purifierState.initialized = false;
                            purifierApp.deviceMode = purifierState.targetTemperature;
                            purifierApp.firmwareVersion = purifierState.location;
                            purifierState.sessionId = getString(StringIds2.statePowerOff);
                            purifierState.targetTemperature = StringIds2.statePowerOff;
                        }
                        else
                        {
                            purifierState.initialized = true;
                            purifierState.targetTemperature = purifierApp.deviceMode;
                            purifierState.location = purifierApp.firmwareVersion;
                            purifierState.sessionId = getString(purifierState.targetTemperature, purifierState.protocolVersion);
                        }
                        purifierState.powerSaving = DeviceStatusHelper.isAvailable(purifierApp, DemoAirConControlActivity.toRequest(purifierState));
                        TextView purifierStatusView = (TextView) firstView.findViewById(ViewIds.statusText);
                        purifierStatusView.setText(getStateLabel(purifierState));
                    }
                }
            }

        });
        // A null listener still dismisses the dialog, and it leaves all state untouched.
        builder.setNegativeButton(StringIds2.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds2.activityLayout);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        toolbar.setTitle(StringIds2.applianceListTitle);
        setSupportActionBar(toolbar);

        ApplianceRepository store = ApplianceRepository.getInstance();
        // reload must run before getAppliances, because the three rows below are built by index
        // from the reloaded list. The list needs at least three entries, or get throws
        // IndexOutOfBoundsException.
        store.reload();
        ViewGroup container = (LinearLayout) findViewById(ViewIds.applianceContainer);

        // The living card is added to the container first, so it appears above the bedroom card.
        ViewGroup livingView = (ViewGroup) createLivingView(container);
        container.addView(livingView);

        List<Appliance> list = store.getAppliances();
        // Each row is inflated with its card as the layout parent but added to the card's inner
        // itemContainer. The stored field is what later handlers and onResume update.
        firstView = createApplianceView(livingView, list.get(0));
        ((ViewGroup) livingView.findViewById(ViewIds.itemContainer)).addView(firstView);

        secondView = createApplianceView(livingView, list.get(1));
        ((ViewGroup) livingView.findViewById(ViewIds.itemContainer)).addView(secondView);

        ViewGroup bedroomView = (ViewGroup) createBedroomView(container);
        container.addView(bedroomView);

        thirdView = createApplianceView(bedroomView, list.get(2));
        ((ViewGroup) bedroomView.findViewById(ViewIds.itemContainer)).addView(thirdView);

        // The reset button opens a non-cancelable dialog. On OK, it switches off both
        // air-conditioner rows, at indexes 0 and 2, and leaves the air cleaner at index 1 as it
        // is.
        bottomBar = (LinearLayout) findViewById(ViewIds.bottomBar);
        ((ImageButton) findViewById(ViewIds.resetButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(DemoApplianceListActivity.this);
                builder.setCancelable(false);
                builder.setMessage(getString(StringIds2.confirmAllPowerOff));
                builder.setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        List<Appliance> list = ApplianceRepository.getInstance().getAppliances();

                        VendorDeviceState purifierApp = (VendorDeviceState) list.get(0);
                        AirconState purifierState = ApplianceRepository.getInstance().getAirConState();
                        // Each air conditioner is switched off only if it is on. A second reset
                        // therefore does not overwrite the parked mode in deviceMode and
                        // firmwareVersion with the power-off id, which would make power-on restore
                        // the power-off state.
                        boolean powerOn = purifierState.targetTemperature != StringIds2.statePowerOff;
                        if (powerOn)
                        {
                            purifierState.initialized = false;
                            purifierApp.deviceMode = purifierState.targetTemperature;
                            purifierApp.firmwareVersion = purifierState.location;
                            purifierState.targetTemperature = StringIds2.statePowerOff;
                            purifierState.sessionId = getString(StringIds2.statePowerOff);
                            purifierState.powerSaving = DeviceStatusHelper.isAvailable(purifierApp, DemoAirConControlActivity.toRequest(purifierState));
                            TextView purifierStatusView = (TextView) firstView.findViewById(ViewIds.statusText);
                            // The row text is set straight to the power-off string id here,
                            // instead of going through getStateLabel.
                            purifierStatusView.setText(StringIds2.statePowerOff);
                        }
                        // The same steps then run for the bedroom state and the appliance at index
                        // 2, updating thirdView.
                        purifierState = ApplianceRepository.getInstance().getBedroomState();
                        purifierApp = (VendorDeviceState) list.get(2);
                        powerOn = purifierState.targetTemperature != StringIds2.statePowerOff;
                        if (powerOn)
                        {
                            purifierState.initialized = false;
                            purifierApp.deviceMode = purifierState.targetTemperature;
                            purifierApp.firmwareVersion = purifierState.location;
                            purifierState.targetTemperature = StringIds2.statePowerOff;
                            purifierState.sessionId = getString(StringIds2.statePowerOff);
                            purifierState.powerSaving = DeviceStatusHelper.isAvailable(purifierApp, DemoAirConControlActivity.toRequest(purifierState));
                            TextView purifierStatusView = (TextView) thirdView.findViewById(ViewIds.statusText);
                            purifierStatusView.setText(StringIds2.statePowerOff);
                        }
                    }
                });
                // An empty listener closes the dialog without changing anything.
                builder.setNegativeButton(StringIds2.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // The drawer is set up after the rows. The adapter class comes from ApplianceListActivity
        // and is filled before it is attached to the list.
        drawerLayout = (DrawerLayout) findViewById(ViewIds.drawerRoot);
        drawerList = (RecyclerView) findViewById(ViewIds.drawerList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(1);
        drawerList.setLayoutManager(layoutManager);

        ApplianceListActivity.DrawerMenuAdapter menuAdapter = new ApplianceListActivity.DrawerMenuAdapter(this);
        populateDrawer(menuAdapter);
        drawerList.setAdapter(menuAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keeps the reload and notification items for later use. Returning true lets the menu be
        // shown.
        getMenuInflater().inflate(MenuIds.applianceListMenu, menu);
        reloadMenuItem = menu.findItem(ViewIds.reloadMenu);
        notificationMenuItem = menu.findItem(ViewIds.notificationMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Both known items only show a toast, and they return true to mark the selection as
        // handled. Every other id goes to the superclass.
        if (id == ViewIds.reloadMenu)
        {
            Toast.makeText(this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
            return true;
        }
        else if (id == ViewIds.notificationMenu)
        {
            Toast.makeText(this, getString(StringIds2.demoUnavailable), Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        // The debug trace is written only when Logger.debugEnabled is set.
        if (Logger.debugEnabled)
        {
            Logger.debug(getClass(), ">> onResume <<");
        }
        super.onResume();

        // This relies on onCreate having set firstView, secondView and thirdView; the activity
        // lifecycle always runs onCreate before onResume. Every row's label is rebuilt here, so
        // any change made to the shared repository state while this screen was hidden appears on
        // return.
        VendorDeviceState purifierApp = (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(0);
        AirconState purifierState = ApplianceRepository.getInstance().getAirConState();
        ((TextView) firstView.findViewById(ViewIds.statusText)).setText(getStateLabel(purifierState));
        AirconState bedroomState = ApplianceRepository.getInstance().getBedroomState();
        ((TextView) thirdView.findViewById(ViewIds.statusText)).setText(getStateLabel(bedroomState));
        purifierApp = (VendorDeviceState) ApplianceRepository.getInstance().getAppliances().get(1);
        AirCleanerState airCleanerState = ApplianceRepository.getInstance().getAirCleanerState();
        // The air cleaner label uses modelName of index 1 plus the raw status, the same inputs the
        // power-on path uses. A modelName of 00 therefore gives the off label.
        int airCleanerStatusCode = DeviceStatus.resolveModeLabel(purifierApp.modelName, true, false, airCleanerState.rawStatus, 0);
        ((TextView) secondView.findViewById(ViewIds.statusText)).setText(airCleanerStatusCode);

        Calendar calendar = Calendar.getInstance();
        // HH:mm gives a 24-hour time such as 14:05, followed by the updateTimeSuffix string. The
        // same text goes to all three rows.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String time = sdf.format(calendar.getTime()) + getString(StringIds2.updateTimeSuffix);
        ((TextView) firstView.findViewById(ViewIds.clockText)).setText(time);
        ((TextView) secondView.findViewById(ViewIds.clockText)).setText(time);
        ((TextView) thirdView.findViewById(ViewIds.clockText)).setText(time);
    }
}
