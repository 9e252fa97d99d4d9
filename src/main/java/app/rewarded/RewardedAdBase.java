/*
 * Abstract load callback type that RewardedAdLoadTask passes along when it runs.
 */
package app.rewarded;

public abstract class RewardedAdBase extends com.google.android.gms.ads.AdLoadCallback {
}
