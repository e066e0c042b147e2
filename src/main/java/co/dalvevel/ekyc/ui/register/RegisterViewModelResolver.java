/*
 * Resolves the RegisterViewModel for ProfileRegisterFragment with Koin's resolveViewModel. The
 * ViewModelStore comes from the activity that activityProvider returns, and the creation extras
 * and Koin scope come from the fragment. The instance therefore outlives any one profile fragment
 * and is shared by everything that resolves RegisterViewModel from that activity's store.
 */
package co.dalvevel.ekyc.ui.register;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import org.koin.android.ext.android.AndroidKoinScopeExtKt;
import org.koin.androidx.viewmodel.GetViewModelKt;
import org.koin.core.scope.Scope;

import co.dalvevel.ekyc.profile.RegisterViewModel;

public final class RegisterViewModelResolver extends Lambda<RegisterViewModel> implements Function0<RegisterViewModel> {
    public final Fragment fragment;
    public final Function0<? extends FragmentActivity> activityProvider;

    public RegisterViewModelResolver(Fragment fragment, Function0<? extends FragmentActivity> function0) {
        super(0);
        this.fragment = fragment;
        this.activityProvider = function0;
    }

    @Override
    public final RegisterViewModel invoke() {
        Fragment fragment = this.fragment;
        // The activity is fetched here, not at construction, so requireActivity runs only once the
        // fragment is attached and the lazy value is first read.
        ViewModelStore viewModelStore = this.activityProvider.invoke().getViewModelStore();
        CreationExtras defaultViewModelCreationExtras = fragment.getDefaultViewModelCreationExtras();
        Scope scope = AndroidKoinScopeExtKt.getKoinScope(fragment);
        KClass kClass = Reflection.getOrCreateKotlinClass(RegisterViewModel.class);
        return (RegisterViewModel) GetViewModelKt.resolveViewModel(kClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
    }
}
