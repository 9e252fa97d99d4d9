/*
 * Holds the three child-protection values of a targeting and exposes them through static readers
 * that take the configs as their argument.
 */
package jp.lorlevik.fluctsdk;

/**
 * The child-protection part of a targeting: COPPA child-directed treatment, GDPR under-age
 * consent, and a maximum content rating.
 */
public class ChildDirectedConfigs {
    private final boolean childDirectedTreatmentRequired;
    private final boolean underAgeOfConsent;
    private final MaxAdContentRating maxAdContentRating;

    /**
     * Package-private, so only classes in this package can build one.
     */
    ChildDirectedConfigs(boolean childDirectedTreatmentRequired, boolean underAgeOfConsent,
            MaxAdContentRating maxAdContentRating) {
        this.childDirectedTreatmentRequired = childDirectedTreatmentRequired;
        this.underAgeOfConsent = underAgeOfConsent;
        this.maxAdContentRating = maxAdContentRating;
    }

    /** True when either flag marks the user as a child. */
    public static boolean isChildForCOPPAOrGDPR(ChildDirectedConfigs configs) {
        // Child-directed false with under-age true gives true; both false gives false. A null
        // configs throws NullPointerException.
        return configs.childDirectedTreatmentRequired || configs.underAgeOfConsent;
    }

    /** The rating set on the targeting, or null when none was set. */
    public static MaxAdContentRating getRequiredMaxAdContentRating(ChildDirectedConfigs configs) {
        return configs.maxAdContentRating;
    }
}
