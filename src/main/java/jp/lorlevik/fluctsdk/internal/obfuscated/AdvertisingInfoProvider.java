package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import java.io.IOException;

import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class AdvertisingInfoProvider {

    /**
     * Returns null when Play services report a non-zero status, when the lookup throws IOException
     * or a Play services exception, or when no info comes back; otherwise it returns the id together
     * with the limit-ad-tracking flag.
     */
    public AdvertisingInfo getAdvertisingInfo(Context context) {

        // 0 means Play services are available
        if (getPlayServicesStatus(context) != 0) {
            return null;
        }

        AdvertisingIdClient.Info info;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            return null;
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            return null;
        }

        if (info == null) {
            return null;
        }

        return new AdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
    }

    public int getPlayServicesStatus(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
