/*
 * Calls KycViewModel.submitSejamOtp with the code given at construction and the coroutine's
 * continuation. It returns that call's result or the suspension marker; the scope argument is not
 * used.
 */
package co.dalvevel.ekyc.viewmodel;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/** Sends the customer's Sejam code for the Sejam status, run by IntentHelper.launch. */
public final class SubmitOtpRequest implements Function2<Object, Continuation<? super kotlin.Unit>, Object> {
    private final KycViewModel viewModel;
    private final String otpCode;

    public SubmitOtpRequest(KycViewModel viewModel, String otpCode, Continuation<?> completion) {
        this.viewModel = viewModel;
        this.otpCode = otpCode;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super kotlin.Unit> continuation) {
        return viewModel.submitSejamOtp(otpCode, continuation);
    }
}
