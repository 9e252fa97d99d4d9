/*
 * Holder built from parsed VAST: a Creative wrapping one Linear, plus a list of Verification
 * entries. Lists passed in are copied at construction, so the caller's later changes are not seen,
 * though the copies themselves stay modifiable through the public fields.
 */
package jp.lorlevik.fluctsdk.shared.vast;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a VAST ad the SDK plays and measures: the linear creative's timing and the ad's
 * verifications.
 */
public class VastAd {
    public final Creative creative;
    public final List<Verification> adVerifications;

    public VastAd(Creative creative, List<Verification> adVerifications) {
        this.creative = creative;
        this.adVerifications = new ArrayList<>(adVerifications);
    }

    public static class Creative {
        public final Linear linear;

        public Creative(Linear linear) {
            this.linear = linear;
        }
    }

    /** Duration and skip offset in seconds; skipoffset is 0 for ads that cannot be skipped. */
    public static class Linear {
        /**
         * Boxed Doubles, so either may be null; unboxing a null value throws NullPointerException.
         */
        public final Double duration;
        public final Double skipoffset;

        public Linear(Double duration, Double skipoffset) {
            this.duration = duration;
            this.skipoffset = skipoffset;
        }
    }

    /**
     * One &lt;Verification&gt;: vendor, its JavaScript resource and the API framework it needs,
     * parameters, and the verificationNotExecuted tracking URLs.
     */
    public static class Verification {
        public final String vendor;
        public final String javaScriptResourceUrl;
        public final String apiFramework;
        public final String verificationParameters;
        /**
         * These URLs can be passed to AdEventTracker.sendTrackingEvents with a MacroKeyValue
         * filled by mergeAdVerification, which supplies their [REASON] macro.
         */
        public final List<String> verificationNotExecutedUrls;

        public Verification(String vendor, String javaScriptResourceUrl, String apiFramework,
                String verificationParameters, List<String> verificationNotExecutedUrls) {
            this.vendor = vendor;
            this.javaScriptResourceUrl = javaScriptResourceUrl;
            this.apiFramework = apiFramework;
            this.verificationParameters = verificationParameters;
            // Copied like the ad's list, so a null list throws here.
            this.verificationNotExecutedUrls = new ArrayList<>(verificationNotExecutedUrls);
        }
    }
}
