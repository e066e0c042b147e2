/*
 * Supplies the fragment's host activity on demand; HumanResultFragment passes it as the
 * store-owner source for its view model, which is thereby kept in the activity's ViewModelStore.
 */
package co.dalvevel.ekyc.ui.kyc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HumanResultActivityProvider extends Lambda<FragmentActivity> implements Function0<FragmentActivity> {
    public final Fragment $this_activityViewModel;

    public HumanResultActivityProvider(Fragment fragment) {
        super(0);
        this.$this_activityViewModel = fragment;
    }

    @Override
    public final FragmentActivity invoke() {
        // requireActivity throws IllegalStateException when the fragment is not attached, so
        // invoke must run only while attached.
        FragmentActivity contextRequireActivity = this.$this_activityViewModel.requireActivity();
        Intrinsics.checkNotNullExpressionValue(contextRequireActivity, "requireActivity()");
        return contextRequireActivity;
    }
}
