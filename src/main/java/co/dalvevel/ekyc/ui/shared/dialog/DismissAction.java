/*
 * Reusable function object for dialog listeners. invoke casts its argument to DialogFragment, so
 * any other type throws ClassCastException, and then calls dismiss, which runs the animated exit
 * for BaseDialogFragment subclasses.
 */
package co.dalvevel.ekyc.ui.shared.dialog;

import androidx.fragment.app.DialogFragment;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Default accept action of the error dialog: dismisses the given dialog.
 */
public final class DismissAction extends Lambda implements Function1 {

    public static final DismissAction instance = new DismissAction();

    public DismissAction() {
        super(1);
    }

    @Override
    public final Object invoke(Object it) {
        DialogFragment fragment = (DialogFragment) it;
        Intrinsics.checkNotNullParameter(fragment, "it");
        fragment.dismiss();
        return Unit.INSTANCE;
    }

}
