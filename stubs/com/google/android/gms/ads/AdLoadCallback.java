// Stand-in for Google Mobile Ads (play-services-ads), which no reachable Maven registry serves.
// com.google.android.gms.ads.AdLoadCallback: base type of the rewarded load callback.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
}
