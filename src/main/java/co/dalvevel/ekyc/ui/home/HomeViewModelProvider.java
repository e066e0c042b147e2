/*
 * Lazily supplies the home view model to an activity. It follows the same steps as the dashboard
 * provider: activity store, default creation extras and the activity's Koin scope are handed to
 * Koin's resolver. The instance then lives in the activity's view-model store.
 */
package co.dalvevel.ekyc.ui.home;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.reflect.KClass;

import co.dalvevel.ekyc.viewmodel.HomeViewModel;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class HomeViewModelProvider extends Lambda implements Function0 {
	public final ComponentActivity activity;

	public HomeViewModelProvider(ComponentActivity activity) {
		super(0);
		this.activity = activity;
	}

	@Override
	public final Object invoke() {
		ComponentActivity activity = this.activity;
		ViewModelStore viewModelStore = activity.getViewModelStore();
		CreationExtras defaultViewModelCreationExtras = activity.getDefaultViewModelCreationExtras();
		org.koin.core.scope.Scope scope = org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(activity);
		// The class is wrapped as a KClass because Koin looks definitions up by Kotlin class.
		KClass viewModelClass = Reflection.getOrCreateKotlinClass(HomeViewModel.class);
		return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(viewModelClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
	}
}
