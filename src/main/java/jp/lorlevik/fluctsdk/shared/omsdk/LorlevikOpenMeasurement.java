/*
 * A holder that cannot be instantiated, for the initialization callback interface and for
 * NativeAdSession, which pairs an Open Measurement AdSessionContext with the URLs to fire when
 * verification does not run.
 */
package jp.lorlevik.fluctsdk.shared.omsdk;

import com.iab.omid.library.fluctjp.adsession.AdSessionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Types shared with the Open Measurement controller.
 */
public final class LorlevikOpenMeasurement {
    private LorlevikOpenMeasurement() {
    }

    /** Result of initialization: null on success, otherwise the cause. */
    public interface Callback {
        void onInitializeResult(Exception error);
    }

    /**
     * A native session context, together with the tracking URLs to fire if its verifications
     * cannot run.
     */
    public static class NativeAdSession {
        private final AdSessionContext adSessionContext;
        private final List<String> verificationNotExecutedEvents;

        public NativeAdSession(AdSessionContext adSessionContext, List<String> verificationNotExecutedEvents) {
            this.adSessionContext = adSessionContext;
            // Copies the caller's list, so later changes to it are not seen here, and a null list
            // throws. The getter hands out this copy itself, not a further copy.
            this.verificationNotExecutedEvents = new ArrayList<>(verificationNotExecutedEvents);
        }

        public AdSessionContext getAdSessionContext() {
            return adSessionContext;
        }

        public List<String> getVerificationNotExecutedEvents() {
            return verificationNotExecutedEvents;
        }
    }
}
