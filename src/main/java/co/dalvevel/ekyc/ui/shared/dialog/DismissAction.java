package co.dalvevel.ekyc.ui.shared.dialog;

import androidx.fragment.app.DialogFragment;

import hk.q;

import tk.l_2;

import uk.m_2;
import uk.n;

/**
 * Default accept action of the error dialog: dismisses the given dialog.
 */
public final class DismissAction extends n implements l_2 {

    /**
     * Stateless, so one shared instance serves every error dialog.
     */
    public static final DismissAction instance = new DismissAction();

    public DismissAction() {
        super(1);
    }

    @Override
    public final Object invoke(Object it) {
        DialogFragment fragment = (DialogFragment) it;
        m_2.f(fragment, "it");
        // dismiss() on a BaseDialogFragment plays the exit animation before the fragment is
        // removed.
        fragment.dismiss();
        return q.a;
    }

}
