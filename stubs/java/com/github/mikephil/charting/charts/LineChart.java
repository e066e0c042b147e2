// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** Draws each set as a line (straight or stepped), filled below when asked. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * No circles are drawn at the points here, while MPAndroidChart draws them on a line data set
     * by default.
     */
    @Override protected void drawData(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        for (LineDataSet set : data.getSets()) {
            if (set.getEntries().isEmpty()) continue;
            Path path = new Path();
            Entry first = set.getEntries().get(0), previous = null;
            for (Entry e : set.getEntries()) {
                if (previous == null) path.moveTo(px(e.getX()), py(e.getY()));
                else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                    path.lineTo(px(e.getX()), py(previous.getY()));
                    path.lineTo(px(e.getX()), py(e.getY()));
                } else path.lineTo(px(e.getX()), py(e.getY()));
                previous = e;
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(px(previous.getX()), bottom);
                fill.lineTo(px(first.getX()), bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor((set.getFillColor() & 0x00FFFFFF) | 0x55000000);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
