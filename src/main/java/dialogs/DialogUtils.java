/*
 * Shows message and confirm dialogs as ResultDialog fragments and routes the button press back to
 * the hosting activity. Every show call packs its texts and request code into the fragment
 * arguments, so the dialog can be rebuilt from them after recreation. The listener is looked up
 * again at press time rather than stored, and dismissDialog closes every such dialog at once.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Message and confirm dialogs shown in an activity's fragment manager. The answer goes to the
 * activity's onDialogResult when it implements ResultListener: RESULT_OK for the first button,
 * RESULT_CANCELED for the second.
 */
public class DialogUtils {

    public interface ResultListener {
        void onDialogResult(int requestCode, int resultCode, android.content.Intent data);
    }

    private static final String TAG = "dialog_utils";
    private static final String KEY_REQUEST_CODE = "request_code";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";

    public static void showMessage(FragmentActivity activity, int requestCode, int messageId) {
        // Resolves the message resource in the activity, then shows it with no title and a single
        // button labelled with the platform's OK text.
        showMessage(activity, requestCode, activity.getString(messageId));
    }

    public static void showMessage(FragmentActivity activity, int requestCode, String message) {
        show(activity, requestCode, null, message, activity.getString(android.R.string.ok), null);
    }

    public static void showConfirmDialog(FragmentActivity activity, int requestCode, String title,
                                         String message, String positive, String negative) {
        show(activity, requestCode, title, message, positive, negative);
    }

    /**
     * Closes every dialog this class has shown in the activity.
     */
    public static void dismissDialog(FragmentActivity activity) {
        // Matches by type rather than by tag, so every ResultDialog in this activity's fragment
        // manager closes, whatever its request code. A dialog closed this way delivers no result.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ResultDialog) {
                ((ResultDialog) fragment).dismissAllowingStateLoss();
            }
        }
    }

    private static void show(FragmentActivity activity, int requestCode, String title,
                             String message, String positive, String negative) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // A destroyed manager cannot take transactions, so the request is dropped silently and no
        // result is ever delivered.
        if (fm.isDestroyed()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt(KEY_REQUEST_CODE, requestCode);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positive);
        args.putString(KEY_NEGATIVE, negative);
        ResultDialog dialog = new ResultDialog();
        dialog.setArguments(args);
        // Back presses and outside taps do nothing, so only a button press or dismissDialog closes
        // the dialog.
        dialog.setCancelable(false);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, though the addition can then be lost if the activity is recreated.
        fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    public static class ResultDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = requireArguments();
            final int requestCode = args.getInt(KEY_REQUEST_CODE);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            // The title and the negative button are added only when their text was given, so
            // showMessage produces a one-button dialog with no title.
            if (args.getString(KEY_TITLE) != null) {
                builder.setTitle(args.getString(KEY_TITLE));
            }
            builder.setMessage(args.getString(KEY_MESSAGE));
            builder.setPositiveButton(args.getString(KEY_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deliver(requestCode, Activity.RESULT_OK);
                }
            });
            if (args.getString(KEY_NEGATIVE) != null) {
                builder.setNegativeButton(args.getString(KEY_NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver(requestCode, Activity.RESULT_CANCELED);
                    }
                });
            }
            return builder.create();
        }

        private void deliver(int requestCode, int resultCode) {
            // Checked at press time because the activity may have been recreated since the dialog
            // was shown. An activity that does not implement ResultListener gets nothing, and the
            // intent argument is always null.
            if (getActivity() instanceof ResultListener) {
                ((ResultListener) getActivity()).onDialogResult(requestCode, resultCode, null);
            }
        }
    }
}
