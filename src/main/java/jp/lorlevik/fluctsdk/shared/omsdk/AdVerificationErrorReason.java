/*
 * Each constant carries the number that MacroKeyValue.mergeAdVerification writes as [REASON], e.g.
 * ERROR_DURING_RESOURCE_LOAD becomes 3.
 */
package jp.lorlevik.fluctsdk.shared.omsdk;

/**
 * Why a verification was not executed, sent as the [REASON] macro of its tracking URLs.
 */
public enum AdVerificationErrorReason {
    VERIFICATION_NOT_SUPPORTED(2),
    ERROR_DURING_RESOURCE_LOAD(3);

    public final int code;

    AdVerificationErrorReason(int code) {
        this.code = code;
    }
}
