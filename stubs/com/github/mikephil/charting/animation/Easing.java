// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): Easing options passed to
// the charts' animate calls. This stand-in draws charts at once, without animation.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        /**
         * The library's EasingOption has many more values; only this one exists here.
         */
        EaseOutCirc
    }
}
