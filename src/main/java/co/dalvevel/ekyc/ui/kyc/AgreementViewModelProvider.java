/*
 * Resolves KycViewModel for a fragment in a store owned by whatever storeOwnerProvider returns.
 * With ActivityProvider that owner is the host activity, so the instance is shared across the
 * activity. Creation extras and the Koin scope still come from the fragment itself. Resolution
 * happens on each invoke, and the surrounding lazy calls it once.
 */
package co.dalvevel.ekyc.ui.kyc;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.reflect.KClass;

import co.dalvevel.ekyc.viewmodel.KycViewModel;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class AgreementViewModelProvider extends Lambda implements Function0 {
	public final Fragment ownerFragment;
	public final Function0 storeOwnerProvider;

	public AgreementViewModelProvider(Fragment ownerFragment, Function0 storeOwnerProvider) {
		super(0);
		this.ownerFragment = ownerFragment;
		this.storeOwnerProvider = storeOwnerProvider;
	}

	@Override
	public final Object invoke() {
		Fragment fragment = ownerFragment;
		// The supplier is called during resolution, not at construction, and its result must be a
		// ViewModelStoreOwner or the cast throws.
		ViewModelStore viewModelStore = ((ViewModelStoreOwner) storeOwnerProvider.invoke()).getViewModelStore();
		CreationExtras defaultViewModelCreationExtras = fragment.getDefaultViewModelCreationExtras();
		org.koin.core.scope.Scope scope = org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(fragment);
		KClass viewModelClass = Reflection.getOrCreateKotlinClass(KycViewModel.class);
		return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(viewModelClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
	}
}
