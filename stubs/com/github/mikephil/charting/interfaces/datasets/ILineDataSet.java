// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): ILineDataSet, a line
// data set as fill formatters see it.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {

    float getYMin();

    float getYMax();
}
