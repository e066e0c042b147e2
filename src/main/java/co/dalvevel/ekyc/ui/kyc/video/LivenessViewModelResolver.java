/*
 * Resolves the KycViewModel for LivenessReviewItemFragment with Koin's resolveViewModel, using the
 * ViewModelStore of the activity from activityProvider rather than the fragment's own store. The
 * fragment still supplies the creation extras and the Koin scope. Dependencies therefore come from
 * the fragment's scope, while the instance lives as long as the activity's store and is shared by
 * everything that resolves KycViewModel from it.
 */
package co.dalvevel.ekyc.ui.kyc.video;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import co.dalvevel.ekyc.viewmodel.KycViewModel;

import org.koin.android.ext.android.AndroidKoinScopeExtKt;
import org.koin.androidx.viewmodel.GetViewModelKt;
import org.koin.core.scope.Scope;

public final class LivenessViewModelResolver extends Lambda<KycViewModel> implements Function0<KycViewModel> {
    public final Fragment fragment;
    public final Function0<? extends FragmentActivity> activityProvider;

    public LivenessViewModelResolver(Fragment fragment, Function0<? extends FragmentActivity> function0) {
        super(0);
        this.fragment = fragment;
        this.activityProvider = function0;
    }

    @Override
    public final KycViewModel invoke() {
        Fragment fragment = this.fragment;
        // The provider is called here, not in the constructor, so requireActivity runs only when
        // the lazy value is first read.
        ViewModelStore viewModelStore = this.activityProvider.invoke().getViewModelStore();
        CreationExtras defaultViewModelCreationExtras = fragment.getDefaultViewModelCreationExtras();
        Scope scope = AndroidKoinScopeExtKt.getKoinScope(fragment);
        KClass kClass = Reflection.getOrCreateKotlinClass(KycViewModel.class);
        return (KycViewModel) GetViewModelKt.resolveViewModel(kClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
    }
}
