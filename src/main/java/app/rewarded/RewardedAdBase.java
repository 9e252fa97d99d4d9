package app.rewarded;

/**
 * Abstract and adds no members; RewardedAdLoadTask takes it as the load callback type.
 */
public abstract class RewardedAdBase extends l4.d_2 {
}
