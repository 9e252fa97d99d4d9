// Stand-in for the IAB Open Measurement SDK (partner build "Fluctjp"), which no reachable Maven
// registry serves.
package com.iab.omid.library.fluctjp.adsession.media;

import com.iab.omid.library.fluctjp.adsession.AdSession;

/** Video playback events of one session; only the last reported state and volume are kept. */
public final class MediaEvents {
    private final AdSession adSession;
    private PlayerState playerState = PlayerState.NORMAL;
    private float volume = 1.0f;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents(adSession);
    }

    /**
     * Unlike the real SDK, which also rejects a duration of zero or less and sends the start event
     * to the session, this stub only keeps the volume.
     */
    public void start(float duration, float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        volume = mediaPlayerVolume;
    }

    public void firstQuartile() {
    }

    public void midpoint() {
    }

    public void thirdQuartile() {
    }

    public void complete() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void skipped() {
    }

    public void playerStateChange(PlayerState playerState) {
        this.playerState = playerState;
    }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        volume = mediaPlayerVolume;
    }

    public void adUserInteraction(InteractionType interactionType) {
    }

    private static void checkVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }
}
