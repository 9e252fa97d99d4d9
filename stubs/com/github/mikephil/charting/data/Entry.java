// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): Entry, one (x, y) point
// with an optional icon and attached data.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {

    /**
     * x and y are fixed here; the library's Entry can change them through setX and setY.
     */
    private final float x;
    private final float y;
    private final Drawable icon;
    private final Object data;

    public Entry(float x, float y) {
        this(x, y, null, null);
    }

    public Entry(float x, float y, Drawable icon, Object data) {
        this.x = x;
        this.y = y;
        this.icon = icon;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Object getData() {
        return data;
    }
}
