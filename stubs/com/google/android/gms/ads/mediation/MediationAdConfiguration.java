// Stand-in for Google Mobile Ads (play-services-ads), which no reachable Maven registry serves.
// com.google.android.gms.ads.mediation.MediationAdConfiguration: what a mediation load request
// carries (context, server parameters, extras, test and child flags).
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationAdConfiguration {
    private final Context context;
    private final Bundle serverParameters;
    private final Bundle mediationExtras;
    private final boolean testRequest;
    private final int taggedForChildDirectedTreatment;
    private final int taggedForUnderAgeTreatment;
    private final String maxAdContentRating;

    /**
     * Unlike the library's constructor, this one takes no bid response, location or watermark, and
     * the stub has no getters for them.
     */
    public MediationAdConfiguration(Context context, Bundle serverParameters, Bundle mediationExtras,
            boolean testRequest, int taggedForChildDirectedTreatment, int taggedForUnderAgeTreatment,
            String maxAdContentRating) {
        this.context = context;
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
        this.testRequest = testRequest;
        this.taggedForChildDirectedTreatment = taggedForChildDirectedTreatment;
        this.taggedForUnderAgeTreatment = taggedForUnderAgeTreatment;
        this.maxAdContentRating = maxAdContentRating;
    }

    public Context getContext() {
        return context;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public Bundle getMediationExtras() {
        return mediationExtras;
    }

    public boolean isTestRequest() {
        return testRequest;
    }

    public int taggedForChildDirectedTreatment() {
        return taggedForChildDirectedTreatment;
    }

    public int taggedForUnderAgeTreatment() {
        return taggedForUnderAgeTreatment;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }
}
