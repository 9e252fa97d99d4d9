/*
 * Message table for the "sleep_feedback" survey type. It matches the default table, except that an
 * answer failing with status 202 maps to its own message id instead of the generic one.
 */
package jp.co.welrirel.hms.smartlink.enquete;

import smartlink.appliance.StringIds2;

class SleepFeedbackMessages extends EnqueteMessages {
    private static final int SLEEP_MESSAGE = StringIds2.K8;

    @Override
    int getErrorMessageId(int status, String sendType) {
        switch (sendType) {
            case "reset":
                return RESET_MESSAGE;
            case "answer":
            default:
                switch (status) {
                    case 409:
                        return CODE_CONFLICT;
                    case 410:
                        return CODE_GONE;
                    // Example: status 202 with send type "answer" returns SLEEP_MESSAGE here,
                    // while the default table returns CODE_OTHER.
                    case 202:
                        return SLEEP_MESSAGE;
                    default:
                        return CODE_OTHER;
                }
        }
    }

    @Override
    int getResultTypeId(int status, String sendType) {
        switch (sendType) {
            case "reset":
                return TYPE_RESET;
            case "answer":
            default:
                return TYPE_ANSWER;
        }
    }

}
