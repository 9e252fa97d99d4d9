/*
 * Maps a survey send type and HTTP status to string resource ids. "reset" always yields the reset
 * ids. Any other type is handled as an answer, whose error id depends on the status: 409, 410 or
 * anything else.
 */
package jp.co.welrirel.hms.smartlink.enquete;

class DefaultEnqueteMessages extends EnqueteMessages {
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
