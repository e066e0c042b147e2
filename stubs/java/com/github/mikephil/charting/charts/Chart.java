// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import java.util.List;

/**
 * A chart view: it maps the entries of its data onto its bounds, lets subclasses draw them, draws
 * the axis labels, and on touch selects the entry nearest the finger and shows the marker there.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final XAxis xAxis = new XAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private Typeface noDataTypeface;
    private boolean touchEnabled = true, drawMarkers = true;
    private MarkerView marker;
    private OnChartValueSelectedListener listener;
    private Highlight highlight;
    private Entry highlighted;
    protected float extraBottom, extraLeft;
    protected float minX, maxX, minY, maxY, left, top, right, bottom;

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public T getData() { return data; }
    public void setData(T data) { this.data = data; highlight = null; invalidate(); }
    public void clear() { data = null; highlight = null; invalidate(); }
    public void notifyDataSetChanged() { invalidate(); }
    public XAxis getXAxis() { return xAxis; }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public void setNoDataText(String text) { noDataText = text; }
    public void setNoDataTextColor(int color) { noDataTextColor = color; }
    public void setNoDataTextTypeface(Typeface typeface) { noDataTypeface = typeface; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDrawMarkers(boolean enabled) { drawMarkers = enabled; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public void setExtraBottomOffset(float offset) { extraBottom = offset * getResources().getDisplayMetrics().density; }
    public void setExtraLeftOffset(float offset) { extraLeft = offset * getResources().getDisplayMetrics().density; }

    protected boolean isEmpty() {
        if (data == null) return true;
        for (DataSet<?> set : data.getSets()) if (!set.getEntries().isEmpty()) return false;
        return true;
    }

    /** Sets the ranges of x and y from the entries. */
    protected void computeRanges() {
        minX = minY = Float.MAX_VALUE; maxX = maxY = -Float.MAX_VALUE;
        for (DataSet<?> set : data.getSets()) for (Entry e : set.getEntries()) {
            minX = Math.min(minX, e.getX()); maxX = Math.max(maxX, e.getX());
            minY = Math.min(minY, e.getY()); maxY = Math.max(maxY, e.getY());
        }
        if (xAxis.getAxisMinimum() != null) minX = xAxis.getAxisMinimum();
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;
    }

    protected float px(float x) { return left + (x - minX) / (maxX - minX) * (right - left); }
    protected float py(float y) { return bottom - (y - minY) / (maxY - minY) * (bottom - top); }

    protected abstract void drawData(Canvas canvas);

    /** Draws the y labels left of the content. */
    protected abstract void drawYLabels(Canvas canvas);

    protected void label(Canvas canvas, com.github.mikephil.charting.components.AxisBase axis, String text, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(axis.getTextSize() * getResources().getDisplayMetrics().density);
        paint.setTypeface(axis.getTypeface());
        canvas.drawText(text, x, y, paint);
    }

    /**
     * The legend and description are kept but never drawn here, while MPAndroidChart draws both by
     * default.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        if (isEmpty()) {
            paint.setColor(noDataTextColor);
            paint.setTypeface(noDataTypeface);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        computeRanges();
        left = extraLeft + 48 * density; top = 8 * density; right = getWidth() - 8 * density;
        bottom = getHeight() - extraBottom - (xAxis.isEnabled() ? (xAxis.getTextSize() + 8) * density : 8 * density);
        drawData(canvas);
        if (xAxis.isEnabled()) {
            // Labels are spaced evenly from minX to maxX and always sit at the bottom, ignoring
            // the force flag, granularity and position, while MPAndroidChart picks rounded steps
            // unless forced and places them by position.
            int count = Math.max(1, xAxis.getLabelCount());
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < count; i++) {
                float x = count == 1 ? minX : minX + (maxX - minX) * i / (count - 1);
                label(canvas, xAxis, xAxis.format(x), px(x), getHeight() - extraBottom - 4 * density);
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }
        drawYLabels(canvas);
        if (highlight != null && highlighted != null) {
            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(density);
            // Only a vertical line marks the highlight, where MPAndroidChart's line chart draws
            // both horizontal and vertical lines and its bar chart shades the bar.
            canvas.drawLine(px(highlighted.getX()), top, px(highlighted.getX()), bottom, paint);
            if (marker != null && drawMarkers) {
                MPPointF offset = marker.getOffset();
                canvas.save();
                canvas.translate(px(highlighted.getX()) + offset.x, py(highlighted.getY()) + offset.y);
                marker.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Every touch action, moves and lifts included, selects the entry nearest the finger along x,
     * and no selection is ever cleared, while MPAndroidChart highlights on a tap.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || isEmpty() || right <= left) return false;
        Entry nearest = null; int nearestSet = 0; float best = Float.MAX_VALUE;
        List<? extends DataSet<?>> sets = data.getSets();
        for (int i = 0; i < sets.size(); i++) for (Entry e : sets.get(i).getEntries()) {
            float d = Math.abs(px(e.getX()) - event.getX());
            if (d < best) { best = d; nearest = e; nearestSet = i; }
        }
        if (nearest == null) return false;
        highlighted = nearest;
        highlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
        if (marker != null && drawMarkers) marker.refreshContent(nearest, highlight);
        if (listener != null) listener.onValueSelected(nearest, highlight);
        invalidate();
        return true;
    }
}
