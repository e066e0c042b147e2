package co.dalvevel.ekyc.ui.kyc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the fragment's activity as the view model store owner; requireActivity throws if the
 * fragment is not attached, so it must only run after attachment.
 */
public final class ActivityProvider extends Lambda implements Function0<FragmentActivity> {
    public final Fragment $this_activityViewModel;

    public ActivityProvider(Fragment fragment) {
        super(0);
        this.$this_activityViewModel = fragment;
    }

    @Override
    public final FragmentActivity invoke() {
        FragmentActivity contextRequireActivity = this.$this_activityViewModel.requireActivity();
        Intrinsics.checkNotNullExpressionValue(contextRequireActivity, "requireActivity()");
        return contextRequireActivity;
    }
}
