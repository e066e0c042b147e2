/*
 * Drives the countdown before each challenge command and then reveals the command. Each tick
 * writes a shrinking number into the timer view. onFinish shows an animated arrow for rotation
 * commands and the command's text, and may request a capture. It then turns face processing on,
 * gives the overlay the camera container's size, and starts the fragment's action timer, which the
 * step must beat.
 */
package co.dalvevel.ekyc.ui.kyc;

import android.os.CountDownTimer;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentContainerView;

import co.dalvevel.ekyc.R;
import co.dalvevel.ekyc.ui.kyc.camera.CameraFragment;

import com.bumptech.glide.Glide;

import co.dalvevel.ekyc.liveness.OverlayState;
import util.ViewUtils;

public final class RecordingCountdownTimer extends CountDownTimer {
    public final LivenessFragment fragment;
    /**
     * The number shown on the next tick. It starts at 3 because LivenessFragment sets the interval
     * to a third of the duration.
     */
    public int remainingTicks;

    public RecordingCountdownTimer(long millisInFuture, LivenessFragment fragment, long interval) {
        super(millisInFuture, interval);
        this.fragment = fragment;
        this.remainingTicks = 3;
    }

    @Override
    public final void onFinish() {
        this.fragment.hideDirectionArrows();

        int viewId;
        AppCompatImageView arrowView;
        int arrowRes;
        // Ordinals 3 to 6 are the up, down, left and right rotation commands.
        switch (this.fragment.getChallengeState().getCurrentCommand().type.ordinal()) {
            case 3:
                viewId = R.id.ivDirectionTop;
                arrowView = (AppCompatImageView) this.fragment.findChildView(viewId);
                break;
            case 4:
                viewId = R.id.ivDirectionBottom;
                arrowView = (AppCompatImageView) this.fragment.findChildView(viewId);
                break;
            case 5:
                viewId = R.id.ivDirectionLeft;
                arrowView = (AppCompatImageView) this.fragment.findChildView(viewId);
                break;
            case 6:
                viewId = R.id.ivDirectionRight;
                arrowView = (AppCompatImageView) this.fragment.findChildView(viewId);
                break;
            default:
                arrowView = null;
        }

        // Other commands get no arrow and rely on the message text alone.
        if (arrowView != null) {
            Integer arrowGif;
            switch (this.fragment.getChallengeState().getCurrentCommand().type.ordinal()) {
                case 3:
                    arrowRes = R.drawable.gif_arrow_up;
                    arrowGif = arrowRes;
                    break;
                case 4:
                    arrowRes = R.drawable.gif_arrow_down;
                    arrowGif = arrowRes;
                    break;
                case 5:
                    arrowRes = R.drawable.gif_arrow_left;
                    arrowGif = arrowRes;
                    break;
                case 6:
                    arrowRes = R.drawable.gif_arrow_right;
                    arrowGif = arrowRes;
                    break;
                default:
                    arrowGif = null;
            }

            if (arrowGif != null) {
                // Glide loads the gif drawable into the arrow view so that it animates.
                Glide.with(this.fragment).load(arrowGif).into(arrowView);
                arrowView.setVisibility(0);
            }
        }

        ViewUtils.hide(this.fragment.findChildView(R.id.ivAction));
        ViewUtils.hide(this.fragment.findChildView(R.id.tvTimer));
        ViewUtils.show(this.fragment.findChildView(R.id.tvMessage));
        // This flag is shared with onFaceExpressionEvent, so whichever path fires first makes the
        // only capture request of the session.
        if (!this.fragment.expressionDetected) {
            if (this.fragment.getChallengeState().shouldCapture()) {
                this.fragment.expressionDetected = true;
                CameraFragment cameraFragment = this.fragment.controller;

                cameraFragment.capturePending = true;
            }
        }

        ((AppCompatTextView) this.fragment.findChildView(R.id.tvMessage)).setText(this.fragment.getChallengeState().getCurrentCommand().type.textRes);
        // Face processing starts only now, so frames seen during the countdown never count toward
        // the command.
        this.fragment.getFaceProcessor().enabled = true;
        OverlayState overlay = this.fragment.getOverlayState();
        int cameraContainer = R.id.cameraContainer;
        // Height is passed first, then width, which is the order setSize takes here.
        overlay.setSize(((FragmentContainerView) this.fragment.findChildView(cameraContainer)).getHeight(),
                ((FragmentContainerView) this.fragment.findChildView(cameraContainer)).getWidth());

        // The user now has four seconds. If no matching event reaches completeStep first,
        // ActionTimeoutTimer fails the step.
        fragment.actionTimer.start();
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        AppCompatTextView timerView = (AppCompatTextView) this.fragment.findChildView(R.id.tvTimer);
        // Post-decrement shows the current value and then lowers it. CountDownTimer fires its
        // first tick at once, so a 3000 ms run with 1000 ms ticks usually shows 3, 2, 1.
        int tick = remainingTicks--;
        timerView.setText((CharSequence) String.valueOf(tick));
    }

}
