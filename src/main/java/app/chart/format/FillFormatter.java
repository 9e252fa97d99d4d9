package app.chart.format;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Interface that allows custom formatting of the boundary line that surrounds the "filled" area of
 * a line data set.
 */
public interface FillFormatter {

    /**
     * Returns the vertical (y-axis) position where the filled area of the
     * data set should end.
     *
     * @param dataSet
     *         the data set being filled
     * @param chart
     *         the chart that the data set belongs to
     * @return the fill position
     */
    float getFillLevel(ILineDataSet dataSet, LineDataProvider chart);
}
