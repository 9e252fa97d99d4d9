/*
 * Maps the host of a navigation made by the ad page to a result constant.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

/**
 * Results the ad page reports by navigating to lorlevik://succeeded or
 * lorlevik://failed?code=....
 */
public enum InternalEvent {
    SUCCEEDED("succeeded"),
    FAILED("failed");

    private final String value;

    InternalEvent(String value) {
        this.value = value;
    }

    /** The event for a URL host, or null for an unknown host. */
    public static InternalEvent fromValue(String value) {
        // The match is exact and case-sensitive, so "Succeeded" gives null, and callers must
        // handle that null.
        for (InternalEvent event : values()) {
            if (event.value.equals(value)) {
                return event;
            }
        }
        return null;
    }
}
