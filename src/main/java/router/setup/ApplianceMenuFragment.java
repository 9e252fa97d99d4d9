/*
 * Shows the setup main menu, with a help entry and a reset entry whose icons follow the stored
 * appliance kind, and ends the activity with a result code stored through ApplianceSettings.
 * onCreateView inflates the binding, and onActivityCreated fills the list and toolbar from it, so
 * that order is required. Help pushes ApplianceHelpFragment through the host navigator. Reset
 * stores code 0 and finishes, after a permission check for kitchen and wash. Back and Up store
 * code 3, and a network error result stores 5. With debug logging on, an extra menu switches the
 * appliance kind and restarts the activity.
 */
package router.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.debug.LogFlags;
import app.net.ApplianceSettings;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.BaseFragment;
import app.ui.LocationPermissionFragment;
import app.ui.MenuAdapter;
import app.ui.MenuEntry;
import ui.binding.ListHeaderBinding;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.cocoro.wlanap.appliance.ApplianceMainActivity;

/**
 * Main screen.
 */
public class ApplianceMenuFragment extends LocationPermissionFragment
        implements BaseFragment.RetryListener {

    /**
     * Log tag for this fragment's debug messages.
     */
    public final static String TAG3 = "c";
    /**
     * Host activity from onAttach, cleared in onDetach. The help entry dereferences it, so it only
     * works while the fragment is attached.
     */
    private BaseFragment.Navigator navigator4;
    private ListHeaderBinding binding;

    private List buildMenuItems() {
        // "kitchen" and "wash" get their own help and reset icons. Any other kind, including
        // "air", "air_asean" and null, uses the air icons. Both entries keep the same labels for
        // all kinds.
        String applianceKind = ApplianceSettings.getApplianceKind(requireContext());
        int drawableResId1;
        int drawableResId2;
        if (TextUtils.equals(applianceKind, "kitchen")) {
            drawableResId1 = DrawableIds.kitchenHelp;
            drawableResId2 = DrawableIds.kitchenReset;
        } else if (TextUtils.equals(applianceKind, "wash")) {
            drawableResId1 = DrawableIds.washHelp;
            drawableResId2 = DrawableIds.washReset;
        } else {
            drawableResId1 = DrawableIds.airHelp;
            drawableResId2 = DrawableIds.airReset;
        }
        return Arrays.asList(
                new MenuEntry(drawableResId1, getString(StringIds.helpLabel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ApplianceHelpFragment applianceHelpFragment
                                        = new ApplianceHelpFragment();
                                navigator4.onFragmentReady(applianceHelpFragment);
                            }
                        }),
                new MenuEntry(drawableResId2, getString(StringIds.resetLabel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The kind is read again at click time rather than taken from
                                // buildMenuItems.
                                String applianceKind = ApplianceSettings
                                        .getApplianceKind(requireContext());
                                if ("kitchen".equals(applianceKind) ||
                                        "wash".equals(applianceKind)) {
                                    // For kitchen and wash, finishing waits for the permission
                                    // callback. Denial leaves the user on the menu with no result
                                    // code stored.
                                    checkPermission(27
                                            , new Callback() {
                                                @Override
                                                public void onDenied() {
                                                }

                                                @Override
                                                public void onGranted() {
                                                    ApplianceSettings
                                                            .setResultCode(requireContext(),
                                                                    0);
                                                    requireActivity().finish();
                                                }
                                            });
                                } else {
                                    // Other kinds store result code 0 and finish at once, with no
                                    // permission step.
                                    ApplianceSettings.setResultCode(requireContext(), 0);
                                    requireActivity().finish();
                                }
                            }
                        }
                ));
    }

    @Override
    public void onRetry() {
        // If backkey is pressed, finish with result code 3.
        ApplianceSettings.setResultCode(requireContext(), 3);
        // Both the Up button and back handling end here, so leaving the main menu always reports
        // result code 3 to whatever reads ApplianceSettings.
        requireActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The binding is already set because onCreateView runs before onActivityCreated.
        List menuItems = buildMenuItems();
        binding.listView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        MenuAdapter menuAdapter = new MenuAdapter(menuItems);
        binding.listView.setAdapter(menuAdapter);
        AppCompatActivity ac = (AppCompatActivity) requireActivity();
        ac.setSupportActionBar(binding.toolbar);
        // up nav supported
        ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ac.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // enable overflow menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        switch (req) {
            // Request code 1 is the network error dialog. Closing it stores result code 5 and ends
            // the activity; every other code is ignored here.
            case 1:
                if (LogFlags.logEnabled) {
                    Log.d(TAG3, "No Network connection.");
                }
                ApplianceSettings.setResultCode(requireContext(), 5);
                requireActivity().finish();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        // The cast requires ApplianceMainActivity as the host; any other activity throws
        // ClassCastException.
        navigator4 = (ApplianceMainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (LogFlags.logEnabled) {
            // The debug menu is added only when logging is enabled. Its item ids are handled in
            // the default branch of onOptionsItemSelected.
            inflater.inflate(MenuIds.debugMenu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, LayoutIds.applianceMenu, container, false);
        return binding.getRoot();
    }


    @Override
    public void onDetach() {
        navigator4 = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // Handle item selection
        switch (item.getItemId()) {
            // up Button in ActionBar
            case android.R.id.home:
                onRetry();
                break;
            default:
                // debug menu: switch the appliance kind and restart the activity
                if (LogFlags.logEnabled &&
                        (item.getItemId() == ViewIds.viewIdAir ||
                                item.getItemId() == ViewIds.viewIdAirAsean ||
                                item.getItemId() == ViewIds.viewIdKitchen ||
                                item.getItemId() == ViewIds.viewIdWash)) {
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(requireContext());
                    // Starts from "air", which is the value for viewIdAir; each other debug item
                    // overrides it with its own kind.
                    String applianceKind = "air";
                    if (item.getItemId() == ViewIds.viewIdAirAsean) {
                        applianceKind = "air_asean";
                    } else if (item.getItemId() == ViewIds.viewIdKitchen) {
                        applianceKind = "kitchen";
                    } else if (item.getItemId() == ViewIds.viewIdWash) {
                        applianceKind = "wash";
                    }
                    // The chosen kind is written to the default shared preferences under
                    // "APLIB_PACKAGE_NAME". apply writes it asynchronously.
                    sp.edit()
                            .putString("APLIB_PACKAGE_NAME", applianceKind)
                            .apply();
                    FragmentActivity activity = requireActivity();
                    if (activity != null) {
                        // Finishing and then starting the activity's own intent recreates the
                        // screen under the newly written kind.
                        activity.finish();
                        activity.startActivity(activity.getIntent());
                    }
                } else {
                    // Items that are neither Up nor a debug kind go to the superclass, whose
                    // return value is passed back.
                    consumed = super.onOptionsItemSelected(item);
                }
                break;
        }
        return consumed;
    }
}
