/*
 * Carries the details of one failed command onto the activity's handler. When run, it asks
 * makeErrorMessage for the text and dialog type, shows the message with an ErrorDialogCallback
 * that routes the dismissal to handleErrorDismiss, and then dismisses the progress indicator.
 */
package jp.co.welrirel.hms.smartlink.activity;

import smartlink.appliance.Appliance;

class ShowErrorRunnable implements Runnable {
    final ApplianceAddActivity activity;
    final Appliance appliance;
    final String command;
    final int errorCode;
    final String errorType;

    ShowErrorRunnable(ApplianceAddActivity applianceAddActivity, String command, int errorCode, String errorType, Appliance appliance) {
        this.activity = applianceAddActivity;
        this.command = command;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.appliance = appliance;
    }

    @Override
    public void run() {
        ApplianceAddActivity applianceAddActivity = this.activity;
        ApplianceAddActivity.DialogMessage msg = applianceAddActivity.makeErrorMessage(this.command, this.errorCode, this.errorType);
        this.activity.showMessage(msg.message, new ErrorDialogCallback(this, msg));
        this.activity.dismissProgress();
    }
}
