// Stand-in for com.warkiz.tickseekbar:tickseekbar (not served): a seek bar over a float range
// (0..max), with only the members the app calls; it wraps the platform SeekBar.
package com.warkiz.tickseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public class TickSeekBar extends FrameLayout {
    private static final int STEPS = 1000;
    private final SeekBar bar;
    private float max = 100f;
    private OnSeekChangeListener listener;

    public TickSeekBar(Context context) { this(context, null); }

    /**
     * Unlike the library, which reads its own XML attributes such as max and progress, this stub
     * ignores them, so max always starts at 100.
     */
    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new SeekBar(context);
        bar.setMax(STEPS);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) listener.onSeeking(new SeekParams(TickSeekBar.this, getProgress(), getProgressFloat(), fromUser));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(TickSeekBar.this);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(TickSeekBar.this);
            }
        });
    }

    public float getMax() { return max; }

    public void setMax(float max) { this.max = max; }

    public float getProgressFloat() { return bar.getProgress() * max / STEPS; }

    public int getProgress() { return Math.round(getProgressFloat()); }

    public void setProgress(float progress) { bar.setProgress(Math.round(progress / max * STEPS)); }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) { this.listener = listener; }
}
