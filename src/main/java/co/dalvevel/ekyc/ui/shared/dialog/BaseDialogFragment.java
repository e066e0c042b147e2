/*
 * Hosts a caller-chosen layout inside a shared full-screen container and animates it in and out.
 * onCreate sets the no-title style before onCreateDialog builds a transparent, title-less window.
 * onCreateView wraps the subclass layout in dialog_base, and onStart stretches the window so taps
 * around the content reach handleContainerClick. onViewCreated plays a fade-and-grow entrance, and
 * dismiss plays the reverse before DismissCallback removes the fragment. contentView is set in
 * onCreateView and read by both animations, including dismiss on the back-press path.
 */
package co.dalvevel.ekyc.ui.shared.dialog;

import co.dalvevel.ekyc.R;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import kotlin.Unit;

import co.dalvevel.ekyc.extensions.AnimatorEndListener;

import java.util.LinkedHashMap;


import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {

    /**
     * Entrance length in milliseconds; the exit uses the shorter dismissDuration, so the dialog
     * takes 400 ms to appear and 300 ms to leave.
     */
    public final long animationDuration = 400;
    public final long dismissDuration = 300;
    /**
     * Shared by both animations; it pulls back before moving and overshoots before settling, so
     * the 0.7 to 1 scale briefly passes 1.
     */
    public final AnticipateOvershootInterpolator interpolator = new AnticipateOvershootInterpolator();
    public final int layoutRes;
    /**
     * Cleared in onDestroyView through clearCachedViews, which subclasses override to clear their
     * own map.
     */
    public LinkedHashMap cachedViews = new LinkedHashMap();
    public View contentView;

    public BaseDialogFragment(@LayoutRes int layoutRes) {
        super();
        this.layoutRes = layoutRes;
    }

    // Consumes clicks on the content so they don't reach the outer container.
    public static final void ignoreClick(View v) {
    }

    public void clearCachedViews() {
        this.cachedViews.clear();
    }

    /**
     * Throws instead of returning null until onCreateView has set contentView, so dismiss and the
     * entrance animation both need the view to have been inflated.
     */
    public final View getContentView() {
        View view = this.contentView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
        }
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back presses go through the animated dismiss rather than the default immediate cancel.
        Dialog dialog = new Dialog(this.requireActivity(), this.getTheme()) {
            @Override
            public void onBackPressed() {
                BaseDialogFragment.this.dismiss();
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background lets dialog_base draw the whole visible area;
            // requestFeature has to run before the dialog gets any content, which is why it runs
            // here.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateDialog, so getTheme there already returns Dialog_Light.
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Light);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A full-screen window makes the root container cover the screen, so a tap
                // anywhere outside the content lands on the root.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        View root = inflater.inflate(R.layout.dialog_base, container, false);
        int layoutRes = this.layoutRes;
        // Only a ViewGroup root can host the content; otherwise contentView stays unset and later
        // getContentView calls throw.
        if (root instanceof ViewGroup) {
            View contentView = inflater.inflate(layoutRes, (ViewGroup) root, false);
            Intrinsics.checkNotNullExpressionValue(contentView, "inflater.inflate(layout, this, false)");
            this.contentView = contentView;
            ((ViewGroup) root).addView(this.getContentView());
            this.getContentView().setOnClickListener(BaseDialogFragment::ignoreClick);
        }
        root.setOnClickListener((v) -> {
            handleContainerClick(this, v);
        });
        return root;
    }

    /**
     * Outside taps dismiss only while the fragment is cancelable; ConfirmationDialog turns that
     * off, while ErrorDialog leaves the default.
     */
    public static final void handleContainerClick(BaseDialogFragment this$0,
                                                  View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.isCancelable()) {
            this$0.dismiss();
        }
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(getContentView(), View.ALPHA, 0F, 1F);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(getContentView(), View.SCALE_X, 0.7F, 1F);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(getContentView(), View.SCALE_Y, 0.7F, 1F);
        AnimatorSet animateSet = new AnimatorSet();
        animateSet.setDuration(animationDuration);
        animateSet.setInterpolator(interpolator);
        animateSet.playTogether(alpha, scaleX, scaleY);
        animateSet.start();
    }

    @Override
    public final void dismiss() {
        // Mirror of the entrance: fades to 0 and shrinks back to 0.7 over dismissDuration.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(getContentView(), View.ALPHA, 1F, 0F);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(getContentView(), View.SCALE_X, 1F, 0.7F);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(getContentView(), View.SCALE_Y, 1F, 0.7F);
        AnimatorSet animateSet = new AnimatorSet();
        animateSet.setDuration(dismissDuration);
        animateSet.setInterpolator(interpolator);
        animateSet.playTogether(alpha, scaleX, scaleY);
        // This override only starts the animation; the fragment itself is removed by
        // DismissCallback, which is registered through AnimatorEndListener.
        Function1 onEnd = new BaseDialogFragment.DismissCallback();
        Intrinsics.checkNotNullParameter(animateSet, "<this>");
        Intrinsics.checkNotNullParameter(onEnd, "action");
        animateSet.addListener(new AnimatorEndListener(onEnd));
        animateSet.start();
    }

    public void onDestroyView() {
        super.onDestroyView();
        clearCachedViews();
    }

    /**
     * Arity-one function that takes the finished Animator and removes the fragment with
     * dismissAllowingStateLoss, which does not throw if the state was saved while the animation
     * ran.
     */
    final class DismissCallback extends Lambda implements Function1 {

        public final Object invoke(Object it) {
            Intrinsics.checkNotNullParameter((Animator) it, "it");
            BaseDialogFragment.this.dismissAllowingStateLoss();
            return Unit.INSTANCE;
        }

        public DismissCallback() {
            super(1);
        }
    }


}
