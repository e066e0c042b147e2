package co.dalvevel.ekyc.ui.kyc.video;

import androidx.fragment.app.DialogFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Retry action of the review's playback-error dialog (which DialogHelper dismisses): loads the
 * video again.
 */
public final class RetryAction extends Lambda<Unit> implements Function1<DialogFragment, Unit> {
    public final LivenessReviewItemFragment fragment;

    public RetryAction(LivenessReviewItemFragment fragment) {
        // 1 is the arity of this function: it takes the dialog.
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(DialogFragment dialog) {
        // The dialog is already dismissed by DialogHelper; this only reloads the video.
        fragment.loadVideo();
        // Function1 must return a value, so Unit stands for "no result".
        return Unit.INSTANCE;
    }
}
