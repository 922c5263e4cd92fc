/*
 * STAND-IN for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the
 * app calls; it holds the data the screens give it and draws it plainly.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;

/** A chart: its data, the "no data" text, a description and a legend; subclasses draw the data. */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    /**
     * The description is held but never drawn, and starts empty; MPAndroidChart draws it in a
     * corner, by default as "Description Label".
     */
    private Description description = new Description();
    private final Legend legend = new Legend();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float extraTop;
    protected float extraBottom;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description d) {
        description = d;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Ignored, unlike MPAndroidChart, which keeps at least this margin around the content.
     */
    public void setMinOffset(float offset) {
    }

    /**
     * Only the top and bottom offsets are kept; left and right are dropped, while MPAndroidChart
     * applies all four.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraTop = top;
        extraBottom = bottom;
    }

    public void setExtraTopOffset(float offset) {
        extraTop = offset;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottom = offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = 12f * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(textSize);
        if (mData == null || mData.getEntryCount() == 0) {
            paint.setColor(noDataTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float legendHeight = legend.getEntries().isEmpty() ? 0f : textSize * 1.6f;
        drawData(canvas, extraTop, getHeight() - legendHeight - extraBottom);
        float x = 4f;
        paint.setTextAlign(Paint.Align.LEFT);
        for (LegendEntry e : legend.getEntries()) {
            paint.setColor(e.formColor);
            canvas.drawRect(x, getHeight() - textSize, x + textSize * 0.8f, getHeight() - textSize * 0.2f, paint);
            paint.setColor(Color.DKGRAY);
            String label = e.label == null ? "" : e.label;
            canvas.drawText(label, x + textSize, getHeight() - textSize * 0.2f, paint);
            x += textSize * 1.5f + paint.measureText(label);
        }
    }

    /** Draws the data between the two heights. */
    protected abstract void drawData(Canvas canvas, float top, float bottom);
}
