/*
 * Converts dp and sp values to whole pixels, and pixels back to dp, all using the display density
 * from the held context's resources.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

public class DensityConverter {
    private final Context context;

    int toPx(Integer value) {
        if (value == null) {
            throw new NullPointerException("Anomaly argument detected!");
        }
        // The product is cast after multiplying, so the fraction is dropped: 3 dp at density 2.75
        // gives 8.25, which is returned as 8.
        return (int) (value.intValue() * this.context.getResources().getDisplayMetrics().density);
    }

    public DensityConverter(Context context) {
        this.context = context;
    }

    public int dpToPx(Integer value) {
        return toPx(value);
    }

    public float pxToDp(int value) {
        return ((float) value) / this.context.getResources().getDisplayMetrics().density;
    }

    public int spToPx(Integer value) {
        return toPx(value);
    }
}
