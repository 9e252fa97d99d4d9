// Stand-in for the IAB Open Measurement SDK (partner build "Fluctjp"), which no reachable Maven
// registry serves.
package com.iab.omid.library.fluctjp.adsession;

import com.iab.omid.library.fluctjp.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession adSession;
    private boolean impressionOccurred;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        // The SDK rejects a null session and a second AdEvents for the same session; this stub
        // checks neither.
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        if (!adSession.isRunning()) {
            throw new IllegalStateException("AdSession is not started");
        }
        impressionOccurred = true;
    }

    public void loaded(VastProperties vastProperties) {
        if (!adSession.isRunning()) {
            throw new IllegalStateException("AdSession is not started");
        }
    }
}
