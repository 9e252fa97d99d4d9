/*
 * Shows and drives the access-point list in three modes: AUTO connects to the first appliance AP
 * found, SELECT lists appliance APs for the user to pick, and ALL_AP lists every AP plus an extra
 * other row for the home-network step. onStart builds SSID prefixes for the mode, creates a
 * WifiConnector as presenter and starts a search. The presenter reports back through the
 * WlanAPListView callbacks, which dismiss progress, fill the adapter or show dialogs. Dialog
 * answers return through onActivityResult under codes 102, 104 and 105. onPause destroys the
 * presenter, so every onStart begins a fresh search.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import app.debug.LogFlags;
import model.WifiScanItem;
import app.resources.DrawableIds;
import app.resources.RawIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.transport.HostInfoParser;
import app.ui.ApplianceType;
import app.ui.BaseFragment;
import app.ui.ConfirmDialogFragment;
import app.ui.MessageDialogFragment;
import app.ui.WifiConfigHolder;
import app.net.ApplianceSettings;
import util.WifiUtils;
import wlan.setup.WlanInfoFragment;
import wlan.setup.WlanSetupFragment;

import java.util.ArrayList;
import java.util.List;

public class WlanAPListFragment extends BaseFragment<WlanAPListPresenter> implements WlanAPListView, View.OnClickListener, BaseFragment.RetryListener {
    /**
     * Used both as the log tag and as the fragment tag in transactions.
     */
    public static final String TAG = "d";
    /**
     * Modes travel as ordinals in Intent extras and arguments, so the order of these constants is
     * part of the contract; reordering them changes what stored values mean.
     */
    public enum ApListMode {
        ONLY_SHARP_AP_AUTO,
        ONLY_SHARP_AP_SELECT,
        ALL_AP
    }

    private int transitFrom;
    private String applianceName;
    private boolean wifi5g = false;
    private String produceName;
    private OnListFragmentInteractionListener listener;
    private AppBarLayout appBarLayout;
    private RecyclerView recyclerView;
    private TextView primaryText;
    private TextView secondaryText;
    private Button nextButton;
    public ApListAdapter adapter;
    /**
     * Set only in ALL_AP mode by onStart; its being non-null also decides whether the other row is
     * appended and which mode the next button switches to.
     */
    private ApplianceType hostInfo;

    /**
     * The device name is stored only when non-null, while produceName is stored even when null.
     */
    public static WlanAPListFragment newInstance(int mode, String deviceName, boolean wifi5g, String produceName) {
        WlanAPListFragment fragment = new WlanAPListFragment();
        Bundle args = new Bundle();
        args.putInt("extra_key_transit_from", mode);
        if (deviceName != null) {
            args.putString("extra_key_applianceName", deviceName);
        }
        args.putBoolean("extra_key_wifi5g", wifi5g);
        args.putString("extra_key_produce_name", produceName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the whole contents and then refreshes every row at once.
     */
    private void updateList(List<WifiScanItem> infos) {
        ((ApListAdapter) recyclerView.getAdapter()).clearItems();
        ((ApListAdapter) recyclerView.getAdapter()).addItems(infos);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onGetHostInfoCanceled() {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:onGetHostInfoCanceled");
        }
        /* nop */
    }

    @Override
    public void onGetHostInfoCompleted(HostInfoParser hostInfoParser) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:onGetHostInfoCompleted");
        }
        // The connecting progress is closed before the result screen opens on top.
        dismissProgress(StringIds.progressConnecting);
        ((WlanAPListActivity) requireActivity()).startGetHostInfoResult(hostInfoParser);
    }

    //region RetryListener method
    @Override
    public void onRetry() {
        // Answers come back as request 102 in onActivityResult; a positive answer leaves setup.
        ConfirmDialogFragment.showForResult(WlanAPListFragment.this, 102, "", getString(StringIds.backConfirmMessage), getString(StringIds.backConfirmPositive), getString(StringIds.backConfirmNegative));
    }
    //endregion

    @Override
    public void onAdapterConfigFailed(int errorCode) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:adaptor config setting failed");
        }
        setTitleOnUiThread(transitFrom);
        MessageDialogFragment.showForResultById(this, 104, StringIds.connectFailedMessage);
        // Reopens the click gate so the user can try another AP.
        adapter.ready = true;
    }

    /**
     * Picks the same message id as showMessageForMode, the id given to dismissProgress; it is
     * posted to the UI thread so callers on any thread can use it.
     */
    public void setTitleOnUiThread(int transitFrom) {
        int message = transitFrom == ApListMode.ALL_AP.ordinal()? StringIds.progressSearchingAllAp : StringIds.progressSearchingSharpAp;
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress(message);
            }
        });
    }
    public void showMessageForMode(int transitFrom) {
        int message = transitFrom == ApListMode.ALL_AP.ordinal()? StringIds.progressSearchingAllAp : StringIds.progressSearchingSharpAp;
        showProgress(message);
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "askPermissionDialogResults: request=" + requestCode + ", result=" + resultCode);
        }
        if (requestCode == 102) {
            // A negative answer keeps the user on the list.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // Wi-Fi state is restored and result code 4 is stored before the activity finishes, so
            // both are in place when it goes away.
            WifiUtils.restoreWifiState(this.requireContext());
            ApplianceSettings.setResultCode(requireContext(), 4);
            requireActivity().finish();
            return;
        }else if (requestCode == 104) {
            // Shown after connect failures; once the user acknowledges, any connecting progress
            // still open is closed.
            dismissProgress(StringIds.progressConnecting);
            return;
        } else if (requestCode == 105) { // on wifi dialog confirm
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            WifiUtils.restoreWifiState(this.requireContext());
            // Same exit as 102, but with result code 5, and only after the Wi-Fi-disabled message
            // is confirmed.
            ApplianceSettings.setResultCode(requireContext(), 5);
            requireActivity().finish();
            return;
        }
        // Every other code, including 103, goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return value is discarded; the arguments are actually read in onCreateView and
        // onStart.
        getArguments();
    }

    @Override
    public void onApListLoaded(List<WifiScanItem> infos) {
        // Set before branching, so every outcome, even an empty list, allows clicks again.
        adapter.ready = true;
        if (infos.size() > 0) {
            // AUTO never shows the list: it switches the search progress for connecting progress
            // and selects infos.get(0) directly, which the ready flag just set lets through to
            // connectAp.
            if (transitFrom == ApListMode.ONLY_SHARP_AP_AUTO.ordinal()) {
                setTitleOnUiThread(transitFrom);
                showProgress(StringIds.progressConnecting);
                ((ApListAdapter) recyclerView.getAdapter()).notifyItemSelected(infos.get(0));
            } else {
                // The other row is added only in ALL_AP mode; its ssid is the localized label,
                // which the click listener compares against.
                if (hostInfo != null) {
                    infos.add(new WifiScanItem(getString(StringIds.otherApItem), "", "", "", ""));
                }
                nextButton.setEnabled(true);
                updateList(infos);
                setTitleOnUiThread(transitFrom);
            }
        } else {
            // Enabling next lets the user repeat or widen the search.
            nextButton.setEnabled(true);
            setTitleOnUiThread(transitFrom);
            updateList(infos);
            // In the appliance modes an empty result shows a not-found dialog; ALL_AP instead adds
            // the other row and refreshes again, so the list goes from empty to one row and the
            // user can still continue.
            if  (transitFrom == ApListMode.ONLY_SHARP_AP_AUTO.ordinal() || transitFrom == ApListMode.ONLY_SHARP_AP_SELECT.ordinal()) {
                MessageDialogFragment.showForResultById(this, 103, StringIds.sharpApNotFoundMessage);
            } else {
                infos.add(new WifiScanItem(getString(StringIds.otherApItem), "", "", "", ""));
                updateList(infos);
                Snackbar.make(getView(), StringIds.apNotFoundSnackbar, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(RawIds.fragmentWlanApList, container, false);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.apList);
        setHasOptionsMenu(true);
        // The mode is read here because onCreate does not read the arguments; the remaining ALL_AP
        // arguments are read in onStart.
        transitFrom = getArguments().getInt("extra_key_transit_from");
        appBarLayout = (AppBarLayout) view.findViewById(ViewIds.appBar);
        TextView titleView = (TextView) view.findViewById(ViewIds.headerText);
        Toolbar toolbar = (Toolbar) view.findViewById(ViewIds.toolbar);
        if (transitFrom == ApListMode.ALL_AP.ordinal()) {
            toolbar.setTitle(StringIds.toolbarTitleAllAp);
            titleView.setText(StringIds.headerAllAp);
        } else {
            toolbar.setTitle(StringIds.toolbarTitleSharpAp);
            titleView.setText(StringIds.headerSharpAp);
        }
        ((WlanAPListActivity) requireActivity()).setSupportActionBar(toolbar);
        ((WlanAPListActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((WlanAPListActivity) requireActivity()).getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeAsUpIcon);

        // Set the adapter
        if (recyclerView != null) {
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            adapter = new ApListAdapter(listener, new ApItemClickListener());
            recyclerView.setAdapter(adapter);
            DividerItemDecoration patternDivider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(patternDivider);
        }
        nextButton = (Button) view.findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(this);
        primaryText = (TextView) view.findViewById(ViewIds.primaryText);
        secondaryText = (TextView) view.findViewById(ViewIds.secondaryText);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // android上にあるbackkeyと同じ動作とする
                this.onRetry();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Dialogs and progress are closed so none outlive the pause; the presenter is torn down
        // here and a new one is made in onStart.
        MessageDialogFragment.dismissAll(requireActivity());
        ConfirmDialogFragment.dismissAll(requireActivity());
        dismissAllProgress();

        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onWifiConnectFailed(int errorCode) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:wifi connect failed");
        }
        // Wi-Fi join failed: closes the search-mode progress and shows the failure under 104,
        // whose handler closes any connecting progress.
        setTitleOnUiThread(transitFrom);
        MessageDialogFragment.showForResultById(this, 104, StringIds.connectFailedMessage);
        adapter.ready = true;
    }

    @Override
    public void onAdapterConnectFailed(int errorCode) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:adaptor connect and establish is failed");
        }
        // Here the connecting progress is closed directly before the failure message.
        dismissProgress(StringIds.progressConnecting);
        MessageDialogFragment.showForResultById(this, 104, StringIds.connectFailedMessage);
        adapter.ready = true;
    }

    @Override
    public Activity getHostActivity() {
        // requireActivity throws if the fragment is detached when the presenter asks.
        return this.requireActivity();
    }


    @Override
    public void onAdapterConnected() {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:adaptor connect succeeded");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (LogFlags.logEnabled) {
            Log.d(TAG, "onAttach from : " + transitFrom);
        }
        // Stays empty in ALL_AP mode; both appliance modes use the same fixed prefix.
        List<String> prefixes = new ArrayList<>();
        if (transitFrom == ApListMode.ONLY_SHARP_AP_AUTO.ordinal()) {
            prefixes.add("AP-SHARP-");
            primaryText.setText(StringIds.guideSharpAp);
            secondaryText.setText(StringIds.noteSharpAp);
            // Only AUTO saves the current Wi-Fi configuration to WifiConfigHolder before the phone
            // moves onto the appliance AP.
            WifiConfigHolder.getInstance().setConfig(WifiUtils.getCurrentConfig(requireContext()));
        } else if (transitFrom == ApListMode.ONLY_SHARP_AP_SELECT.ordinal()) {
            prefixes.add("AP-SHARP-");
            primaryText.setText(StringIds.guideSharpAp);
            secondaryText.setText(StringIds.noteSharpAp);
        } else {
            // ALL_AP reads its appliance arguments here and derives hostInfo from the name and
            // product.
            applianceName = getArguments().getString("extra_key_applianceName");
            wifi5g = getArguments().getBoolean("extra_key_wifi5g");
            produceName = getArguments().getString("extra_key_produce_name");
            hostInfo = ApplianceType.fromModel(applianceName, produceName);
            String message = getString(StringIds.guideAllAp, hostInfo.getName(this.requireContext()));
            primaryText.setText(message);
            // On a 5 GHz setup the note is hidden rather than replaced.
            if (wifi5g) {
                secondaryText.setVisibility(View.GONE);
            } else {
                secondaryText.setText(StringIds.noteAllAp);
            }
            if (WlanAPListActivity.lastWifiConfig != null) {
                if (LogFlags.logEnabled) {
                    Log.d(TAG + "_SSID before AP", WlanAPListActivity.lastWifiConfig.SSID);
                }
            }
        }

        // With Wi-Fi on, the progress, a new presenter and a search in the current mode are
        // started; otherwise only the 105 dialog is shown and no presenter is created.
        if (WifiUtils.isWifiEnabled(this.requireContext())) {
            showMessageForMode(transitFrom);
            presenter = new WifiConnector(this.requireContext(), this, prefixes, wifi5g);
            presenter.setSearchMode(transitFrom);

            // The host must implement the listener, or this throws as soon as Wi-Fi is found to be
            // on.
            if (requireContext() instanceof OnListFragmentInteractionListener) {
                listener = (OnListFragmentInteractionListener) requireContext();
            } else {
                throw new RuntimeException(requireContext().toString()
                        + " must implement OnListFragmentInteractionListener");
            }
        } else {
            MessageDialogFragment.showForResultById(this, 105, StringIds.wifiDisabledMessage);
        }
    }

    @Override
    public void onGetHostInfoFailed(int errorCode, String eoj) {
        if (LogFlags.logEnabled) {
            Log.d(TAG, "debug:onGetHostInfoFailed");
        }
        dismissProgress(StringIds.progressConnecting);
        // Uses 103, not 104, so onActivityResult hands the answer to the base class; the
        // connecting progress is already closed.
        MessageDialogFragment.showForResultById(this, 103, StringIds.connectFailedMessage);
        adapter.ready = true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == ViewIds.nextButton) {
                // No hostInfo means an appliance mode, so next runs SELECT, even after AUTO; with
                // hostInfo it reruns ALL_AP. Example: AUTO finds nothing, next is pressed, and a
                // SELECT search lists the APs.
                transitFrom = (hostInfo == null ? ApListMode.ONLY_SHARP_AP_SELECT : ApListMode.ALL_AP).ordinal();
                // Disabled until onApListLoaded re-enables it; both modes reachable from here
                // re-enable it in every branch.
                nextButton.setEnabled(false);
                if (WifiUtils.isWifiEnabled(requireActivity().getApplicationContext())) {
                    showMessageForMode(transitFrom);
                    presenter.setSearchMode(transitFrom);
                } else {
                    MessageDialogFragment.showForResultById(this, 105, StringIds.wifiDisabledMessage);
                    nextButton.setEnabled(true);
                }
            } else {
                Log.d(TAG, "No operation runs here.");
            }
        }

    }

    private class ApItemClickListener implements ApListAdapter.OnItemClickListener {
        @Override
        public void onItemClick(WifiScanItem infos) {
            // Drops taps while a connect is in flight; the failure callbacks and onApListLoaded
            // set ready back to true.
            if (!adapter.ready) {
                return;
            }
            adapter.ready = false;
            if (transitFrom == ApListMode.ONLY_SHARP_AP_SELECT.ordinal() ||
                    transitFrom == ApListMode.ONLY_SHARP_AP_AUTO.ordinal()) {
                // AUTO already showed connecting progress in onApListLoaded.
                if (transitFrom == ApListMode.ONLY_SHARP_AP_SELECT.ordinal()) {
                    showProgress(StringIds.progressConnecting);
                }
                String ssid = infos.ssid;
                String passphrase = null;
                if (LogFlags.logEnabled) {
                    Log.d(TAG, "ssid: " + infos.ssid + ", capability: " + infos.capabilities);
                }
                // Secured APs are joined with the fixed passphrase, open ones with an empty
                // string.
                if (WifiUtils.isSecured(infos.capabilities)) {
                    passphrase = "YOUR_AP_PASSPHRASE";
                    presenter.connectAp(ssid, passphrase);
                } else {
                    passphrase = "";
                    presenter.connectAp(ssid, passphrase);
                }
            } else {
                // In ALL_AP mode the other row leads to WlanSetupFragment, and any real AP leads
                // to WlanInfoFragment with its ssid.
                if (getResources().getString(StringIds.otherApItem).equals(infos.ssid)) {
                    if (LogFlags.logEnabled) {
                        Log.d(TAG, "select another POINT !!!!");
                    }
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .replace(ViewIds.fragmentContainer, WlanSetupFragment.newInstance(transitFrom, infos.ssid, applianceName, wifi5g, produceName), WlanSetupFragment.LOG_TAG)
                            .commit();
                } else {
                    if (LogFlags.logEnabled) {
                        Log.d(TAG, "ssid: " + infos.ssid + ", capability: " + infos.capabilities);
                    }
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .replace(ViewIds.fragmentContainer, WlanInfoFragment.newInstance(transitFrom, infos.ssid, applianceName, produceName), WlanInfoFragment.TAG)
                            .commit();
                }
            }
        }
    }

    /**
     * Implemented by WlanAPListActivity; onStart checks for it.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction();
    }
}
