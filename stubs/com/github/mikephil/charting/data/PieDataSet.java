// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): PieDataSet, the slices of
// a pie; slice i takes color i.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }
}
