// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): PieEntry, one slice's
// value with attached data.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    public PieEntry(float value, Object data) {
        super(0f, value, null, data);
    }

    public float getValue() {
        return getY();
    }
}
