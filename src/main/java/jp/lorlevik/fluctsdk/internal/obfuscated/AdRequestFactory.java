/*
 * Builds the delivery parameters for a banner request from the view's package name, the
 * advertising ID and the targeting's child flags.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.view.View;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * Builds the delivery parameters of a banner request for the app the view runs in.
 */
public class AdRequestFactory {
    private final View view;
    private final LogWriter logWriter;

    public AdRequestFactory(View view, LogWriter logWriter) {
        this.view = view;
        this.logWriter = logWriter;
    }

    /** A child user's request carries no advertising ID. */
    public DlvParams create(String adId, boolean isLmt, LorlevikAdRequestTargeting targeting) {
        // A null targeting counts as neither a child nor under the age of consent.
        boolean child = targeting != null
                && ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs());
        boolean underage = targeting != null && targeting.isUnderAgeOfConsent();
        logWriter.debug("AdRequestFactory", "Creating delivery parameters.");
        // For a child user the advertising ID is replaced by null, while the limit-tracking flag
        // is still sent.
        return new DlvParams("Android", "9.8.4", view.getContext().getPackageName(),
                child ? null : adId, isLmt, child, underage);
    }
}
