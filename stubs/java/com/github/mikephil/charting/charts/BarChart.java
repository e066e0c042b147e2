// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** Draws each entry as a bar from the bottom of the content up to its value. */
public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override protected void computeRanges() {
        super.computeRanges();
        float half = data.getBarWidth() / 2;
        minX -= half; maxX += half;
        minY = Math.min(minY, 0);
    }

    @Override protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2;
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getSets()) {
            paint.setColor(set.getColor());
            for (BarEntry e : set.getEntries())
                canvas.drawRect(px(e.getX() - half), py(e.getY()), px(e.getX() + half), py(0), paint);
        }
    }
}
