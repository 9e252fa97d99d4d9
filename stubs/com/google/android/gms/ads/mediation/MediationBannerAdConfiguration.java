// Stand-in for Google Mobile Ads (play-services-ads), which no reachable Maven registry serves.
// com.google.android.gms.ads.mediation.MediationBannerAdConfiguration: adds the banner size.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;

public class MediationBannerAdConfiguration extends MediationAdConfiguration {
    private final AdSize adSize;

    /**
     * Unlike the public constructor, this one takes no bid response, location or watermark.
     */
    public MediationBannerAdConfiguration(Context context, Bundle serverParameters, Bundle mediationExtras,
            boolean testRequest, int taggedForChildDirectedTreatment, int taggedForUnderAgeTreatment,
            String maxAdContentRating, AdSize adSize) {
        super(context, serverParameters, mediationExtras, testRequest, taggedForChildDirectedTreatment,
                taggedForUnderAgeTreatment, maxAdContentRating);
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }
}
