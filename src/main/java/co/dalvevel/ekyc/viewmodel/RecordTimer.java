/*
 * A 10-second CountDownTimer with one-second ticks. Each tick writes the seconds left into the
 * liveness fragment's timer text. On finish it hides the timer row and calls stopRecording.
 * Nothing runs until start() is called.
 */
package co.dalvevel.ekyc.viewmodel;

import android.os.CountDownTimer;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.dalvevel.ekyc.R;
import co.dalvevel.ekyc.ui.kyc.LivenessFragment;
import util.ViewUtils;

/** The ten seconds the liveness video may last: counts them down on screen, then stops the recording. */
public final class RecordTimer extends CountDownTimer {
    public final LivenessFragment fragment;
    public int remainingSeconds = 10;

    public RecordTimer(LivenessFragment fragment) {
        super(10000L, 1000L);
        this.fragment = fragment;
    }

    @Override
    public final void onFinish() {
        ViewUtils.hide((LinearLayout) fragment.findChildView(R.id.layoutRecordTimer));
        fragment.stopRecording();
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        TextView timerView = (TextView) fragment.findChildView(R.id.tvRecordTimer);
        if (timerView != null) {
            // Shows remainingSeconds, then lowers it: 10, 9, 8 and so on. A tick whose view is
            // missing does not lower the count.
            timerView.setText(String.valueOf(remainingSeconds--));
        }
    }
}
