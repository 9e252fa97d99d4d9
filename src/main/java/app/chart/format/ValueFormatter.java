package app.chart.format;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Interface for custom formatting of axis values.
 */
public interface ValueFormatter {

    /**
     * Returns the label text for an axis value.
     *
     * @param value
     *         the unformatted chart value.
     * @param axis
     *         the {@link AxisBase} being formatted.
     * @return the formatted label ready for display.
     */
    public String getFormattedValue(float value, AxisBase axis);
}
