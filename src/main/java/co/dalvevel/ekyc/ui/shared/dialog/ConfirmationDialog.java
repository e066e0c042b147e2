/*
 * Yes/no confirmation built on the animated base dialog. onCreate copies the title and description
 * from the arguments, and onViewCreated calls init once the view exists. init fills the views
 * through the findCachedView cache, using button labels from the arguments or the yes/no strings.
 * Back-key releases are swallowed and outside taps are disabled, so the dialog closes only when an
 * accept or reject listener dismisses it; each listener receives the dialog itself.
 */
package co.dalvevel.ekyc.ui.shared.dialog;

import co.dalvevel.ekyc.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import kotlin.Unit;

import util.ViewUtils;

import java.util.LinkedHashMap;


import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class ConfirmationDialog extends BaseDialogFragment {

    public String title;
    public String description;
    /**
     * Hides the base class map of the same name; the clearCachedViews override and onDestroyView
     * both clear this one.
     */
    public LinkedHashMap cachedViews;
    /**
     * When null the button does nothing and the dialog stays open.
     */
    public Function1<? super DialogFragment, Unit> onAcceptListener;
    public Function1<? super DialogFragment, Unit> onRejectListener;

    public ConfirmationDialog() {
        super(R.layout.dialog_confirmation);
        cachedViews = new LinkedHashMap();
    }

    @Override
    public final void clearCachedViews() {
        this.cachedViews.clear();
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            Bundle it = arguments;
            // A missing key gives null, so arguments without Title overwrite a title that was
            // assigned directly before onCreate.
            this.title = it.getString("Title");
            this.description = it.getString("Description");
        }
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The key listener runs before the dialog's own back handling, so the consumed release
        // never reaches the onBackPressed override from the base class.
        dialog.setOnKeyListener(ConfirmationDialog::isBackKey);
        return dialog;
    }

    // Consumes the release of the back key so the dialog is not closed by it.
    public static final boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent
            event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this.cachedViews.clear();
    }

    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.init();
    }

    // Looks a view up by id and caches it.
    public final View findCachedView(int id) {
        // A hit returns the cached view and a miss searches the fragment root. Returns null before
        // the view exists or when the id is absent; only found views are cached, so a miss is
        // retried on the next call.
        View view = (View) this.cachedViews.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            if (view != null) {
                View it = view;
                this.cachedViews.put(id, it);
            } else {
                view = null;
            }
        }

        return view;
    }

    public final void init() {
        CharSequence text;
        boolean isEmpty;
        // Makes handleContainerClick ignore outside taps, so together with the key listener the
        // button listeners are the only way to close.
        this.setCancelable(false);
        MaterialButton acceptButton = (MaterialButton) this.findCachedView(R.id.btnAccept);
        Bundle arguments = this.getArguments();
        String acceptTitle;
        // A null Bundle or a missing AcceptTitle falls back to the yes string; the reject label
        // below works the same way with RejectTitle and the no string.
        if (arguments == null || (acceptTitle = arguments.getString("AcceptTitle")) == null) {
            acceptTitle = this.getString(R.string.yes);
        }
        acceptButton.setText(acceptTitle);

        MaterialButton cancelButton = (MaterialButton) this.findCachedView(R.id.btnCancel);
        Bundle cancelArguments = this.getArguments();
        String rejectTitle;
        if (cancelArguments == null || (rejectTitle = cancelArguments.getString("RejectTitle")) == null) {
            rejectTitle = this.getString(R.string.no);
        }
        cancelButton.setText(rejectTitle);

        // Null and empty titles both hide the view: a title of "" has length 0, so tvTitle is
        // hidden; any other text is shown.
        if (this.title != null) {
            text = this.title;
            isEmpty = text.length() == 0;
        } else {
            isEmpty = true;
        }

        if (isEmpty) {
            MaterialTextView titleView = (MaterialTextView) this.findCachedView(R.id.tvTitle);
            Intrinsics.checkNotNullExpressionValue(titleView, "tvTitle");
            ViewUtils.hide(titleView);
        } else {
            MaterialTextView titleView = (MaterialTextView) this.findCachedView(R.id.tvTitle);
            Intrinsics.checkNotNullExpressionValue(titleView, "tvTitle");
            ViewUtils.show(titleView);
            ((MaterialTextView) this.findCachedView(R.id.tvTitle)).setText(this.title);
        }

        // The description follows the same null-or-empty rule.
        text = this.description;
        if (text != null) {
            isEmpty = text.length() == 0;
        } else {
            isEmpty = true;
        }

        if (isEmpty) {
            MaterialTextView descriptionView = (MaterialTextView) this.findCachedView(R.id.tvDescription);
            Intrinsics.checkNotNullExpressionValue(descriptionView, "tvDescription");
            ViewUtils.hide(descriptionView);
        } else {
            MaterialTextView it = (MaterialTextView) this.findCachedView(R.id.tvDescription);
            Intrinsics.checkNotNullExpressionValue(it, "tvDescription");
            ViewUtils.show(it);
            ((MaterialTextView) this.findCachedView(R.id.tvDescription)).setText(this.description);
        }

        ((MaterialButton) this.findCachedView(R.id.btnAccept)).setOnClickListener((v) -> {
            onAcceptClick(this, v);
        });
        ((MaterialButton) this.findCachedView(R.id.btnCancel)).setOnClickListener((v) -> {
            onRejectClick(this, v);
        });
    }

    public static final void onAcceptClick(ConfirmationDialog this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Function1<? super DialogFragment, Unit> listener = this$0.onAcceptListener;
        if (listener != null) {
            listener.invoke(this$0);
        }
    }

    public static final void onRejectClick(ConfirmationDialog this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Function1<? super DialogFragment, Unit> listener = this$0.onRejectListener;
        if (listener != null) {
            listener.invoke(this$0);
        }
    }

}
