/*
 * Calls KycViewModel.inquiry for the process id given at construction, passing the coroutine's
 * continuation. It returns inquiry's result or the suspension marker; the scope argument is not
 * used.
 */
package co.dalvevel.ekyc.viewmodel;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/** Reads the operator's verdict on the process, run by IntentHelper.launch. */
public final class HumanInquiryRequest implements Function2<Object, Continuation<? super kotlin.Unit>, Object> {
    private final String processId;
    private final KycViewModel viewModel;

    public HumanInquiryRequest(String processId, KycViewModel viewModel, Continuation<?> completion) {
        this.processId = processId;
        this.viewModel = viewModel;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super kotlin.Unit> continuation) {
        return viewModel.inquiry(processId, continuation);
    }
}
