// Stand-in for the IAB Open Measurement SDK (partner build "Fluctjp"), which no reachable Maven
// registry serves.
package com.iab.omid.library.fluctjp.adsession.media;

public final class VastProperties {
    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean autoPlay,
            Position position) {
        return new VastProperties(true, skipOffset, autoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        // Non-skippable media gets skip offset 0 here, where the public class stores null.
        return new VastProperties(false, 0f, autoPlay, position);
    }
}
