package app.chart.format;

import chartdata.ChartEntry;
import chartutils.ChartRange;

/**
 * The entry, column count and range are passed for formatters that need more than the value.
 */
public interface EntryFormatter {

    /**
     * Formats the value of an entry.
     *
     * @return the formatted label ready for display.
     */
    public String formatEntry(float value, ChartEntry entry, int columnCount, ChartRange rangeLabels);
}
