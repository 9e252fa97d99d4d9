/*
 * Computes a visibility ratio from a ViewMetricsProvider and keeps the last screen size it used
 * for later reading.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.view.View;

/**
 * The share of a view that is on screen, from 0 to 1.
 */
public class RatioCalculator {
    private final View view;
    private final ViewMetricsProvider metrics;
    private ScreenSize screenSize;

    public RatioCalculator(View view, ViewMetricsProvider metrics) {
        this.view = view;
        this.metrics = metrics;
    }

    /** 0 for a view with no area; also remembers the screen size it measured against. */
    public float calculateRatio() {
        // Stored before the early return, so even a ratio of 0 updates the remembered size.
        screenSize = metrics.getScreenSize();
        int area = metrics.getArea();
        // A view that is not shown counts as 0, even when its rectangle is on screen.
        if (area <= 0 || !view.isShown()) {
            return 0f;
        }
        // Example: a 200x100 view (area 20000) with 10000 pixels visible gives 0.5.
        return Math.min(1f, (float) metrics.getVisibleArea() / area);
    }

    /** The screen size of the last calculation, or null before the first one. */
    public ScreenSize getViewability() {
        return screenSize;
    }
}
