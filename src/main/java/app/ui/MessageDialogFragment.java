/*
 * Single-button message dialog that reports its dismissal to a target fragment. showForResult
 * creates it from the message text, makes it non-cancelable, sets the caller and request code as
 * target, and shows it under TAG in the caller's parent fragment manager. Pressing OK calls the
 * target's onActivityResult with that code and RESULT_OK. showForResultById resolves a string
 * resource first, and dismissAll closes open instances without any result.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class MessageDialogFragment extends DialogFragment {
    public static final String TAG = "b";

    /**
     * The constant name is the bundle key, so the text is stored under "MESSAGE" and comes back
     * under that key in the result Intent.
     */
    private enum MessageExtra {
        MESSAGE
    }


    /**
     * factory constructor
     */
    public static MessageDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(MessageExtra.MESSAGE.toString(), message);
        MessageDialogFragment instance = new MessageDialogFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Show message-dialog
     *
     * @param caller      caller fragment
     * @param requestCode request-code to handle the result
     * @param message     message
     */
    public static void showForResultById(Fragment caller, int requestCode, int message) {
        // The string is resolved through the caller's context, so the caller must be attached.
        showForResult(caller, requestCode, caller.requireContext().getString(message));
    }

    /**
     * Show message-dialog
     *
     * @param caller      caller fragment
     * @param requestCode request-code to handle the result
     * @param message     message
     */
    public static void showForResult(Fragment caller, int requestCode, String message) {
        MessageDialogFragment instance = newInstance(message);
        instance.setCancelable(false);
        //don't forget to set target-fragment to handle the activity-result.
        instance.setTargetFragment(caller, requestCode);
        instance.show(caller.getParentFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle unused) {

        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(requireArguments().getString(MessageExtra.MESSAGE.toString()))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Fragment target = getTargetFragment();
                                int requestCode = getTargetRequestCode();
                                Intent argumentsIntent = new Intent();
                                argumentsIntent.putExtras(requireArguments());
                                // BaseFragment.showMessageDialog uses code 1, which its
                                // onActivityResult ignores.
                                target.onActivityResult(requestCode, Activity.RESULT_OK, argumentsIntent);
                            }
                        });

        // With Back and outside taps disabled, only OK or dismissAll can close the dialog.
        setCancelable(false);

        return builder.create();
    }

    public static void dismissAll( FragmentActivity activity) {
        List list = activity.getSupportFragmentManager().getFragments();
        // Only the activity's top-level fragments are searched.
        if (list != null) {
            for (Object obj : list) {
                if (obj instanceof MessageDialogFragment) {
                    ((MessageDialogFragment) obj).dismiss();
                }
            }
        }
    }
}
