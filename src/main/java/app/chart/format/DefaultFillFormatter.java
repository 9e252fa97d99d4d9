/*
 * Picks the y value where a line data set's filled area should end. A set that crosses zero fills
 * to zero. Otherwise the result is zero or an edge of the chart, chosen from the signs of the set
 * and of all the chart's data.
 */
package app.chart.format;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Default formatter that calculates the position of the filled line.
 *
 */
public class DefaultFillFormatter implements FillFormatter {

    @Override
    public float getFillLevel(ILineDataSet dataSet, LineDataProvider chart) {

        float fillMin = 0f;
        float chartMaxY = chart.getYChartMax();
        float chartMinY = chart.getYChartMin();

        LineData data = chart.getLineData();

        float fillLevel = 0f;

        // A set with values on both sides of zero fills to 0, e.g. a set spanning -3 to 5 gives 0.
        if (dataSet.getYMax() > 0f && dataSet.getYMin() < 0f) {
            fillLevel = fillMin;
        } else {
            // E.g. a set spanning 5 to 20, with no negative data anywhere, fills down to
            // chartMinY. A set spanning -10 to -2 fills up to 0 if any data is positive, else to
            // chartMaxY.
            float max = data.getYMax() > 0f ? 0f : chartMaxY;
            float min = data.getYMin() < 0f ? 0f : chartMinY;
            fillLevel = dataSet.getYMin() >= 0f ? min : max;
        }

        return fillLevel;
    }
}
