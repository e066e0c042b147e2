/*
 * A plain Dialog built from a fragment activity and a theme; HelpDialog creates it.
 */
package co.dalvevel.ekyc.ui.shared.dialog;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

public final class ThemedDialog extends Dialog {
    public ThemedDialog(FragmentActivity fragmentActivity, int theme) {
        super(fragmentActivity, theme);
    }
}
