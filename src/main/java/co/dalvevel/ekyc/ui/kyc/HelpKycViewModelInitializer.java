/*
 * Resolves a KycViewModel through Koin in the ViewModelStore of whatever owner the producer
 * returns. VideoHelpFragment passes its activity provider, so the owner is the host activity.
 * Repeated resolution against the same store with no key or qualifier yields the same instance.
 * The fragment's creation extras and Koin scope are read at invoke time, so this must run after
 * the fragment is attached.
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

public final class HelpKycViewModelInitializer extends Lambda implements Function0 {
    public final Fragment $this_viewModel;
    public final Function0 ownerProducer;

    public HelpKycViewModelInitializer(Fragment fragment, Function0 function0) {
        super(0);
        this.$this_viewModel = fragment;
        this.ownerProducer = function0;
    }

    @Override
    public final Object invoke() {
        Fragment fragment = this.$this_viewModel;
        // The owner is produced only here, not in the constructor, because no activity exists
        // while the fragment is being constructed.
        ViewModelStore viewModelStore = ((ViewModelStoreOwner) this.ownerProducer.invoke()).getViewModelStore();
        CreationExtras defaultViewModelCreationExtras = fragment.getDefaultViewModelCreationExtras();
        Intrinsics.checkNotNullExpressionValue(defaultViewModelCreationExtras, "this.defaultViewModelCreationExtras");
        // The nulls mean no qualifier, no key and no parameters, so the definition is picked by
        // class alone.
        return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(Reflection.getOrCreateKotlinClass(KycViewModel.class), viewModelStore, null, defaultViewModelCreationExtras, null, org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(fragment), null);
    }
}
