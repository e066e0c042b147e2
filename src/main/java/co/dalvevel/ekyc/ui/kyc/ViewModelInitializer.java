/*
 * Builds KycViewModel through Koin when CompleteSejamProfileFragment's lazy delegate first asks
 * for it. The ViewModelStore comes from the supplied provider function, while creation extras and
 * the Koin scope come from the fragment. Only the store decides which instance is shared, so the
 * provider passed in controls the view model's lifetime.
 */
package co.dalvevel.ekyc.ui.kyc;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import org.koin.android.ext.android.AndroidKoinScopeExtKt;
import org.koin.androidx.viewmodel.GetViewModelKt;
import org.koin.core.scope.Scope;

import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class ViewModelInitializer extends Lambda<KycViewModel> implements Function0<KycViewModel> {
    public final Fragment $this_viewModel;
    public final Function0 $storeOwnerProvider;

    public ViewModelInitializer(Fragment fragment, Function0 function0) {
        super(0);
        this.$this_viewModel = fragment;
        this.$storeOwnerProvider = function0;
    }

    @Override
    public final KycViewModel invoke() {
        // The provider's result is cast to ViewModelStoreOwner; any other type fails with
        // ClassCastException.
        ViewModelStore viewModelStore = ((ViewModelStoreOwner) this.$storeOwnerProvider.invoke()).getViewModelStore();
        CreationExtras defaultViewModelCreationExtras = this.$this_viewModel.getDefaultViewModelCreationExtras();
        Intrinsics.checkNotNullExpressionValue(defaultViewModelCreationExtras, "this.defaultViewModelCreationExtras");
        Scope scope = AndroidKoinScopeExtKt.getKoinScope(this.$this_viewModel);
        KClass<KycViewModel> kClassOrCreateKotlinClass = Reflection.getOrCreateKotlinClass(KycViewModel.class);
        Intrinsics.checkNotNullExpressionValue(viewModelStore, "viewModelStore");
        // Null key, qualifier and parameters select the default entry: an instance already in the
        // store is reused, otherwise Koin creates one in the fragment's scope.
        return GetViewModelKt.resolveViewModel(kClassOrCreateKotlinClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
    }
}
