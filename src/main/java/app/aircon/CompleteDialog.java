/*
 * Shows a modal alert whose title, message, button labels and cancelable flag come only from the
 * fragment arguments, which CompleteDialogBuilder fills and copies into each new instance.
 * onCreateDialog turns those arguments into an AlertDialog and gives every button one shared click
 * handler, so the listener tells the buttons apart only by the which value. All four callbacks go
 * through the listener field, which setListener fills once the fragment exists. With no listener
 * the dialog still works but reports nothing.
 */
package app.aircon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Message dialog with up to three buttons. The listener hears when it shows, which button was
 * pressed, when it is cancelled and when it is dismissed; each call carries the fragment's tag.
 */
public class CompleteDialog extends DialogFragment {

    public interface Listener {
        void onShow(String tag);

        void onDismiss(String tag);

        void onButtonClick(int which, String tag);

        void onCancel(String tag);
    }

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_NEUTRAL = "neutral";
    private static final String KEY_CANCELABLE = "cancelable";

    /**
     * A plain field that is not kept in the arguments, so an instance the system recreates has no
     * listener until setListener runs again. Every callback tests it for null.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when no arguments were set; build always
        // sets them.
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // which is a DialogInterface button constant: BUTTON_POSITIVE (-1),
                    // BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3). An AlertDialog button also
                    // dismisses the dialog, so onDismiss follows this call.
                    listener.onButtonClick(which, getTag());
                }
            }
        };
        if (args.getString(KEY_TITLE) != null) {
            builder.setTitle(args.getString(KEY_TITLE));
        }
        // The message is set in every case, unlike the title and the buttons.
        builder.setMessage(args.getString(KEY_MESSAGE));
        // A null label means the setter was never called, and that button is left out. With all
        // three labels null, the dialog has no buttons.
        if (args.getString(KEY_POSITIVE) != null) {
            builder.setPositiveButton(args.getString(KEY_POSITIVE), onClick);
        }
        if (args.getString(KEY_NEGATIVE) != null) {
            builder.setNegativeButton(args.getString(KEY_NEGATIVE), onClick);
        }
        if (args.getString(KEY_NEUTRAL) != null) {
            builder.setNeutralButton(args.getString(KEY_NEUTRAL), onClick);
        }
        // Defaults to true when the builder never set the flag. It governs the back key; the next
        // step keeps touches outside the dialog from cancelling it even when this is true.
        setCancelable(args.getBoolean(KEY_CANCELABLE, true));
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (listener != null) {
                    listener.onShow(getTag());
                }
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            // A cancel is followed by a dismiss, so the listener gets onCancel and then onDismiss.
            listener.onCancel(getTag());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(getTag());
        }
    }

    /**
     * Collects the texts; build makes the dialog.
     */
    public static class CompleteDialogBuilder {
        private final Bundle args = new Bundle();

        public CompleteDialogBuilder setTitle(String title) {
            args.putString(KEY_TITLE, title);
            return this;
        }

        public CompleteDialogBuilder setMessage(String message) {
            args.putString(KEY_MESSAGE, message);
            return this;
        }

        public CompleteDialogBuilder setPositiveButton(String label) {
            args.putString(KEY_POSITIVE, label);
            return this;
        }

        public CompleteDialogBuilder setNegativeButton(String label) {
            args.putString(KEY_NEGATIVE, label);
            return this;
        }

        public CompleteDialogBuilder setNeutralButton(String label) {
            args.putString(KEY_NEUTRAL, label);
            return this;
        }

        public CompleteDialogBuilder setCancelable(boolean cancelable) {
            args.putBoolean(KEY_CANCELABLE, cancelable);
            return this;
        }

        /**
         * @param target      fragment that receives the result, or null
         * @param requestCode request code for the target
         */
        public CompleteDialog build(Fragment target, int requestCode) {
            CompleteDialog dialog = new CompleteDialog();
            // The bundle is copied, so later setter calls on the builder leave an already built
            // dialog unchanged, and one builder can make several dialogs.
            dialog.setArguments(new Bundle(args));
            if (target != null) {
                // With a null target the request code is dropped.
                dialog.setTargetFragment(target, requestCode);
            }
            return dialog;
        }
    }
}
