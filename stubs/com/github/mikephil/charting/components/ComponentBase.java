// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): ComponentBase, the
// on/off switch, text colour and text size shared by axes, legend and description.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    /** Text size in dp. */
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * This stub takes any size, unlike MPAndroidChart's public setTextSize, which clamps to 6 to
     * 24 dp.
     */
    protected void setTextSizeDp(float size) {
        this.textSize = size;
    }
}
