/*
 * Two-button confirmation dialog that reports its outcome to a target fragment rather than to a
 * listener. showForResult builds the instance with newInstance, makes it non-cancelable, sets the
 * caller and a request code as target, and shows it in the caller's parent fragment manager. Each
 * button then calls the target's onActivityResult with that code: RESULT_OK for the positive
 * button and RESULT_CANCELED for the negative one. dismissAll closes open instances without
 * delivering any result.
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

public class ConfirmDialogFragment extends DialogFragment {
    public static final String TAG = "a";

    /**
     * The constant names double as bundle keys, so the keys are "TITLE", "MESSAGE", "BUTTON1" and
     * "BUTTON2"; the result Intent carries the same keys.
     */
    private enum DialogExtra {
        TITLE,
        MESSAGE,
        BUTTON1,
        BUTTON2,
    }


    /**
     * factory constructor
     */
    public static  ConfirmDialogFragment newInstance(String title, String message,
                                                          String btn1, String btn2) {
        Bundle args = new Bundle();
        args.putString(DialogExtra.TITLE.toString(), title);
        args.putString(DialogExtra.MESSAGE.toString(), message);
        // BUTTON1 becomes the positive button and BUTTON2 the negative one.
        args.putString(DialogExtra.BUTTON1.toString(), btn1);
        args.putString(DialogExtra.BUTTON2.toString(), btn2);
        ConfirmDialogFragment instance = new ConfirmDialogFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Show cancel-ok dialog
     *
     * @param caller       caller fragment
     * @param requestCode  request-code to handle the result
     * @param title        title
     * @param message      message
     * @param okButtonText button text
     */
    public static void showForResult(Fragment caller, int requestCode, String title, String message,
                                     String okButtonText, String cancelButtonText) {
        ConfirmDialogFragment instance = newInstance(title, message, okButtonText, cancelButtonText);
        instance.setCancelable(false);
        //don't forget to set target-fragment to handle the activity-result.
        instance.setTargetFragment(caller, requestCode);
        // Every instance shares the one TAG, so several confirm dialogs can be open under the same
        // tag.
        instance.show(caller.getParentFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle unused) {

        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(requireArguments().getString(DialogExtra.TITLE.toString()))
                .setMessage(requireArguments().getString(DialogExtra.MESSAGE.toString()))
                .setPositiveButton(requireArguments().getString(DialogExtra.BUTTON1.toString()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The target is the caller fragment set in showForResult; the
                                // request code lets it tell dialogs apart, such as 5 and 6 in
                                // LocationPermissionFragment.
                                Fragment target = getTargetFragment();
                                int requestCode = getTargetRequestCode();
                                Intent argumentsIntent = new Intent();
                                // Copies all four arguments into the result, so the target can see
                                // which title and buttons were shown.
                                argumentsIntent.putExtras(requireArguments());
                                target.onActivityResult(requestCode, Activity.RESULT_OK, argumentsIntent);
                            }
                        }).setNegativeButton(requireArguments().getString(DialogExtra.BUTTON2.toString()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Fragment target = getTargetFragment();
                        int requestCode = getTargetRequestCode();
                        Intent argumentsIntent = new Intent();
                        argumentsIntent.putExtras(requireArguments());
                        target.onActivityResult(requestCode, Activity.RESULT_CANCELED, argumentsIntent);
                    }
                });
        // Create the AlertDialog object and return it
        setCancelable(false);

        return builder.create();
    }

    public static void dismissAll(FragmentActivity activity) {
        // Searches only the activity's top-level fragment manager, so instances shown from nested
        // fragments are not found here.
        List list = activity.getSupportFragmentManager().getFragments();
        for (Object obj : list) {
            if (obj instanceof ConfirmDialogFragment) {
                ((ConfirmDialogFragment) obj).dismiss();
            }
        }
    }
}
