/*
 * Reads the size and on-screen area of one view from the view and its display metrics, measuring
 * again on every call.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Measures a view: its size, the part of it on screen, and the screen size.
 */
public class ViewMetricsProvider {
    private final View view;

    public ViewMetricsProvider(View view) {
        this.view = view;
    }

    /**
     * Width times height in pixels; this is 0 before the view is laid out.
     */
    int getArea() {
        return view.getWidth() * view.getHeight();
    }

    /** Area of the part inside the screen, or 0 when none of it is visible. */
    int getVisibleArea() {
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        ScreenSize screen = getScreenSize();
        // intersect clips the rectangle in place to the screen; for example, a view spanning x 900
        // to 1300 on a screen 1080 wide keeps x 900 to 1080.
        if (!visible.intersect(0, 0, screen.width, screen.height)) {
            return 0;
        }
        return visible.width() * visible.height();
    }

    ScreenSize getScreenSize() {
        // The size comes from the display metrics in resources, not from the window.
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }
}
