/*
 * Holds the outcome of one verification. Every field is final, and the URL list is a private copy
 * of the one passed in.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import com.iab.omid.library.fluctjp.adsession.VerificationScriptResource;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;

/**
 * One verification of an ad. Either its script runs in the Open Measurement session (resource
 * set), or it cannot run and only its tracking URLs are fired with the reason (tracking only).
 */
public class VerificationTracker {
    private final VerificationScriptResource resource;
    private final AdVerificationErrorReason reason;
    /**
     * The constructor copies the list, so later changes to the caller's list do not show here; a
     * null list makes the constructor throw.
     */
    private final List<String> trackingUrls;

    VerificationTracker(VerificationScriptResource resource, AdVerificationErrorReason reason,
            List<String> trackingUrls) {
        this.resource = resource;
        this.reason = reason;
        this.trackingUrls = new ArrayList<>(trackingUrls);
    }

    /**
     * The one test for the two states: getResource returns null exactly when this returns true.
     */
    public boolean isTrackingOnly() {
        return resource == null;
    }

    /** Why a tracking-only verification does not run; null otherwise. */
    public AdVerificationErrorReason getParams() {
        return reason;
    }

    /**
     * Returns the internal copy itself, not a further copy.
     */
    public List<String> getTrackingUrls() {
        return trackingUrls;
    }

    public VerificationScriptResource getResource() {
        return resource;
    }
}
