/*
 * Single-button error message on the animated base dialog. onCreate reads the title and
 * description from the arguments, and onViewCreated calls init to show or hide each text and wire
 * the accept button. findCachedView caches looked-up views until onDestroyView clears them.
 * Accepting runs onAcceptListener, which dismisses by default, and onDismiss then runs the
 * optional onDismissCallback.
 */
package co.dalvevel.ekyc.ui.shared.dialog;

import co.dalvevel.ekyc.R;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import kotlin.Unit;

import util.ViewUtils;

import java.util.LinkedHashMap;


import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorDialog extends BaseDialogFragment {

    public String title;
    public String description;
    /**
     * Hides the base map of the same name; clearCachedViews and onDestroyView both clear this one.
     */
    public LinkedHashMap cachedViews;
    /**
     * Runs after the framework has handled the dismissal; null skips it.
     */
    public Function0<Unit> onDismissCallback;
    public Function1<? super DialogFragment, Unit> onAcceptListener;

    public ErrorDialog() {
        super(R.layout.dialog_error);
        // The default makes the button close the dialog; a listener that never dismisses leaves
        // only outside taps and back presses, since this class never calls setCancelable.
        this.onAcceptListener = DismissAction.instance;
        this.cachedViews = new LinkedHashMap();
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
            this.title = it.getString("Title");
            // A missing Description key yields null, which init treats as empty and hides the
            // view.
            this.description = it.getString("Description");
        }

    }

    public final void onDestroyView() {
        super.onDestroyView();
        this.cachedViews.clear();
    }

    public final void onDismiss(@NonNull DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        // Called by the framework when the dialog closes; with the animated base dismiss that
        // happens after the exit animation, so the callback runs last.
        super.onDismiss(dialog);
        Function0<Unit> callback = this.onDismissCallback;
        if (callback != null) {
            callback.invoke();
        }
    }

    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.init();
    }

    // Looks a view up by id and caches it.
    public final View findCachedView(int id) {
        // Checks the cache first, then the fragment root; returns null if there is no view yet or
        // the id is missing, and misses are not cached.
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
        // A null or empty title hides tvTitle; a title of "Error" has length 5, so the view is
        // shown and given that text.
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
    }

    /**
     * Passes the dialog itself, so the default DismissAction can dismiss it; a null listener makes
     * the button inert.
     */
    public static final void onAcceptClick(ErrorDialog this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Function1<? super DialogFragment, Unit> listener = this$0.onAcceptListener;
        if (listener != null) {
            listener.invoke(this$0);
        }
    }

}
