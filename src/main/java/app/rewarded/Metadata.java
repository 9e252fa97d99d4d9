/*
 * Reward item extended with a weight and label; EMPTY is a shared fixed default.
 */
package app.rewarded;

public interface Metadata extends com.google.android.gms.ads.rewarded.RewardItem {
    Metadata EMPTY = new EmptyMetadata();

    int getWeight();

    String getLabel();
}
