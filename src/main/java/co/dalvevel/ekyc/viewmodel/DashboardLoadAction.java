/*
 * When the coroutine runs, calls DashboardViewModel.load with its continuation and returns load's
 * result or the suspension marker; the scope argument is not used.
 */
package co.dalvevel.ekyc.viewmodel;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/** The home's request for the module's switch, run by IntentHelper.launch. */
public final class DashboardLoadAction implements Function2<Object, Continuation<? super kotlin.Unit>, Object> {
    private final DashboardViewModel viewModel;

    public DashboardLoadAction(DashboardViewModel viewModel, Continuation<?> completion) {
        this.viewModel = viewModel;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super kotlin.Unit> continuation) {
        return viewModel.load(continuation);
    }
}
