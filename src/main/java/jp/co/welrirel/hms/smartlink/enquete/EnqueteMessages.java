/*
 * Base for the per-type message tables the survey activity uses to choose dialog texts. create
 * picks the subclass by survey type: "sleep_feedback" gets its own table and every other type gets
 * the default.
 */
package jp.co.welrirel.hms.smartlink.enquete;

import smartlink.appliance.StringIds2;

abstract class EnqueteMessages {
    protected static final int TYPE_ANSWER = StringIds2.L8;
    protected static final int TYPE_RESET = StringIds2.N8;
    protected static final int CODE_CONFLICT = StringIds2.I8;
    protected static final int CODE_GONE = StringIds2.J8;
    protected static final int CODE_OTHER = StringIds2.H8;
    protected static final int RESET_MESSAGE = StringIds2.M8;

    abstract int getErrorMessageId(int status, String sendType);

    abstract int getResultTypeId(int status, String sendType);

    static EnqueteMessages create(String enquetType){
        // enquetType must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (enquetType) {
            case "sleep_feedback":
                return new SleepFeedbackMessages();
            default:
                return new DefaultEnqueteMessages();
        }
    }

}
