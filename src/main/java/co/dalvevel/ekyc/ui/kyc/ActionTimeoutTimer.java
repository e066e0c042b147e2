/*
 * Gives the current liveness step a four-second deadline. When it expires, the step fails through
 * completeStep with no event. Its one-second ticks do nothing.
 */
package co.dalvevel.ekyc.ui.kyc;

import android.os.CountDownTimer;

public final class ActionTimeoutTimer extends CountDownTimer {
    public final LivenessFragment fragment;

    public ActionTimeoutTimer(LivenessFragment fragment) {
        super(4000L, 1000L);
        this.fragment = fragment;
    }

    @Override
    public final void onFinish() {
        LivenessFragment fragment = (LivenessFragment) this.fragment;
        // Because the event is null, a timeout never triggers the two extra rotation commands that
        // completeStep adds on a first failure.
        fragment.completeStep(false, null);
    }

    @Override
    public final void onTick(long millisUntilFinished) {

    }
}
