/*
 * Converts each verification of a VAST ad into one VerificationTracker, keeping their order, and
 * decides for each entry whether an Open Measurement script resource can be built from it. Entries
 * that cannot be built are still kept, so that their not-executed URLs can be fired.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import com.iab.omid.library.fluctjp.adsession.VerificationScriptResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;
import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

/**
 * Turns the verifications of a VAST ad into trackers. Only "omid" JavaScript resources with a
 * valid URL can run; the others become tracking-only with VERIFICATION_NOT_SUPPORTED.
 */
public class VerificationExtractor {
    private final VastAd vastAd;

    public VerificationExtractor(VastAd vastAd) {
        this.vastAd = vastAd;
    }

    public List<VerificationTracker> extract() {
        List<VerificationTracker> trackers = new ArrayList<>();
        for (VastAd.Verification verification : vastAd.adVerifications) {
            VerificationScriptResource resource = null;
            // The framework test ignores case, so "OMID" also qualifies.
            if ("omid".equalsIgnoreCase(verification.apiFramework)
                    && Utils.isValidUrl(verification.javaScriptResourceUrl)) {
                try {
                    URL url = new URL(verification.javaScriptResourceUrl);
                    // The form with parameters needs both vendor and parameters; if either is
                    // missing, the script is set up without parameters.
                    resource = verification.vendor != null && verification.verificationParameters != null
                            ? VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                    verification.vendor, url, verification.verificationParameters)
                            : VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
                } catch (MalformedURLException e) {
                    // If the URL still fails to parse after the validity check, the entry is
                    // treated as unsupported.
                    resource = null;
                }
            }
            // The reason is set exactly when no resource was built, which keeps the tracker's two
            // states apart.
            trackers.add(new VerificationTracker(resource,
                    resource == null ? AdVerificationErrorReason.VERIFICATION_NOT_SUPPORTED : null,
                    verification.verificationNotExecutedUrls));
        }
        return trackers;
    }
}
