// Stand-in for the Android data-binding runtime (androidx.databinding): ViewDataBinding, the base
// of every layout binding. It finds the layout's views, and runs the binding's executeBindings on
// the next frame after a change (or at once through executePendingBindings).
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding extends BaseObservable {

    private final View root;
    private final DataBindingComponent bindingComponent;
    private boolean pendingRebind = false;
    private boolean executing = false;

    private final Runnable rebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                pendingRebind = false;
            }
            executePendingBindings();
        }
    };

    /**
     * This stub ignores localFieldCount and never watches observable fields; the library keeps one
     * listener per field and rebinds when one changes, so here views update only after
     * requestRebind or executePendingBindings.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.bindingComponent = (DataBindingComponent) bindingComponent;
        this.root = root;
    }

    /** Writes the bound values into the views. */
    protected abstract void executeBindings();

    /** True while some change has not been written into the views yet. */
    public abstract boolean hasPendingBindings();

    public View getRoot() {
        return root;
    }

    public DataBindingComponent getBindingComponent() {
        return bindingComponent;
    }

    /** Writes pending changes into the views now. */
    public void executePendingBindings() {
        if (executing) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        executing = true;
        try {
            executeBindings();
        } finally {
            executing = false;
        }
    }

    /**
     * Schedules executePendingBindings on the UI thread. A root that is not attached yet runs it
     * when it gets attached.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (pendingRebind) {
                return;
            }
            pendingRebind = true;
        }
        // The library schedules the rebind with a Choreographer frame callback on API 16 and
        // later; this stub always posts a Runnable to the root view.
        root.post(rebindRunnable);
    }

    /** Marks the root view as bound by this binding, for DataBindingUtil.getBinding. */
    protected void setRootTag(View view) {
        // This stub stores the binding as the view's plain tag, replacing any tag set there; the
        // library keeps it under its own tag id and leaves the plain tag free.
        view.setTag(this);
    }

    protected static boolean safeUnbox(Boolean value) {
        return value != null && value;
    }

    protected static ViewDataBinding inflateInternal(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                     boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    static ViewDataBinding getBinding(View view) {
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof ViewDataBinding) {
                return (ViewDataBinding) tag;
            }
        }
        return null;
    }

    /**
     * Collects the layout's views into numBindings slots: the root (tag "layout/name_0") is slot 0,
     * views tagged "binding_N" go to slot N, and views whose id is in viewsWithIds go to the slot
     * given there. Included layouts are not supported; includes must be null.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          Object includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        if (getBinding(view) != null) {
            // already bound by another binding
            return;
        }
        Object tag = view.getTag();
        boolean found = false;
        if (tag instanceof String) {
            String text = (String) tag;
            int index = -1;
            if (isRoot && text.startsWith("layout")) {
                index = parseIndex(text, text.lastIndexOf('_') + 1);
            } else if (text.startsWith("binding_")) {
                index = parseIndex(text, "binding_".length());
            }
            if (index >= 0 && index < bindings.length) {
                if (bindings[index] == null) {
                    bindings[index] = view;
                }
                found = true;
            }
        }
        if (!found && viewsWithIds != null) {
            int id = view.getId();
            if (id > 0) {
                int index = viewsWithIds.get(id, -1);
                if (index >= 0 && index < bindings.length && bindings[index] == null) {
                    bindings[index] = view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    private static int parseIndex(String text, int start) {
        try {
            return Integer.parseInt(text.substring(start));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return -1;
        }
    }
}
