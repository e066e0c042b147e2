// Stand-in for com.timqi.sectorprogressview:library (not served): a circle whose filled sector shows
// the percent (0..100), with only the members the app calls.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SectorProgressView extends View {
    private final Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fore = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private float percent;

    public SectorProgressView(Context context) { this(context, null); }

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        back.setColor(0x33607D8B);
        fore.setColor(0xFF607D8B);
    }

    public float getPercent() { return percent; }

    public void setPercent(float percent) {
        this.percent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        box.set(0f, 0f, getWidth(), getHeight());
        canvas.drawOval(box, back);
        canvas.drawArc(box, -90f, percent * 3.6f, true, fore);
    }
}
