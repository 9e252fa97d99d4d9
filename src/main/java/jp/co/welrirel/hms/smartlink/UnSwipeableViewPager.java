/*
 * A ViewPager that neither intercepts nor consumes touch events, so taps still reach the page
 * views but no drag or fling ever starts.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages change only through setCurrentItem. Swipe gestures are ignored, so the
 * tab buttons of the control screens are the only way to switch pages.
 */
public class UnSwipeableViewPager extends ViewPager {

    public UnSwipeableViewPager(Context context) {
        super(context);
    }

    public UnSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves every touch to the children, so the pager never takes over a
        // gesture to begin a drag.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consuming the event means no drag starts, even when no child handled the touch.
        return false;
    }
}
