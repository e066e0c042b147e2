/*
 * Builds KycViewModel through Koin when the lazy delegate first asks for it. The ViewModelStore
 * comes from the supplied provider function, while creation extras and the Koin scope come from
 * the fragment. Which store the provider returns decides the instance's scope: with
 * HumanResultActivityProvider it is the activity's store, so fragments of that activity share one
 * instance.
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

public final class HumanResultViewModelInitializer extends Lambda<KycViewModel> implements Function0<KycViewModel> {
    public final Fragment $this_viewModel;
    /**
     * Must return a ViewModelStoreOwner when invoked; any other result fails the cast with
     * ClassCastException.
     */
    public final Function0 $storeOwnerProvider;

    public HumanResultViewModelInitializer(Fragment fragment, Function0 function0) {
        super(0);
        this.$this_viewModel = fragment;
        this.$storeOwnerProvider = function0;
    }

    @Override
    public final KycViewModel invoke() {
        ViewModelStore viewModelStore = ((ViewModelStoreOwner) this.$storeOwnerProvider.invoke()).getViewModelStore();
        CreationExtras defaultViewModelCreationExtras = this.$this_viewModel.getDefaultViewModelCreationExtras();
        Intrinsics.checkNotNullExpressionValue(defaultViewModelCreationExtras, "this.defaultViewModelCreationExtras");
        Scope scope = AndroidKoinScopeExtKt.getKoinScope(this.$this_viewModel);
        KClass<KycViewModel> kClassOrCreateKotlinClass = Reflection.getOrCreateKotlinClass(KycViewModel.class);
        Intrinsics.checkNotNullExpressionValue(viewModelStore, "viewModelStore");
        // Null key, qualifier and parameters mean the default entry: the instance already in the
        // store is returned, otherwise one is created from the Koin definition in this scope.
        return GetViewModelKt.resolveViewModel(kClassOrCreateKotlinClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
    }
}
