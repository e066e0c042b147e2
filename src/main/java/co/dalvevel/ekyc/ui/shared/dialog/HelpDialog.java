/*
 * Shows the dialog_help layout in a dialog with a transparent background and no title, stretched
 * to screen width and closed by its close button. onCreateDialog builds the window, onCreateView
 * inflates the layout, onViewCreated wires the button, and onStart sizes the window. The button is
 * found through _$_findViewCache, which onDestroyView empties so a new view gets fresh lookups.
 */
package co.dalvevel.ekyc.ui.shared.dialog;

import co.dalvevel.ekyc.R;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import java.util.LinkedHashMap;


import kotlin.jvm.internal.Intrinsics;

public final class HelpDialog extends DialogFragment {
    public static final Companion companion = new Companion();
    /**
     * Maps view ids to views of the current layout; setupCloseButton fills it on demand.
     */
    public LinkedHashMap _$_findViewCache;

    public static final class Companion {
    }

    public HelpDialog() {
        this._$_findViewCache = new LinkedHashMap();
    }

    // Looks the close button up through the view cache and makes it dismiss the dialog.
    public final void setupCloseButton() {
        int btnClose = R.id.btnClose;
        LinkedHashMap viewCache = this._$_findViewCache;
        // The cache is checked first; on a miss the root view from getView is searched, and a
        // found view is stored so the next lookup skips findViewById.
        View btn = (View) viewCache.get(btnClose);
        if (btn==null) {
            View view = getView();
            if (view!=null) {
                btn = view.findViewById(btnClose);
                if (btn!=null) {
                    viewCache.put(btnClose,btn);
                }
            }
        }
        ((MaterialButton) btn).setOnClickListener( v -> dismissOnClick(HelpDialog.this,v));

    }

    public static final void dismissOnClick(HelpDialog helpDialog, View view) {
        // Throws if the dialog is null, before dismiss is reached.
        Intrinsics.checkNotNullParameter(helpDialog, "this$0");
        helpDialog.dismiss();
    }

    @Override // androidx.fragment.app.DialogFragment
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new ThemedDialog(requireActivity(), getTheme());
        Window window = dialog.getWindow();
        if (window != null) {
            // A color value of 0 is fully transparent, so only the layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Asks for the no-title feature, which must be requested before any content is set.
            window.requestFeature(1);
        }
        return dialog;
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View inflate = inflater.inflate(R.layout.dialog_help, container, false);
        return inflate;
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroyView() {
        super.onDestroyView();
        this._$_findViewCache.clear();
    }

    @Override // androidx.fragment.app.DialogFragment, androidx.fragment.app.Fragment
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Full width (-1) and height wrapping the content (-2); done here, once the dialog
                // is started.
                window.setLayout(-1, -2);
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Called here because getView now returns the inflated layout that the button lookup
        // needs.
        setupCloseButton();
    }
}
