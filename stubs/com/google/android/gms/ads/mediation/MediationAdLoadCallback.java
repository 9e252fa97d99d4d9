// Stand-in for Google Mobile Ads (play-services-ads), which no reachable Maven registry serves.
// com.google.android.gms.ads.mediation.MediationAdLoadCallback: the result of a mediation load.
package com.google.android.gms.ads.mediation;

public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    /** Hands over the loaded ad and returns the callback for its later events. */
    MediationAdCallbackT onSuccess(MediationAdT mediationAd);

    void onFailure(String error);
}
