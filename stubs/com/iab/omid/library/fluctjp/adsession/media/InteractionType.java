// Stand-in for the IAB Open Measurement SDK (partner build "Fluctjp"), which no reachable Maven
// registry serves.
package com.iab.omid.library.fluctjp.adsession.media;

public enum InteractionType {
    /**
     * The real SDK also has INVITATION_ACCEPTED.
     */
    CLICK
}
