package app.chart.format;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The entry, column count and range are passed for formatters that need more than the value.
 */
public interface EntryFormatter {

    /**
     * Formats the value of an entry.
     *
     * @return the formatted label ready for display.
     */
    public String formatEntry(float value, Entry entry, int columnCount, ViewPortHandler rangeLabels);
}
