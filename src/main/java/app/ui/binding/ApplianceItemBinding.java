/*
 * Binds one drawer action item to an appliance list row. The icon, name, subtitle and status views
 * come from mapBindings slots 2 to 5 and go to BindingBase. The root frame, click target and
 * divider stay in this class, from slots 0, 1 and 6. setAppliance and invalidateAll set dirty bits
 * and request a rebind. executeBindings later takes and clears those bits under the lock and
 * writes the item's values into the views.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.BindingIds;

import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ImageViewBindingAdapter;

import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;

import smartlink.appliance.StringIds2;

/**
 * Binding for one appliance list row. Bit 0x1 comes from setAppliance and bit 0x2 from
 * invalidateAll; either one makes executeBindings() rebind the whole row.
 */
public class ApplianceItemBinding extends BindingBase {

    /**
     * Null because every view is found through its layout binding tag, not by id; the 7 passed to
     * mapBindings is the number of tagged views and the length of the returned array.
     */
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Starts with every bit set so hasPendingBindings is true before any pass; the constructor's
     * invalidateAll then replaces it with 0x2.
     */
    private long dirtyFlags = -1;
    // views
    private final android.widget.FrameLayout frameLayout;
    private final androidx.constraintlayout.widget.ConstraintLayout constraintLayout;
    private final android.view.View divider;
    // variables
    private ApplianceListActivity.DrawerActionItem appliance;

    public ApplianceItemBinding(DataBindingComponent _bindingComponent, View _root) {
        this(_bindingComponent, _root, ViewDataBinding.mapBindings(_bindingComponent, _root, 7, null, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        int ic = 0;
        int iv = 0;
        int dv = 0; // visibilities
        String sn = null; // status name
        String ss = null; // status subtitle
        // Taking and clearing the flags under the lock means a setAppliance arriving mid-pass sets
        // its bit on the cleared field and gets its own later pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // The field is read once into a local, so the whole pass uses the same item even if
        // setAppliance swaps it.
        ApplianceListActivity.DrawerActionItem appliance = this.appliance;
        if ((dirtyFlags & 3L) != 0) {
            // A null item keeps the defaults: no icon, no status mark, no click.
            iv = appliance != null && appliance.icon != null ? View.VISIBLE : View.GONE;
            ic = appliance != null && appliance.statusVisible ? View.VISIBLE : View.GONE;
            // INVISIBLE, not GONE, so the divider keeps its space in the row.
            dv = View.INVISIBLE;
            // These bits only widen the local copy. Each inner test repeats the outer one, so all
            // five bits are set whenever this block runs, and 0x40 and 0x400 then enable the
            // status and subtitle text below.
            if ((dirtyFlags & 3L) != 0) {
                dirtyFlags |= 0x100; // 1 << 8
            }
            if ((dirtyFlags & 3L) != 0) {
                dirtyFlags |= 0x400; // 1 << 10
            }
            if ((dirtyFlags & 3L) != 0) {
                dirtyFlags |= 0x40; // 1 << 6
            }
            if ((dirtyFlags & 3L) != 0) {
                dirtyFlags |= 0x20; // 1 << 5
            }
            if ((dirtyFlags & 3L) != 0) {
                dirtyFlags |= 0x04; // 1 << 2
            }
        }
        // statusName
        if ((dirtyFlags & 0x40L) != 0L) {
            // The status text is "0" on every rebind, whatever the item holds.
            sn = Integer.toString(0);
        }
        // statusSubtitle
        if ((dirtyFlags & 0x400L) != 0L) {
            // Formats StringIds2.subtitleFormat with the argument 0 through the subtitle view's
            // resources, so the text follows that view's configuration.
            ss = this.subtitleView.getResources().getString(StringIds2.subtitleFormat,
                    Integer.valueOf(0));
        }
        // Without a rebind bit both strings stay null, and the write block below is skipped as
        // well.
        if ((dirtyFlags & 3L) == 0) ss = null;
        if ((dirtyFlags & 3L) == 0) sn = null;

        if ((dirtyFlags & 3L) != 0) {
            // A null item clears the drawable, the click listener and the name text.
            ImageViewBindingAdapter.setImageDrawable(this.iconView, appliance == null ? null : appliance.icon);
            this.iconView.setVisibility(iv);
            // The listener is set on the inner constraint layout, so a tap anywhere in it triggers
            // the item's onClick.
            this.constraintLayout.setOnClickListener(appliance == null ? null : appliance.onClick);
            this.divider.setVisibility(dv);
            TextViewBindingAdapter.setText(this.nameView, appliance == null ? null : appliance.title);
            TextViewBindingAdapter.setText(this.subtitleView, ss);
            TextViewBindingAdapter.setText(this.statusView, sn);
            this.statusView.setVisibility(ic);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void setAppliance(ApplianceListActivity.DrawerActionItem Appliance) {
        this.appliance = Appliance;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingIds.appliance);
        super.requestRebind();
    }

    /**
     * Assigns rather than ORs, so a pending 0x1 is dropped; this changes nothing, because 0x1 and
     * 0x2 lead to the same full rebind.
     */
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }


    private ApplianceItemBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // The four views are cast from slots 2 to 5 in the order BindingBase takes them: the icon
        // ImageView, then the name, subtitle and status TextViews.
        super(_bindingComponent, _root, 0, (android.widget.ImageView) _bindings[2], (android.widget.TextView) _bindings[3], (android.widget.TextView) _bindings[4], (android.widget.TextView) _bindings[5]);
        // setTag(null) clears each view's layout binding tag now that mapBindings has resolved it.
        this.iconView.setTag(null);
        this.frameLayout = (android.widget.FrameLayout) _bindings[0];
        this.frameLayout.setTag(null);
        this.constraintLayout = (androidx.constraintlayout.widget.ConstraintLayout) _bindings[1];
        this.constraintLayout.setTag(null);
        this.divider = (android.view.View) _bindings[6];
        this.divider.setTag(null);
        this.nameView.setTag(null);
        this.subtitleView.setTag(null);
        this.statusView.setTag(null);
        setRootTag(_root);
        // Runs last, after every view field is set, so the first pass binds the whole row.
        invalidateAll();
    }

}
