/*
 * Resolves the KycViewModel for VideoFragment through Koin. The ViewModelStore comes from the
 * owner its producer returns on each invoke, so any fragment resolving against the same owner gets
 * the same instance. It reads the fragment's default creation extras and Koin scope at that
 * moment, so it must run only while the fragment is attached.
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

import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class KycViewModelInitializer extends Lambda implements Function0 {
    public final Fragment $this_viewModel;
    public final Function0 ownerProducer;

    public KycViewModelInitializer(Fragment fragment, Function0 function0) {
        super(0);
        this.$this_viewModel = fragment;
        this.ownerProducer = function0;
    }

    @Override
    public final Object invoke() {
        Fragment fragment = this.$this_viewModel;
        // The owner is obtained lazily here, because the fragment has no host yet when this
        // initializer is built in its constructor.
        ViewModelStore viewModelStore = ((ViewModelStoreOwner) this.ownerProducer.invoke()).getViewModelStore();
        CreationExtras defaultViewModelCreationExtras = fragment.getDefaultViewModelCreationExtras();
        Intrinsics.checkNotNullExpressionValue(defaultViewModelCreationExtras, "this.defaultViewModelCreationExtras");
        // Passing null qualifier, key and parameters selects the unqualified KycViewModel
        // definition keyed by class only.
        return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(Reflection.getOrCreateKotlinClass(KycViewModel.class), viewModelStore, null, defaultViewModelCreationExtras, null, org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(fragment), null);
    }
}
