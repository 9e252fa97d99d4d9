/*
 * Formats chart entry values as grouped decimal text with a fixed number of fraction digits.
 * setDecimalDigits rebuilds the DecimalFormat that formatEntry uses, and the constructor calls it
 * so the format exists before any formatting.
 */
package app.chart.format;

import java.text.DecimalFormat;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class EntryValueFormatter implements EntryFormatter {

    protected int decimalDigits;
    protected DecimalFormat decimalFormat;

    public EntryValueFormatter(int digits) {
        setDecimalDigits(digits);
    }

    /**
     * Only the value is used; the entry, column count and view port handler are ignored.
     */
    @Override
    public String formatEntry(float value, Entry entry, int columnCount, ViewPortHandler rangeLabels) {
        // create formatted label string
        return decimalFormat.format(value);
    }

    /**
     * Digits 2 gives the pattern ###,###,###,##0.00, so 1234.5 becomes 1,234.50; zero or negative
     * digits add no decimal point and round to whole numbers, with symbols taken from the default
     * locale.
     */
    public void setDecimalDigits(int digits) {
        this.decimalDigits = digits;
        StringBuffer b = new StringBuffer();
        for (int index = 0; index < digits; ++index) {
            if (index == 0)
                b.append(".");
            b.append("0");
        }
        String formatString = "###,###,###,##0" + b.toString();
        decimalFormat = new DecimalFormat(formatString);
    }

}
