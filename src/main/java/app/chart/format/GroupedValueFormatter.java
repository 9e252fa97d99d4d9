/*
 * Formats axis values with the same grouped pattern as the entry formatter, but the fraction digit
 * count is fixed in the constructor and can only be read afterwards through getDecimalDigits.
 */
package app.chart.format;

import java.text.DecimalFormat;

import com.github.mikephil.charting.components.AxisBase;

public class GroupedValueFormatter implements ValueFormatter {

    protected int decimalDigits;
    protected DecimalFormat decimalFormat;

    public GroupedValueFormatter(int digits) {
        this.decimalDigits = digits;
        // Digits 1 gives ###,###,###,##0.0, so 1500f prints as 1,500.0.
        StringBuffer b = new StringBuffer();
        for (int index = 0; index < digits; ++index) {
            if (index == 0)
                b.append(".");
            b.append("0");
        }
        String formatString = "###,###,###,##0" + b.toString();
        decimalFormat = new DecimalFormat(formatString);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return decimalFormat.format(value);
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

}
