// Stand-in for Google Mobile Ads (play-services-ads), which no reachable Maven registry serves.
// com.google.android.gms.ads.mediation.VersionInfo: an adapter's or SDK's version.
package com.google.android.gms.ads.mediation;

public class VersionInfo {
    /**
     * There are no getters here, unlike the SDK's getMajorVersion and its siblings.
     */
    private final int majorVersion;
    private final int minorVersion;
    private final int microVersion;

    public VersionInfo(int majorVersion, int minorVersion, int microVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.microVersion = microVersion;
    }

}
