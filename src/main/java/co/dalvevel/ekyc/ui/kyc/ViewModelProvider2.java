/*
 * Resolves the KycViewModel through Koin when invoked. The view-model store comes from the owner
 * produced by storeOwnerProvider, while the creation extras and Koin scope come from the fragment.
 * The model therefore lives as long as that owner's store, not necessarily as long as the
 * fragment.
 */
package co.dalvevel.ekyc.ui.kyc;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class ViewModelProvider2 extends Lambda implements Function0 {
    public final Fragment fragment;
    public final Function0 storeOwnerProvider;

    public ViewModelProvider2(Fragment fragment, Function0 storeOwnerProvider) {
        super(0);

        this.fragment = fragment;
        this.storeOwnerProvider = storeOwnerProvider;
    }

    @Override
    public final Object invoke() {
        Fragment fragment = this.fragment;
        Function0 storeOwnerProvider = this.storeOwnerProvider;
        // The owner provider runs on each invoke; LivenessFragment wraps this in a lazy, so it
        // normally runs once per fragment.
        ViewModelStoreOwner storeOwner = (ViewModelStoreOwner) storeOwnerProvider.invoke();

        ViewModelStore viewModelStore = storeOwner.getViewModelStore();
        CreationExtras creationExtras = fragment.getDefaultViewModelCreationExtras();
        org.koin.core.scope.Scope scope = org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(fragment);
        kotlin.reflect.KClass modelClass = Reflection.getOrCreateKotlinClass(KycViewModel.class);

        // No qualifier, key or parameters are given, so the default definition and key for
        // KycViewModel are used.
        return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(modelClass, viewModelStore, null, creationExtras, null, scope, null);
    }
}
