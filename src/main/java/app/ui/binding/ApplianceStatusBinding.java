/*
 * Binds a header item into the appliance header layout: its title goes into the title TextView,
 * and its statusVisible flag shows or hides a status view. mapBindings supplies three tagged
 * views: the root frame in slot 0, the title in slot 1 (handed to ApplianceHeaderBinding) and the
 * status view in slot 2. setAppliance and invalidateAll set dirty bits 0x1 and 0x2 and request a
 * rebind. executeBindings takes and clears the bits under the lock and writes both views when
 * either bit is set.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.BindingIds;

import androidx.databinding.adapters.TextViewBindingAdapter;

import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;

public class ApplianceStatusBinding extends ApplianceHeaderBinding {
    /**
     * Null because all three views are found by binding tag, none by id.
     */
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * All bits are set at first, so a pass is pending before the constructor's invalidateAll
     * replaces the value with 0x2.
     */
    private long dirtyFlags = -1;
    // views
    private final android.widget.FrameLayout frameLayout;
    private final android.view.View statusView;

    public ApplianceStatusBinding(DataBindingComponent _bindingComponent, View _root) {
        this(_bindingComponent, _root, ViewDataBinding.mapBindings(_bindingComponent, _root, 3, null, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // variables
        ApplianceListActivity.DrawerItem appliance = this.appliance;
        boolean appliance_isTitleHint = false;
        int statusVisibility = 0;
        java.lang.String sTitle = null;
        // Taking and clearing the flags under the lock lets a setAppliance that arrives during the
        // pass schedule a fresh one.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // A null item leaves sTitle null, which clears the title text, and leaves the flag false,
        // which makes the status view INVISIBLE.
        if ((dirtyFlags & 3L) != 0 && appliance != null) {
            sTitle = appliance.title;
        }
        if ((dirtyFlags & 3L) != 0) {
            if (appliance != null) {
                appliance_isTitleHint = appliance.statusVisible;
            }
            if ((dirtyFlags & 3L) != 0) {
                if (appliance_isTitleHint) {
                    dirtyFlags |= 0x8L;
                } else {
                    dirtyFlags |= 0x4L;
                }
            }

            // visible complex property
            statusVisibility = appliance_isTitleHint ? View.VISIBLE : View.INVISIBLE;
        }
        if ((dirtyFlags & 3L) != 0) {
            // INVISIBLE rather than GONE keeps the status view's space in the layout when the flag
            // is false.
            this.statusView.setVisibility(statusVisibility);
            TextViewBindingAdapter.setText(this.titleView, sTitle);

        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void setAppliance(ApplianceListActivity.DrawerHeaderItem Appliance) {
        this.appliance = Appliance;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingIds.appliance);
        super.requestRebind();
    }

    public void invalidateAll() {
        // Replaces any pending bits with 0x2; either bit triggers the same full rebind.
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }


    private ApplianceStatusBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // Slot 1 must be the title TextView, passed up so ApplianceHeaderBinding owns titleView.
        super(_bindingComponent, _root, 0, (android.widget.TextView) _bindings[1]);
        this.frameLayout = (android.widget.FrameLayout) _bindings[0];
        this.frameLayout.setTag(null);
        this.statusView = (android.view.View) _bindings[2];
        this.statusView.setTag(null);
        this.titleView.setTag(null);
        setRootTag(_root);
        // Called after all view fields are set, so the first pass writes both views.
        invalidateAll();
    }

}
