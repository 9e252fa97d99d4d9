/*
 * Static helpers that turn a GMA mediation request into SDK inputs. They resolve the Activity,
 * parse comma-separated slot ids, and map the content rating string. They also read targeting and
 * settings parcelables from the mediation extras, falling back to defaults. buildTargeting
 * combines several of these steps, and the loaders call it alongside buildRewardedSettings during
 * load().
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.fluctsdk.MaxAdContentRating;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

public class LorlevikAdHelper {

    /**
     * Casts only; a non-Activity context throws IllegalArgumentException with a fixed message.
     */
    public static Activity toActivity(Context context) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException(
                    "Passed context is not Activity."
            );
        }
        return (Activity) context;
    }

    /**
     * Maps GMA rating strings onto SDK enum values. Both "G" and "PG" give LESS_THAN_THIRTEEN, and
     * any unlisted string gives null. A null argument makes the string switch throw
     * NullPointerException.
     */
    public static MaxAdContentRating toContentRating(String contentRating) {
        switch (contentRating) {
            case "G":
            case "PG":
                return MaxAdContentRating.LESS_THAN_THIRTEEN;
            case "T":
                return MaxAdContentRating.LESS_THAN_FIFTEEN;
            case "MA":
                return MaxAdContentRating.FOR_EVERYONE;
            default:
                return null;
        }
    }

    /**
     * Returns a default targeting for a null bundle or when "targeting" is missing or of another
     * type; the class loader is set first so the SDK parcelable can be unmarshalled.
     */
    public static LorlevikAdRequestTargeting getAdRequestTargeting(Bundle bundle) {
        final LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();

        if (bundle == null) {
            return targeting;
        }
        bundle.setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());

        return (bundle.getParcelable("targeting") instanceof LorlevikAdRequestTargeting)
                ? (LorlevikAdRequestTargeting) bundle.getParcelable("targeting") : targeting;
    }

    /**
     * String.split drops trailing empty parts, so "g1,u1" gives two ids while "g1," and "a,b,c"
     * both give null.
     */
    public static LorlevikSlotIds parseSlotIds(String slotIds) {
        final String[] splits = slotIds.split(",");
        if (splits.length != 2) {
            return null;
        }
        return new LorlevikSlotIds(splits[0], splits[1]);
    }

    /**
     * Only the value 1 counts as tagged; every other value yields false.
     */
    public static boolean isUnderAgeOfConsent(MediationAdConfiguration requestData) {
        return (requestData.taggedForUnderAgeTreatment() == 1);
    }

    public static boolean isChildDirected(MediationAdConfiguration requestData) {
        return (requestData.taggedForChildDirectedTreatment() == 1);
    }

    /**
     * Starts from the extras targeting, then always overwrites its two treatment flags from the
     * request. Any existing content rating is replaced only when the request carries one; an
     * unknown rating string still sets null through toContentRating.
     */
    public static LorlevikAdRequestTargeting buildTargeting(MediationAdConfiguration requestData) {
        final LorlevikAdRequestTargeting targeting = getAdRequestTargeting(requestData.getMediationExtras());
        targeting.setIsChildDirectedTreatmentRequired(isChildDirected(requestData));
        targeting.setIsUnderAgeOfConsent(isUnderAgeOfConsent(requestData));
        if (requestData.getMaxAdContentRating() != null) {
            targeting.setMaxAdContentRating(toContentRating(requestData.getMaxAdContentRating()));
        }
        return targeting;
    }

    /**
     * Calls getMediationExtras without a null check, unlike getVideoInterstitialSettings.
     */
    public static LorlevikRewardedVideoSettings buildRewardedSettings(MediationRewardedAdConfiguration adConfig) {
        final Bundle bundle = adConfig.getMediationExtras();
        bundle.setClassLoader(LorlevikRewardedVideoSettings.class.getClassLoader());
        // A settings parcelable in the bundle takes priority. Otherwise new settings are built
        // with test mode taken from adConfig.isTestRequest().
        return (bundle.getParcelable("settings") instanceof LorlevikRewardedVideoSettings)
                ? (LorlevikRewardedVideoSettings) bundle.getParcelable("settings") :
                new LorlevikRewardedVideoSettings.Builder().testMode(adConfig.isTestRequest()).build();
    }

    /**
     * A null bundle, or a "settings" entry of another type, yields default interstitial settings.
     */
    public static LorlevikVideoInterstitialSettings getVideoInterstitialSettings(Bundle bundle) {
        if (bundle != null) {
            bundle.setClassLoader(LorlevikVideoInterstitialSettings.class.getClassLoader());
            if (bundle.getParcelable("settings") instanceof LorlevikVideoInterstitialSettings) {
                return (LorlevikVideoInterstitialSettings) bundle.getParcelable("settings");
            }
        }
        return new LorlevikVideoInterstitialSettings.Builder().build();
    }

    /**
     * Needs exactly three non-trailing-empty parts; "g,u,b" gives group g, unit u and bid-lift b.
     */
    public static LorlevikSlotParams parseSlotParams(String slotParams) {
        String[] splits = slotParams.split(",");
        if (splits.length != 3) {
            return null;
        }
        return new LorlevikSlotParams(splits[0], splits[1], splits[2]);
    }
}
