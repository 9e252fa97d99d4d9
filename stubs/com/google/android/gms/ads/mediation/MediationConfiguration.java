// Stand-in for Google Mobile Ads (play-services-ads), which no reachable Maven registry serves.
// com.google.android.gms.ads.mediation.MediationConfiguration: one configured ad format.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
