/*
 * Returns the given fragment's host activity when invoked. LivenessViewModelResolver uses it as
 * the ViewModelStore owner; requireActivity throws IllegalStateException if the fragment is
 * detached at that moment.
 */
package co.dalvevel.ekyc.ui.kyc.video;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LivenessActivityResolver extends Lambda<FragmentActivity> implements Function0<FragmentActivity> {
    public final Fragment fragment;

    public LivenessActivityResolver(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final FragmentActivity invoke() {
        FragmentActivity requireActivity = this.fragment.requireActivity();
        return requireActivity;
    }
}
