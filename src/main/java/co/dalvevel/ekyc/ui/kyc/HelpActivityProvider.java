/*
 * Returns the captured fragment's host activity each time it is invoked, and serves as the
 * view-model owner producer for VideoHelpFragment.
 */
package co.dalvevel.ekyc.ui.kyc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HelpActivityProvider extends Lambda implements Function0 {
    public final Fragment fragment;

    public HelpActivityProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        // requireActivity throws IllegalStateException when the fragment is not attached, so
        // invoke is valid only while attached.
        FragmentActivity requireActivity = this.fragment.requireActivity();
        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity()");
        return requireActivity;
    }
}
