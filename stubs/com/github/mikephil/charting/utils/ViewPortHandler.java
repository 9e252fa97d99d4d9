// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): ViewPortHandler, the
// rectangle of a chart that the data is drawn in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    public void setContent(float left, float top, float right, float bottom) {
        contentRect.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
    }

    public RectF getContentRect() {
        return contentRect;
    }
}
