/*
 * Lists the mediated networks, each with fixed custom event class names. The names are stored as
 * plain strings, not as class references, so nothing in this enum checks that those classes exist.
 */
package jp.lorlevik.fluctsdk.shared;

/**
 * The ad networks the SDK mediates, with the class names (under jp.lorlevik.mediation) of their
 * rewarded-video and video-interstitial custom events.
 */
public enum AdNetwork {
    PANGLE("PangleRewardedVideo", "PangleVideoInterstitial"),
    FIVE("FiveRewardedVideo", "FiveVideoInterstitial"),
    NEND("NendRewardedVideo", "NendVideoInterstitial"),
    APP_LOVIN("AppLovinRewardedVideo", "AppLovinVideoInterstitial"),
    /**
     * TAPJOY and AMOAD have no video interstitial, so their second name is null.
     */
    TAPJOY("TapjoyRewardedVideo", null),
    MAIO("MaioRewardedVideo", "MaioVideoInterstitial"),
    UNITY_ADS("UnityAdsRewardedVideo", "UnityAdsVideoInterstitial"),
    AD_COLONY("AdColonyRewardedVideo", "AdColonyVideoInterstitial"),
    AMOAD("AmoadRewardedVideo", null);

    /**
     * Non-null for every declared constant.
     */
    private final String rewardedVideoClassName;
    private final String videoInterstitialClassName;

    AdNetwork(String rewardedVideoClassName, String videoInterstitialClassName) {
        this.rewardedVideoClassName = rewardedVideoClassName;
        this.videoInterstitialClassName = videoInterstitialClassName;
    }

    public String getRewardedVideoClassName() {
        return rewardedVideoClassName;
    }

    /** Null for networks without a video interstitial. */
    public String getVideoInterstitialClassName() {
        return videoInterstitialClassName;
    }
}
