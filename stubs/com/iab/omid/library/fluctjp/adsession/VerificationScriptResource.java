// Stand-in for the IAB Open Measurement SDK (partner build "Fluctjp"), which no reachable Maven
// registry serves.
package com.iab.omid.library.fluctjp.adsession;

import java.net.URL;

/** A verification script to load into a session: vendor, script URL and its parameters. */
public final class VerificationScriptResource {
    private final String vendorKey;
    private final URL resourceUrl;
    private final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    /**
     * Unlike the real SDK, which throws IllegalArgumentException for an empty vendor key or
     * parameters or a null URL, this stub checks nothing.
     */
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL resourceUrl, String verificationParameters) {
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        return new VerificationScriptResource(null, resourceUrl, null);
    }
}
