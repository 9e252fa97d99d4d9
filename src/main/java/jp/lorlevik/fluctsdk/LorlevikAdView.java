/*
 * A FrameLayout that shows one banner ad and hands all work to a LorlevikAdViewDelegate. The
 * delegate is built once in the constructor with this view, the IDs, the size, the targeting, the
 * listener and fresh helper objects. loadAd only forwards to the delegate's load, so results reach
 * the caller through the Listener passed in.
 */
package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.widget.FrameLayout;

import jp.lorlevik.fluctsdk.internal.obfuscated.HtmlBuilder;
import jp.lorlevik.fluctsdk.internal.obfuscated.LorlevikAdViewDelegate;
import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * A banner ad. It shows the ad page of one group and unit in a WebView inside this frame.
 */
public class LorlevikAdView extends FrameLayout {

    /**
     * Callbacks for the banner's load result, for taps that leave the app, and for unloading.
     */
    public interface Listener {
        void onLoaded();

        void onFailedToLoad(LorlevikErrorCode errorCode);

        void onLeftApplication();

        void onUnloaded();
    }

    /** Load options; a null timeout means the default of 5 seconds. */
    public static class Settings {
        private final Long loadTimeoutMillis;

        public Settings() {
            this(null);
        }

        public Settings(Long loadTimeoutMillis) {
            this.loadTimeoutMillis = loadTimeoutMillis;
        }

        public Long getLoadTimeoutMillis() {
            return loadTimeoutMillis;
        }
    }

    private final LorlevikAdViewDelegate delegate;

    /** width and height are in dp. */
    public LorlevikAdView(Context context, String groupId, String unitId, Integer width, Integer height,
            LorlevikAdRequestTargeting targeting, Listener listener) {
        super(context);
        // Always passes a default Settings, so banners built here have a null timeout and use the
        // default.
        delegate = new LorlevikAdViewDelegate(this, groupId, unitId, width, height, targeting, listener,
                new Settings(), new LogWriter(), new HtmlBuilder());
    }

    public void loadAd() {
        delegate.load();
    }
}
