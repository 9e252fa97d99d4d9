/*
 * Walks a view's context chain to find the hosting Activity.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Finds the activity a view belongs to by unwrapping its context.
 */
public final class ActivityResolver {
    private ActivityResolver() {
    }

    /** The activity, or null when the view's context does not wrap one. */
    public static Activity findActivity(View view) {
        Context context = view.getContext();
        // Unwraps layer by layer, e.g. a ContextThemeWrapper around an Activity yields the
        // Activity. The loop stops at the first context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
