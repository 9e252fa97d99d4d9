// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): PieChart, draws the slices
// of its one data set as a pie, or as a ring when the hole is on.
package com.github.mikephil.charting.charts;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.text.DecimalFormat;

public class PieChart extends PieRadarChartBase<PieData> {

    private boolean usePercentValues = false;
    private boolean drawHole = true;
    /** Percent of the radius. */
    private float holeRadius = 50f;
    /** Percent of the radius. */
    private float transparentCircleRadius = 55f;
    private int holeColor = Color.WHITE;
    private final DecimalFormat valueFormat = new DecimalFormat("#,##0.#");

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Value texts show each slice's share in percent instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** A lighter ring around the hole, out to this percent of the radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = mData.getDataSet();
        if (set == null || set.getEntryCount() == 0) {
            return;
        }
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getY());
        }
        if (total == 0f) {
            return;
        }
        float radius = Math.min(area.width(), area.height()) / 2f - dp(2f);
        if (radius <= 0f) {
            return;
        }
        float cx = area.centerX();
        float cy = area.centerY();
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        RectF outerOval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        RectF innerOval = new RectF(cx - inner, cy - inner, cx + inner, cy + inner);

        paint.setStyle(Paint.Style.FILL);
        float angle = getRotationAngle();
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = 360f * Math.abs(set.getEntryForIndex(i).getY()) / total;
            paint.setColor(set.getColor(i));
            if (sweep >= 359.99f) {
                Path ring = new Path();
                ring.setFillType(Path.FillType.EVEN_ODD);
                ring.addCircle(cx, cy, radius, Path.Direction.CW);
                if (inner > 0f) {
                    ring.addCircle(cx, cy, inner, Path.Direction.CW);
                }
                canvas.drawPath(ring, paint);
            } else if (sweep > 0f) {
                if (inner > 0f) {
                    Path slice = new Path();
                    slice.arcTo(outerOval, angle, sweep);
                    slice.arcTo(innerOval, angle + sweep, -sweep);
                    slice.close();
                    canvas.drawPath(slice, paint);
                } else {
                    canvas.drawArc(outerOval, angle, sweep, true, paint);
                }
            }
            angle += sweep;
        }

        if (drawHole) {
            float ringOuter = radius * transparentCircleRadius / 100f;
            if (ringOuter > inner) {
                Path ring = new Path();
                ring.setFillType(Path.FillType.EVEN_ODD);
                ring.addCircle(cx, cy, ringOuter, Path.Direction.CW);
                ring.addCircle(cx, cy, inner, Path.Direction.CW);
                // Fixed white at alpha 100 in this stub; MPAndroidChart's PieChart defaults to
                // white at alpha 105 and lets setTransparentCircleColor and
                // setTransparentCircleAlpha change it.
                paint.setColor(Color.argb(100, 255, 255, 255));
                canvas.drawPath(ring, paint);
            }
            if (Color.alpha(holeColor) > 0) {
                paint.setColor(holeColor);
                canvas.drawCircle(cx, cy, inner, paint);
            }
        }

        if (set.isDrawValuesEnabled() && set.getValueTextSize() > 0f) {
            textPaint.setTextSize(dp(set.getValueTextSize()));
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float textRadius = inner > 0f ? (radius + inner) / 2f : radius * 0.6f;
            angle = getRotationAngle();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float value = set.getEntryForIndex(i).getY();
                float sweep = 360f * Math.abs(value) / total;
                double mid = Math.toRadians(angle + sweep / 2f);
                String text = usePercentValues
                        ? valueFormat.format(Math.abs(value) / total * 100f) + " %" : valueFormat.format(value);
                canvas.drawText(text, cx + (float) (textRadius * Math.cos(mid)),
                        cy + (float) (textRadius * Math.sin(mid)), textPaint);
                angle += sweep;
            }
        }
    }
}
