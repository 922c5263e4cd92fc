/*
 * STAND-IN for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the
 * app calls; it holds the data the screens give it and draws it plainly.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, float top, float bottom) {
        int slots = 0;
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            slots = Math.max(slots, mData.getDataSets().get(i).getEntryCount());
        }
        drawBars(canvas, mData, slots, mData.getYMax(), top, bottom - paint.getTextSize());
    }
}
