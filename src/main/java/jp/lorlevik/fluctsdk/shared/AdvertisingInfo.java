/*
 * An immutable pair of advertising ID and limit-ad-tracking flag; AdIdClient reads it, and log
 * events carry it as ifa and lmt.
 */
package jp.lorlevik.fluctsdk.shared;

/**
 * The advertising ID and whether the user limited ad tracking.
 */
public class AdvertisingInfo {
    private final String advertisingId;
    private final boolean lmt;

    public AdvertisingInfo(String advertisingId, boolean lmt) {
        this.advertisingId = advertisingId;
        this.lmt = lmt;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isLmt() {
        return lmt;
    }
}
