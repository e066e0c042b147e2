package co.dalvevel.ekyc.ui.home;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import bl.KClass;

import ol.HomeViewModel;

import tk.Function0;

import uk.Lambda;
import uk.Reflection;

/**
 * Lazily resolves HomeViewModel from this activity's ViewModelStore, so it survives configuration
 * changes and is shared by everything scoped to the activity.
 */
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
		// The scope is derived from the activity so dependencies resolve in its lifetime.
		rm.a_2 scope = bm.a_2.a(activity);
		KClass viewModelClass = Reflection.getOrCreateKotlinClass(HomeViewModel.class);
		return fm.a_2.c(viewModelClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null, 4, null);
	}
}
