// Stand-in for com.warkiz.tickseekbar:tickseekbar (not served): what onSeeking reports.
package com.warkiz.tickseekbar;

public class SeekParams {
    public final TickSeekBar seekBar;
    public final int progress;
    public final float progressFloat;
    public final boolean fromUser;

    public SeekParams(TickSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.progressFloat = progressFloat;
        this.fromUser = fromUser;
    }
}
