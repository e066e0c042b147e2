/*
 * Runs the home screen, which receives a national code and mobile as intent extras. On creation it
 * observes two view models. A process check either opens the KYC flow directly or asks whether to
 * start anew or continue. A remote config state shows a blocking error dialog when the app is
 * marked inactive. It then starts the dashboard load, and its options menu opens the about screen,
 * opens the dialer, or shows a deactivation confirmation.
 */
package co.dalvevel.ekyc.ui.home;

import co.dalvevel.ekyc.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.dalvevel.ekyc.network.model.RemoteConfigResponse;
import co.dalvevel.ekyc.ui.AboutActivity;
import co.dalvevel.ekyc.ui.kyc.KYCActivity;

import co.dalvevel.ekyc.viewmodel.ConfigState;

import co.dalvevel.ekyc.viewmodel.DashboardLoadAction;
import co.dalvevel.ekyc.viewmodel.DashboardViewModel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;

import activity.BaseActivity;
import co.dalvevel.ekyc.ui.shared.dialog.ConfirmationDialogBuilder;
import co.dalvevel.ekyc.ui.shared.dialog.DialogHelper;
import co.dalvevel.ekyc.ui.shared.dialog.ErrorDialogBuilder;

import co.dalvevel.ekyc.util.IntentHelper;

import co.dalvevel.ekyc.viewmodel.HomeViewModel;


import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class HomeActivity extends BaseActivity {
	public static final int DEFAULT_FLAGS;
	public final Lazy processViewModel;
	public final Lazy dashboardViewModel;

	static {
		DEFAULT_FLAGS = 0;
	}

	/**
	 * A null state, a null config or an active config does nothing. Each emission with an inactive
	 * config shows a new dialog, with a CloseAppAction on the positive button and a
	 * RetryConfigAction on the negative one.
	 */
	public static final void showDisabledAppDialog(HomeActivity activity, ConfigState state) {
		if (state != null) {
			RemoteConfigResponse remoteConfigResponse = state.config;
			if (remoteConfigResponse != null && !remoteConfigResponse.getActive()) {
				// Fills the error dialog builder that DialogHelper passes in. It captures the
				// activity from the enclosing method.
				final class DisabledAppDialogSetup extends Lambda implements Function1 {
					@Override
					public final Object invoke(Object o) {
						ErrorDialogBuilder builder = (ErrorDialogBuilder) o;
						builder.message = activity.getString(R.string.error_app_disabled);
						builder.positiveAction = new CloseAppAction(activity);
						builder.negativeAction = new RetryConfigAction(activity);
						return Unit.INSTANCE;
					}

					public DisabledAppDialogSetup() {
						super(1);
					}
				}
				// A null tag adds the dialog without a tag, so it cannot later be found by tag.
				DialogHelper.errorDialog(new DisabledAppDialogSetup()).show(activity.getSupportFragmentManager(), null);
			}
		}
	}

	/**
	 * With no stored process, the KYC activity starts and this one finishes, so Back does not
	 * return here. With a process, the user chooses between a new process and continuing the
	 * existing one.
	 */
	public static final void onProcessChecked(HomeActivity activity, String mobile, String nationalCode, co.dalvevel.ekyc.persistence.entities.Process process) {
		if (process == null) {
			// Uses the same extra keys that init reads, so the values pass through unchanged,
			// including nulls when they were absent.
			activity.startActivity(new Intent(activity, KYCActivity.class).putExtra("ExtraNationalCode", nationalCode).putExtra("ExtraMobile", mobile));
			activity.finish();
		} else {
			final class ProcessDialogSetup extends Lambda implements Function1 {
				@Override
				public final Object invoke(Object o) {
					ConfirmationDialogBuilder builder = (ConfirmationDialogBuilder) o;
					builder.title = activity.getString(R.string.dialog_confirm_process);
					builder.positiveBtnConfig = activity.getString(R.string.dialog_btn_new_process);
					builder.negativeBtnConfig = activity.getString(R.string.dialog_btn_continue_process);
					builder.onPositiveAction = new NewProcessAction(activity, process, mobile, nationalCode);
					builder.onNegativeAction = new ContinueProcessAction(activity, process);
					return Unit.INSTANCE;
				}

				public ProcessDialogSetup() {
					super(1);
				}
			}
			DialogHelper.create(new ProcessDialogSetup()).show(activity.getSupportFragmentManager(), null);
		}
	}

	/**
	 * Either extra may be null when the intent lacks it. The first getValue on each lazy creates
	 * that view model. Both observers are tied to this activity's lifecycle.
	 */
	public final void init() {
		Intent intent = getIntent();
		String nationalCode = intent != null ? intent.getStringExtra("ExtraNationalCode") : null;
		Intent intent1 = getIntent();
		String mobile = intent1 != null ? intent1.getStringExtra("ExtraMobile") : null;
		((HomeViewModel) processViewModel.getValue()).process.observe(this, process -> onProcessChecked(this, mobile, nationalCode, process));
		((DashboardViewModel) dashboardViewModel.getValue()).configState.observe(this, state -> showDisabledAppDialog(this, state));
		DashboardViewModel viewModel = (DashboardViewModel) dashboardViewModel.getValue();
		// The load is started only after both observers are registered.
		IntentHelper.launch(viewModel, new DashboardLoadAction(viewModel, null));
	}

	/**
	 * Only three ids are handled here. About and support share the startActivity call at the end,
	 * deactivate shows a confirmation dialog, and any other id goes to the superclass.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Intent intent;
		if (itemId == R.id.about) {
			intent = new Intent(this, AboutActivity.class);
		} else {
			if (itemId != R.id.support) {
				if (itemId == R.id.Deactivate) {
					DialogHelper.create(new DeactivateDialogConfig(this)).show(getSupportFragmentManager(), null);
					return true;
				}
				return super.onOptionsItemSelected(item);
			}
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call,
			// so no call permission is needed.
			intent = new Intent("android.intent.action.DIAL").setData(Uri.parse("tel:02155501234"));
		}
		startActivity(intent);
		return true;
	}

	public HomeActivity() {
		super();
		// NONE mode skips locking, so these lazies must be read from one thread only. Here that is
		// the main thread, through onCreate.
		LazyThreadSafetyMode mode = LazyThreadSafetyMode.NONE;
		// The providers only capture the activity. Resolution waits until the first getValue in
		// init, after the activity is attached and its view-model store is available.
		processViewModel = LazyKt.lazy(mode, new HomeViewModelProvider(this));
		dashboardViewModel = LazyKt.lazy(mode, new DashboardViewModelProvider(this));
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kyc_home);
		init();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
