/*
 * Wraps a View in a WeakReference, so callers must handle null from getView, and the wrapper of a
 * collected view stays wherever it was stored.
 */
package managed;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A view registered with the ViewRegistry, held weakly so the registry does not keep it alive.
 */
public class ManagedView {
    private final WeakReference<View> view;

    public ManagedView(View view) {
        this.view = new WeakReference<>(view);
    }

    /** The view, or null once it has been collected. */
    public View getView() {
        return view.get();
    }
}
