// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): Description, the small
// text drawn in the chart's bottom right corner.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    /**
     * Empty by default in this stub; MPAndroidChart's Description starts with the text
     * "Description Label".
     */
    private String text = "";

    public Description() {
        setTextSizeDp(8f);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
