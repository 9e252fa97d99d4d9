// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API): Chart, the base view of
// every chart. It draws its data on the canvas in onDraw, plainly: no touch gestures, no
// highlighting and no animation (the animate calls just redraw).
package com.github.mikephil.charting.charts;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    private Description description = new Description();
    private final Legend legend = new Legend();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean touchEnabled = true;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Call after the data changed; ranges are worked out again on the next draw. */
    public void notifyDataSetChanged() {
        // Unlike the library, where the caller must call invalidate() afterwards to redraw, this
        // stub invalidates here, so setData and notifyDataSetChanged redraw by themselves.
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    /** This stand-in handles no touch gestures; the setting is kept. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /** Draws the data in full at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Draws the data in full at once. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /** Draws the data in full at once. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected float textHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Draws the chart into area: the view minus its padding and the legend row.
     */
    protected abstract void drawChart(Canvas canvas, RectF area);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(dp(12f));
            textPaint.setColor(Color.DKGRAY);
            // The message text and its dark gray colour are fixed here; the library has its own
            // default colour and lets both be changed with setNoDataText and setNoDataTextColor.
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        float legendHeight = legendHeight();
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom() - legendHeight);
        drawChart(canvas, area);
        if (legendHeight > 0f) {
            drawLegend(canvas);
        }
        drawDescription(canvas);
    }

    private boolean hasLabeledSets() {
        for (DataSet<?> set : mData.getDataSets()) {
            if (set.getLabel() != null && set.getLabel().length() > 0) {
                return true;
            }
        }
        return false;
    }

    private float legendHeight() {
        if (!legend.isEnabled() || !hasLabeledSets()) {
            return 0f;
        }
        textPaint.setTextSize(dp(legend.getTextSize()));
        return textHeight(textPaint) + dp(8f);
    }

    /** One colour key and label per labelled data set, in a row at the bottom left. */
    private void drawLegend(Canvas canvas) {
        textPaint.setTextSize(dp(legend.getTextSize()));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(legend.getTextColor());
        float baseline = getHeight() - getPaddingBottom() - dp(4f) - textPaint.getFontMetrics().descent;
        float form = dp(8f);
        float x = getPaddingLeft() + dp(8f);
        for (DataSet<?> set : mData.getDataSets()) {
            String label = set.getLabel();
            if (label == null || label.length() == 0) {
                continue;
            }
            paint.setColor(set.getColor(0));
            // Line sets get a short line as their key here; the library's default legend form is a
            // square for every kind of set.
            if (set instanceof LineDataSet) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(set.getFormLineWidth()));
                canvas.drawLine(x, baseline - form / 2f, x + form, baseline - form / 2f, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, baseline - form, x + form, baseline, paint);
            }
            x += form + dp(4f);
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + dp(10f);
        }
    }

    private void drawDescription(Canvas canvas) {
        String text = description.getText();
        if (!description.isEnabled() || text == null || text.length() == 0) {
            return;
        }
        textPaint.setTextSize(dp(description.getTextSize()));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(description.getTextColor());
        canvas.drawText(text, getWidth() - getPaddingRight() - dp(8f),
                getHeight() - getPaddingBottom() - dp(4f) - textPaint.getFontMetrics().descent, textPaint);
    }
}
