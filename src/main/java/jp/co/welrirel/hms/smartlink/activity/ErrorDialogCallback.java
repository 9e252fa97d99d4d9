/*
 * Handles dismissal of a ShowErrorRunnable dialog: it passes the dialog's type and the runnable's
 * appliance to the activity's handleErrorDismiss, which decides the next screen.
 */
package jp.co.welrirel.hms.smartlink.activity;

class ErrorDialogCallback implements BaseActivity.MessageCallback {
    final ShowErrorRunnable runnable;
    final ApplianceAddActivity.DialogMessage dialog;

    @Override
    public void onDismissed(int resultCode) {
        ShowErrorRunnable showErrorRunnable = this.runnable;
        showErrorRunnable.activity.handleErrorDismiss(this.dialog.type, showErrorRunnable.appliance);
    }

    ErrorDialogCallback(ShowErrorRunnable showErrorRunnable, ApplianceAddActivity.DialogMessage dialog) {
        this.runnable = showErrorRunnable;
        this.dialog = dialog;
    }
}
