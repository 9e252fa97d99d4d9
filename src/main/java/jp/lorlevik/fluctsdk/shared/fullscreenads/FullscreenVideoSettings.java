/*
 * The read-only settings of a fullscreen video unit; the network map is what
 * FullscreenVideoLogEventBuilder logs as activations.
 */
package jp.lorlevik.fluctsdk.shared.fullscreenads;

import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;

/**
 * Settings of a fullscreen video ad unit. Implementations base hashCode on their values, since
 * FullscreenVideoAd compares settings by hash.
 */
public interface FullscreenVideoSettings {
    /** Which ad networks are switched on. */
    Map<AdNetwork, Boolean> getAdNetworkStatus();

    boolean isTestMode();

    boolean isDebugMode();
}
