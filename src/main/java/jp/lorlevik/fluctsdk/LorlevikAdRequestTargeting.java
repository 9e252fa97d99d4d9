/*
 * Holds the user targeting for an ad request and carries it across a Parcel. Setters fill plain
 * fields and a key-value map. isTargetingInfoDefined looks only at the user fields, while
 * getChildDirectedConfigs bundles the two child flags and the content rating into a new
 * ChildDirectedConfigs. writeToParcel and CREATOR.createFromParcel must handle the same seven
 * values in the same order, since a Parcel carries no field names.
 */
package jp.lorlevik.fluctsdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * User targeting sent with ad requests. Parcelable, so an app can pass it in mediation extras
 * under the key "targeting".
 */
public class LorlevikAdRequestTargeting implements Parcelable {

    /**
     * Gender values. getVal gives the one-letter code ("m" or "f"), but the parcel stores the
     * constant's name instead.
     */
    public enum LorlevikGender {
        MALE("m"),
        FEMALE("f");

        private final String val;

        LorlevikGender(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }
    }

    private String yob;
    private LorlevikGender gender;
    private String publisherProvidedId;
    /**
     * Final and created empty, so it is never null. addCustomTargeting fills it, and the parcel
     * carries it as a Bundle.
     */
    private final Map<String, String> customTargeting = new HashMap<>();
    private boolean childDirectedTreatmentRequired;
    private boolean underAgeOfConsent;
    private MaxAdContentRating maxAdContentRating;

    public LorlevikAdRequestTargeting() {
    }

    /** True when any user information that child protection would suppress is set. */
    public static boolean isTargetingInfoDefined(LorlevikAdRequestTargeting targeting) {
        // Reads the fields directly, so a null argument throws NullPointerException. Only year of
        // birth, gender, publisher ID and custom pairs count, so an object with only the child
        // flags or a rating set gives false.
        return targeting.yob != null || targeting.gender != null
                || targeting.publisherProvidedId != null || !targeting.customTargeting.isEmpty();
    }

    public String getYOB() {
        return yob;
    }

    public void setYOB(String yob) {
        this.yob = yob;
    }

    public LorlevikGender getGender() {
        return gender;
    }

    public void setGender(LorlevikGender gender) {
        this.gender = gender;
    }

    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    public void setPublisherProvidedId(String publisherProvidedId) {
        this.publisherProvidedId = publisherProvidedId;
    }

    /**
     * Returns the map itself, not a copy, so a caller's changes alter this object's targeting.
     */
    public Map<String, String> getCustomTargeting() {
        return customTargeting;
    }

    /**
     * A repeated key replaces the earlier value, as HashMap.put does.
     */
    public void addCustomTargeting(String key, String value) {
        customTargeting.put(key, value);
    }

    public void setIsChildDirectedTreatmentRequired(boolean required) {
        this.childDirectedTreatmentRequired = required;
    }

    public void setIsUnderAgeOfConsent(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public boolean isUnderAgeOfConsent() {
        return underAgeOfConsent;
    }

    public void setMaxAdContentRating(MaxAdContentRating maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    /**
     * Builds a new object on each call from the current flags and rating, so later setter calls do
     * not reach a ChildDirectedConfigs already returned.
     */
    public ChildDirectedConfigs getChildDirectedConfigs() {
        return new ChildDirectedConfigs(childDirectedTreatmentRequired, underAgeOfConsent, maxAdContentRating);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format, and createFromParcel reads the values back in
        // exactly this order.
        dest.writeString(yob);
        // Writes the enum constant's name rather than getVal(), so valueOf can restore it. Null
        // stays null.
        dest.writeString(gender == null ? null : gender.name());
        dest.writeString(publisherProvidedId);
        // Custom pairs are copied into a Bundle. An empty map still writes an empty Bundle, so the
        // reader always finds one.
        Bundle kv = new Bundle();
        for (Map.Entry<String, String> entry : customTargeting.entrySet()) {
            kv.putString(entry.getKey(), entry.getValue());
        }
        dest.writeBundle(kv);
        // Booleans are written as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(childDirectedTreatmentRequired ? 1 : 0);
        dest.writeInt(underAgeOfConsent ? 1 : 0);
        dest.writeString(maxAdContentRating == null ? null : maxAdContentRating.name());
    }

    public static final Creator<LorlevikAdRequestTargeting> CREATOR = new Creator<LorlevikAdRequestTargeting>() {
        @Override
        public LorlevikAdRequestTargeting createFromParcel(Parcel in) {
            LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();
            targeting.yob = in.readString();
            String gender = in.readString();
            // valueOf throws IllegalArgumentException for a name that no constant has.
            targeting.gender = gender == null ? null : LorlevikGender.valueOf(gender);
            targeting.publisherProvidedId = in.readString();
            Bundle kv = in.readBundle(LorlevikAdRequestTargeting.class.getClassLoader());
            for (String key : kv.keySet()) {
                targeting.customTargeting.put(key, kv.getString(key));
            }
            targeting.childDirectedTreatmentRequired = in.readInt() == 1;
            targeting.underAgeOfConsent = in.readInt() == 1;
            String rating = in.readString();
            targeting.maxAdContentRating = rating == null ? null : MaxAdContentRating.valueOf(rating);
            return targeting;
        }

        @Override
        public LorlevikAdRequestTargeting[] newArray(int size) {
            return new LorlevikAdRequestTargeting[size];
        }
    };
}
