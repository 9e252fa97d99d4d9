/*
 * Concrete binding for the appliance controls layout. A static map ties each ViewIds2 id to a slot
 * in the array that mapBindings fills, and slot 0 holds the root LinearLayout. The private
 * constructor passes slots 1 to 10 up to ApplianceControlsBinding in its parameter order. With no
 * variables, invalidateAll only marks the binding as pending until the next pass.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import smartlink.appliance.ViewIds2;

/**
 * Has no bound variables, so executeBindings() only clears the flags.
 */
public class ApplianceMenuBinding extends ApplianceControlsBinding {
    /**
     * Maps a view id to its slot in the bindings array; mapBindings uses it to find views located
     * by id rather than by binding tag.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    private long dirtyFlags = -1;
    // views
    private final android.widget.LinearLayout rootLayout;

    static {
        // The slot numbers here must match the indices the private constructor reads; e.g.
        // thirdButton is slot 1, which becomes the third button argument.
        sViewsWithIds.put(ViewIds2.thirdButton, 1);
        sViewsWithIds.put(ViewIds2.captionText, 2);
        sViewsWithIds.put(ViewIds2.titleText, 3);
        sViewsWithIds.put(ViewIds2.firstInput, 4);
        sViewsWithIds.put(ViewIds2.secondInput, 5);
        sViewsWithIds.put(ViewIds2.thirdInput, 6);
        sViewsWithIds.put(ViewIds2.secondButton, 7);
        sViewsWithIds.put(ViewIds2.fourthButton, 8);
        sViewsWithIds.put(ViewIds2.fifthButton, 9);
        sViewsWithIds.put(ViewIds2.firstButton, 10);
    }

    public ApplianceMenuBinding(DataBindingComponent _bindingComponent, View _root) {
        // 11 is the array length: the root in slot 0 plus the ten mapped views.
        this(_bindingComponent, _root, ViewDataBinding.mapBindings(_bindingComponent, _root, 11, null, sViewsWithIds));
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
        synchronized (this) {
            // Any nonzero value would do; it keeps hasPendingBindings true until executeBindings
            // clears it.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }


    private ApplianceMenuBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // Slots 10, 7, 1, 8 and 9 become the first to fifth buttons, slot 3 the title, slots 4 to
        // 6 the three inputs and slot 2 the caption.
        super(_bindingComponent, _root, 0, (android.widget.Button) _bindings[10], (android.widget.Button) _bindings[7], (android.widget.Button) _bindings[1], (android.widget.Button) _bindings[8], (android.widget.Button) _bindings[9], (android.widget.TextView) _bindings[3], (android.widget.EditText) _bindings[4], (android.widget.EditText) _bindings[5], (android.widget.EditText) _bindings[6], (android.widget.TextView) _bindings[2]);
        this.rootLayout = (android.widget.LinearLayout) _bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(_root);
        invalidateAll();
    }

}
