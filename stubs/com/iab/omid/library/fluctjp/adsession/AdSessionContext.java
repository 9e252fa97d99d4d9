// Stand-in for the IAB Open Measurement SDK (partner build "Fluctjp"), which no reachable Maven
// registry serves.
package com.iab.omid.library.fluctjp.adsession;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
    private final Partner partner;
    private final String omidJsScriptContent;
    private final List<VerificationScriptResource> verificationScriptResources;

    private AdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources) {
        this.partner = partner;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = new ArrayList<>(verificationScriptResources);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl,
            String customReferenceData) {
        // Drops contentUrl and customReferenceData, and skips the SDK's null checks on partner,
        // script and resources.
        return new AdSessionContext(partner, omidJsScriptContent, verificationScriptResources);
    }
}
