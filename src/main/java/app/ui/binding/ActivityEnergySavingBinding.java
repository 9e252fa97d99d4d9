/*
 * Inflated views reach this binding through the public constructor. mapBindings fills a four-slot
 * array from the layout's binding tags, and the private constructor casts slots 1 to 3 into
 * ActivityBinding's text fields, clears their tags and registers itself on the root. invalidateAll
 * then marks the binding dirty and requests a rebind, whose executeBindings only zeroes the flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of activity_energy_saving. Has no bound variables, so executeBindings() only clears the
 * flags; the activity writes the texts.
 */
public class ActivityEnergySavingBinding extends ActivityBinding {
    /**
     * No views are looked up by id, so every slot comes from a layout tag.
     */
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Starts with all bits set, so hasPendingBindings reports true until the first executeBindings
     * runs.
     */
    private long dirtyFlags = -1;
    // views
    private final android.view.View rootLayout;

    public ActivityEnergySavingBinding(DataBindingComponent _bindingComponent, View _root) {
        // Slot 0 is the root; the count, hours and rate texts are tagged "binding_1" to "binding_3".
        this(_bindingComponent, _root, ViewDataBinding.mapBindings(_bindingComponent, _root, 4, null, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {
        // Every read and write of dirtyFlags goes through the same lock on this.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Sets the one flag bit; requestRebind eventually runs executeBindings, which clears
            // it again.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }


    private ActivityEnergySavingBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        super(_bindingComponent, _root, 0, (android.widget.TextView) _bindings[1], (android.widget.TextView) _bindings[2], (android.widget.TextView) _bindings[3]);
        this.rootLayout = (android.view.View) _bindings[0];
        // After mapping, the binding tags are no longer needed, so they are cleared from the root
        // and the three texts.
        this.rootLayout.setTag(null);
        this.countText.setTag(null);
        this.hoursText.setTag(null);
        this.rateText.setTag(null);
        // Stores this binding on the root view so it can be found again from that view.
        setRootTag(_root);
        // Called last, after every field is assigned, so the first rebind sees a complete binding.
        invalidateAll();
    }

}
