// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import java.util.List;

/** A ring chart: one wedge a slice, sized by its value, with the slice labels on the wedges. */
public class PieChart extends View {
    private PieData data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private int holeColor = Color.WHITE;
    private final RectF bounds = new RectF();

    public PieChart(Context context) { super(context); labelPaint.setTextAlign(Paint.Align.CENTER); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); labelPaint.setTextAlign(Paint.Align.CENTER); }

    public PieData getData() { return data; }
    public void setData(PieData data) { this.data = data; invalidate(); }
    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }
    public void setEntryLabelTextSize(float size) { labelPaint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity); }
    public void setEntryLabelTypeface(Typeface typeface) { labelPaint.setTypeface(typeface); }
    /**
     * Both setters ignore the typeface, because this stub draws neither centre text nor no-data
     * text.
     */
    public void setCenterTextTypeface(Typeface typeface) { }
    public void setNoDataTextTypeface(Typeface typeface) { }
    public void setHoleColor(int color) { holeColor = color; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        // With no data the view stays blank, unlike MPAndroidChart, which shows its no-data text;
        // the slice values and legend it draws by default never appear here.
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0;
        for (PieEntry e : entries) total += e.getValue();
        if (total <= 0) return;
        float size = Math.min(getWidth(), getHeight()) * 0.9f, cx = getWidth() / 2f, cy = getHeight() / 2f;
        bounds.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        float start = -90;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / total * 360f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(bounds, start, sweep, true, paint);
            double mid = Math.toRadians(start + sweep / 2);
            String label = entries.get(i).getLabel();
            if (label != null && !label.isEmpty())
                canvas.drawText(label, cx + (float) Math.cos(mid) * size * 0.37f, cy + (float) Math.sin(mid) * size * 0.37f, labelPaint);
            start += sweep;
        }
        if (holeColor != Color.TRANSPARENT) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, size * 0.25f, paint);
        }
    }
}
