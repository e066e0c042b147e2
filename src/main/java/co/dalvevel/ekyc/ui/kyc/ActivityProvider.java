package co.dalvevel.ekyc.ui.kyc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import tk.Function0;

import uk.Lambda;

/**
 * Supplies the host activity as the ViewModelStoreOwner. requireActivity throws if the fragment is
 * not attached, so this must only be called while attached.
 */
public final class ActivityProvider extends Lambda implements Function0 {
	public final Fragment fragment;

	public ActivityProvider(Fragment fragment) {
		super(0);
		this.fragment = fragment;
	}

	@Override
	public final Object invoke() {
		FragmentActivity activity = fragment.requireActivity();
		return activity;
	}
}
