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

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

/** Charts with an x axis and left/right y axes. */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean highlightFullBar = true;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    /**
     * Ignored here, unlike MPAndroidChart, which then draws a grey shadow behind each bar.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    public boolean isHighlightFullBarEnabled() {
        return highlightFullBar;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBar = enabled;
    }

    /**
     * Does nothing, since this stub has no zoom or scroll; MPAndroidChart resets its viewport
     * scale.
     */
    public void resetZoom() {
    }

    /** Vertical bars, one slot per x index (0..slots-1). */
    protected void drawBars(Canvas canvas, BarData data, int slots, float max, float top, float bottom) {
        float slot = getWidth() / (float) Math.max(slots, 1);
        for (BarDataSet s : data.getDataSets()) {
            for (int i = 0; i < s.getEntryCount(); i++) {
                Entry e = s.getEntryForIndex(i);
                float h = max <= 0 ? 0 : (bottom - top) * e.getY() / max;
                float cx = slot * (e.getX() + 0.5f);
                paint.setColor(s.getColor(i));
                canvas.drawRect(cx - slot * data.getBarWidth() / 2, bottom - h, cx + slot * data.getBarWidth() / 2, bottom, paint);
                label(canvas, i, cx, bottom);
            }
        }
    }

    /**
     * Joins points with straight segments whatever the data set's mode; MPAndroidChart follows the
     * mode, drawing curves for the bezier modes.
     */
    protected void drawLine(Canvas canvas, LineDataSet s, int slots, float max, float top, float bottom) {
        float slot = getWidth() / (float) Math.max(slots, 1);
        paint.setColor(s.getColor());
        paint.setStrokeWidth(s.getLineWidth());
        float px = 0;
        float py = 0;
        for (int i = 0; i < s.getEntryCount(); i++) {
            Entry e = s.getEntryForIndex(i);
            float x = slot * (e.getX() + 0.5f);
            float y = max <= 0 ? bottom : bottom - (bottom - top) * e.getY() / max;
            if (i > 0) {
                canvas.drawLine(px, py, x, y, paint);
            }
            canvas.drawCircle(x, y, s.getCircleRadius(), paint);
            px = x;
            py = y;
        }
    }

    private void label(Canvas canvas, int i, float cx, float bottom) {
        if (xAxis.getValueFormatter() != null && xAxis.isDrawLabelsEnabled()) {
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(i), cx, bottom + paint.getTextSize(), paint);
        }
    }
}
