/*
 * Adapts KycViewModel.completeProfile to a suspend lambda's Java shape. invoke receives the
 * coroutine scope and continuation and returns what completeProfile returns: its result or the
 * suspension marker.
 */
package co.dalvevel.ekyc.viewmodel;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/** Sends the ID-card serial and captcha of the Sejam profile step, run by IntentHelper.launch. */
public final class CompleteSejamProfileRequest implements Function2<Object, Continuation<? super kotlin.Unit>, Object> {
    private final KycViewModel viewModel;
    private final String serial;
    private final String captcha;

    public CompleteSejamProfileRequest(KycViewModel viewModel, String serial, String captcha, Continuation<?> completion) {
        this.viewModel = viewModel;
        this.serial = serial;
        this.captcha = captcha;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super kotlin.Unit> continuation) {
        // The scope argument is not used; serial and captcha come from the constructor.
        return viewModel.completeProfile(serial, captcha, continuation);
    }
}
