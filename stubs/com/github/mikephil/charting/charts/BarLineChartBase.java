// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): BarLineChartBase, a chart
// with an x axis and left and right y axes. It draws grid, data, axis lines and labels.
package com.github.mikephil.charting.charts;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.text.DecimalFormat;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(AxisDependency.RIGHT);
    private boolean scaleEnabled = true;
    /**
     * Values always show at most one decimal here; the library's default formatter picks its
     * number of decimals from the range of the data.
     */
    private final DecimalFormat valueFormat = new DecimalFormat("#,##0.#");

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(AxisDependency dependency) {
        return dependency == AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    /** This stand-in handles no pinch zoom; the setting is kept. */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    /** Draws the data sets into the content rectangle (the canvas is clipped to it). */
    protected abstract void drawData(Canvas canvas);

    /** Extra x range on each side, e.g. half a bar so edge bars show whole. */
    protected float getXRangePadding() {
        return 0f;
    }

    /** Sets each axis's range from the data and the axis's fixed bounds. */
    protected void calcMinMax() {
        float xMin = mData.getXMin();
        float xMax = mData.getXMax();
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 1f;
        }
        xAxis.calculate(xMin - getXRangePadding(), xMax + getXRangePadding());

        float leftMin = mData.getYMin(AxisDependency.LEFT);
        float leftMax = mData.getYMax(AxisDependency.LEFT);
        float rightMin = mData.getYMin(AxisDependency.RIGHT);
        float rightMax = mData.getYMax(AxisDependency.RIGHT);
        // an axis without data takes the other axis's range, or 0 to 1 when there is no data
        if (leftMin > leftMax) {
            leftMin = rightMin;
            leftMax = rightMax;
        }
        if (rightMin > rightMax) {
            rightMin = leftMin;
            rightMax = leftMax;
        }
        if (leftMin > leftMax) {
            leftMin = rightMin = 0f;
            leftMax = rightMax = 1f;
        }
        axisLeft.calculate(leftMin, leftMax);
        axisRight.calculate(rightMin, rightMax);
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData != null) {
            calcMinMax();
        }
        super.notifyDataSetChanged();
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private void useAxisText(AxisBase axis) {
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
    }

    private float widestLabel(YAxis axis) {
        useAxisText(axis);
        float widest = 0f;
        for (float v : axis.getLabelValues()) {
            widest = Math.max(widest, textPaint.measureText(axis.getFormattedLabel(v)));
        }
        return widest;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        calcMinMax();
        float gap = dp(4f);
        // A fixed 8 dp margin here; the library keeps at least its minimum offset of 15 dp by
        // default around the content, settable with setMinOffset.
        float left = area.left + dp(8f);
        float right = area.right - dp(8f);
        float top = area.top + dp(8f);
        float bottom = area.bottom - dp(8f);
        if (showsLabels(axisLeft)) {
            left += widestLabel(axisLeft) + gap;
        }
        if (showsLabels(axisRight)) {
            right -= widestLabel(axisRight) + gap;
        }
        if (showsLabels(xAxis)) {
            useAxisText(xAxis);
            float h = textHeight(textPaint) + gap;
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= h;
            } else {
                top += h;
            }
        }
        viewPortHandler.setContent(left, top, right, bottom);

        drawGridLines(canvas);
        RectF content = viewPortHandler.getContentRect();
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();
        drawZeroLine(canvas, axisLeft);
        drawZeroLine(canvas, axisRight);
        drawAxisLines(canvas);
        drawAxisLabels(canvas);
    }

    /** Pixel x of an x value. */
    protected float xToPixel(float x) {
        RectF r = viewPortHandler.getContentRect();
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        if (range <= 0f) {
            range = 1f;
        }
        return r.left + (x - xAxis.getAxisMinimum()) / range * r.width();
    }

    /** Pixel y of a y value on the given axis. */
    protected float yToPixel(float y, YAxis axis) {
        RectF r = viewPortHandler.getContentRect();
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        if (range <= 0f) {
            range = 1f;
        }
        return r.bottom - (y - axis.getAxisMinimum()) / range * r.height();
    }

    private void useGridPaint(AxisBase axis) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(axis.getGridColor());
        if (axis.isGridDashedLineEnabled()) {
            float[] dash = axis.getGridDash();
            // This stub multiplies the dash lengths and phase by the screen density; the library's
            // enableGridDashedLine passes them to DashPathEffect as pixels, unchanged.
            paint.setPathEffect(new DashPathEffect(new float[]{dp(dash[0]), dp(dash[1])}, dp(dash[2])));
        } else {
            paint.setPathEffect(null);
        }
    }

    private void drawGridLines(Canvas canvas) {
        RectF r = viewPortHandler.getContentRect();
        Path path = new Path();
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            useGridPaint(xAxis);
            for (float v : xAxis.getLabelValues()) {
                float px = xToPixel(v);
                path.reset();
                path.moveTo(px, r.top);
                path.lineTo(px, r.bottom);
                canvas.drawPath(path, paint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
                continue;
            }
            useGridPaint(axis);
            for (float v : axis.getLabelValues()) {
                float py = yToPixel(v, axis);
                path.reset();
                path.moveTo(r.left, py);
                path.lineTo(r.right, py);
                canvas.drawPath(path, paint);
            }
        }
        paint.setPathEffect(null);
    }

    private void drawZeroLine(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawZeroLineEnabled()
                || axis.getAxisMinimum() > 0f || axis.getAxisMaximum() < 0f) {
            return;
        }
        RectF r = viewPortHandler.getContentRect();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(axis.getZeroLineColor());
        float py = yToPixel(0f, axis);
        canvas.drawLine(r.left, py, r.right, py, paint);
    }

    private void drawAxisLines(Canvas canvas) {
        RectF r = viewPortHandler.getContentRect();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            float py = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? r.bottom : r.top;
            canvas.drawLine(r.left, py, r.right, py, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(r.left, r.top, r.left, r.bottom, paint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(r.right, r.top, r.right, r.bottom, paint);
        }
    }

    private void drawAxisLabels(Canvas canvas) {
        RectF r = viewPortHandler.getContentRect();
        float gap = dp(4f);
        if (showsLabels(xAxis)) {
            useAxisText(xAxis);
            textPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float baseline = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? r.bottom + gap - fm.ascent : r.top - gap - fm.descent;
            for (float v : xAxis.getLabelValues()) {
                canvas.drawText(xAxis.getFormattedLabel(v), xToPixel(v), baseline, textPaint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!showsLabels(axis)) {
                continue;
            }
            useAxisText(axis);
            boolean leftSide = axis.getAxisDependency() == AxisDependency.LEFT;
            textPaint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float x = leftSide ? r.left - gap : r.right + gap;
            for (float v : axis.getLabelValues()) {
                float baseline = yToPixel(v, axis) - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(axis.getFormattedLabel(v), x, baseline, textPaint);
            }
        }
    }

    /** Draws one line: fill, segments (segment i in color i), circles, values, icons. */
    protected void drawLineDataSet(Canvas canvas, LineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        YAxis axis = getAxis(set.getAxisDependency());
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            xs[i] = xToPixel(e.getX());
            ys[i] = yToPixel(e.getY(), axis);
        }

        if (set.isDrawFilledEnabled()) {
            // fill towards the bottom of the range, the top for all-negative sets, else to 0
            float level = set.getYMin() >= 0f ? axis.getAxisMinimum()
                    : set.getYMax() <= 0f ? axis.getAxisMaximum() : 0f;
            float base = yToPixel(level, axis);
            Path fill = new Path();
            fill.moveTo(xs[0], base);
            for (int i = 0; i < count; i++) {
                fill.lineTo(xs[i], ys[i]);
            }
            fill.lineTo(xs[count - 1], base);
            fill.close();
            int c = set.getFillColor();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(set.getFillAlpha(), Color.red(c), Color.green(c), Color.blue(c)));
            canvas.drawPath(fill, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < count - 1; i++) {
            paint.setColor(set.getColor(i));
            canvas.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1], paint);
        }
        paint.setStrokeCap(Paint.Cap.BUTT);

        float radius = dp(set.getCircleRadius());
        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                paint.setColor(set.getCircleColor(i));
                canvas.drawCircle(xs[i], ys[i], radius, paint);
                // The hole is always white and half the circle radius here; the library has
                // settable hole colour and radius, white and 4 dp against an 8 dp circle by
                // default.
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(xs[i], ys[i], radius / 2f, paint);
                }
            }
        }
        // Values sit one circle radius above each point whether or not circles are drawn; the
        // library lifts them by 1.75 radii, halved when circles are off.
        drawValuesAndIcons(canvas, set, xs, ys, radius);
    }

    /** Draws bars of barWidth x units, from 0 to each entry's y, bar i in color i. */
    protected void drawBarDataSet(Canvas canvas, BarDataSet set, float barWidth) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        YAxis axis = getAxis(set.getAxisDependency());
        float zero = yToPixel(0f, axis);
        float[] xs = new float[count];
        float[] ys = new float[count];
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            BarEntry e = set.getEntryForIndex(i);
            float left = xToPixel(e.getX() - barWidth / 2f);
            float right = xToPixel(e.getX() + barWidth / 2f);
            float top = yToPixel(e.getY(), axis);
            paint.setColor(set.getColor(i));
            canvas.drawRect(left, Math.min(top, zero), right, Math.max(top, zero), paint);
            xs[i] = (left + right) / 2f;
            // For a negative bar, top is the bar's lower end, so its value is drawn just inside
            // the bar; by default the library draws it below the bar's end.
            ys[i] = top;
        }
        drawValuesAndIcons(canvas, set, xs, ys, 0f);
    }

    private void drawValuesAndIcons(Canvas canvas, DataSet<? extends Entry> set, float[] xs, float[] ys,
                                    float offset) {
        if (set.isDrawValuesEnabled() && set.getValueTextSize() > 0f) {
            textPaint.setTextSize(dp(set.getValueTextSize()));
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xs.length; i++) {
                canvas.drawText(valueFormat.format(set.getEntryForIndex(i).getY()), xs[i],
                        ys[i] - offset - dp(3f), textPaint);
            }
        }
        if (set.isDrawIconsEnabled()) {
            for (int i = 0; i < xs.length; i++) {
                Drawable icon = set.getEntryForIndex(i).getIcon();
                if (icon == null) {
                    continue;
                }
                int w = icon.getIntrinsicWidth() / 2;
                int h = icon.getIntrinsicHeight() / 2;
                icon.setBounds((int) xs[i] - w, (int) ys[i] - h, (int) xs[i] + w, (int) ys[i] + h);
                icon.draw(canvas);
            }
        }
    }
}
