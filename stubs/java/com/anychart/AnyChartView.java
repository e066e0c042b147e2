// Stand-in for AnyChart-Android (com.anychart:AnyChart-Android), which the registry does not serve:
// only the members the app calls. The view draws the tree map itself (slice and dice) instead of
// running the JavaScript library in a WebView.
package com.anychart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import com.anychart.chart.common.dataentry.DataEntry;
import com.anychart.charts.TreeMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays the nodes out by size: each level splits its box among its children in proportion to their
 * "size" (a leaf without one counts 1), across at even depths and down at odd ones. Leaves are
 * filled with the colour scale's colour for their "value" and labelled with their "name"; parents
 * get their name on top.
 */
public class AnyChartView extends View {
    private TreeMap chart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnyChartView(Context context) { super(context); }
    public AnyChartView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void addFont(String name, String url) {}

    public void setChart(TreeMap chart) {
        this.chart = chart;
        chart.setOnChange(this::invalidate);
        invalidate();
    }

    private static double number(Object value) { return value instanceof Number ? ((Number) value).doubleValue() : 0; }

    private double weight(DataEntry node, Map<String, List<DataEntry>> children) {
        List<DataEntry> kids = children.get(String.valueOf(node.getValue("id")));
        if (kids == null || kids.isEmpty()) {
            double size = Math.abs(number(node.getValue("size")));
            return size > 0 ? size : 1;
        }
        double sum = 0;
        for (DataEntry kid : kids) sum += weight(kid, children);
        return sum;
    }

    private void draw(Canvas canvas, DataEntry node, RectF box, int depth, Map<String, List<DataEntry>> children) {
        float density = getResources().getDisplayMetrics().density;
        List<DataEntry> kids = children.get(String.valueOf(node.getValue("id")));
        String name = String.valueOf(node.getValue("name"));
        paint.setTextSize((float) chart.labels().getFontSize() * density);
        if (kids == null || kids.isEmpty()) {
            String color = chart.colorScale().colorOf(number(node.getValue("value")));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color != null ? Color.parseColor(color) : Color.GRAY);
            canvas.drawRect(box, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(box, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor(chart.labels().getFontColor()));
            // The label is always the name, whatever labels().format says, while AnyChart builds
            // the label from the format.
            if (box.width() > paint.measureText(name) && box.height() > paint.getTextSize())
                canvas.drawText(name, box.left + 2 * density, box.top + paint.getTextSize(), paint);
            return;
        }
        RectF inner = new RectF(box);
        if (depth > 0) {
            // Headers always get black with white text here, and the headers() settings, which
            // AnyChart applies, are never read.
            paint.setColor(Color.BLACK);
            canvas.drawRect(box.left, box.top, box.right, box.top + paint.getTextSize() + 2 * density, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(name, box.left + 2 * density, box.top + paint.getTextSize(), paint);
            inner.top += paint.getTextSize() + 2 * density;
        }
        double total = weight(node, children), offset = 0;
        for (DataEntry kid : kids) {
            double share = weight(kid, children) / total;
            RectF part = depth % 2 == 0
                ? new RectF(inner.left + (float) (offset * inner.width()), inner.top, inner.left + (float) ((offset + share) * inner.width()), inner.bottom)
                : new RectF(inner.left, inner.top + (float) (offset * inner.height()), inner.right, inner.top + (float) ((offset + share) * inner.height()));
            draw(canvas, kid, part, depth + 1, children);
            offset += share;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (chart == null || chart.getData().isEmpty()) return;
        Map<String, List<DataEntry>> children = new HashMap<>();
        DataEntry root = null;
        for (DataEntry entry : chart.getData()) {
            Object parent = entry.getValue("parent");
            if (parent == null) { if (root == null) root = entry; continue; }
            children.computeIfAbsent(String.valueOf(parent), k -> new ArrayList<>()).add(entry);
        }
        if (root != null) draw(canvas, root, new RectF(0, 0, getWidth(), getHeight()), 0, children);
    }
}
