/*
 * STAND-IN for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the
 * app calls; it holds the data the screens give it and draws it plainly.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineDataSet;

/** Bars with lines drawn over them, on one scale. */
public class CombinedChart extends BarLineChartBase<CombinedData> {

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, float top, float bottom) {
        float max = mData.getYMax();
        int slots = 0;
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            slots = Math.max(slots, mData.getDataSets().get(i).getEntryCount());
        }
        bottom -= paint.getTextSize();
        if (mData.getBarData() != null) {
            drawBars(canvas, mData.getBarData(), slots, max, top, bottom);
        }
        if (mData.getLineData() != null) {
            for (LineDataSet s : mData.getLineData().getDataSets()) {
                drawLine(canvas, s, slots, max, top, bottom);
            }
        }
    }
}
