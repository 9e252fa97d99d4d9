package app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * BaseFragment appends a string id to this tag, giving one tag per message id.
     */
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
        instance.i2(args);
        return instance;
    }


    @Override
    public Dialog onCreateDialog(Bundle unused) {

        ProgressDialog dialog = new ProgressDialog(P(), G2());
        // Reads the same enum-name key that newInstance stores.
        dialog.setMessage(U().getString(Argument.MESSAGE.toString()));
        M2(false);

        return dialog;
    }
}
