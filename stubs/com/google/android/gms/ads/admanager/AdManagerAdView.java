// Stand-in for Google Mobile Ads (play-services-ads), which no reachable Maven registry serves.
// com.google.android.gms.ads.admanager.AdManagerAdView: the banner slot of a layout. No ad
// service is reachable here, so every load is answered "no ad" (no fill) through the listener,
// on the main thread, as the SDK reports a failed load.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {

    /** The SDK's code for "no ad to show". */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdManagerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    /**
     * Pause and resume do nothing here; in the SDK they stop and restart the banner's extra
     * processing, such as refreshing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
