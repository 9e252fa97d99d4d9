package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import java.io.IOException;

import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

import playservices.PlayServicesException;
import playservices.PlayServicesChecker;

import advertisingid.AdvertisingIdClient;

public class AdvertisingInfoProvider {

    /**
     * Returns null when Play services report a non-zero status, when the lookup throws IOException
     * or PlayServicesException, or when no info comes back; otherwise it returns the id together
     * with the limit-ad-tracking flag.
     */
    public AdvertisingInfo getAdvertisingInfo(Context context) {

        // 0 means Play services are available
        if (getPlayServicesStatus(context) != 0) {
            return null;
        }

        AdvertisingIdClient.Info info;
        try {
            info = AdvertisingIdClient.getInfo(context);
        } catch (IOException e) {
            return null;
        } catch (PlayServicesException e) {
            return null;
        }

        if (info == null) {
            return null;
        }

        return new AdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
    }

    public int getPlayServicesStatus(Context context) {
        return PlayServicesChecker.getInstance().checkAvailability(context);
    }
}
