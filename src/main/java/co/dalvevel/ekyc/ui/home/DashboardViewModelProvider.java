package co.dalvevel.ekyc.ui.home;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import bl.KClass;

import gk.DashboardViewModel;

import tk.Function0;

import uk.Lambda;
import uk.Reflection;

/**
 * Lazily resolves DashboardViewModel from this activity's ViewModelStore, so it lives as long as
 * the activity rather than a single view.
 */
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
		// The scope is taken from the activity, matching the store used above.
		rm.a_2 scope = bm.a_2.a(activity);
		KClass viewModelClass = Reflection.getOrCreateKotlinClass(DashboardViewModel.class);
		return fm.a_2.c(viewModelClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null, 4, null);
	}
}
