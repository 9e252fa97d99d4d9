/*
 * Base fragment that implements MessageView with child dialog fragments and holds a presenter and
 * a navigator for subclasses. Progress dialogs go into the child fragment manager under
 * ProgressDialogFragment.TAG plus the message's string id, so showProgress and dismissProgress
 * pair up only when given the same id. Message dialogs report back through onActivityResult with
 * request code 1, which this class ignores. The lifecycle overrides keep the paused flag current
 * and destroy the presenter on detach.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.debug.LogFlags;

import java.util.List;

public class BaseFragment<V extends Presenter> extends Fragment implements MessageView {
    /**
     * Default retry behaviour
     */
    public interface RetryListener {
        void onRetry();
    }

    /**
     * Set by subclasses and may stay null, which onDetach allows for.
     */
    protected V presenter;
    public Navigator navigator;
    /**
     * True between onPause and onResume, so callers can tell whether the fragment is in the
     * foreground.
     */
    public boolean paused = false;

    /**
     * Dismisses every progress dialog in the child fragment manager, whatever string id it was
     * shown with; dialogs held by other fragment managers are left open.
     */
    public void dismissAllProgress() {

        List list = getChildFragmentManager().getFragments();
        for (Object obj : list) {
            if (obj instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) obj).dismiss();
            }
        }
    }
    public void setNavigator(Navigator navigator){
        this.navigator = navigator;
    }
    @Override
    public void dismissProgress(int stringId) {
        String progressMessage = requireContext().getString(stringId);
        if (LogFlags.logEnabled) {
            Log.d(getClass().getSimpleName(), "dismissProgressIndicator:" + progressMessage);
        }
        // Uses the same tag showProgress built; if no dialog was shown with this id, nothing is
        // dismissed.
        Fragment prevFragment = getChildFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG + stringId);
        if (prevFragment instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) prevFragment).dismiss();
        }
    }
    public void showConfirmDialog(Fragment caller, String title, String message,
                                  String okButtonText, String cancelButtonText) {
        // Request code 2 comes back to the caller's onActivityResult with RESULT_OK or
        // RESULT_CANCELED.
        ConfirmDialogFragment.showForResult(caller, 2,  title,  message,
                 okButtonText,  cancelButtonText);
    }
    @Override
    public void showProgress(int stringId) {
        String progressMessage = requireContext().getString(stringId);
        if (LogFlags.logEnabled) {
            Log.d(getClass().getSimpleName(), "showProgressIndicator:" + progressMessage);
        }
        ProgressDialogFragment instance = ProgressDialogFragment
                .newInstance(progressMessage);
        // The tag ends with the numeric id, so id 42 gives TAG + "42".
        instance.show(getChildFragmentManager(), ProgressDialogFragment.TAG + stringId);
    }
    public void showMessageDialog(String message) {
        MessageDialogFragment.showForResult(this, 1, message);
        Log.d(getClass().getSimpleName(),message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Results from dialogs shown by showMessageDialog only acknowledge the message.
            case 1:
                // do nothing
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (LogFlags.logEnabled) {
            Log.d(getClass().getSimpleName(), "---- onAttach ----");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (LogFlags.logEnabled) {
            Log.d(getClass().getSimpleName(), "---- onDetach ----");
        }
        // Presenter cleanup is tied to detach from the activity.
        if(presenter!=null){
            presenter.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LogFlags.logEnabled) {
            Log.d(getClass().getSimpleName(), "---- onPause ----");
        }
        paused = true;
    }

    @Override
    public void showMessage(UiMessage msg) {
        // Only TOAST and DIALOG are handled; the text is then logged for either kind, even when
        // LogFlags.logEnabled is off.
        switch (msg.getKind()){
            case TOAST:
                Toast.makeText(requireContext(), msg.getText(), Toast.LENGTH_SHORT).show();
                break;
            case DIALOG:
                showMessageDialog(msg.getText());
                break;
        }
        Log.d(getClass().getSimpleName(),msg.getText());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LogFlags.logEnabled) {
            Log.d(getClass().getSimpleName(), "---- onResume ----");
        }
        paused = false;
    }
    public interface Navigator {
        /**
         * Move to certain activity
         *
         * @param nextActivityClass the next activity.
         */
        void navigateTo(Class nextActivityClass);

        /**
         * Move back
         */
        void navigateBack();

        void onFragmentReady(BaseFragment fragment);

    }

}
