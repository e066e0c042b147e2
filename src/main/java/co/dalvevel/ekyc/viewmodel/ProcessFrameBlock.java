/*
 * Holds a bitmap until the coroutine runs, then passes it with the continuation to
 * KycViewModel.saveFrame. It returns saveFrame's result or the suspension marker, ignoring the
 * scope argument.
 */
package co.dalvevel.ekyc.viewmodel;

import android.graphics.Bitmap;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/** Keeps the frame the liveness camera took as the process's portrait, run by IntentHelper.launch. */
public final class ProcessFrameBlock implements Function2<Object, Continuation<? super kotlin.Unit>, Object> {
    private final KycViewModel viewModel;
    private final Bitmap bitmap;

    public ProcessFrameBlock(KycViewModel viewModel, Bitmap bitmap, Continuation<?> completion) {
        this.viewModel = viewModel;
        this.bitmap = bitmap;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super kotlin.Unit> continuation) {
        return viewModel.saveFrame(bitmap, continuation);
    }
}
