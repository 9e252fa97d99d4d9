/*
 * Maps axis values to labels by index into a string array, returning an empty string for any value
 * that does not land on a valid whole-number index.
 */
package app.chart.format;

import com.github.mikephil.charting.components.AxisBase;

public class StringArrayFormatter implements ValueFormatter {

    private String[] labels = new String[0];
    private int labelCount = 0;

    public StringArrayFormatter(String[] labels) {
        if (labels != null)
            setLabels(labels);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Math.round and the int cast must agree: 2.4 gives index 2 and labels[2], but 2.6 rounds
        // to 3 while the cast gives 2, so it returns empty; indexes below 0 or at labelCount also
        // return empty.
        int index = Math.round(value);

        if (index < 0 || index >= labelCount || index != (int)value)
            return "";
        else
            return labels[index];
    }

    /**
     * The array is stored by reference, not copied; null becomes an empty array so every value
     * formats as empty.
     */
    public void setLabels(String[] labels) {
        if (labels == null)
            labels = new String[0];
        this.labels = labels;
        labelCount = labels.length;
    }

}
