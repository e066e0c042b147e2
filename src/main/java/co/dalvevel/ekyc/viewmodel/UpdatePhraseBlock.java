package co.dalvevel.ekyc.viewmodel;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/** Stores the process's new spoken phrase and sends it to the server, run by IntentHelper.launch. */
public final class UpdatePhraseBlock implements Function2<Object, Continuation<? super kotlin.Unit>, Object> {
    private final KycViewModel viewModel;

    public UpdatePhraseBlock(KycViewModel viewModel, Continuation<?> completion) {
        this.viewModel = viewModel;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super kotlin.Unit> continuation) {
        // Takes no data of its own: only the continuation is passed on, and updatePhrase's result
        // is returned unchanged.
        return viewModel.updatePhrase(continuation);
    }
}
