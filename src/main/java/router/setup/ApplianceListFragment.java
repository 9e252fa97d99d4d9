/*
 * Shows a list of appliance types to set up and opens the manual screen for the one tapped. The
 * list depends on the stored appliance kind and on the router kind passed in the arguments.
 * onCreateView reads the "routerKind" argument, builds the entries with buildItems, sets
 * visibility flags on the binding, and on the "noWps" route asks for location permission before
 * checking that a location provider is on. Dialog answers come back through onActivityResult,
 * keyed by request code. The action button either builds a support notice for the "air" and
 * "air_asean" kinds or opens the support site directly. Navigation goes through the hosting
 * activity, held in navigator2 between onAttach and onDetach.
 */
package router.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.debug.LogFlags;
import app.net.ApplianceSettings;
import util.WifiUtils;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.ui.BaseFragment;
import app.ui.ConfirmDialogFragment;
import app.ui.LocationPermissionFragment;
import app.ui.MenuAdapter;
import app.ui.MenuEntry;
import app.ui.MessageDialogFragment;
import app.ui.PermissionHelper;
import ui.binding.ContentListBinding;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.cocoro.wlanap.appliance.ApplianceMainActivity;

/**
 * Device class selection screen.
 */
public class ApplianceListFragment extends LocationPermissionFragment
        implements View.OnClickListener, BaseFragment.RetryListener {

    /**
     * Log tag for this fragment's debug messages, which are written only when LogFlags.logEnabled
     * is set.
     */
    public final static String TAG2 = "a";
    /**
     * Set from the arguments in onCreateView and read again in onStart, so onCreateView must run
     * first. The value "noWps" selects the shorter kitchen list and the location-permission path.
     */
    private String routerKind;
    private ContentListBinding binding;
    /**
     * Set true at the end of onCreateView and in onResume, and cleared in onPause. When onStart
     * sees it false, the fragment is coming back after a pause rather than starting for the first
     * time.
     */
    private boolean resumed;

    /**
     * Host activity stored in onAttach and cleared in onDetach. Item clicks and the Up button
     * dereference it, so they only work while the fragment is attached.
     */
    private BaseFragment.Navigator navigator2;


    /* factory */
    public static ApplianceListFragment newInstance(String s) {
        // The router kind is kept in the arguments Bundle under "routerKind" so it survives
        // fragment re-creation; onCreateView reads it back under the same key.
        ApplianceListFragment fragment = new ApplianceListFragment();

        // pass the arguments to the fragment as a Bundle object
        Bundle args = new Bundle();
        args.putString("routerKind", s);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates list of appliances.
     */
    private List buildItems() {
        // The entries are chosen by the stored appliance kind. "kitchen" gives healsio, hotcook
        // and fridge, or only hotcook and fridge when routerKind is "noWps". "wash" gives drum and
        // no_dryer. Any other kind, null included, gives the air conditioner and air cleaner pair.
        // Each listener carries routerKind and a fixed appliance key to the next screen.
        List menuItems;
        String applianceKind = ApplianceSettings.getApplianceKind(requireContext());
        if (TextUtils.equals(applianceKind, "kitchen")) {
            if (TextUtils.equals(routerKind, "noWps")) {
                menuItems = Arrays.asList(
                        new MenuEntry(DrawableIds.hotcook, getString(StringIds.hotCookLabel),
                                new ItemClickListener(routerKind, "hotcook")),
                        new MenuEntry(DrawableIds.fridge, getString(StringIds.fridgeLabel),
                                new ItemClickListener(routerKind, "fridge"))
                );
            } else {
                menuItems = Arrays.asList(
                        new MenuEntry(DrawableIds.healsio, getString(StringIds.healsioLabel),
                                new ItemClickListener(routerKind, "healsio")),
                        new MenuEntry(DrawableIds.hotcook, getString(StringIds.hotCookLabel),
                                new ItemClickListener(routerKind, "hotcook")),
                        new MenuEntry(DrawableIds.fridge, getString(StringIds.fridgeLabel),
                                new ItemClickListener(routerKind, "fridge"))
                );
            }
        } else if (TextUtils.equals(applianceKind, "wash")) {
            menuItems = Arrays.asList(
                    new MenuEntry(DrawableIds.drum, getString(StringIds.drumLabel),
                            new ItemClickListener(routerKind, "drum")),
                    new MenuEntry(DrawableIds.noDryer, getString(StringIds.noDryerLabel),
                            new ItemClickListener(routerKind, "no_dryer"))
            );
        } else {
            menuItems = Arrays.asList(
                    new MenuEntry(DrawableIds.airCond, getString(StringIds.airCondLabel),
                            new ItemClickListener(routerKind, "airCond")),
                    new MenuEntry(DrawableIds.airClean, getString(StringIds.airCleanLabel),
                            new ItemClickListener(routerKind, "airClean"))
            );
        }
        return menuItems;
    }

    /**
     * Action of appliance().
     */
    private class ItemClickListener implements View.OnClickListener {

        /**
         * Both values are captured when the entry is built, and onClick hands them to
         * ApplianceWebFragment.newInstance.
         */
        private final String routerKind;
        private final String applianceKind;

        private ItemClickListener(String r, String applianceKind) {
            routerKind = r;
            this.applianceKind = applianceKind;
        }

        @Override
        public void onClick(View v) {
            Context context = requireActivity();
            // Wi-Fi must be connected before the manual screen opens. Without it, a network error
            // dialog is shown with request code 1, and closing it is only logged in
            // onActivityResult.
            if (context == null
                    || !WifiUtils.isWifiConnected(context.getApplicationContext())) {
                MessageDialogFragment.showForResultById(ApplianceListFragment.this,
                        1,
                        StringIds.networkErrorMessage);
            } else {
                ApplianceWebFragment nextFragment =
                        ApplianceWebFragment.newInstance(routerKind, applianceKind);
                // The host pushes the web fragment. It reads these two values back under
                // "routerKind" and "ApplianceKind".
                navigator2.onFragmentReady(nextFragment);
            }
        }
    }

    @Override
    public void onRetry() {
        // Pops this fragment from the parent fragment manager's back stack, returning to the
        // previous screen.
        getParentFragmentManager().popBackStack();
    }

    /**
     * Asks to turn on location services when no location provider is enabled.
     */
    public void checkLocationService() {
        Context context = requireActivity();
        requireContext();
        LocationManager locationManager =
                (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkLocationEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The dialog appears only when both the GPS and network providers are disabled; either one
        // being enabled is enough to stay silent. The user's answer arrives in onActivityResult as
        // request code 3.
        if (!isGpsProviderEnabled) {
            if (!isNetworkLocationEnabled) {
                ConfirmDialogFragment.showForResult(
                        ApplianceListFragment.this,
                        3,
                        getString(StringIds.locationTitle),
                        getString(StringIds.locationMessage),
                        getString(StringIds.openSettingsLabel),
                        getString(StringIds.cancelLabel));
            }
        }
    }

    /**
     * Opens support site of household appliances.<br>
     */
    public void openSupportSite() {
        // Maps the stored appliance kind to a support page. "air_asean", "air" and "kitchen" each
        // have their own URL, and any other value, null included, falls to the final default page.
        // The page is opened with an ACTION_VIEW intent.
        String co = ApplianceSettings.getApplianceKind(requireContext());
        String url;
        if ("air_asean".equals(co)) {
            url = "http://global.vendor.example/smartapp/air/support/index.html";
        } else if ("air".equals(co)) {
            url = "https://vendor.example/support/cloud/air/unavailable.html";
        } else if ("kitchen".equals(co)) {
            url = "https://vendor.example/";
        } else {
            url = "https://vendor.example/support/washer/cloud/setup.html";
        }
        Uri uri = Uri.parse(url);
        Intent help = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(help);
    }

    @Override
    public void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        // Request code 1 is the network error dialog, 2 the support-page confirmation and 3 the
        // location-settings prompt. Other codes are passed to the superclass.
        switch (req) {
            // User closed the network error dialog.
            case 1:
                if (LogFlags.logEnabled) {
                    Log.d(TAG2, "Wi-Fi is off.");
                }
                break;
            // User responded to the support page dialog.
            case 2:
                // Only a positive answer opens the support site; a cancel does nothing.
                if (res == Activity.RESULT_OK) {  // YES
                    openSupportSite();
                }
                break;
            case 3:
                // location-mode setting is off
                if (res == Activity.RESULT_OK) {
                    // A positive answer opens the system location-source settings, and the user
                    // stays on this screen. Any other answer pops the activity's back stack, so
                    // the user leaves this screen without location services on.
                    Intent it = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(it);
                } else {
                    // User cancel GPS setting
                    FragmentManager fm = requireActivity()
                            .getSupportFragmentManager();
                    fm.popBackStack();
                }
                break;
            default:
                super.onActivityResult(req, res, d);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The cast requires the host to be ApplianceMainActivity; attaching to any other activity
        // throws ClassCastException.
        navigator2 = (ApplianceMainActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, LayoutIds.applianceList, container, false);
        // get arguments of this fragment.
        Bundle args = getArguments();
        // getArguments is non-null only when the fragment was made through newInstance, which this
        // line depends on.
        routerKind = args.getString("routerKind");

        // Build and display the list.
        List menuItems = buildItems();
        binding.listView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        MenuAdapter menuAdapter = new MenuAdapter(menuItems);
        binding.listView.setAdapter(menuAdapter);

        // Visibility of elements.
        String applianceKind = ApplianceSettings.getApplianceKind(requireContext());
        // isPrimary is true only for the "noWps" route. isSecondary is false for "wash" and
        // "kitchen" and true for every other kind, including "air", "air_asean" and null. Both
        // flags drive element visibility through the binding.
        boolean isPrimary =
                TextUtils.equals(routerKind, "noWps");
        boolean isSecondary;
        if ("wash".equals(applianceKind) ||
                "kitchen".equals(applianceKind)) {
            isSecondary = false;
        } else {
            isSecondary = true;
        }
        binding.setPrimary(isPrimary);
        binding.setSecondary(isSecondary);
        // The action button is handled by this fragment's own onClick, which builds the support
        // notice.
        binding.actionButton.setOnClickListener(this);

        if (isPrimary) {
            // Only the "noWps" route requests location permission here. Denial pops the activity
            // back stack, and a grant continues to checkLocationService.
            checkPermission(23
                    , new Callback() {
                        @Override
                        public void onDenied() {
                            requireActivity().getSupportFragmentManager().popBackStack();
                        }

                        @Override
                        public void onGranted() {
                            checkLocationService();
                        }
                    });
        }

        // Toolbar
        AppCompatActivity ac = (AppCompatActivity) requireActivity();
        // The toolbar becomes the action bar with Up enabled. The Up press is handled in
        // onOptionsItemSelected.
        ac.setSupportActionBar(binding.toolbar);
        // up nav supported
        ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ac.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // enable overflow menu
        setHasOptionsMenu(true);
        // Marked resumed before the first onStart, so that start skips the reload branch.
        resumed = true;
        // Applies the primary and secondary flags at once instead of on the next frame, so the
        // view returned below already has the right visibility.
        binding.executePendingBindings();
        return binding.getRoot();
    }


    @Override
    public void onDetach() {
        // Drops the host reference so the detached fragment no longer holds the activity.
        navigator2 = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // Handle item selection
        switch (item.getItemId()) {
            // up Button in ActionBar
            case android.R.id.home:
                // The Up button delegates to the host's navigateBack instead of popping the back
                // stack here.
                navigator2.navigateBack();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onClick(View view) {
        // For "air_asean", the message is the air conditioner label followed by five indented
        // lines and a summary. For "air", it is the air conditioner label with three indented
        // lines, then the air cleaner label with one line and a summary. Each indented line starts
        // with a full-width space. Other kinds skip the dialog and open the support site.
        if (null != view) {
            if (LogFlags.logEnabled) {
                Log.d(TAG2, "check no support");
            }
            String title = getString(StringIds.confirmTitle);
            String positiveLabel = getString(StringIds.confirmPositiveLabel);
            String negativeLabel = getString(StringIds.cancelLabel);
            StringBuilder message = new StringBuilder();
            String applianceKind = ApplianceSettings.getApplianceKind(requireContext());
            if ("air_asean".equals(applianceKind)) {
                message.append(getString(StringIds.airCondLabel)).append("\n")
                        .append("　").append(getString(StringIds.aseanLine1)).append("\n")
                        .append("　").append(getString(StringIds.aseanLine2)).append("\n")
                        .append("　").append(getString(StringIds.aseanLine3)).append("\n")
                        .append("　").append(getString(StringIds.aseanLine4)).append("\n")
                        .append("　").append(getString(StringIds.aseanLine5)).append("\n")
                        .append("　").append(getString(StringIds.aseanSummary));
            } else if ("air".equals(applianceKind)) {
                message.append(getString(StringIds.airCondLabel)).append("\n")
                        .append("　")
                        .append(getString(StringIds.airLine1)).append("\n")
                        .append("　").append(getString(StringIds.airLine2)).append("\n")
                        .append("　").append(getString(StringIds.airLine3)).append("\n")
                        .append(getString(StringIds.airCleanLabel)).append("\n")
                        .append("　").append(getString(StringIds.airLine4)).append("\n")
                        .append("　").append(getString(StringIds.airSummary));
            } else {
                // other appliance kinds go straight to the support site
                openSupportSite();
                return;
            }
            // The footer note is set apart from the list by three line breaks before the confirm
            // dialog is shown.
            message.append("\n\n\n").append(getString(StringIds.footerNote));
            showConfirmDialog(this, title,
                    message.toString(), positiveLabel, negativeLabel);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LogFlags.logEnabled) {
            Log.d(TAG2, "This fragment is paused here.");
        }
        // Every confirm dialog is dismissed on pause, so none is left showing. Clearing resumed
        // marks the next onStart as a reload.
        ConfirmDialogFragment.dismissAll(requireActivity());
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the flag so a later onStart without an intervening pause does not re-run the
        // permission check.
        if (!resumed) {
            resumed = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (LogFlags.logEnabled) {
            Log.d(TAG2, "---- onStart ----");
        }
        // When the fragment returns after a pause on the "noWps" route and the device runs API 23
        // or later, PermissionHelper re-checks permissions. This covers a user who comes back from
        // the settings screen. routerKind must already be set by onCreateView, or equals throws.
        if (!resumed) {
            if (LogFlags.logEnabled) {
                Log.d(TAG2, "This fragment is reloaded.");
            }
            if (routerKind.equals("noWps")) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    PermissionHelper permissionHelper = new PermissionHelper(
                            requireActivity(), this);
                    permissionHelper.checkPermissions();
                }
            }
        }
    }
}
