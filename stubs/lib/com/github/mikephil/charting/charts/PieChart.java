/*
 * STAND-IN for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the
 * app calls; it holds the data the screens give it and draws it plainly.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends Chart<PieData> {

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Solid wedges with only entry labels; MPAndroidChart by default cuts a hole in the centre and
     * also draws each value.
     */
    @Override
    protected void drawData(Canvas canvas, float top, float bottom) {
        PieDataSet s = mData.getDataSets().get(0);
        float total = 0f;
        for (PieEntry e : s.getValues()) {
            total += e.getValue();
        }
        float r = Math.min(getWidth(), bottom - top) / 2f;
        RectF oval = new RectF(getWidth() / 2f - r, top, getWidth() / 2f + r, top + 2 * r);
        float start = -90f;
        for (int i = 0; i < s.getEntryCount(); i++) {
            PieEntry e = s.getEntryForIndex(i);
            float sweep = total <= 0 ? 0 : 360f * e.getValue() / total;
            paint.setColor(s.getColor(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            double mid = Math.toRadians(start + sweep / 2);
            paint.setColor(s.getValueTextColor(i));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(e.getLabel() == null ? "" : e.getLabel(), (float) (oval.centerX() + r * 0.6 * Math.cos(mid)),
                    (float) (oval.centerY() + r * 0.6 * Math.sin(mid)), paint);
            start += sweep;
        }
    }
}
