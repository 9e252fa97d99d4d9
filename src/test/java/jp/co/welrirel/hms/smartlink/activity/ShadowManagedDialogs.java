/*
 * Replaces Activity's managed-dialog methods under Robolectric with a cache of dialogs keyed by
 * id. The first showDialog for an id calls the activity's two-argument onCreateDialog, dispatches
 * the dialog's creation and caches it. Every show then calls onPrepareDialog and shows the cached
 * dialog. dismissDialog hides a cached dialog but keeps it, while removeDialog drops it so the
 * next show builds it afresh.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Managed dialogs as Android runs them: Robolectric's own showDialog builds a dialog with the
 * one-argument onCreateDialog only, so screens that build theirs in onCreateDialog(int, Bundle)
 * (every BaseActivity message and progress) would show nothing. Used with
 * {@code @Config(shadows = ShadowManagedDialogs.class)}.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * The activity this shadow stands behind. Its protected onCreateDialog and onPrepareDialog are
     * called on it reflectively.
     */
    @RealObject
    private Activity activity;
    /**
     * Dialogs stay cached per id until removeDialog, so a second show reuses the first dialog and
     * its state.
     */
    private final Map<Integer, Dialog> dialogs = new HashMap<>();

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
                    from(int.class, id), from(Bundle.class, args));
            // When onCreateDialog returns null, false is returned and nothing is cached, so a
            // later show tries to build the dialog again.
            if (dialog == null) {
                return false;
            }
            // as Activity.createDialog does: the dialog builds its views before it is prepared
            ReflectionHelpers.callInstanceMethod(dialog, "dispatchOnCreate", from(Bundle.class, null));
            dialogs.put(id, dialog);
        }
        // Preparation runs on every show, cached or new, with this call's args, so a reused dialog
        // can be refreshed.
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
                from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    protected void showDialog(int id) {
        // The one-argument form takes the same path with null args.
        showDialog(id, null);
    }

    @Implementation
    protected void dismissDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            // Throws for an id that was never shown, with the same message Activity itself uses.
            throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
        }
        dialog.dismiss();
    }

    @Implementation
    protected void removeDialog(int id) {
        // Removing an id that was never shown does nothing.
        Dialog dialog = dialogs.remove(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
