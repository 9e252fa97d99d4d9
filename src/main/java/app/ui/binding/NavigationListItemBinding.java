/*
 * Binds a plain drawer row. mapBindings collects three slots from the layout's binding tags, and
 * the private constructor casts them into the root, icon and title fields, clears those tags and
 * registers the binding on the root. Unlike the screen bindings, it extends ViewDataBinding
 * directly and owns its public fields. invalidateAll asks for a first rebind, whose
 * executeBindings only zeroes the flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for one plain drawer item: an icon and a title. It has no bound variables, so
 * executeBindings() only clears the flags; the adapter fills the views.
 */
public class NavigationListItemBinding extends ViewDataBinding {
    /**
     * No views are looked up by id; all three slots come from tags.
     */
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Starts with all bits set, so hasPendingBindings reports true until the first executeBindings
     * runs.
     */
    private long dirtyFlags = -1;
    // views
    private final android.view.View itemLayout;
    public final android.widget.ImageView iconView;
    public final android.widget.TextView titleView;

    public NavigationListItemBinding(DataBindingComponent _bindingComponent, View _root) {
        // Slot 0 is the root, 1 the icon (tag "binding_1") and 2 the title (tag "binding_2").
        this(_bindingComponent, _root, ViewDataBinding.mapBindings(_bindingComponent, _root, 3, null, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {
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
        // Sets the one flag bit; the rebind it requests ends in executeBindings clearing it.
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }


    private NavigationListItemBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // Passes 0 observed fields because nothing in this layout is bound to data.
        super(_bindingComponent, _root, 0);
        this.itemLayout = (android.view.View) _bindings[0];
        this.itemLayout.setTag(null);
        // Casts by position, so a layout whose tagged view 1 is not an ImageView fails here with
        // ClassCastException.
        this.iconView = (android.widget.ImageView) _bindings[1];
        this.iconView.setTag(null);
        this.titleView = (android.widget.TextView) _bindings[2];
        this.titleView.setTag(null);
        setRootTag(_root);
        // Called last, after all fields are set, so the first rebind sees a complete binding.
        invalidateAll();
    }

}
