package co.dalvevel.ekyc.ui.kyc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the host activity, so the view model is shared through the activity's store; requires
 * an attached fragment.
 */
public final class ActivityProvider extends Lambda implements Function0 {
    public final Fragment fragment;

    public ActivityProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        FragmentActivity activity = this.fragment.requireActivity();
        return activity;
    }
}
