/*
 * Lazily supplies the dashboard view model to an activity. When invoked, it gathers the activity's
 * view-model store, default creation extras and Koin scope, then asks Koin to resolve the view
 * model class against that store. The instance therefore lives in the activity's store and is
 * shared by every lookup through it.
 */
package co.dalvevel.ekyc.ui.home;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.reflect.KClass;

import co.dalvevel.ekyc.viewmodel.DashboardViewModel;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class DashboardViewModelProvider extends Lambda implements Function0 {
	public final ComponentActivity activity;

	public DashboardViewModelProvider(ComponentActivity activity) {
		super(0);
		this.activity = activity;
	}

	@Override
	public final Object invoke() {
		ComponentActivity activity = this.activity;
		ViewModelStore viewModelStore = activity.getViewModelStore();
		CreationExtras defaultViewModelCreationExtras = activity.getDefaultViewModelCreationExtras();
		org.koin.core.scope.Scope scope = org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(activity);
		// Koin resolves by Kotlin class, so the Java class is wrapped as a KClass first.
		KClass viewModelClass = Reflection.getOrCreateKotlinClass(DashboardViewModel.class);
		return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(viewModelClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
	}
}
