/*
 * Coordinator behavior that moves its view vertically with nested scrolling, keeping a running
 * offset between 0 and minus the view's height and applying it as translationY.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class ApplianceListBottomBehavior extends CoordinatorLayout.Behavior<View> {

    private int scrollOffset = 0;

    public ApplianceListBottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 2 is the vertical axis flag. A scroll reporting both axes (value 3) is refused because the
     * test is for equality.
     */
    @Override
    public boolean onStartNestedScroll(
            CoordinatorLayout coordinatorLayout,
            View child,
            View directTargetChild,
            View target,
            int nestedScrollAxes
    ) {
        // 縦方向のスクロールのみ受け付ける
        return nestedScrollAxes == 2;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

        // 縦方向のスクロール量を加算し、-高さ～0 の範囲に収める
        scrollOffset = scrollOffset + dyConsumed + dyUnconsumed;

        // The offset persists across gestures. With height 100: dy 30 from 0 gives -30, dy 200
        // then gives -230, which is clamped to -100, and dy -50 then gives -50.
        if ( scrollOffset < - child.getHeight() ) {
            scrollOffset = - child.getHeight();
        } else if ( scrollOffset > 0 ) {
            scrollOffset = 0;
        }

        ViewCompat.setTranslationY(child, scrollOffset);
    }
}
