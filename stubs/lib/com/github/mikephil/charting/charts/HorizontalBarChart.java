/*
 * STAND-IN for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the
 * app calls; it holds the data the screens give it and draws it plainly.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;

/** Bars drawn from the left edge, x index 0 at the bottom. */
public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, float top, float bottom) {
        float max = mData.getYMax();
        for (BarDataSet s : mData.getDataSets()) {
            float slot = (bottom - top) / Math.max(s.getEntryCount(), 1);
            for (int i = 0; i < s.getEntryCount(); i++) {
                Entry e = s.getEntryForIndex(i);
                float cy = bottom - slot * (e.getX() + 0.5f);
                float w = max <= 0 ? 0 : getWidth() * 0.9f * e.getY() / max;
                paint.setColor(s.getColor(i));
                canvas.drawRect(0, cy - slot * mData.getBarWidth() / 2, w, cy + slot * mData.getBarWidth() / 2, paint);
                paint.setColor(s.getValueTextColor(i));
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(String.valueOf((int) e.getY()), w + 4, cy, paint);
            }
        }
    }
}
