// Stand-in for Google Mobile Ads (play-services-ads), which no reachable Maven registry serves.
// com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationInterstitialAdConfiguration extends MediationAdConfiguration {
    /**
     * Unlike the public constructor, this one takes no bid response, location or watermark.
     */
    public MediationInterstitialAdConfiguration(Context context, Bundle serverParameters, Bundle mediationExtras,
            boolean testRequest, int taggedForChildDirectedTreatment, int taggedForUnderAgeTreatment,
            String maxAdContentRating) {
        super(context, serverParameters, mediationExtras, testRequest, taggedForChildDirectedTreatment,
                taggedForUnderAgeTreatment, maxAdContentRating);
    }
}
