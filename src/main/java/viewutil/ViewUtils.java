/*
 * Thin static wrappers over View; isShown is true only when the view and every one of its
 * ancestors are visible.
 */
package viewutil;

import android.view.View;

/**
 * Small helpers over android.view.View.
 */
public abstract class ViewUtils {
    public static boolean isShown(View view) {
        return view.isShown();
    }

    /** The view's elevation plus its translation on the z axis. */
    public static float elevation(View view) {
        return view.getZ();
    }
}
