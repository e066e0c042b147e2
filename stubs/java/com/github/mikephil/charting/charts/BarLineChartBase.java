// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();

    public BarLineChartBase(Context context) { super(context); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setScaleEnabled(boolean enabled) {}
    public void setPinchZoom(boolean enabled) {}
    public void setDragEnabled(boolean enabled) {}
    public void setBorderWidth(float width) {}

    @Override protected void computeRanges() {
        super.computeRanges();
        // A y-axis minimum only lowers the range here, while MPAndroidChart uses it as the exact
        // bottom of the axis even when data falls below it.
        if (axisLeft.getAxisMinimum() != null) minY = Math.min(minY, axisLeft.getAxisMinimum());
    }

    @Override protected void drawYLabels(Canvas canvas) {
        if (!axisLeft.isEnabled()) return;
        int count = Math.max(2, axisLeft.getLabelCount());
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < count; i++) {
            float y = minY + (maxY - minY) * i / (count - 1);
            label(canvas, axisLeft, axisLeft.format(y), left - 4, py(y));
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
