// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): Legend, a row of colour
// keys with the data set labels under the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public Legend() {
        setTextSizeDp(9f);
    }
}
