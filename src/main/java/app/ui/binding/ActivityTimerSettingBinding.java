/*
 * Connects activity_timer_setting to TimerSettingBinding's fields. mapBindings fills an
 * eleven-slot array: slots 1 to 3 come from layout tags and slots 4 to 10 from the id table built
 * in the static block. The private constructor hands the slots to the superclass in its parameter
 * order, clears the tags it used and requests a first rebind. executeBindings only clears the
 * dirty flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import core.ViewIds;

/**
 * Binding of activity_timer_setting. Has no bound variables, so executeBindings() only clears the
 * flags; the activity drives the views.
 */
public class ActivityTimerSettingBinding extends TimerSettingBinding {
    /**
     * Maps a view id to its slot in the array that mapBindings fills. For example, the view with
     * id ViewIds.sleep_radio lands in slot 4 and becomes sleepRadio.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * Starts with all bits set, so hasPendingBindings reports true until the first executeBindings
     * runs.
     */
    private long dirtyFlags = -1;
    // views
    private final android.view.View rootLayout;

    static {
        // Slot 0 is the root. The sleep section and the two time texts are tagged "binding_1" to
        // "binding_3"; the views below are found by id.
        sViewsWithIds.put(ViewIds.sleep_radio, 4);
        sViewsWithIds.put(ViewIds.advance_radio, 5);
        sViewsWithIds.put(ViewIds.power_on_radio, 6);
        sViewsWithIds.put(ViewIds.power_off_radio, 7);
        sViewsWithIds.put(ViewIds.mode_layout, 8);
        sViewsWithIds.put(ViewIds.wind_layout, 9);
        sViewsWithIds.put(ViewIds.time_layout, 10);
    }

    public ActivityTimerSettingBinding(DataBindingComponent _bindingComponent, View _root) {
        // 11 covers slots 0 to 10.
        this(_bindingComponent, _root, ViewDataBinding.mapBindings(_bindingComponent, _root, 11, null, sViewsWithIds));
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

    /**
     * Sets the one flag bit and asks for a rebind, which ends in executeBindings clearing it.
     */
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }


    private ActivityTimerSettingBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // Arguments are positional. Slots 4–7 become the four radios, 8–10 the mode, wind and time
        // sections, 1 the sleep section, and 2 and 3 the sleep and wake-up texts. Each cast fails
        // with ClassCastException if the layout puts a different view type in that slot.
        super(_bindingComponent, _root, 0, (android.widget.RadioButton) _bindings[4], (android.widget.RadioButton) _bindings[5], (android.widget.RadioButton) _bindings[6], (android.widget.RadioButton) _bindings[7], (android.view.View) _bindings[8], (android.view.View) _bindings[9], (android.view.View) _bindings[10], (android.view.View) _bindings[1], (android.widget.TextView) _bindings[2], (android.widget.TextView) _bindings[3]);
        this.rootLayout = (android.view.View) _bindings[0];
        // Only the root and the tagged views 1 to 3 have their tags cleared; the views found by id
        // keep theirs.
        this.rootLayout.setTag(null);
        this.sleepSection.setTag(null);
        this.sleepTimeText.setTag(null);
        this.wakeupTimeText.setTag(null);
        setRootTag(_root);
        // Called last, after every field is assigned, so the first rebind sees a complete binding.
        invalidateAll();
    }

}
