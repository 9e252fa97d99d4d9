/*
 * Non-cancelable progress dialog that shows a message passed in its arguments; BaseFragment adds
 * it under TAG plus a string id and removes it by that tag.
 */
package app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = "h9.p";

    private enum Argument {
        MESSAGE
    }


    /**
     * factory constructor
     */
    public static ProgressDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(Argument.MESSAGE.toString(), message);
        ProgressDialogFragment instance = new ProgressDialogFragment();
        instance.setArguments(args);
        return instance;
    }


    @Override
    public Dialog onCreateDialog(Bundle unused) {

        ProgressDialog dialog = new ProgressDialog(requireActivity(), getTheme());
        dialog.setMessage(requireArguments().getString(Argument.MESSAGE.toString()));
        // Users cannot close it; it stays until dismissProgress or dismissAllProgress runs.
        setCancelable(false);

        return dialog;
    }
}
