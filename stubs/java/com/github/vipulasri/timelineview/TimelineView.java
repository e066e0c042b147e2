// Stand-in for com.github.vipulasri:timelineview (not served): a timeline column with a marker and
// the line above and below it, with only the members the app calls.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    public static final int NORMAL = 0, START = 1, END = 2, ONLYONE = 3;

    private final Paint startPaint = new Paint(), endPaint = new Paint();
    private Drawable marker;
    private boolean markerInCenter = true;
    private int lineType = NORMAL;

    public TimelineView(Context context) { this(context, null); }

    /**
     * The timeline attributes in attrs, such as marker, sizes and line colours, are not read here,
     * unlike the library, which takes them from XML; only the View's own attributes apply.
     */
    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startPaint.setColor(0xFF9E9E9E);
        endPaint.setColor(0xFF9E9E9E);
        float width = 2 * getResources().getDisplayMetrics().density;
        startPaint.setStrokeWidth(width);
        endPaint.setStrokeWidth(width);
    }

    /** The line type of the row at position in a list of totalSize rows. */
    public static int getTimeLineViewType(int position, int totalSize) {
        if (totalSize == 1) return ONLYONE;
        if (position == 0) return START;
        if (position == totalSize - 1) return END;
        return NORMAL;
    }

    public void initLine(int viewType) {
        lineType = viewType;
        invalidate();
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    public void setMarkerInCenter(boolean inCenter) {
        markerInCenter = inCenter;
        invalidate();
    }

    public void setStartLineColor(int color, int viewType) {
        startPaint.setColor(color);
        initLine(viewType);
    }

    public void setEndLineColor(int color, int viewType) {
        endPaint.setColor(color);
        initLine(viewType);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        int size = Math.min(getWidth(), (int) (24 * getResources().getDisplayMetrics().density));
        float centerY = markerInCenter ? getHeight() / 2f : size / 2f;
        if (lineType == NORMAL || lineType == END) canvas.drawLine(x, 0, x, centerY - size / 2f, startPaint);
        if (lineType == NORMAL || lineType == START) canvas.drawLine(x, centerY + size / 2f, x, getHeight(), endPaint);
        if (marker != null) {
            marker.setBounds((int) (x - size / 2f), (int) (centerY - size / 2f), (int) (x + size / 2f), (int) (centerY + size / 2f));
            marker.draw(canvas);
        } else {
            canvas.drawCircle(x, centerY, size / 2f, endPaint);
        }
    }
}
