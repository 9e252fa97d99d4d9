/*
 * Shows a two-row list of router kinds and passes the chosen kind on through the navigator.
 * onAttach takes the navigator from the hosting activity before anything else runs. onCreateView
 * builds the list, whose rows each carry a listener holding its kind string into
 * ApplianceListFragment.newInstance. The toolbar's up arrow calls onRetry, which steps back
 * through the same navigator.
 */
package router.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.resources.DrawableIds;
import app.resources.RawIds;
import app.resources.StringIds;
import app.ui.BaseFragment;
import app.ui.MenuAdapter;
import app.ui.MenuEntry;
import ui.binding.DetailListBinding;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.cocoro.wlanap.appliance.ApplianceMainActivity;

/**
 * Router kind selection screen: a router with a WPS button ("wps") or without one ("noWps").
 * The choice opens the appliance selection for that kind.
 */
public class ApplianceHelpFragment extends BaseFragment
        implements BaseFragment.RetryListener {

    /**
     * Assigned only in onCreateView; it keeps the binding for the inflated layout.
     */
    private DetailListBinding binding;

    /**
     * getString throws if the fragment is not attached, so this must be called only while it is
     * attached, as onCreateView does. Arrays.asList gives a fixed-size list, so the adapter can't
     * add or remove rows through it.
     */
    private List<MenuEntry> buildItems() {
        return Arrays.asList(
                new MenuEntry(DrawableIds.routerWps, getString(StringIds.routerWpsLabel),
                        new RouterKindClickListener("wps")),
                new MenuEntry(DrawableIds.routerNoWps, getString(StringIds.routerNoWpsLabel),
                        new RouterKindClickListener("noWps")));
    }

    /**
     * One listener class serves both rows; each instance keeps the kind it was built with, so the
     * string passed on is exactly "wps" or "noWps".
     */
    private class RouterKindClickListener implements View.OnClickListener {
        private final String routerKind;

        private RouterKindClickListener(String routerKind) {
            this.routerKind = routerKind;
        }

        @Override
        public void onClick(View v) {
            // Each click builds a new ApplianceListFragment with this row's kind and hands it to
            // the navigator set in onAttach.
            navigator.onFragmentReady(ApplianceListFragment.newInstance(routerKind));
        }
    }

    @Override
    public void onRetry() {
        // Serves both as the RetryListener callback and as the up-arrow handler below; either way
        // the screen only goes back.
        navigator.navigateBack();
    }

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if another activity hosts this fragment. The
        // navigator is set before super.onAttach, so it is already in place when BaseFragment's
        // onAttach runs.
        setNavigator((ApplianceMainActivity) context);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id must be the one DetailListBinding is generated for. attachToParent is
        // false because the fragment manager adds the returned root itself.
        binding = DataBindingUtil.inflate(inflater, RawIds.fragmentSelectRouterKind, container, false);
        binding.listView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        binding.listView.setAdapter(new MenuAdapter(buildItems()));
        // Set before executePendingBindings below, so the layout's expressions see both values on
        // the first pass.
        binding.setSecondary(true);
        binding.setPrimary(true);

        AppCompatActivity ac = (AppCompatActivity) requireActivity();
        // Must come before getSupportActionBar, which returns null until a toolbar has been set.
        ac.setSupportActionBar(binding.toolbar);
        // up nav supported
        ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without this the fragment gets no onOptionsItemSelected calls, and the up arrow would
        // not reach onRetry.
        setHasOptionsMenu(true);
        // Runs the pending bindings now instead of on the next frame, so the root returned below
        // already shows the values set above.
        binding.executePendingBindings();
        return binding.getRoot();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the item id the up arrow reports; any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onRetry();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
